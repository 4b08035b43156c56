/*
 * Drives the app's upload flow in Robolectric tests and reads back what results. open brings up
 * the screen another activity started; file makes a deterministic file, slow can hold or break its
 * transfer, and upload or uploadAll tap the plus button, answer the document picker through pick
 * and hand the upload service its queued intents. state checks the local rows, while post, json,
 * fetch and fileBytes ask the server over HTTP, so they need the app to be logged in first.
 */
package com.talrovel.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.DatabaseHelper;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** Reads what the backend stand-in holds, with the logged-in app's session key. */
final class UploadRun {
    private UploadRun() {
    }



    /** Starts the activity that the given one started and keeps its controller, for its lifecycle. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // The started intent is taken off the shadow's queue, so it can be opened only once; setup
        // carries the activity through to resumed and visible before the looper is idled.
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        AppRun.idle();
        return c;
    }

    /** The document picker returns the file: the screen pauses under the picker and resumes with its result. */
    static void pick(ActivityController<?> c, Intent request, File file) {
        c.pause();
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        c.resume();
        AppRun.idle();
    }

    /**
     * The picked file as a slow source: reads past the first chunk wait until the returned gate
     * opens, which holds the upload mid-way as a slow network would; or, if broken, they fail
     * until then, as the transfer does when the network drops.
     */
    static CountDownLatch slow(File file) {
        return slow(file, false);
    }

    /**
     * Every opening of the file's Uri gets a new stream with its own skip count, so a read from
     * the start passes freely and only a stream first positioned with skip is held or failed. The
     * one gate serves all these streams: its single countDown releases every waiting read and ends
     * the failures.
     */
    static CountDownLatch slow(File file, boolean broken) {
        CountDownLatch gate = new CountDownLatch(1);
        shadowOf(ApplicationProvider.getApplicationContext().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FilterInputStream(new FileInputStream(file)) {
                    long skipped;

                    @Override
                    public long skip(long n) throws IOException {
                        long done = super.skip(n);
                        skipped += done;
                        return done;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            // While the gate is closed a broken stream fails at once instead of
                            // waiting; once it opens the count is 0, so neither the throw nor the
                            // await holds the read.
                            if (skipped > 0 && broken && gate.getCount() > 0) throw new IOException("transfer broke");
                            if (skipped > 0) gate.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(b, off, len);
                    }
                };
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return gate;
    }

    /**
     * A fixed seed always gives the same bytes, e.g. size 700 * 1024 writes 716800 of them to the
     * cache dir, replacing any file of that name.
     */
    static File file(String name, int size, int seed) throws IOException {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Taps "upload file" on the files screen and picks the file in the document picker. */
    static void upload(ActivityController<?> c, File file) {
        // The tap must start an activity for result with ACTION_OPEN_DOCUMENT; that same intent is
        // the request the picked file answers.
        c.get().findViewById(R.id.userfiles_plus_file).performClick();
        Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())) throw new AssertionError(pick);
        pick(c, pick, file);
    }

    /** Picks the files for upload in turn: the first starts the upload service, which then takes each next one. */
    static UploadService uploadAll(ActivityController<?> c, File... files) {
        // files needs at least one entry. The first pick queues the service start that runService
        // then performs; each later pick queues another intent that serve delivers to the already
        // running service.
        upload(c, files[0]);
        UploadService service = runService(UploadService.class).get();
        for (int i = 1; i < files.length; i++) {
            upload(c, files[i]);
            serve(service);
        }
        return service;
    }

    /** The state of the named upload in orm_upload_files, or null without a row. */
    static FileToUpload.State state(String name) {
        try {
            for (FileToUpload f : DatabaseHelper.getHelper().getDao(FileToUpload.class).queryForAll()) {
                if (f.getName().equals(name)) return f.state;
            }
            return null;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the service the intent that the app sent it last. */
    static void serve(Service service) {
        // The intent is taken off the queue, so each is served once; flags are 0 and the start id
        // is always 1.
        service.onStartCommand(shadowOf(ApplicationProvider.<Application>getApplicationContext()).getNextStartedService(), 0, 1);
        AppRun.idle();
    }

    /** The system hands a broadcast to the receivers that the manifest declares for it. */
    static void broadcast(Intent intent) throws ReflectiveOperationException {
        // Only receivers the package manager resolves for the intent are reached; each is built by
        // its public no-argument constructor and gets onReceive with the application context, and
        // the looper is idled after all of them.
        Application app = ApplicationProvider.getApplicationContext();
        java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (found.isEmpty()) throw new AssertionError("no receiver for " + intent);
        for (android.content.pm.ResolveInfo r : found) {
            ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
        }
        AppRun.idle();
    }

    /** Runs the service that the app started last, as the system would. */
    static <T extends Service> ServiceController<T> runService(Class<T> type) {
        Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
        // The latest queued start intent goes to create and then to startCommand with flags and
        // start id 0.
        return Robolectric.buildService(type, intent).create().startCommand(0, 0);
    }

    /** The list row that shows the given text. */
    static View row(Activity activity, String text) {
        View view = AppRun.find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof android.widget.AbsListView)) view = (View) view.getParent();
        return view;
    }

    /** The account's own call to the backend (as from another device), with the app's session key. */
    static JsonObject post(String path, String body) {
        return JsonParser.parseString(new String(fetch(path, body), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Another device of the account has already backed up this file (its sync upload, one chunk). */
    static void backedUpElsewhere(String name, String ext, byte[] data) throws IOException {
        // Hash is the CRC32 of all the bytes as lowercase hex without leading zeros, e.g. a value
        // of 255 gives "ff"; the reply's Url is where the bytes are then sent.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        String url = post("/synchronization/upload", "{\"Name\":\"" + name + "\",\"Extension\":\"" + ext + "\",\"Size\":" + data.length
                + ",\"Hash\":\"" + Long.toHexString(crc.getValue()) + "\",\"MediaType\":0}").get("Url").getAsString();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=b");
        // All bytes go in one hand-written multipart part with boundary b, so the range runs from
        // 0 to the length, e.g. "0-1000"; this request sends no Api-Key.
        c.setRequestProperty("File-Range", "0-" + data.length);
        c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"files[]\";filename=\"" + name + "." + ext + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(data);
        c.getOutputStream().write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new IOException("backup: " + c.getResponseCode());
    }

    static byte[] fetch(String url) {
        return fetch(url, null);
    }

    static byte[] fetch(String url, String body) {
        try {
            // An absolute URL passes as is; a path like "/folders/tree" is put after the first
            // server's URL and "/api/v3".
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : AppRun.server(0).url() + "/api/v3" + url).openConnection();
            c.setRequestProperty("Api-Key", SessionManager.getInstance().getSessionKey());
            // Requesting output makes this a POST; without a body it stays a GET.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw, which comes out as
            // IllegalStateException, so a caller only ever gets a successful body.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject json(String path) {
        return JsonParser.parseString(new String(fetch(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The bytes of the named file in the given folder of the logged-in account, or null. */
    static byte[] fileBytes(String folderId, String name) {
        // A file matches when FileName, a dot and FileType equal name, e.g. "report" and "pdf"
        // give "report.pdf"; its bytes come from /stream/<FileId>, outside /api/v3.
        for (JsonElement f : json("/folders/tree?FolderId=" + folderId).getAsJsonArray("Files")) {
            JsonObject file = f.getAsJsonObject();
            if ((file.get("FileName").getAsString() + "." + file.get("FileType").getAsString()).equals(name)) {
                return fetch(AppRun.server(0).url() + "/stream/" + file.get("FileId").getAsLong());
            }
        }
        return null;
    }
}
