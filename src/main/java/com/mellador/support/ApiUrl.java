/*
 * Builds, signs and AES-encrypts API request parameters, then sends them as one query value. A
 * RequestBuilder starts with a timestamp, a random sequence, the cached token, the version and the
 * platform, and callers add their own parameters. sign() must come before encrypt(), because
 * encrypt() serializes the map as it stands and sign() adds the sign entry to that map. build()
 * wraps the builder in an ApiUrl, whose request() joins host, path and the encoded value and
 * passes the URL to HttpUtils.
 */
package com.mellador.support;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ApiUrl {
    private RequestBuilder builder;
    public ApiUrl(RequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * With no builder this returns an empty string and sends nothing; otherwise encrypt() must
     * already have run, since encoded stays null until then.
     */
    public String request() {
        if (builder == null)
            return "";

        return HttpUtils.getInstance().get(builder.getHost() + builder.getPath() + "?di=" + builder.getEncoded());
    }

    public static class RequestBuilder {
        private String host = System.getProperty("api.host", "https://api.example");
        private String testHost = System.getProperty("api.testHost", "https://t3api.example");
        /**
         * A LinkedHashMap keeps insertion order, and putting an existing key replaces its value
         * but keeps its place.
         */
        private HashMap<String, String> params = new LinkedHashMap<>();
        private String encoded;
        private String path;

        public RequestBuilder(String path) {
            this.path = path;
            // Seconds since the epoch, cast to int.
            params.put("t", "" + (int)(System.currentTimeMillis() / 1000));
            params.put("seq", randomSeq());
            // The token is sent only once a non-empty one is cached, which WeChatSupport.authorize
            // does after a successful login.
            if (!TextUtils.isEmpty(PrefUtils.getString(PrefUtils.TOKEN_CACHE_KEY, ""))) {
                params.put("token", PrefUtils.getString(PrefUtils.TOKEN_CACHE_KEY, ""));
            }
            params.put("g_ver", getVersion());
            params.put("g_pf", "android");
        }

        public String getPath() { return path; }
        public String getEncoded() {
            return encoded;
        }

        private String signature;

        public String getHost() {
            // Reads WeChatSupport.debugEnabled, so the flag that turns on logging also sends every
            // request to the test host.
            if (WeChatSupport.debugEnabled)
                return testHost;
            return host;
        }

        public RequestBuilder addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Signs the parameters sorted by key, then stores the signature as "sign".
         */
        public RequestBuilder sign() {

            // The ticket takes part in the signed string but is removed afterwards, so it never
            // reaches the encrypted payload.
            params.put("ticket", "YOUR_API_TICKET");
            List<Map.Entry<String, String>> list = new ArrayList<>(params.entrySet());
            // String.compareTo orders by character code, so uppercase keys sort before lowercase
            // ones; with t, seq, token, g_ver, g_pf, ticket and an added amount the order is
            // amount, g_pf, g_ver, seq, t, ticket, token.
            Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> a1, Map.Entry<String, String> a2) {
                    return a1.getKey().compareTo(a2.getKey());
                }
            });
            String content = "";
            Iterator<Map.Entry<String, String>> iterator = list.iterator();
            while(iterator.hasNext()) {
                String k = iterator.next().getKey();
                // Pairs are joined as k=v with & between them and no URL encoding, giving for
                // example amount=5&g_pf=android&...
                content += (k + "=" + params.get(k));
                if (iterator.hasNext())
                    content += "&";
            }

            // The path is part of the signed text, so the same parameters sign differently for
            // each endpoint; sign is stored only after signing, so it is never part of its own
            // input.
            signature = SignUtils.sign(path + "?" + content);
            params.put("sign",  signature);
            params.remove("ticket");
            return this;
        }

        private String randomSeq() {
            Random random = new Random();
            // A 63-character alphabet, so each of the 16 positions is picked uniformly from
            // letters, digits and underscore.
            String s = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
            StringBuffer sb = new StringBuffer();
            for(int n=0; n<16; n++) {
                sb.append(s.charAt(random.nextInt(s.length())));
            }

            return sb.toString();
        }

        public RequestBuilder encrypt() {
            // Serializes the whole current map, including sign if sign() ran first; if encryption
            // fails, encryptAes returns an empty string and the di value is empty.
            encoded = encryptAes(new JSONObject(params).toString());
            // Swaps the two Base64 characters that have meaning in URLs; trailing = padding is
            // left as it is.
            encoded = encoded.replace("+", "-");
            encoded = encoded.replace("/", "_");
            return this;
        }

        public RequestBuilder decrypt() {
            if (!TextUtils.isEmpty(encoded)) {
                decryptAes(encoded);
            }
            return this;
        }

        private String encryptAes(String encryptString) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Key and IV are fixed strings turned into bytes with the default charset; CBC
                // needs a 16-byte IV, and decryptAes must use the same key and IV.
                SecretKeySpec keySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"); // 密钥
                IvParameterSpec iv = new IvParameterSpec("YOUR_AES_IV_16B_".getBytes());// 向量
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

                byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
                return android.util.Base64.encodeToString(encryptedData, android.util.Base64.NO_WRAP);

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            catch (BadPaddingException e) {
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after one of the catches above has run.
            return "";
        }

        private String decryptAes(String decryptString) {
            try {
                byte[] byte_encode = decryptString.getBytes();
                // Reverses encryptAes: it decodes Base64 with NO_WRAP, then decrypts AES-CBC with
                // the same fixed key and IV; any failure returns an empty string.
                byte[] byte_AES = Base64.decode(byte_encode, Base64.NO_WRAP);
                String AES_PWD = "YOUR_AES_KEY_16B"; //密钥
                String base = "YOUR_AES_IV_16B_"; //向量

                IvParameterSpec iv = new IvParameterSpec(base.getBytes());

                SecretKeySpec key = new SecretKeySpec(AES_PWD.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//算法/模式/补码方式
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] result = cipher.doFinal(byte_AES);

                return new String(result); // 解密
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        private String getVersion() {
            return WeChatSupport.version;
        }

        public ApiUrl build() {
            return new ApiUrl(this);
        }
    }
}
