package com.solsavik.mvapp.utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The portal's address and the calls to it that the activities, the service and the bot share.
 */
public class SolsaVikUtils {

    /** The portal's base address. The system property portal.url points the app at another one. */
    public static final String PORTAL_URL = System.getProperty("portal.url", "https://www.growth-portal.example");

    /** Tells the portal that the account's service stopped. True once the portal confirms it. */
    public static boolean send_stopservice(String api_token, String envoltura_uname) {
        // A failed request yields an empty object, whose "response" is "", so this returns false.
        return "ok".equals(request(PORTAL_URL + "/api/app/stopservice",
                form("api_token", api_token, "envoltura_uname", envoltura_uname), null).optString("response"));
    }

    /** Reports a started service's account figures to the portal. True once the portal confirms it. */
    public static boolean send_loginok(Integer pid, String instagramId, int follower, int following, int actual_post_count) {
        return "ok".equals(request(PORTAL_URL + "/api/app/loginok", form("pid", pid, "instagram_id", instagramId,
                "follower", follower, "following", following, "post_count", actual_post_count), null).optString("response"));
    }

    /** Form-encodes name, value, name, value... */
    public static String form(Object... pairs) {
        StringBuilder form = new StringBuilder();
        try {
            // Pairs must come in name, value order. With an odd count, pairs[i + 1] throws. Names
            // are not encoded, and a null value becomes "null". For example, form("a", 1, "b", "x
            // y") gives "a=1&b=x+y".
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only turns a checked exception into an unchecked
            // one.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * POSTs the form to url (GETs it when the form is null), sending the cookie when there is one. Returns the
     * JSON answer, an error's too, with the cookie it sets under "set_cookie"; an empty object when it fails.
     */
    public static JSONObject request(String url, String form, String cookie) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // A null form means GET. An empty form still POSTs, with an empty body, as follow
            // does.
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            // Codes of 400 and above are read from the error stream, so an error's JSON is parsed
            // too.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                // "\A" reads the whole body. An empty or non-JSON body throws, and the catch below
                // returns an empty object.
                JSONObject answer = new JSONObject(scanner.useDelimiter("\\A").next());
                String set_cookie = conn.getHeaderField("Set-Cookie");
                // Only the first Set-Cookie header is used, cut at its first ';'.
                return set_cookie == null ? answer : answer.put("set_cookie", set_cookie.split(";")[0]);
            }
        } catch (Exception e) {
            // Every failure returns an empty object, so callers' opt* reads fall back to their
            // defaults.
            System.err.println("Exception on Requests " + e);
            return new JSONObject();
        }
    }
}
