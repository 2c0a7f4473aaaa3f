package com.lorvozo.mobilecrmclient;

import android.support.v4.app.Fragment;

/**
 * The type the tab listener casts to when it looks up a model fragment by tag.
 */
public abstract class ModelFragment extends Fragment
{
	/*
	 * All Fragments which represent a model in ModelContainerActivity require
	 * this method to return a unique tag string for the Fragment which is used
	 * by the calling activity to hold state. Returning the fully qualified name
	 * of that class is the preferred solution.
	 */
	public abstract String getTagId();
}
