/*
 * Makes backend data through plain HTTP calls, so tests can set up accounts' files, copies and
 * favorites without the app's screens. Every helper logs in first to get an ApiKey. It then sends
 * its requests through call, which sends one request with an optional key and range and parses the
 * JSON reply. freshApp supplies the rule the activity tests use.
 */
package com.talrovel.activities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Makes data on the backend stand-in through its own endpoints, as another device of a user would. */
public final class ServerData {
    private ServerData() {
    }

    /** A rule that forgets, before and after a test, the app's singletons that outlive it (session, database). */
    public static TestRule freshApp() {
        // ExternalResource runs after even when the test fails, so a broken test does not leave
        // its session for the next one.
        return new ExternalResource() {
            @Override
            protected void before() {
                fresh();
            }

            @Override
            protected void after() {
                fresh();
            }
        };
    }

    private static void fresh() {
        AppRun.fresh();
    }

    /** Logs in; returns {ApiKey, AccountId}. */
    public static String[] logIn(String name, String password) {
        JsonObject r = call("POST", "/api/v3/account/login", null, "application/json",
                ("{\"AccountName\":\"" + name + "\",\"Password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8), null);
        // The reply must carry both ApiKey and AccountId; if either is missing, get returns null
        // and getAsString throws.
        return new String[] {r.get("ApiKey").getAsString(), r.get("AccountId").getAsString()};
    }

    /** Uploads files of a few bytes each to the account's root folder; returns their ids. */
    public static long[] upload(String name, String password, String... fileNames) {
        String key = logIn(name, password)[0];
        long[] ids = new long[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            byte[] data = ("data of " + fileName).getBytes(StandardCharsets.UTF_8);
            // Each file takes two requests. partialUpload announces folder 0, the name, the size
            // and a hash built from the name, and replies with the Url the content goes to.
            JsonObject start = call("POST", "/api/v3/files/upload/partialUpload", key, "application/json",
                    ("{\"FolderId\":\"0\",\"Name\":\"" + fileName + "\",\"Size\":" + data.length + ",\"Hash\":\"h" + fileName + "\"}")
                            .getBytes(StandardCharsets.UTF_8), null);
            String url = start.get("Url").getAsString();
            byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n"
                    + new String(data, StandardCharsets.UTF_8) + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
            // Only the part of the returned Url from /upload/ on is kept, so the content goes to
            // this server whatever host the Url names. The range covers the whole body: for
            // example 0-15 for the 16 bytes of "data of kept.jpg". ids[i] matches fileNames[i].
            ids[i] = call("POST", url.substring(url.indexOf("/upload/")), key, "multipart/form-data; boundary=b", body,
                    "0-" + (data.length - 1)).get("FileId").getAsLong();
        }
        return ids;
    }

    /** Saves copies of another account's files to the user's files. */
    public static void saveCopies(String name, String password, long... fileIds) {
        String key = logIn(name, password)[0];
        for (long id : fileIds) {
            call("POST", "/api/v3/files/copies", key, "application/json", ("{\"FileId\":" + id + "}").getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** Adds the account to the favorites of the user. */
    public static void favorite(String name, String password, String accountId) {
        call("POST", "/api/v3/friends", logIn(name, password)[0], "application/json",
                ("{\"id\":\"" + accountId + "\"}").getBytes(StandardCharsets.UTF_8), null);
    }

    private static JsonObject call(String method, String path, String key, String type, byte[] body, String range) {
        try {
            // The server is reached through AppRun.server(0), the same object the tests change.
            // Output is always enabled because every call here sends a body.
            HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server(0).url() + path).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            if (key != null) c.setRequestProperty("Api-Key", key);
            if (range != null) c.setRequestProperty("File-Range", range);
            c.getOutputStream().write(body);
            // Any status outside 200 to 299 throws with the path and the code, so a failing setup
            // step stops the test right there.
            if (c.getResponseCode() / 100 != 2) throw new IllegalStateException(path + ": " + c.getResponseCode());
            String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // An empty reply becomes an empty JsonObject, so callers that ignore the result still
            // get an object.
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
