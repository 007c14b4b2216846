package org.lordatec.gstrings;

import android.app.Application;
import android.os.Build;

/**
 * Application.onCreate runs before any component, so Globals.sdkVersion is ready early.
 */
public class GStringsApp extends Application {
	@Override
	public void onCreate() {
		// Cache the platform API level for later version checks
		Globals.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		super.onCreate();
	}
}
