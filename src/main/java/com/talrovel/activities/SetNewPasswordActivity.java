/*
 * Runs the password-reset screen opened from a link: it takes the reset ticket from the link's
 * URI, shows a header and a password form, sends the ticket with the two entered passwords, and on
 * success stores the returned session data and restarts at the main screen. The activity is both
 * the form's action listener and the request's callback. The form calls submitNewPassword, and the
 * request reports back through onPasswordSetResult or onPasswordSetError. The token field is set
 * in onCreate and read when submitting.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import common.ActionListener;
import common.ApiCallback;
import common.ApiResponse;
import common.BaseActivity;
import common.DialogManager;
import common.LoginActivity;
import common.NewPasswordFragment;
import common.PasswordFormFragment;
import common.PasswordRequest;
import common.ThemeHelper;
import common.UserSession;

import pl.jalridex.mobile.R;

public class SetNewPasswordActivity extends BaseActivity implements ApiCallback, ActionListener {

    /**
     * Reset ticket from the opening link; stays null when the user is logged in or the link has no
     * ticket.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared session is created lazily so loggedIn can be read below.
        if(UserSession.instance == null) {
            UserSession.instance = new UserSession();
        }
        
        // Take the reset ticket from the link that opened this activity
        if(!UserSession.instance.loggedIn && getIntent().getData() != null) {
        	String url = getIntent().getData().toString();
            // The greedy group captures everything after the first "ticket=" to the end of the
            // URL, so "…?ticket=abc&x=1" yields "abc&x=1".
            String pattern = "ticket=(.*)";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(url);
            if (m.find()) {
                this.token = m.group(1);
            }
        }
        // Without a ticket the login screen is launched.
        if(token == null) {
        	startActivity(new Intent(this, LoginActivity.class));
        }
        
        setContentView(R.layout.set_new_password_activity);
		assert getSupportActionBar() != null : "ActionBar can't be null";
        getSupportActionBar().hide();
        
        
        // Fragments are added only on first creation; after recreation the framework restores
        // them.
        if (savedInstanceState == null) {
            replaceFragment(NewPasswordFragment.class.getName(), R.id.head, false);
            replaceFragment(PasswordFormFragment.class.getName(), 2131624092, true);
        }
    }

    @Override
    public final void onAsyncResult(final String result, final String requestKey, final int identifier, final JSONObject data) {}

    @Override
    public final void onPasswordSetResult(final ApiResponse apiResponse, final String requestKey, final JSONObject data) {
        // Only Status 0 counts as success; any other status leaves the screen as it is, and data
        // must be non-null.
        if (data.optInt("Status") == 0) {
            if(UserSession.instance == null) {
                UserSession.instance = new UserSession();
            }
            UserSession.instance.update(data);

            Intent intent = new Intent(SetNewPasswordActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts the main screen in a fresh task, so back does not
            // return to this reset screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public final void onPasswordSetError(final String requestKey, final int reason, final ApiResponse apiResponse) {
        // The request key is passed to the dialog as its message.
        DialogManager.getInstance().showMessage(requestKey, false);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(ThemeHelper.isThemeChanged()) {
            recreate();
        }
    }

    @Override
    public final void submitNewPassword(final String data, final Bundle args) {
        if (checkConnection(true)) {
            HashMap<String, String> qParams = new HashMap<String, String>();
            PasswordRequest passReset = new PasswordRequest(this, this);
            // The ticket captured in onCreate; it is null here if none was found.
            qParams.put("Token", token);
            qParams.put("Password", args.getString("bundlepassword"));
            qParams.put("PasswordConfirmation", args.getString("bundleepeatpassword"));
            passReset.send(qParams);
        }
    }
}
