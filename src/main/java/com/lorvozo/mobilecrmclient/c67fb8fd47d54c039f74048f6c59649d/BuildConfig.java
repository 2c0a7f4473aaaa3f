package com.lorvozo.mobilecrmclient.c67fb8fd47d54c039f74048f6c59649d;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
