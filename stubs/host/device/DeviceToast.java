/*
 * Part of the host stand-in (Robolectric is the app's host here): Robolectric's Toast has no view,
 * and AppUtils.showToast reads the toast's default view, a LinearLayout whose first child is the
 * text, as a device gives it to an app that targets below SDK 30. This shadow gives that view.
 */
package device;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class DeviceToast extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = ShadowToast.makeText(context, text, duration);
		int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
		View view = LayoutInflater.from(context).inflate(layout, null);
		((TextView) view.findViewById(android.R.id.message)).setText(text);
		toast.setView(view);
		return toast;
	}
}
