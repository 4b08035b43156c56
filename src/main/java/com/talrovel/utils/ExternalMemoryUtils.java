/*
 * Builds a fresh map of storage roots on each call. The map always holds the primary external
 * storage directory, and it also holds the first existing directory that the SECONDARY_STORAGE
 * environment variable names, when there is one.
 */
package com.talrovel.utils;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage roots of older devices: the primary one under "sdCard" and a removable card,
 * when the system names one, under "externalSdCard".
 */
public class ExternalMemoryUtils {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<>();
		locations.put(SD_CARD, Environment.getExternalStorageDirectory());

		// SECONDARY_STORAGE lists the removable roots separated by ':'; the first existing one is
		// the card.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File root = new File(path);
				if (root.exists() && root.isDirectory()) {
					// E.g. "/mnt/a:/mnt/b" with only /mnt/b present puts /mnt/b in the map, and
					// any roots after the match are ignored.
					locations.put(EXTERNAL_SD_CARD, root);
					break;
				}
			}
		}
		// Without a match, the map holds only SD_CARD.
		return locations;
	}
}
