/*
 * Makes blocking HTTP calls and returns the response body as a UTF-8 string. doGet and doPost both
 * go through request, which chooses POST only when a body is given. Both methods use the same
 * connect and read timeout from Consts, and any status outside 200–299 becomes an IOException.
 */
package com.dalvirel.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPUtil {
    public static String doGet(String url) throws IOException {
        // A null body is what makes request send a GET.
        return request(url, null);
    }

    public static String doPost(String url, String jsonBody) throws IOException {
        // A null jsonBody passed here also sends a GET, not an empty POST.
        return request(url, jsonBody);
    }

    /**
     * Sends a GET, or a POST of the JSON body when there is one, and returns the response body.
     * Throws when the service answers other than 2xx.
     */
    private static String request(String url, String jsonBody) throws IOException {
        LogUtil.debug((jsonBody == null ? "GET " : "POST ") + url);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Consts.API_TIMEOUT);
        connection.setReadTimeout(Consts.API_TIMEOUT);

        try {
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // The body has to be written before getResponseCode, because that call sends the
                // request and waits for the answer.
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();

            // For example, a 422 becomes an IOException whose message holds "HTTP 422" and the
            // URL; the error body is not read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;

            // Copies the body in chunks of up to 4096 bytes; read returns -1 only at the end of
            // the stream, so a short read just loops again.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();

            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, including the non-2xx one, so the connection is
            // disconnected either way.
            connection.disconnect();
        }
    }
}
