/*
 * Sends login or registration requests as JSON POSTs on a background thread and reports the
 * outcome through Callback. Each static helper creates one instance with an action name and starts
 * it. run() builds the body, posts it to BASE_URL plus "/" plus the action, and takes the success
 * flag from the reply. Network failures and exceptions are reported as small JSON error bodies, so
 * the callback gets a JSON string in those cases too.
 */
package com.zentazo.ig.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.zentazo.ig.utils.ServerUrl;

import org.json.JSONObject;

public class AuthApiClient extends Thread {

    public static final String BASE_URL = "https://app.service-host.example/api/yam-auth";

    private final String action;
    private final String email;
    private final String password;
    private final String name;
    private final Callback callback;

    public AuthApiClient(String action, String email, String password,
                         String name, Callback callback) {
        this.action   = action;
        this.email    = email;
        this.password = password;
        this.name     = name;
        this.callback = callback;
    }

    /**
     * Returns at once; the callback later runs on the new worker thread, not on the caller's
     * thread.
     */
    public static void loginAsync(String email, String password, Callback callback) {
        new AuthApiClient("login", email, password, null, callback).start();
    }

    public static void registerAsync(String email, String password, String name, Callback callback) {
        new AuthApiClient("register", email, password, name, callback).start();
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            // A non-null name marks a registration, and only then are name and app_slug sent.
            if (name != null) {
                body.put("name", name);
                body.put("app_slug", "zentazo-wa");
            }
            String resp = post(ServerUrl.of(BASE_URL + "/" + action), body);
            if (callback == null) return;
            if (resp == null) {
                callback.onResult(false, "{\"success\":false,\"error\":\"network\"}");
                return;
            }
            // The flag comes only from the body's success field, whatever the HTTP status. A
            // missing field counts as false, and a non-JSON body throws into the catch below.
            boolean ok = new JSONObject(resp).optBoolean("success", false);
            callback.onResult(ok, resp);
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false, "{\"success\":false,\"error\":\"client_exception\"}");
            }
        }
    }

    private static String post(String urlStr, JSONObject payload) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ZentazoIG/1.0.0");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            byte[] bytes = payload.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // Non-2xx replies are still read, from the error stream, so the server's error JSON
            // reaches the caller. A null error stream becomes "", which then fails to parse in
            // run() and is reported as client_exception.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null) is = new ByteArrayInputStream(new byte[0]);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        } catch (Exception e) {
            // Any connect, timeout (10 s connect, 15 s read) or I/O failure ends here, and run()
            // reports it as error "network".
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    public interface Callback {
        void onResult(boolean success, String responseBody);
    }
}
