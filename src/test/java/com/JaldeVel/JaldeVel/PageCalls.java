package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The calls that the page's script makes to its server: a GET, or a POST when there is a body. */
final class PageCalls {

    private PageCalls() {
    }

    static JSONObject call(String address, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(address + "api/" + path).openConnection();
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
