/*
 * Writes debug, error and warning messages to Android's Log under "Logs/<tag>", printing only tags
 * switched on in a table, and prefixes each with the calling class, line and method read from the
 * thread's stack trace. The one-argument d, e and w look up the tag from the caller's simple class
 * name in classFlowMap and pass it on to the two-argument forms, which check isTagEnabled before
 * calling printLog. getCallerSimpleName leaves its trace in a static field for printLog to reuse
 * and clear, so the fixed frame indexes depend on the exact call depth of these methods.
 */
package com.talrovel.utils;

import android.util.Log;

import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.activities.PurchaseActivity;
import com.talrovel.fragments.BaseTreeFragment;
import com.talrovel.fragments.DialogSupportFragment;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.OtherFilesListFragment;
import com.talrovel.fragments.PurchaseFragment;
import com.talrovel.fragments.SearchListFragment;
import com.talrovel.fragments.dialog.DialogFilters;
import com.talrovel.fragments.media.AudioBackgroundPlayerFragment;
import com.talrovel.fragments.media.GalleryFragment;
import com.talrovel.fragments.media.GifFragment;
import com.talrovel.fragments.media.MediaOverlayFragment;
import com.talrovel.fragments.media.VideoFragment;
import com.talrovel.managers.BackupMediaManager;
import com.talrovel.receivers.BatteryLevelReceiver;
import com.talrovel.requests.sync.PostUploadFileHandler;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.services.AudioBackgroundPlayerService;
import com.talrovel.z.views.BaseActivity;
import com.talrovel.z.views.GifDecoderView;

import java.util.HashMap;

@Deprecated
public class Logs {
	private static final String TAG_COMMON = "Logs";

	/**
	 * Each tag must also be a key in tags, or isTagEnabled logs it as not configured and drops the
	 * message; in logcat TAG_GIF appears as "Logs/GifTag".
	 */
	public static final String TAG_TEST = "TestTag";
	public static final String TAG_DOWNLOAD = "DownloadTag";
	public static final String TAG_VOLLEY = "VolleyTag";
	public static final String TAG_UPLOAD = "UploadTag";
	public static final String TAG_BACKUP = "BackupTag";
	public static final String TAG_FRAGMENT_FLOW = "FragmentTag";
	public static final String TAG_NAV_DRAWER = "NavigationDrawerTag";
	public static final String TAG_PURCHASE = "PurchaseTag";
	public static final String TAG_SEARCH = "SearchTag";
	public static final String TAG_SEARCH_ACCOUNT = "SearchAccounts";
	public static final String TAG_FILTERS = "FiltersTag";
	public static final String TAG_MEDIA_OVERLAY = "MediaOverlayTag";
	public static final String TAG_GALLERY = "GalleryTag";
	public static final String TAG_VIDEO = "VideoTag";
	public static final String TAG_PLAYER_BACKGROUND = "PlayerBackgroundTag";
	public static final String TAG_DATABASE = "DatabaseTag";
	public static final String TAG_GIF = "GifTag";
	public static final String TAG_UTILS = "UtilsTag";
	public static final String TAG_OTHER_FILES = "OtherFiles";
	public static final String TAG_BASE_TREE = "BaseTree";

	/**
	 * printLog maps these to Log.d, Log.e and Log.w; any other value prints nothing but still
	 * clears mStackTrace.
	 */
	private static final int TYPE_DEBUG = 0;
	private static final int TYPE_ERROR = 1;
	private static final int TYPE_WARNING = 2;

	private static final HashMap<String, Boolean> tags = new HashMap<>();

	static {
		// enabled tags here
		tags.put(TAG_DOWNLOAD, true);
		// Keeping a tag with false silences it quietly, whereas removing the entry makes every use
		// of it log a not-configured error.
		tags.put(TAG_SEARCH, false);
		tags.put(TAG_VOLLEY, false);
		tags.put(TAG_PLAYER_BACKGROUND, false);
		tags.put(TAG_GALLERY, false);
		tags.put(TAG_VIDEO, false);
		tags.put(TAG_TEST, true);
		tags.put(TAG_MEDIA_OVERLAY, false);
		tags.put(TAG_FRAGMENT_FLOW, false);
		tags.put(TAG_UPLOAD, false);
		tags.put(TAG_BACKUP, true);
		tags.put(TAG_DATABASE, false);
		tags.put(TAG_NAV_DRAWER, false);
		tags.put(TAG_FILTERS, false);
		tags.put(TAG_PURCHASE, true);
		tags.put(TAG_GIF, false);
		tags.put(TAG_UTILS, false);
		tags.put(TAG_OTHER_FILES, false);
		tags.put(TAG_SEARCH_ACCOUNT, false);
		tags.put(TAG_BASE_TREE, false);
	}

	/**
	 * Carries one trace from getCallerSimpleName to printLog within a logging call; it is a single
	 * static field shared by all threads, and printLog sets it back to null after printing.
	 */
	private static StackTraceElement[] mStackTrace;

	/**
	 * Index 5 is passed because, on a freshly captured trace, this method adds one frame between
	 * d/e/w and printLog, so 5 is the caller of d/e/w.
	 */
	protected static boolean isTagEnabled(String tag) {
		if (!tags.containsKey(tag)) {
			printLog(Logs.TYPE_ERROR, tag,
					"Tag " + tag + " is not configured! Please add it to Logs class.", 5);
			return false;
		}

		if (!tags.get(tag)) {
			return false;
		}
		return true;
	}

	/**
	 * Index 4 counts from the top of the captured trace, which includes the stack-walking calls,
	 * this method and the one-argument d/e/w; it names the class that called d/e/w only through
	 * exactly that chain, so adding a wrapper shifts the answer.
	 */
	protected static String getCallerSimpleName() {
		mStackTrace = Thread.currentThread().getStackTrace();
		StackTraceElement caller = mStackTrace[4];
		// Strips the package. For example, "com.talrovel.utils.HttpUtils" becomes
		// "HttpUtils". Nested and anonymous classes keep their "Outer$Inner" or "Outer$1" form,
		// which never equals a getSimpleName() key.
		return caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1);
	}

	/**
	 * Builds "(Class.java:line).method -> text" from the chosen frame; for example a debug call
	 * from HttpUtils with TAG_UTILS becomes a Log.d under "Logs/UtilsTag" starting with
	 * "(HttpUtils.java:" and the caller's line.
	 */
	protected static void printLog(int type, String tag, String text, int frameId) {
		// A trace left by getCallerSimpleName is reused, so frameId counts from that earlier
		// capture; otherwise one is taken here, where index 4 is the caller of the two-argument
		// d/e/w.
		if (mStackTrace == null) {
			mStackTrace = Thread.currentThread().getStackTrace();
		}

		StackTraceElement caller = mStackTrace[frameId];
		String clazz = caller.getClassName()
				.substring(caller.getClassName().lastIndexOf(".") + 1);

		text = "(" + clazz + ".java:" + caller.getLineNumber() + ")." + caller.getMethodName()
				+ " -> " + text;

		switch (type) {
			case TYPE_DEBUG:
				Log.d("Logs/" + tag, text);
				break;
			case TYPE_ERROR:
				Log.e("Logs/" + tag, text);
				break;
			case TYPE_WARNING:
				Log.w("Logs/" + tag, text);
				break;
		}

		mStackTrace = null;
	}

	/**
	 * Maps the caller's simple class name to the tag the one-argument d/e/w use; several classes
	 * may share a tag, as the backup entries do.
	 */
	private static final HashMap<String, String> classFlowMap = new HashMap<>();

	static {
		classFlowMap.put(BaseActivity.class.getSimpleName(), TAG_FRAGMENT_FLOW);
		classFlowMap.put(DialogSupportFragment.class.getSimpleName(), TAG_FRAGMENT_FLOW);
		classFlowMap.put(BackupMediaManager.class.getSimpleName(), TAG_BACKUP);
		classFlowMap.put(BatteryLevelReceiver.class.getSimpleName(), TAG_BACKUP);
		classFlowMap.put(PostUploadFileHandler.class.getSimpleName(), TAG_BACKUP);
		classFlowMap.put(SearchListFragment.class.getSimpleName(), TAG_SEARCH);
		classFlowMap.put(AudioBackgroundPlayerService.class.getSimpleName(),
				TAG_PLAYER_BACKGROUND);
		classFlowMap.put(AudioBackgroundPlayerFragment.class.getSimpleName(),
				TAG_PLAYER_BACKGROUND);
		classFlowMap.put(GalleryFragment.class.getSimpleName(), TAG_GALLERY);
		classFlowMap.put(VideoFragment.class.getSimpleName(), TAG_VIDEO);
		classFlowMap.put(com.talrovel.database.DatabaseHelper.class.getSimpleName(), TAG_DATABASE);
		classFlowMap.put(MediaOverlayFragment.class.getSimpleName(), TAG_MEDIA_OVERLAY);
		classFlowMap.put(NavigationLeftFragment.class.getSimpleName(), TAG_NAV_DRAWER);
		classFlowMap.put(DialogFilters.class.getSimpleName(), TAG_FILTERS);
		classFlowMap.put(PurchaseActivity.class.getSimpleName(), TAG_PURCHASE);
		classFlowMap.put(PurchaseFragment.class.getSimpleName(), TAG_PURCHASE);
		classFlowMap.put(ScreenUtils.class.getSimpleName(), TAG_UTILS);
		classFlowMap.put(HttpUtils.class.getSimpleName(), TAG_UTILS);
		classFlowMap.put(ExternalMemoryUtils.class.getSimpleName(), TAG_UTILS);
		classFlowMap.put(GifDecoderView.class.getSimpleName(), TAG_GIF);
		classFlowMap.put(GifFragment.class.getSimpleName(), TAG_GIF);
		classFlowMap.put(OtherFilesListFragment.class.getSimpleName(), TAG_OTHER_FILES);
		classFlowMap.put(OtherFilesActivity.class.getSimpleName(), TAG_OTHER_FILES);
		classFlowMap.put(BaseTreeFragment.class.getSimpleName(), TAG_BASE_TREE);
		classFlowMap.put(CameraFolders.class.getSimpleName(), TAG_BACKUP);
		classFlowMap.put(BaseGsonRequest.class.getSimpleName(), TAG_VOLLEY);
	}

	/**
	 * For an unmapped caller the text is discarded and an error naming the class is logged
	 * instead.
	 */
	public static void d(String text) {
		String clazz = getCallerSimpleName();

		if (classFlowMap.containsKey(clazz)) {
			d(classFlowMap.get(clazz), text);
		} else {
			logUnmappedClass(clazz);
		}
	}

	public static void e(String text) {
		String clazz = getCallerSimpleName();

		if (classFlowMap.containsKey(clazz)) {
			e(classFlowMap.get(clazz), text);
		} else {
			logUnmappedClass(clazz);
		}
	}

	/**
	 * Frame 4 is read from the trace getCallerSimpleName just stored, so the error points at the
	 * code that called the one-argument method.
	 */
	protected static void logUnmappedClass(String clazz) {
		printLog(Logs.TYPE_ERROR, "",
				"Class " + clazz + " is not specified in Logger. Add it to classFlowMap!", 4);
	}

	public static void w(String text) {
		String clazz = getCallerSimpleName();

		if (classFlowMap.containsKey(clazz)) {
			w(classFlowMap.get(clazz), text);
		} else {
			logUnmappedClass(clazz);
		}
	}

	/**
	 * Called directly, printLog captures its own trace and frame 4 is this method's caller;
	 * reached from d(text), it reuses that method's trace, where frame 4 is the same original
	 * caller.
	 */
	public static void d(String tag, String text) {
		if (!isTagEnabled(tag)) {
			return;
		}

		printLog(TYPE_DEBUG, tag, text, 4);
	}

	public static void e(String tag, String text) {
		if (!isTagEnabled(tag)) {
			return;
		}

		printLog(TYPE_ERROR, tag, text, 4);
	}

	public static void w(String tag, String text) {
		if (!isTagEnabled(tag)) {
			return;
		}

		printLog(TYPE_WARNING, tag, text, 4);
	}
}
