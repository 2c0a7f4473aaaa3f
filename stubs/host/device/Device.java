/*
 * The host's part, which a device does and Robolectric (the app's host here) does not: it runs the
 * IntentServices that the app starts, opens the activities that it starts with their intents, and
 * idles the main looper while the app's worker threads post to it. Tests and the start use it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device
{
	private Device()
	{
	}

	/** Runs each IntentService that was started, in order, as the device would on its worker. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			idle();
		}
	}

	/** Opens the activity that was started last, with its intent, or gives null when none was. */
	public static Activity openStartedActivity() throws ClassNotFoundException
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Launches the app at its launcher activity and opens the screen that the launch ends on. */
	public static Activity launch(Class<? extends Activity> launcher) throws ClassNotFoundException
	{
		Robolectric.buildActivity(launcher).setup();
		runStartedServices();
		return openStartedActivity();
	}

	public static <T extends Activity> T open(Class<T> activity, Intent intent)
	{
		T opened = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return opened;
	}

	/**
	 * A device preloads the framework's drawables. Robolectric builds them on first use, through
	 * the class loader of the resources that ask: AppCompat's TintResources asks the system class
	 * loader, which is not Robolectric's, so the first spinner in an AppCompat screen fails to
	 * inflate. One built first through the application's resources is reused, as on a device.
	 */
	public static void preloadFrameworkDrawables()
	{
		new ProgressBar(RuntimeEnvironment.getApplication());
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while worker threads run; fails after 20 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting on the app");
			Thread.sleep(20);
		}
	}
}
