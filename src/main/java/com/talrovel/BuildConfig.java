package com.talrovel;

/**
 * Build settings read by the purchase screens.
 */
public final class BuildConfig {

	/** Play store product ids of the transfer packages, from the build's comma-separated list. */
	public static final String[] IN_APP_PRODUCTS = pl.jalridex.mobile.BuildConfig.IN_APP_PRODUCTS.split(",");

	/** This build offers no subscriptions. */
	public static final String[] IN_APP_SUBSCRIPTIONS = new String[0];
}
