/*
 * Subclasses Volley's DiskBasedCache without adding behaviour and passes the root directory and
 * the byte limit straight to its constructor.
 */
package com.talrovel.utils;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache of responses, kept in the given directory up to maxCacheSizeInBytes.
 */
public class CustomDiskBasedCache extends DiskBasedCache {

	public CustomDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
		super(rootDirectory, maxCacheSizeInBytes);
	}
}
