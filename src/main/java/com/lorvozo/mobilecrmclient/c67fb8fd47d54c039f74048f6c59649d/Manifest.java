package com.lorvozo.mobilecrmclient.c67fb8fd47d54c039f74048f6c59649d;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Generated value. Change the manifest, not this line.
		 */
		public static final String C2D_MESSAGE="com.lorvozo.mobilecrmclient.gcm.permission.C2D_MESSAGE";
	
	}
}
