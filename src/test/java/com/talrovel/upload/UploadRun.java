package com.talrovel.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovel.AppRun;
import com.talrovel.managers.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads what the backend stand-in holds, with the logged-in app's session key. */
final class UploadRun {
    private UploadRun() {
    }

    /** Starts the activity that the given one started and keeps its controller, for its lifecycle. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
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

    /** Runs the service that the app started last, as the system would. */
    static <T extends Service> ServiceController<T> runService(Class<T> type) {
        Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
        return Robolectric.buildService(type, intent).create().startCommand(0, 0);
    }

    /** Taps the row or button that shows the given text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppRun.idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The account's own call to the backend (as from another device), with the app's session key. */
    static JsonObject post(String path, String body) {
        return JsonParser.parseString(new String(fetch(path, body), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] fetch(String url) {
        return fetch(url, null);
    }

    static byte[] fetch(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : AppRun.server(0).url() + "/api/v3" + url).openConnection();
            c.setRequestProperty("Api-Key", SessionManager.getInstance().getSessionKey());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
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
        for (JsonElement f : json("/folders/tree?FolderId=" + folderId).getAsJsonArray("Files")) {
            JsonObject file = f.getAsJsonObject();
            if ((file.get("FileName").getAsString() + "." + file.get("FileType").getAsString()).equals(name)) {
                return fetch(AppRun.server(0).url() + "/stream/" + file.get("FileId").getAsLong());
            }
        }
        return null;
    }
}
