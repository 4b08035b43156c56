/*
 * Sends audience page-view events and stream play/stop events through the Gemius SDK, using only
 * static state. init must run first: it stores the Context that every later event and the Player
 * use, sets the audience hit collector host and script identifier, and sends one full page view.
 * Screen changes go through partialPageEvent, which drops an immediate repeat of the same page
 * name. The Player is built on the first play call and reused after that, so a stop event is sent
 * only after some play event.
 */
package com.talrovel.utils;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.stream.Player;
import com.gemius.sdk.stream.PlayerData;
import com.gemius.sdk.stream.ProgramData;

public class Gemius {

	/**
	 * Set by init and read by every event and by the Player; it stays null until init runs.
	 */
	private static Context ctx;
	/**
	 * Built once by the first playerPlayEvent; until then it is null and playerStopEvent does
	 * nothing.
	 */
	private static Player player;

	/**
	 * Page name last accepted by partialPageEvent, kept so an immediate repeat can be skipped.
	 */
	private static String lastPage;

	public static void fullPageEvent() {
		pageGemiusEvent(BaseEvent.EventType.FULL_PAGEVIEW);
	}

	public static void init(Context context) {
		ctx = context;
		if (!isEnabled())
			return;
		Config.setLoggingEnabled(false);
		AudienceConfig.getSingleton().setHitCollectorHost("interia.hit.gemius.pl");
		AudienceConfig.getSingleton().setScriptIdentifier("GEMIUS_SCRIPT_IDENTIFIER_PLACEHOLDER");
		fullPageEvent();
	}

	private static void pageGemiusEvent(BaseEvent.EventType eventType) {
		if (!isEnabled())
			return;

		AudienceEvent event = new AudienceEvent(ctx);
		event.setEventType(eventType);
		event.sendEvent();
	}

	public static final String PAGE_MAIN = "page_main";
	public static final String PAGE_MESSAGES = "page_messages";
	public static final String PAGE_NEW_MESSAGE = "page_new_message";
	public static final String PAGE_PREVIEW_MESSAGE = "page_preview_message";
	public static final String PAGE_USER_FILES = "page_user_files";
	public static final String PAGE_PASSORD_REMINED = "page_passord_remined";
	public static final String PAGE_MEDIA = "page_media";
	public static final String PAGE_REGISTER = "page_register";
	public static final String PAGE_OTHER_FILES = "page_other_files";
	public static final String PAGE_PURCHASE = "page_purchase";
	public static final String PAGE_LOGIN = "page_login";
	public static final String PAGE_SAVED_FILES = "page_saved_files";
	public static final String PAGE_FAVORITES = "page_favorites";
	public static final String PAGE_DOWNLOADS = "page_downloads";
	public static final String PAGE_UPLOAD = "page_upload";
	public static final String PAGE_SETTINGS = "page_settings";
	public static final String PAGE_SEARCH = "page_search";

	public static void partialPageEvent(String pageName) {
		// Only back-to-back repeats are dropped: main, messages, main sends three events, while
		// main, main sends one.
		if (lastPage != null && lastPage.equals(pageName)) {
			// prevent multiple PartialPageview event from same screen
			return;
		}
		pageGemiusEvent(BaseEvent.EventType.PARTIAL_PAGEVIEW);
		lastPage = pageName;
	}

	public static void playerStopEvent() {
		if (!isEnabled())
			return;

		if (player == null)
			return;

		// Must match the program id registered in playerPlayEvent so the stop applies to that same
		// program; the offset passed is 0.
		String programId = "program";
		player.programEvent(programId, 0, Player.EventType.STOP, null);
	}

	public static void playerPlayEvent() {
		playerPlayEvent(null);
	}

	public static void playerPlayEvent(String name) {
		if (!isEnabled())
			return;

		String programId = "program";
		if (player == null) {
			PlayerData pd = new PlayerData();
			String id = "player";
			String groupId = "interia.hit.gemius.pl";
			String groupscript = "GEMIUS_SCRIPT_IDENTIFIER_PLACEHOLDER";
			player = new Player(id, groupId, groupscript, pd);
			player.setContext(ctx);
		}
		ProgramData pd = new ProgramData();
		if (name != null) {
			pd.setName(name);
		}
		player.newProgram(programId, pd);
		player.programEvent(programId, 0, Player.EventType.PLAY, null);
	}

	public static boolean isEnabled() {
		return true;
	}

}
