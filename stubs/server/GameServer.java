// Stand-in for the game's API server: on 127.0.0.1, it decrypts, checks and answers the plug-in's
// requests the way the real server must, with tokens of its own.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class GameServer {
    private static final String API = "/index.php/api/my_dog/";
    private static final String SIGN_ERROR = "{\"c\":1,\"m\":\"sign error\"}";
    private static final Map<String, String[]> FIELDS = Map.of(
            "Update_level", new String[] {"level", "coin"},
            "Withdraw", new String[] {"amount"});

    private final String ticket;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final AtomicInteger requests = new AtomicInteger();
    private HttpServer http;

    public GameServer() {
        this("YOUR_API_TICKET");
    }

    public GameServer(String ticket) {
        this.ticket = ticket;
    }

    /** Starts on a free port of 127.0.0.1 and returns the host to give api.testHost. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(API, exchange -> {
            requests.incrementAndGet();
            String answer;
            try {
                answer = answer(exchange.getRequestURI());
            } catch (Exception e) { // di unreadable
                answer = SIGN_ERROR;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private String answer(URI uri) throws Exception {
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        if (!query.startsWith("di="))
            return SIGN_ERROR;
        byte[] di = Base64.getDecoder().decode(query.substring(3).replace('-', '+').replace('_', '/'));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"),
                new IvParameterSpec("YOUR_AES_IV_16B_".getBytes()));
        JSONObject params = new JSONObject(new String(cipher.doFinal(di), StandardCharsets.UTF_8));
        if (!sign(path, params).equals(params.optString("sign")))
            return SIGN_ERROR;

        String name = path.substring(API.length());
        JSONObject d = new JSONObject();
        if (name.equals("Android_auth")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            d.put("token", token).put("mac", params.optString("mac"));
            if (params.has("code"))
                d.put("code", params.getString("code"));
        } else if (!tokens.contains(params.optString("token"))) {
            return "{\"c\":1,\"m\":\"invalid token\"}";
        } else {
            for (String field : FIELDS.get(name))
                d.put(field, params.optString(field));
        }
        return new JSONObject().put("c", 0).put("m", "").put("d", d).toString();
    }

    /** The other parameters and the ticket, sorted by key, as path?k=v&..., MD5 in hex. */
    private String sign(String path, JSONObject params) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign"))
                sorted.put(key, params.getString(key));
        }
        sorted.put("ticket", ticket);
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet())
            content.append(content.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        byte[] md5 = MessageDigest.getInstance("MD5").digest((path + "?" + content).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
