/*
 * Performs one blocking HTTP request over HttpURLConnection. The caller builds it with a URL, may
 * set a form body, calls Execute, then reads the stored status code and response text. Each
 * Execute overwrites those stored results.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MRGSRestClient {
    public enum RequestMethod {
        GET,
        POST
    }

    /**
     * Applies to both connecting and reading, so each phase can block for up to 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String url;
    /**
     * Empty by default, so a POST without setBody sends a zero-length body.
     */
    private String body = "";
    private int responseCode;
    private String response;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    /* package */ void setBody(String body) {
        this.body = body;
    }

    public void Execute(RequestMethod method) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            // Only POST writes the body; GET ignores it.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null. In that
            // case the response is empty; for example, a 404 with no body gives "".
            final InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            response = in != null ? read(in) : "";
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /* package */ String getResponse() {
        return response;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after all of them are collected, so a UTF-8 character
            // split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
