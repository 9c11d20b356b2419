/*
 * Fetches a URL's body as UTF-8 text through one lazily created shared instance. get() wraps the
 * request in a FutureTask, starts it on a new thread, then blocks in task.get() until that thread
 * ends, so the caller still waits for the whole response. Any failure comes back as an empty
 * string, which callers cannot tell apart from an empty body. This includes a bad URL, a refused
 * connection, or a 4xx/5xx status, which makes getInputStream throw.
 */
package com.mellador.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HttpUtils {
    private static HttpUtils instance;

    /**
     * The method is synchronized so that two threads calling at the same time cannot each see null
     * and build separate instances.
     */
    public static synchronized HttpUtils getInstance() {
        if (instance == null)
            instance = new HttpUtils();
        return instance;
    }

    /**
     * GETs the url and returns the response body, or "" when the request fails.
     * The request runs on its own thread, since callers may be on the UI thread.
     */
    public String get(final String url) {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // read() returns at most 4096 bytes per call and -1 at end of stream. Each
                    // chunk is appended whole, so the decode below sees every byte.
                    for (int n; (n = in.read(buf)) != -1; )
                        out.write(buf, 0, n);
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    // try-with-resources closes the stream before this finally runs, so the
                    // connection is released only after reading is done.
                    conn.disconnect();
                }
            }
        });
        new Thread(task).start();
        try {
            // A failure inside call() arrives here wrapped in ExecutionException, and an
            // interrupted wait arrives as InterruptedException. The catch below turns both into
            // "".
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
