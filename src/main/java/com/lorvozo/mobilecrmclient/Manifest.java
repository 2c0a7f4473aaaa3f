package com.lorvozo.mobilecrmclient;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Generated value. Change the manifest, not this line.
		 */
		public static final String C2D_MESSAGE="com.lorvozo.mobilecrmclient.gcm.permission.C2D_MESSAGE";
	
	}
}
