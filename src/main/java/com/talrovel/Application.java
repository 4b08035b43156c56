/*
 * Keeps the one Application object in a static field from construction on, so any code can reach
 * the context, device id and name, toast helper and tracker through getInstance(). onCreate
 * prepares the shared services in one pass: notification channel, billing client with its purchase
 * callback, image loader and the rating start time. Build flags and Play services status are read
 * on demand rather than cached.
 */
package com.talrovel;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talrovel.helpers.RatingHelper;
import com.talrovel.managers.BillingManager;
import com.talrovel.upload.UploadNotification;
import com.talrovel.utils.Gemius;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The process-wide application: holds the instance that the rest of the code reaches through
 * getInstance(), and sets up what every screen relies on (billing client, notification channel,
 * image loader, audience measurement). The worker-based transfer engine in z/ is not started here.
 */
@HiltAndroidApp(android.app.Application.class)
public class Application extends Hilt_Application {

	/**
	 * Written once by the constructor; it is null only before the platform builds the Application.
	 */
	private static Application instance;

	private Tracker gaTracker;

	public Application() {
		// Set before onCreate: Hilt injection and early singletons already read getInstance().
		instance = this;
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * True when Google Play services are present and up to date, so an AdView can be created.
	 */
	public static boolean googleServicesCompatible() {
		// Passes the stored instance as the context, so it relies on the constructor having run.
		return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(instance) == ConnectionResult.SUCCESS;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done first in onCreate so the channel exists before any upload notification is posted.
		UploadNotification.getInstance().createNotificationChannel(this);
		// Purchase updates go to the current BillingManager instance, which forwards them to the
		// screen that started the purchase.
		BillingManager.create(this, (billingResult, purchases) -> BillingManager.instance.onPurchasesUpdated(billingResult, purchases));
		// Image loading elsewhere depends on this init, which uses the library's default
		// configuration.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Gemius.init(this);
		// Marks the process start time in RatingHelper, which DialogRateUs also updates through
		// setOpened.
		RatingHelper.getInstance().setStartTime();
	}

	/**
	 * The device's id (ANDROID_ID), sent in the user agent and stored with backed up media. Not
	 * named getDeviceId(): Context has an int getDeviceId() since API 34.
	 */
	public String getDeviceId_2() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Synchronized so two threads asking at once still share one tracker; it is made on the first
	 * call, not in onCreate.
	 */
	public synchronized Tracker getGATracker() {
		if (gaTracker == null) {
			gaTracker = new Tracker();
		}
		return gaTracker;
	}

	/**
	 * Adverts are shown only in the pay-per-ad build.
	 */
	public boolean showAdvert() {
		return pl.jalridex.mobile.BuildConfig.IS_PAY_PER_AD;
	}

	public void showToast(int resId, boolean longToast) {
		showToast(getString(resId), longToast);
	}

	/**
	 * Callable from any thread: the toast is posted to the main thread.
	 */
	public void showToast(final String text, final boolean longToast) {
		// A fresh main-looper Handler per call; the toast uses the application as its context, so
		// no screen needs to be alive.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Application.this, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
