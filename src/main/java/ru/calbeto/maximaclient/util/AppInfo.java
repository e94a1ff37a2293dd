/*
 * Keeps the app's version name in a static field, filled from the package manager by
 * initVersionName, and gives the OS release with its SDK level.
 */
package ru.calbeto.maximaclient.util;

import android.content.Context;

import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;

public final class AppInfo {

	private static String versionName = "";
	
	public static final String getVersionName() {
		return versionName;
	}
	
	public static void initVersionName(Context context) {
		versionName = readVersionName(context);
	}

	public static final String getOsVersion() {
		return android.os.Build.VERSION.RELEASE + " / " + android.os.Build.VERSION.SDK_INT;
	}
	
	public static final String readVersionName(Context context) {
		String result = "";
		try {
			// A non-blank cached name is returned as is; otherwise the package info is read, and
			// on failure the error is reported and an empty string results.
			result = (StringUtils.isBlank(versionName)) 
					? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
					: versionName;
		} catch (Exception e) {
			ErrorReporter.report(context, e);
		}
		return result;
	}	
}
