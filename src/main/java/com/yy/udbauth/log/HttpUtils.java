/*
 * Form-POST helper over HttpURLConnection: the map becomes one encoded body that is sent with a
 * fixed length, the whole reply is read back as a string, and the connection is disconnected on
 * every path.
 */
package com.yy.udbauth.log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

final class HttpUtils {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT = 15 * 1000;

    /**
     * Sends params as a UTF-8 form-encoded POST and returns the reply body. Throws on a network
     * error or a reply outside 2xx.
     */
    static String post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order; an empty map sends an empty body, and a null key
        // or value makes URLEncoder throw.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends exactly data.length bytes with a Content-Length header; this and every setter
            // above must come before getOutputStream opens the connection.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("http status " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                reply.write(buf, 0, len);
            }
            in.close();
            // Decoding once at the end keeps multi-byte characters intact even when they straddle
            // two 1024-byte reads.
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
