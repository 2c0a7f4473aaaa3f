/*
 * A plain stand-in for the Facebook app, a host program that the device here (Robolectric) does
 * not have. It is not the Facebook app and shows nothing: installed, it puts on the package
 * manager the package com.facebook.katana, with the platform activity that takes a share and the
 * PlatformProvider that lists the protocol versions it speaks, and it hands the share back to the
 * screen that gave it, done or failed, as the Facebook app would. The served Facebook SDK accepts
 * a Facebook app without Facebook's signature only on an emulator running a debug build, so the
 * device is made one while the stand-in is installed. Tests install it when they need it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

public final class FacebookApp
{
	public static final String PACKAGE = "com.facebook.katana";
	public static final String PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final String AUTHORITY = PACKAGE + ".provider.PlatformProvider";
	/** The protocol versions that the served SDK (3.23.1) knows; it looks for a dialog's own among them. */
	private static final int[] VERSIONS = { 20121101, 20130502, 20130618, 20131107, 20140204, 20140324,
			20140701, 20141001, 20141028, 20141107, 20141218 };

	private static String brand;
	private static int flags;

	private FacebookApp()
	{
	}

	public static void install()
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = PACKAGE;
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = PACKAGE;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(facebook);
		ComponentName platform = new ComponentName(PACKAGE, PACKAGE + ".PlatformActivity");
		packages.addActivityIfNotPresent(platform);
		IntentFilter share = new IntentFilter(PLATFORM_ACTIVITY);
		share.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(platform, share);
		Robolectric.buildContentProvider(PlatformProvider.class).create(AUTHORITY);
		brand = Build.BRAND;
		flags = app.getApplicationInfo().flags;
		ShadowBuild.setBrand("generic");
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/** Makes the device a plain one again, with no Facebook app, when the stand-in was installed. */
	public static void uninstall()
	{
		if (brand == null)
			return;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).removePackage(PACKAGE);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, null);
		ShadowBuild.setBrand(brand);
		app.getApplicationInfo().flags = flags;
		brand = null;
	}

	/** Takes the share that the screen gave the Facebook app, or gives null when it gave none. */
	public static Intent takeShare(Activity asker)
	{
		IntentForResult started;
		while ((started = shadowOf(asker).getNextStartedActivityForResult()) != null)
			if (PLATFORM_ACTIVITY.equals(started.intent.getAction()))
				return started.intent;
		return null;
	}

	/** Answers the share to the screen that gave it: done when errorType is null, else failed with that error. */
	public static void answer(Activity asker, Intent share, String errorType, String errorDescription)
	{
		Bundle bridge = new Bundle();
		bridge.putString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING,
				share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS).getString(NativeProtocol.BRIDGE_ARG_ACTION_ID_STRING));
		if (errorType != null)
		{
			Bundle error = new Bundle();
			error.putString(NativeProtocol.BRIDGE_ARG_ERROR_TYPE, errorType);
			error.putString(NativeProtocol.BRIDGE_ARG_ERROR_DESCRIPTION, errorDescription);
			bridge.putBundle(NativeProtocol.BRIDGE_ARG_ERROR_BUNDLE, error);
		}
		Intent result = new Intent()
				.putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, share.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0))
				.putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, bridge);
		shadowOf(asker).receiveResult(share, errorType == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
		Device.idle();
	}

	/** The Facebook app's PlatformProvider: its /versions lists the protocol versions, one a row. */
	public static class PlatformProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			if (!"/versions".equals(uri.getPath()))
				return null;
			MatrixCursor versions = new MatrixCursor(new String[] { "version" });
			for (int version : VERSIONS)
				versions.addRow(new Object[] { version });
			return versions;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
