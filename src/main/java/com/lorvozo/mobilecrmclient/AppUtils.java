/*
 * Static helpers shared across the app: a persistent image cache, image download and decoding,
 * bitmap and drawable shaping, model-to-fragment lookup, locale and dialog setup, and input
 * checks. Many methods get the application context from MyApplication.getAppContext() and resolve
 * resources by name through getRes, so they depend on the app's generated R classes. The static
 * fields _currAppState and _imageCache are filled once, when the class is first used; loadLruCache
 * reads the cache file at that moment and saveLruCache writes it back in the same length-prefixed
 * record format. handleImage ties the cache to LoadBitmapWorkerTask, marking an ImageView with a
 * DownloadedDrawable so that a newer request can cancel an older one.
 */
package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.History;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class AppUtils {

	/**
	 * Assigned during class initialisation, so the first use of AppUtils loads the app state; the
	 * logo, background and locale helpers below read its _genInfo and _appearence fields.
	 */
	public static final AppState _currAppState = AppState.loadAppState();
	/**
	 * Filled from the cache file during class initialisation; saveLruCache writes this same
	 * instance back.
	 */
	public static final ImageCache _imageCache = loadLruCache();
	/**
	 * Action and extra key of the local broadcast sent by sendProgressUpdate; receivers register
	 * for this action and read the int stored under PROGRESS_UPDATE_EXTRA.
	 */
	public static final String ACTION_PROGRESS_UPDATE = "com.lorvozo.mobilecrmplatform.action.PROGRESS_UPDATE";
	public static final String PROGRESS_UPDATE_EXTRA = "com.lorvozo.mobilecrmplatform.extra.PROGRESS_UPDATE";
	/**
	 * App-private file that loadLruCache reads and saveLruCache deletes and rewrites.
	 */
	public static final String IMAGE_CACHE_FILENAME = "imagecache";
	/**
	 * Not final, unlike the fields above, so it can be replaced at runtime.
	 */
	public static History _history = new History();

	/**
	 * Sends the percentage through LocalBroadcastManager, so only receivers registered with that
	 * manager see it; the value is passed on as given, with no range check.
	 */
	public static void sendProgressUpdate(int percentage) {

		Intent localIntent = new Intent(ACTION_PROGRESS_UPDATE);

		localIntent.putExtra(PROGRESS_UPDATE_EXTRA, percentage);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(MyApplication.getAppContext());
		localBroadcastManager.sendBroadcast(localIntent);

	}

	// Reads key/image records until the end of the file ends the loop with an exception.
	public static ImageCache loadLruCache() {
		Context context = MyApplication.getAppContext();
		ImageCache cache = new ImageCache();
		// If the file does not exist, openFileInput throws and an empty cache is returned; records
		// read before any failure stay in the cache.
		try (DataInputStream inStream = new DataInputStream(
					context.openFileInput(IMAGE_CACHE_FILENAME))) {
			boolean finished = false;
			while (!finished) {
				// Each record is a 4-byte big-endian length, that many key bytes, then a 4-byte
				// length and that many image bytes; for example key "abc" is stored as 3 followed
				// by its three bytes.
				int nameArrLen = inStream.readInt();
				byte[] nameArr = new byte[nameArrLen];
				inStream.read(nameArr);
				// Key bytes are decoded with the platform default charset, matching key.getBytes()
				// in saveLruCache.
				String name = new String(nameArr);
				int imageArrLen = inStream.readInt();
				byte[] imageArr = new byte[imageArrLen];
				inStream.read(imageArr);
				cache.addBitmapToCache(name, imageArr);
			}
		} catch (Exception e) {
		}
		return cache;
	}

	public static void saveLruCache() {
		// Runs on an AsyncTask background thread, so the method returns before the file has been
		// written.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Context context = MyApplication.getAppContext();
				Set<String> keySet = _imageCache.getSnapshot().keySet();
				Iterator<String> iterator = keySet.iterator();
				// The old file is deleted before writing, so the file is rebuilt from scratch; if
				// writing fails, the next load sees only the records written before the failure.
				context.deleteFile(IMAGE_CACHE_FILENAME);
				try (DataOutputStream outStream = new DataOutputStream(
						context.openFileOutput(IMAGE_CACHE_FILENAME,
								Context.MODE_PRIVATE))) {
					while (iterator.hasNext()) {
						String key = iterator.next();
						byte[] imageArr = _imageCache.getBitmapFromCache(key);
						byte[] keyArr = key.getBytes();
						// Keys whose image is null or empty are left out, so every stored record
						// has image data.
						if (imageArr != null && imageArr.length > 0) {
							outStream.writeInt(keyArr.length);
							outStream.write(keyArr);
							outStream.writeInt(imageArr.length);
							outStream.write(imageArr);
						}
					}
					outStream.flush();
				} catch (Exception e) {
				}
				return null;
			}
		}.execute();
	}

	// Looks up a resource id by name through reflection on the app's R class.
	public static int getRes(String resType, String res) {
		Context context = MyApplication.getAppContext();
		int resVal = 0;
		try {
			// Builds the nested class name, for example package + ".R$string" for resType
			// "string", then reads the static int field named res; any failure, such as an unknown
			// type or name, leaves the result at 0.
			String className = context.getPackageName() + ".R$" + resType;
			Class<?> resClass = Class.forName(className);
			resVal = resClass.getField(res).getInt(null);

		} catch (Exception e) {
		}
		return resVal;
	}

	public static byte[] bitmapToByteArr(Bitmap bitmap) {
		// Encodes as JPEG at quality 60, which drops transparency and some detail; a null bitmap
		// gives null.
		if (bitmap == null)
			return null;
		else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			return stream.toByteArray();
		}
	}

	public static void showToast(Context context, String toastStr) {
		Toast toast = Toast.makeText(context, toastStr, Toast.LENGTH_LONG);
		// Enlarges the text by casting the toast's default view to a LinearLayout whose first
		// child is the TextView, so it expects that default layout.
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(15);
		toast.show();
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the requested size,
	 * and it reads outWidth and outHeight, so these must be set first. Example: 2000x1000 with a
	 * request of 300x300 gives halves 1000 and 500; at 1 both exceed 300, so it becomes 2; at 2,
	 * 250 is not above 300, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static byte[] getRemoteImageData(String strUrl) {
		ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		byte[] data = null;
		try {
			URL url = new URL(strUrl);
			URLConnection connection = url.openConnection();
			// Only the connect timeout, 4 seconds, is set here; the body is read whole into memory
			// in 4 KB chunks. Any exception returns null, while an empty response returns an empty
			// array.
			connection.setConnectTimeout(4000);
			connection.connect();
			try (InputStream inputStream = connection.getInputStream()) {
				while (bytesRead != -1) {
					bytesRead = inputStream.read(buffer, 0, buffer.length);
					if (bytesRead > 0)
						byteArrOutStream.write(buffer, 0, bytesRead);
				}
			}
			data = byteArrOutStream.toByteArray();
			byteArrOutStream.close();
		} catch (Exception e) {

		}
		return data;
	}

	public static String buildImageUrl(int imageId, boolean getThumb) {
		Context context = MyApplication.getAppContext();
		String imageUrl = context.getString(getRes("string","image_url"));
		String imagePort = context.getString(getRes("string","image_port"));
		String imageSuffix = getImageType(getThumb);
		// Concatenates without a separator between URL and port, so any colon must already be in
		// those strings; id 42 gives imageUrl + imagePort + "/42" + the suffix.
		return imageUrl + imagePort + "/" + imageId + imageSuffix;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables other than BitmapDrawable are rendered at their intrinsic size into a new
			// ARGB_8888 bitmap.
			bitmap = Bitmap
					.createBitmap(drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static BitmapDrawable getLogoAsDrawable(Resources res) {
		BitmapDrawable logoImage = null;
		AppState appState = _currAppState;
		// Decodes the logo bytes from the app state on each call; null when there is no general
		// info or no logo.
		if (appState._genInfo != null && appState._genInfo._logo != null) {
			Bitmap logoBitmap = BitmapFactory.decodeByteArray(
					appState._genInfo._logo, 0, appState._genInfo._logo.length,
					null);
			logoImage = new BitmapDrawable(res, logoBitmap);
		}
		return logoImage;
	}

	public static Bitmap getLogoAsBitmap() {
		Bitmap logoBit = null;
		AppState appState = _currAppState;
		if (appState._genInfo != null && appState._genInfo._logo != null)
			logoBit = BitmapFactory.decodeByteArray(appState._genInfo._logo, 0,
					appState._genInfo._logo.length, null);
		return logoBit;
	}

	public static int getAppVersion() {
		Context context = MyApplication.getAppContext();
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returns -1 if the package lookup fails.
		return (info == null) ? -1 : info.versionCode;
	}

	public static void playNotification() {
		Context context = MyApplication.getAppContext();
		// Plays the default notification sound; any failure, such as no ringtone being available,
		// is ignored.
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the given stream after reading it to the end, so callers must not use it afterwards;
	 * a read error propagates as IOException before the close is reached.
	 */
	public static byte[] getStreamAsByteArr(InputStream inStream)
			throws IOException {
		ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while (bytesRead != -1) {
			bytesRead = inStream.read(buffer, 0, buffer.length);
			if (bytesRead > 0)
				byteArrOutStream.write(buffer, 0, bytesRead);
		}
		inStream.close();
		byte[] arr = byteArrOutStream.toByteArray();
		byteArrOutStream.close();
		return arr;
	}

	/**
	 * Three-stop gradient from bottom-right to top-left that dips to 60% of the color's alpha in
	 * the middle; alpha 255 becomes round(153.0) = 153 there.
	 */
	public static GradientDrawable setGradient(int color, float rad) {
		int startColor = color;
		int endColor = adjustAlpha(color, 0.6f);
		int[] colorList = { startColor, endColor, startColor };
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BR_TL,
				colorList);
		return gradient;
	}

	/**
	 * Scales only the alpha and keeps red, green and blue; for example alpha 200 with factor 0.5
	 * gives 100.
	 */
	public static int adjustAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	public static ShapeDrawable getRectDrawable(int color, int strokeWidth) {
		// A ShapeDrawable with no shape draws a plain rectangle over its bounds; the stroke width
		// widens the painted edge beyond the fill.
		ShapeDrawable rectShapeDrawable = new ShapeDrawable();
		Paint paint = rectShapeDrawable.getPaint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(strokeWidth);
		return rectShapeDrawable;
	}

	public static ShapeDrawable getRoundedRectDrawable(int color, float rad) {
		// RoundRectShape takes eight radii, an x and y pair for each corner, so filling all with
		// rad rounds every corner equally; the null inner arguments make the shape solid.
		float[] outerRadii = new float[8];
		for (int ind = 0; ind < outerRadii.length; ind++)
			outerRadii[ind] = rad;
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		shape.getPaint().setColor(color);
		shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		return shape;
	}

	/**
	 * Draws a rounded rectangle, then draws the source with SRC_IN so only source pixels inside
	 * that shape are kept and the corners become transparent. The mask must be drawn first; the
	 * paint color matters only for its opaque alpha.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void handleImage(ImageView image, ProgressBar progress,
			int imageId, ImageCache cache, boolean getThumb) {
		Drawable currDrawable = image.getDrawable();
		// A DownloadedDrawable in the view marks a pending load; cancelling its task stops an
		// older request from setting a stale image in this view.
		if (currDrawable instanceof DownloadedDrawable) {
			LoadBitmapWorkerTask currTask = ((DownloadedDrawable) currDrawable)
					.getTask();
			if (currTask != null)
				currTask.cancel(true);
		}
		// Id 0 clears the image and starts no download.
		if (imageId == 0)
			image.setImageDrawable(null);
		else {
			if (cache != null) {
				// Cache keys are the id plus the thumbnail or full-size suffix, so both sizes of
				// one image are kept apart.
				byte[] arr = cache.getBitmapFromCache(imageId
						+ getImageType(getThumb));
				if (arr != null) {
					Bitmap bitmap = ImageCache.byteArrToBitmap(arr);
					image.setImageBitmap(bitmap);
					return;
				}
			}
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
			LoadBitmapWorkerTask newTask = new LoadBitmapWorkerTask(image,
					progress, cache, getThumb);
			// The task is stored in the placeholder drawable before execute, so a later call on
			// the same view can find and cancel it.
			DownloadedDrawable newDrawable = new DownloadedDrawable(newTask);
			image.setImageDrawable(newDrawable);
			newTask.execute(imageId);
		}
	}

	/**
	 * Maps model ids to fragment tags with the same id set as getFragmentForModel; a null model or
	 * any other id gives null, so both methods must be changed together.
	 */
	public static String getFragmentTagForModel(Model model) {
		return model == null ? null : (model._id == 1) ? ItemNavigatorFragment.ID
				: (model._id == 4) ? MainFragment.ID
						: (model._id == 3) ? MessagesFragment.ID
								: (model._id == 5) ? OrdersFragment.ID
										: (model._id == 10) ? FavoritesFragment.ID
												: (model._id == 11) ? CategoriesFragment.ID
														: (model._id == 2) ? SalesListFragment.ID
																: (model._id == 6) ? CouponsFragment.ID
																		: model._id == 12 ? UrlFragment.ID : null;
	}

	public static ModelFragment getFragmentForModel(Model model) {
		return model == null ? null : (model._id == 1) ? new ItemNavigatorFragment()
				: (model._id == 4) ? new MainFragment()
						: (model._id == 3) ? new MessagesFragment()
								: (model._id == 5) ? new OrdersFragment()
										: (model._id == 10) ? new FavoritesFragment()
												: (model._id == 11) ? new CategoriesFragment()
														: (model._id == 2) ? new SalesListFragment()
																: (model._id == 6) ? new CouponsFragment()
																		: (model._id == 12) ? new UrlFragment() : null;
	}

	/**
	 * Returns the drawable resource name that getDefaultModelDrawable loads for each model type;
	 * unknown types give null, and that method then returns null.
	 */
	public static String getDefaultModelResStr(int modelType) {
		return (modelType == 1) ? "catalog"
				: (modelType == 2) ? "sales"
						: (modelType == 3) ? "messages"
								: (modelType == 6) ? "coupon"
										: (modelType == 5) ? "order"
												: (modelType == 10) ? "favorites"
														: (modelType == 4) ? "about"
																: (modelType == 11) ? "categories"
																		: modelType == 12 ? "url" : null;
	}

	public static Drawable getDefaultModelDrawable(int modelType) {
		String resName = getDefaultModelResStr(modelType);
		if (resName == null)
			return null;
		else {
			Context context = MyApplication.getAppContext();
			return context.getResources().getDrawable(
					getRes("drawable", resName));
		}
	}

	/**
	 * The suffix is used both in image URLs and in cache keys, so both read the same string
	 * resource.
	 */
	public static String getImageType(boolean getThumb) {
		Context context = MyApplication.getAppContext();
		return (getThumb) ? context.getString(getRes("string","thumbnail_suffix"))
				: context.getString(getRes("string","image_suffix"));
	}

	public static void setBackgroundForModel(Model model, ImageView background) {
		if (model == null || background == null)
			return;
		else if (model._backGroundImageId != 0) {
			Bitmap backgroundBit = null;
			try {
				byte[] imageData = SavedImages
						.getSavedImage(model._backGroundImageId);
				if (imageData != null)
					backgroundBit = BitmapFactory.decodeByteArray(imageData, 0,
							imageData.length, null);
			} catch (java.lang.OutOfMemoryError e) {
				System.gc();
				try {
					byte[] imageData = SavedImages
							.getSavedImage(model._backGroundImageId);
					if (imageData != null)
						backgroundBit = BitmapFactory.decodeByteArray(
								imageData, 0, imageData.length, null);
				} catch (java.lang.OutOfMemoryError em) {

				}
			}
			if (backgroundBit != null) {
				background.setImageBitmap(backgroundBit);
				return;
			}
		}
		// Reached when the model has no background image id or no bitmap was obtained.
		Apearence apearence = AppUtils._currAppState._appearence;
		background.setBackgroundColor(apearence._generalBackgroundColor);
	}

	public static void setLanguage() {
		Locale locale = null;
		Apearence apearence = _currAppState._appearence;
		// Only language number 2 selects English; every other value, including a missing
		// appearance, selects the "he" locale.
		int lengNumber = (apearence == null) ? 1
				: apearence._interfaceLanguage;
		if (lengNumber == 1)
			locale = new Locale("he");
		else if (lengNumber == 2)
			locale = Locale.ENGLISH;
		else if (lengNumber == 3)
			locale = new Locale("he");
		else if (lengNumber == 4)
			locale = new Locale("he");
		else if (lengNumber == 5)
			locale = new Locale("he");
		else
			locale = new Locale("he");
		Context context = MyApplication.getAppContext();
		Resources resources = context.getResources();
		Configuration conf = resources.getConfiguration();
		// The configuration is updated only when the locale differs, so repeated calls with the
		// same setting change nothing.
		if (!conf.locale.equals(locale)) {
			DisplayMetrics dm = resources.getDisplayMetrics();
			conf.locale = locale;
			resources.updateConfiguration(conf, dm);
		}
	}

	public static void showReloadDialog(final Context context, final String title, final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String posButtonText = context.getString(getRes("string","update"));
		String negButtonText = context.getString(getRes("string","cancel"));
		builder.setTitle(title);
		builder.setMessage(text);
		// Update starts SplashActivity from the given context; Cancel calls BLUtils.updateMessages
		// with a Handler created inside onClick, which runs on the main thread.
		builder.setPositiveButton(posButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context,
								SplashActivity.class);
						context.startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(negButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BLUtils.updateMessages(new Handler());
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static float getDpRatio(Context context) {
		float ratio = 1f;
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// Only the five exact density buckets get their ratio; any other density falls back to 1.
		if (dpi == DisplayMetrics.DENSITY_MEDIUM)
			ratio = 1f;
		else if (dpi == DisplayMetrics.DENSITY_HIGH)
			ratio = 1.5f;
		else if (dpi == DisplayMetrics.DENSITY_LOW)
			ratio = 0.75f;
		else if (dpi == DisplayMetrics.DENSITY_XHIGH)
			ratio = 2f;
		else if (dpi == DisplayMetrics.DENSITY_XXHIGH)
			ratio = 3f;
		return ratio;
	}

	public static void showToast(final Context context, Handler handler,
			final String str) {
		// Posts the toast to the handler's thread, which lets background code show toasts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppUtils.showToast(context, str);
			}
		});
	}

	public static Bitmap scaleBitmapToDeviceDensity(byte[] imageData) {
		Context context = MyApplication.getAppContext();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Treats the data as medium density (160 dpi) and scales to the screen density; on a 320
		// dpi screen a 100x100 image decodes as 200x200.
		options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
		options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		options.inScaled = true;
		return BitmapFactory.decodeStream(
				new ByteArrayInputStream(imageData), null, options);
	}
	
	public static boolean checkPhone(String phone)
	{
		// Null or empty counts as valid, so the field is optional. Otherwise the value must start
		// and end with a digit with only digits and hyphens between: "03-555" passes, while "-5"
		// and a single "5" fail.
		if(phone==null || phone.isEmpty())
			return true;
        return phone.matches("^[0-9][0-9-]*[0-9]$");
	}

	public static boolean checkEmail(String email)	{
	        if(email==null || email.isEmpty())
	            return true;
	        return email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");  
	}
}
