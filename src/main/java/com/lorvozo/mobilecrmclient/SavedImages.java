/*
 * Keeps local copies of remote images in app-private files named IMAGE plus the image id, and
 * tracks the stored ids in a map that is itself serialized to the IMAGE_IDS file. The map is
 * loaded once when the class initializes, so the application context must be reachable by then.
 * Every public method is synchronized on the class, and each change to the map is followed by
 * rewriting the index file so the two stay in step.
 */
package com.lorvozo.mobilecrmclient;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SavedImages {
	private final static String IMAGE_IDS_FILENAME= "IMAGE_IDS";
	private final static String IMAGE_PREFIX_FILENAME= "IMAGE";
	
	/**
	 * Stays null if the index file exists but cannot be read; saveImage then returns false and
	 * getSavedImage returns null.
	 */
	private static HashMap<Integer,String> _savedImageIds = loadImageIdsList(); 
	
	public static synchronized boolean saveImage(int imgId)
	{
		if(_savedImageIds != null) {
			// Id 0 means no image, and an id already in the map is not downloaded again; both
			// count as success.
			if(imgId == 0 || _savedImageIds.containsKey(imgId)) return true;
			
			byte[] img = getImage(imgId);
			if(img != null) {
				Context ctx = MyApplication.getAppContext();		
				
				String fileName = IMAGE_PREFIX_FILENAME + Integer.toString(imgId);
				
				try {				
					try (FileOutputStream fos = ctx.openFileOutput(fileName,Context.MODE_PRIVATE)) {
						fos.write(img);
					}

					_savedImageIds.put(imgId, fileName);
					
					saveImageIdsList();
					
					return true;
				} catch(Exception e) {
					// On a write failure the partial file and any map entry are removed, so the
					// index keeps no entry for a failed write.
					deleteImage(imgId);
				}				
			}						
		}
	
		return false;
	}
	
	public static synchronized byte[] getSavedImage(int imgId)
	{
		if(imgId != 0 && _savedImageIds != null) {
			String fileName = _savedImageIds.get(imgId);
			if(fileName != null) {
				Context ctx = MyApplication.getAppContext();	
				try{
					return AppUtils.getStreamAsByteArr(ctx.openFileInput(fileName));					
				}catch(Exception e) { }							
			}			
		}

		return null;
	}

	public static synchronized void deleteImage(int imgId)
	{
		if(imgId != 0) {
			Context ctx = MyApplication.getAppContext();
			
			String fileName = IMAGE_PREFIX_FILENAME + Integer.toString(imgId);
			 
			try {
				ctx.deleteFile(fileName);
				_savedImageIds.remove(imgId);
				saveImageIdsList();
			} catch(Exception e){ }
		}		
	}
	
	public static synchronized void deleteAllSavedImages()
	{
		if(_savedImageIds == null || _savedImageIds.size() == 0) return;
		
		Context ctx = MyApplication.getAppContext();
		// Keys are copied to an array first because entries are removed from the map inside the
		// loop.
		Integer[] keys = _savedImageIds.keySet().toArray(new Integer[0]);
		
		try {
			for(int i=0;i<keys.length;i++) {
				String fileName = _savedImageIds.get(keys[i]);
				ctx.deleteFile(fileName);
				_savedImageIds.remove(keys[i]);	
			}
			
			saveImageIdsList();
		} catch(Exception e){}		
	}

	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer,String> loadImageIdsList()
	{
		if(!fileExists(IMAGE_IDS_FILENAME)) {
			return new HashMap<Integer,String>();
		}
		
		Context ctx = MyApplication.getAppContext();
		HashMap<Integer,String> imgIds = null;
		
		try (FileInputStream fis = ctx.openFileInput(IMAGE_IDS_FILENAME);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			@SuppressWarnings("unchecked")
			HashMap<Integer,String> imgIdsCast= (HashMap<Integer, String>) ois.readObject();
			imgIds = imgIdsCast;
		} catch(Exception e) { }
		
		return imgIds;
	}
	
	private static void saveImageIdsList() throws IOException
	{
		if(_savedImageIds == null) return;
		
		Context ctx = MyApplication.getAppContext();		
		// The old index is deleted first, so an empty map leaves no index file and the next load
		// starts from a new empty map.
		ctx.deleteFile(IMAGE_IDS_FILENAME);
		if(_savedImageIds.size() == 0) return;
		
		try (FileOutputStream fos = ctx.openFileOutput(IMAGE_IDS_FILENAME, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(_savedImageIds);
		}
	}
	
	private static byte[] getImage(int imgId)
	{
		if(imgId == 0) return null;
		
		String url = AppUtils.buildImageUrl(imgId, false);
				
		byte[] img = AppUtils.getRemoteImageData(url);
		
		// An empty download is treated the same as a failed one.
		if(img == null || img.length == 0) return null;
				
		return img;		
	}	
	
	private static boolean fileExists(String file)
	{		
		Context ctx = MyApplication.getAppContext();		
		String[] files = ctx.fileList();
		
		if(files != null) {		
			for(int i=0;i<files.length;i++) {
				if(files[i].equals(file)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
