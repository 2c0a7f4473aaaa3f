package com.lorvozo.mobilecrmclient;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

/**
 * DownloadedDrawable is an extension of {@link ColorDrawable}.
 * DownloadedDrawable keeps a weak reference to the {@link LoadBitmapWorkerTask}
 * that loads its image.
*/
public class DownloadedDrawable extends ColorDrawable {
	private WeakReference<LoadBitmapWorkerTask> _task;
	
	public DownloadedDrawable(LoadBitmapWorkerTask task) {
		super(Color.TRANSPARENT);
		// A weak reference keeps this drawable from holding the task in memory; getTask returns
		// null once the task has been collected.
		_task = new WeakReference<LoadBitmapWorkerTask>(task);
	}
	
	public LoadBitmapWorkerTask getTask() {
		return _task.get();
	}

}
