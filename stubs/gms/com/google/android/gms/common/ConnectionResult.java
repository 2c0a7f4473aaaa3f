/*
 * Plain stand-in for Google Play services' ConnectionResult: Play services (play-services-gcm,
 * a maps library with SupportMapFragment.getMap()) is not served here and needs the Play services
 * app on a device.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	/**
	 * Only SUCCESS is defined here; Play services defines many more result codes.
	 */
	public static final int SUCCESS = 0;
}
