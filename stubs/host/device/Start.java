/*
 * The start: launches the app under Robolectric (its host here) as a device would, against the shop
 * server from stubs/server. SplashActivity starts LoaderIntentService, which loads everything from
 * the server; LOAD_COMPLETE opens MainActivity. It prints the texts on the home screen and writes
 * a PNG of it to target/home.png. Run with: mvn -B test -Dtest=Start
 */
package device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.lorvozo.mobilecrmclient.SplashActivity;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ShopServer.start();
		Activity home = Device.launch(SplashActivity.class);
		System.out.println("Home screen: " + home.getClass().getSimpleName());
		View root = home.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote target/home.png");
	}

	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
