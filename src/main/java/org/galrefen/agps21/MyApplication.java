package org.galrefen.agps21;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class MyApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once at start. It reads null if asked for before Application.onCreate runs.
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sContext;
	}
}
