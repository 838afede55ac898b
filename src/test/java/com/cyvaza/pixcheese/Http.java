package com.cyvaza.pixcheese;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The tests' HTTP client for the app's servers and the JIRA stand-in: one call, its status and body. */
final class Http {
    final int status;
    final byte[] body;

    private Http(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A call with an optional body and headers given as name, value, name, value... */
    static Http call(String method, String url, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Http(status, in == null ? new byte[0] : in.readAllBytes());
    }

    static Http get(String url, String... headers) throws IOException {
        return call("GET", url, null, headers);
    }

    /** A POST of a JSON body. */
    static Http post(String url, String body) throws IOException {
        return call("POST", url, body.getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json");
    }

    /** A multipart/form-data POST: the fields given as name, value pairs, then one file part named "file". */
    static Http multipart(String url, String fileName, byte[] file, String... fields) throws IOException {
        String boundary = "----test" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(file);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return call("POST", url, out.toByteArray(), "Content-Type", "multipart/form-data; boundary=" + boundary);
    }
}
