/*
 * Logs in to the portal by posting a form-encoded login and password to its /login path. The
 * answer's status code decides success, and the result is written to NorrotoContext, where other
 * code reads the current user.
 */
package com.norroto.managers;

import com.norroto.NorrotoContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AuthenticationManager {

    static {
        // Keeps the portal's session cookie for every later HttpURLConnection, downloads included.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * A refused login leaves nobody logged in.
     */
    public static boolean login(String login, String password) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(NorrotoContext.getWebsiteUrl("/login")).openConnection();
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
            // Both values are URL-encoded, so characters such as & or = in a password cannot split
            // the form into extra fields.
            outputStream.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Only status 200 counts as success; every other code is a refusal.
        boolean success = httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
        httpURLConnection.disconnect();
        // On success login and password are stored together; on refusal both become null,
        // replacing whoever was logged in before.
        NorrotoContext.setCurrentUser(success ? login : null, success ? password : null);
        return success;
    }
}
