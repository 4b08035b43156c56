/*
 * Fetches feature flags from the server and keeps them in default shared preferences. updateConfig
 * sends a GetInstanceModules request through RequestManager, and its success handler stores the
 * payment, subscription and folder-download flags via setRemoteConfig. isSubscriptionActRemote
 * reads the subscription flag back.
 */
package com.talrovel.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.talrovel.Application;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.Modules;
import com.talrovel.requestsgson.async.GetInstanceModules;

public class RemoteConfigManager {

    private final static String REMOTE_CONFIG_PAYMENTS = "remote_config_payments";
    private final static String REMOTE_CONFIG_SUBSCRIPTION = "remote_config_subscription";
    private final static String REMOTE_CONFIG_DOWNLOAD_FOLDER = "remote_config_download_folder";

    private static RemoteConfigManager mInstance;
    private Context mContext;
    private GetInstanceModules request;

    private RemoteConfigManager() {
        mContext = Application.getInstance().getBaseContext();
    }

    public static RemoteConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new RemoteConfigManager();
        }
        return mInstance;
    }

    public boolean isSubscriptionActRemote() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true until a successful fetch has stored a value.
        return preferences.getBoolean(REMOTE_CONFIG_SUBSCRIPTION, true);
    }

    public void setRemoteConfig(Modules modules) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(REMOTE_CONFIG_DOWNLOAD_FOLDER, modules.folderDownloadEnabled);
        editor.putBoolean(REMOTE_CONFIG_PAYMENTS, modules.paymentsEnabled);
        editor.putBoolean(REMOTE_CONFIG_SUBSCRIPTION, modules.subscriptionsEnabled);
        // commit writes synchronously on the calling thread, so the three flags are stored by the
        // time it returns.
        editor.commit();
    }

    public void updateConfig() {
        // Any earlier request still in flight is cancelled first, so Volley delivers no response
        // from it and only the latest fetch can write the flags.
        Request request = this.request;
        if (request != null) {
            request.cancel();
            this.request = null;
        }
        this.request = new GetInstanceModules(new RequestListener<Modules>() {
            @Override
            public void onSuccess(Modules response) {
                setRemoteConfig(response);
            }

            @Override
            public void onError(int errorCode) {
            }

        });
        RequestManager.getInstance().doRequest(this.request);
    }
}
