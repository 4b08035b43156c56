/*
 * Helpers that drive the real app under Robolectric against BackendServer. server starts it once
 * per JVM, fresh resets the app's static singletons and reruns Application.onCreate, launch and
 * logIn start activities the way the system would, and follow chases each started activity to the
 * next. waitUntil pumps the main looper while network replies arrive from other threads, and
 * screen, find and tap read and press the view tree by its visible text. The test thread drives
 * the main looper, so each step ends by idling it.
 */
package com.talrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import com.talrovel.database.DatabaseHelper;
import com.talrovel.download.DownloadNotification;
import com.talrovel.upload.UploadNotification;

import stubs.BackendServer;

/** Runs the app as the system would under Robolectric, against the backend stand-in on loopback. */
public final class AppRun {
    /**
     * Shared by all tests in the JVM and set once by server.
     */
    private static BackendServer server;

    private AppRun() {
    }

    /** Starts the backend stand-in once (port 0: a free one) and points the app's API host setting at it. */
    public static synchronized BackendServer server(int port) {
        // Only the first call starts a server, and the port given on later calls is ignored.
        if (server == null) {
            server = BackendServer.start(port);
            System.setProperty("talrovel.api.host", server.url());
        }
        return server;
    }

    /** Makes an account through the backend's own register endpoint (as a new user of another device would). */
    public static void account(String name, String password) {
        try {
            // Goes straight to BackendServer's register path, past the app, so the account exists
            // before the app runs.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server(0).url() + "/api/v3/account/register").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The email is derived from the name, so each name gives one account and one address.
            String body = "{\"AccountName\":\"" + name + "\",\"Email\":\"" + name + "@mail.example\",\"Password\":\"" + password + "\"}";
            c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Any reply other than 200 fails the setup at once.
            if (c.getResponseCode() != 200) throw new IllegalStateException("register: " + c.getResponseCode());
            c.getInputStream().close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app logged out and logs in through its login form; returns the screen it lands on. */
    public static Activity logIn(String name, String password) {
        return logIn(launch(), name, password);
    }

    /** Logs in through the login form of the given screen, in the running app; returns the screen it lands on. */
    public static Activity logIn(Activity auth, String name, String password) {
        ((android.widget.EditText) auth.findViewById(R.id.login_edittext_login)).setText(name);
        ((android.widget.EditText) auth.findViewById(R.id.login_edittext_password)).setText(password);
        auth.findViewById(R.id.login_button_login).performClick();
        // peek leaves the started intent in place, so follow can take it and start it next.
        waitUntil(() -> { idle(); return shadowOf(auth).peekNextStartedActivity() != null; });
        return follow(auth);
    }

    /** Launches the manifest's launcher activity and follows the activities it starts; returns the last. */
    public static Activity launch() {
        fresh();
        // Resets state first, so that the launch behaves like a cold start.
        return follow(start(launcherIntent()));
    }

    /**
     * A new process: forgets the app's singletons that hold the last test's application and session
     * (under Robolectric they outlive a test), starts the backend stand-in, then the application.
     */
    public static void fresh() {
        // Comes first so that the server and its host property exist before onCreate runs below.
        server(0);
        try {
            java.lang.reflect.Field db = DatabaseHelper.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            // The live helper is destroyed before its field is cleared below.
            if (db.get(null) != null) ((DatabaseHelper) db.get(null)).destroy();
            // OrmLite keeps the open helper of the last user's database too.
            com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
            // Each pair names a class and the static field to reset, and DatabaseHelper.sInstance
            // is cleared again here after its destroy.
            for (String[] field : new String[][]{{"com.talrovel.database.DatabaseHelper", "sInstance"},
                    {"com.talrovel.utils.DatabaseHelper", "mHelper"}, {"com.talrovel.managers.SessionManager", "ourInstance"},
                    {"com.talrovel.managers.RequestManager", "sInstance"}, {"com.talrovel.managers.RemoteConfigManager", "mInstance"},
                    {"com.talrovel.managers.BackupMediaManager", "sInstance"}, {"com.talrovel.receivers.CamReceiver", "lastReceivedIntent"}, {"com.talrovel.helpers.RatingHelper", "instance"}}) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                // A primitive long field cannot take null, so it gets 0L, and every other field
                // becomes null.
                f.set(null, f.getType() == long.class ? (Object) 0L : null);
            }
            java.lang.reflect.Field notes = DownloadNotification.class.getDeclaredField("instance");
            notes.setAccessible(true);
            // The notification singletons get new instances instead of null.
            notes.set(null, new DownloadNotification());
            java.lang.reflect.Field uploadNotes = UploadNotification.class.getDeclaredField("instance");
            uploadNotes.setAccessible(true);
            uploadNotes.set(null, new UploadNotification());
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set ends the run with IllegalStateException.
            throw new IllegalStateException(e);
        }
        // The new process starts its application, which ran before with the last test's singletons.
        ((android.app.Application) ApplicationProvider.getApplicationContext()).onCreate();
    }


    /** The intent that the system's launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Context context = ApplicationProvider.getApplicationContext();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component, and that class must be an Activity or asSubclass
            // throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, so it ends up as a
            // visible screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity that the given one started, in turn; returns the last. */
    public static Activity follow(Activity activity) {
        idle();
        Intent next;
        // getNextStartedActivity removes each intent as it returns it, so the loop ends once an
        // activity starts no further one.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
            idle();
        }
        return activity;
    }

    public static void idle() {
        // Runs the tasks due on the main looper; replies that other threads post later need
        // another call, as in waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies come back on it), 30 s at most (a loaded machine). */
    public static void waitUntil(BooleanSupplier condition) {
        // E.g. a wait that begins at time t times out once the clock passes t + 30000 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                // The pause lets background threads deliver work for the next idle to pick up.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the work queued alongside whatever made the condition true.
        idle();
    }

    /** The screen as a person sees it: the activity, then each shown text and field. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, as it would on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint after "[field]" instead of its text.
            out.append("  [field] ").append(field.getText()).append(field.getText().length() == 0 && field.getHint() != null ? field.getHint() : "").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    /** Taps the text once the screen shows it, as a finger would: on the nearest view that takes clicks, or its list item. */
    public static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the text once the view (a dialog's, a menu's) shows it. */
    public static void tap(View root, String text) {
        // The search runs inside the wait, so text that appears after a network reply is still
        // found.
        waitUntil(() -> find(root, text) != null);
        // The search runs again because the lambda's result is not kept.
        View v = find(root, text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // The climb above stops at a view with a click listener or at a direct child of an
        // AdapterView, which is then clicked as a list item.
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // The item's position comes from the list, and the id argument is 0.
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
        // Idles so that the work the click queued has run by the time tap returns.
        idle();
    }

    /** The shown text (not a field's) that reads the text, or null. */
    public static View find(View v, String text) {
        // isShown also requires every ancestor to be visible, and fields are skipped so that typed
        // text is never matched.
        if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // The search is depth first, and the first match in child order wins.
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
