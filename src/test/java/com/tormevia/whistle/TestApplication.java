package com.tormevia.whistle;

import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

/** WhistleApplication with the manifest's permissions granted first, as Android does for targetSdk 22. */
public class TestApplication extends WhistleApplication {
	@Override
	public void onCreate() {
		try {
			shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
