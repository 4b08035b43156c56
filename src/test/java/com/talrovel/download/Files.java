/*
 * Helpers for the download tests: they put data into accounts over the same HTTP API the app uses,
 * and read back what the app stored. upload and folder each log in through /api/v3/account/login
 * for an Api-Key and then call the API. upload asks partialUpload for a URL and posts the whole
 * file to it as one multipart chunk. The read side queries the orm_files table through the app's
 * DatabaseHelper and reads a row's file from disk. The screen helpers find rows by their shown
 * text and tap buttons in them.
 */
package com.talrovel.download;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Puts files into an account through the backend stand-in's own HTTP endpoints, as another device would. */
public final class Files {
    private Files() {
    }

    /** Uploads the bytes to the folder (0 = root) with partialUpload and one chunk; returns the file id. */
    public static long upload(String account, String password, String folderId, String name, byte[] data) {
        // Every upload logs in anew, so no key is kept between calls.
        String key = call("POST", AppRun.server(0).url() + "/api/v3/account/login", null,
                "{\"AccountName\":\"" + account + "\",\"Password\":\"" + password + "\"}").get("ApiKey").getAsString();
        // The request declares the size, and the reply holds the URL that the bytes are posted to.
        String url = call("POST", AppRun.server(0).url() + "/api/v3/files/upload/partialUpload", key,
                "{\"FolderId\":\"" + folderId + "\",\"Name\":\"" + name + "\",\"Size\":" + data.length + ",\"Hash\":\"h" + name + "\"}")
                .get("Url").getAsString();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
            // The range covers the whole file as one chunk, with both ends inclusive: 40000 bytes
            // give 0-39999.
            c.setRequestProperty("File-Range", "0-" + (data.length - 1));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is built by hand around boundary b0, which the Content-Type header names;
            // the bytes between the part header and the closing boundary are the file unchanged.
            body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().write(body.toByteArray());
            // The reply carries the new file's id, which the tests use to find its row in
            // orm_files.
            return read(c).get("FileId").getAsLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes a folder in the account's root; returns its id. */
    public static String folder(String account, String password, String name) {
        String key = call("POST", AppRun.server(0).url() + "/api/v3/account/login", null,
                "{\"AccountName\":\"" + account + "\",\"Password\":\"" + password + "\"}").get("ApiKey").getAsString();
        return call("POST", AppRun.server(0).url() + "/api/v3/folders/create", key,
                "{\"FolderName\":\"" + name + "\",\"ParentId\":\"0\"}").get("FolderId").getAsString();
    }



    /**
     * Like AppRun.waitUntil, but the app's clock goes on as the real one does (the reader reports
     * progress by it).
     */
    public static void waitWithClock(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the main looper's clock 20 ms and sleeps 20 ms, so the app's clock
            // and the wall clock advance together while the download runs in the background.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last state change posted to the main looper.
        AppRun.idle();
    }

    /** The drawer's "my files" screen. */
    public static android.app.Activity myFiles(android.app.Activity home) {
        home.findViewById(com.talrovel.R.id.navigation_user_files).performClick();
        return AppRun.follow(home);
    }

    /** Taps the row's "more" button of the row that shows the text. */
    public static void more(android.app.Activity screen, String text) {
        rowButton(screen, text, com.talrovel.R.id.cell_file_more_button);
    }

    /** Taps the button with the id in the row that shows the text. */
    public static void rowButton(android.app.Activity screen, String text, int id) {
        // Waits for the text to show, since rows can arrive only after a load.
        AppRun.waitUntil(() -> AppRun.find(screen.getWindow().getDecorView(), text) != null);
        android.view.View v = AppRun.find(screen.getWindow().getDecorView(), text);
        while (v.findViewById(id) == null) v = (android.view.View) v.getParent();
        v.findViewById(id).performClick();
        AppRun.idle();
    }

    /** The rows of orm_files. */
    public static java.util.List<com.talrovel.models.LocalFile> rows() {
        try {
            // Reads the whole table fresh on each call, so states the service writes show up
            // inside waitUntil loops.
            return com.talrovel.utils.DatabaseHelper.getHelper().getDao(com.talrovel.models.LocalFile.class).queryForAll();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear search by fileId; returns null when no row has the id, for example after a cancel
     * removed it.
     */
    public static com.talrovel.models.LocalFile row(long fileId) {
        for (com.talrovel.models.LocalFile f : rows()) if (f.fileId == fileId) return f;
        return null;
    }

    /** The bytes of a downloaded file, by the file:// URI its row holds. */
    public static byte[] onDisk(com.talrovel.models.LocalFile row) {
        try {
            // The row's path is a URI string; Uri.parse(...).getPath() drops the scheme to leave
            // the file path.
            return java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(row.path).getPath()).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Some bytes of every value, so that a skipped or doubled byte shows. */
    public static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // i*31 plus i/256, cut to a byte: i=1 gives 31, and i=256 gives 7937, kept as 1. Since 31
        // is odd, every value appears once in each 256-byte block.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 31 + i / 256);
        return data;
    }

    /**
     * Posts JSON and adds the Api-Key header only when a key is given; the login calls pass null.
     */
    private static JsonObject call(String method, String url, String key, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null) c.setRequestProperty("Api-Key", key);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            return read(c);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject read(HttpURLConnection c) throws IOException {
        // Any status but 200 fails at once, with the URL and the code.
        if (c.getResponseCode() != 200) throw new IllegalStateException(c.getURL() + ": " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
