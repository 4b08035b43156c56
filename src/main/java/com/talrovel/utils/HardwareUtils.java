/*
 * Reports whether the device declares GSM or CDMA telephony; either feature alone makes the result
 * true.
 */
package com.talrovel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class HardwareUtils
{

	public static boolean hasCellularNetwork(Context context)
	{
		PackageManager pm = context.getPackageManager();
		boolean telephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
		boolean cdma = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
		return telephony || cdma;
	}

}
