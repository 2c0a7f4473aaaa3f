/*
 * Checks that app state and the image cache survive a restart. The test starts the app through
 * App, adds a favourite and an order line to the shared AppUtils._currAppState, and waits for a
 * thumbnail to land in AppUtils._imageCache, then saves both. It then loads the app's classes
 * again through restartedApp's fresh class loader, so their static setup has only the saved files
 * to read. It inspects the new copies by reflection through call and field, because their types
 * are not the test's types and casts to them would fail.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;

/** What the app saved (state files DATA and INFO, the image cache file) comes back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
	@Test
	public void theNextStartGetsTheSavedStateAndImageCache() throws Exception {
		App.start();
		AppState state = AppUtils._currAppState;
		FavoriteItem favourite = new FavoriteItem();
		favourite._itemId = 102;
		state.addFavoriteItem(favourite);
		state.addItemToOrder(104, 2);
		// The cache key is the image id followed by AppUtils.getImageType(true), so one string
		// finds the thumbnail in both the live cache and the reloaded one.
		String thumb = 21 + AppUtils.getImageType(true);
		AppUtils.handleImage(new ImageView(RuntimeEnvironment.getApplication()), null, 21, AppUtils._imageCache, true);
		// handleImage fills the cache asynchronously, so the test waits until the thumbnail is
		// there before saving, or there would be nothing to save.
		Device.idleUntil(() -> AppUtils._imageCache.getBitmapFromCache(thumb) != null);

		state.saveCurrAppState();
		AppUtils.saveLruCache();
		// Waits until the saved cache reads back with the thumbnail, so the restarted classes find
		// a complete file.
		Device.idleUntil(() -> AppUtils.loadLruCache().getBitmapFromCache(thumb) != null);

		// The next start: the app's classes loaded afresh, with no state in memory.
		Class<?> utils = restartedApp().loadClass(AppUtils.class.getName());
		Object loaded = utils.getField("_currAppState").get(null);
		// The loaded object's class was defined by the new loader, so it differs from the test's
		// AppState, which shows the state was read afresh and not shared in memory.
		assertNotSame(AppState.class, loaded.getClass());
		assertEquals(state.getCustomerId(), call(loaded, "getCustomerId"));
		assertEquals("[102]", ((Map<?, ?>) field(loaded, "_favoriteItems")).keySet().toString());
		Map<?, ?> ordered = (Map<?, ?>) field(call(loaded, "getCurrentOrder"), "_orderedItems");
		assertEquals(2, field(ordered.get(104), "_quantity"));
		Object cache = utils.getField("_imageCache").get(null);
		byte[] image = (byte[]) cache.getClass().getMethod("getBitmapFromCache", String.class).invoke(cache, thumb);
		// Compares bytes, since the two caches are separate objects holding separate arrays.
		assertArrayEquals(AppUtils._imageCache.getBitmapFromCache(thumb), image);
	}

	/**
	 * The app's own classes from their class files, as a new process loads them (MyApplication,
	 * which the host creates, is shared); everything else comes from the test's class loader.
	 */
	private ClassLoader restartedApp() {
		ClassLoader host = getClass().getClassLoader();
		return new ClassLoader(host) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The per-name lock keeps two threads from defining the same class twice in this
				// loader, which defineClass would reject with a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					// Platform, library and test classes, and MyApplication, go to the test's
					// loader, so both worlds share them and only the app's own classes are
					// duplicated.
					if (!name.startsWith("com.lorvozo.mobilecrmclient.") || name.equals(MyApplication.class.getName()))
						return super.loadClass(name, resolve);
					// A class this loader already defined is reused, so every load of a name
					// returns one Class object.
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						// The bytes come from the test loader's class file, so this loader defines
						// its own copy instead of delegating to the parent.
						try (InputStream in = host.getResourceAsStream(name.replace('.', '/') + ".class")) {
							if (in == null)
								throw new ClassNotFoundException(name);
							byte[] b = in.readAllBytes();
							c = defineClass(name, b, 0, b.length);
						} catch (java.io.IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c;
				}
			}
		};
	}

	/**
	 * getMethod finds public methods only, so every name passed here must be a public no-argument
	 * method.
	 */
	private static Object call(Object o, String method) throws Exception {
		return o.getClass().getMethod(method).invoke(o);
	}

	/**
	 * getField finds public fields only, including inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception {
		return o.getClass().getField(name).get(o);
	}
}
