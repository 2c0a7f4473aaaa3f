/*
 * Plain stand-in for Google Play services' GooglePlayServicesUtil: it reports the services as
 * available, so no error is ever recoverable and no error dialog is needed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Always SUCCESS, unlike Play services, which checks the installed services app.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
