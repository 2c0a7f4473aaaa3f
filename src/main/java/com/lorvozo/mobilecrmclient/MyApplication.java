package com.lorvozo.mobilecrmclient;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Date;

/**
 * Counts visible activities. Activities call onResume and onPause here so the app can tell when it
 * has gone to the background.
 */
public class MyApplication extends Application
{
    private static Context context;
    public static int _activityCounter = 0;

    public void onCreate()
    {
        super.onCreate();
        // Kept so static helpers and adapters can reach system services without an activity.
        context = getApplicationContext();
    }

    public static Context getAppContext()
    {
        return MyApplication.context;
    }

    public static synchronized void onResume()
    {
        // Only act when no activity was visible before this one
        if(_activityCounter == 0)
        {
            // We are now comming from background, clear notifications and check connection
            NotificationManager nService = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            // Clear the notification messages
            nService.cancel(1);
            long envTime = (new Date()).getTime();
            long histTime = AppUtils._currAppState.getLastUpdateTime();

            // Elapsed milliseconds are cut to whole minutes, so 120 min 59 s still counts as 120
            // and does not trigger an update.
            if((envTime - histTime) / 1000 / 60  > 120)
            {
                // We have to go to the splash, it's time to update
                Intent i = new Intent(context, SplashActivity.class);
                // Required because the start comes from the application context, not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            else
            {
                if(!AppUtils._currAppState.getLoadedOk() && !CheckConnIntentService._loadChecked)
                {
                    // Set before starting the service so later resumes start no second check. It
                    // is cleared only once the app is hidden.
                    CheckConnIntentService._loadChecked = true;
                    // Check the connection so the data can be loaded again
                    Intent checkConn = new Intent(context, CheckConnIntentService.class);
                    context.startService(checkConn);
                }
                else
                    BLUtils.updateMessages(new Handler());
            }
        }

        _activityCounter++;
    }

    public static void onPause()
    {
        // Check if all the activities are onPause mode
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The decrement waits 3 s. If the next activity's onResume lands in that
                    // window, the counter never reaches 0 and a screen switch does not count as
                    // going to background.
                    Thread.sleep(3000);
                }
                catch (InterruptedException ignored) {}

                synchronized (MyApplication.class) { _activityCounter--; }

                // True only when no activity resumed during the delay.
                if(isHidden())
                {
                    AppState appState = AppUtils._currAppState;
                    appState.saveCurrAppState();
                    CheckConnIntentService._loadChecked = false;
                    AppUtils._history.updateHistory();
                }
            }
        });
        thread.start();
    }

    public static boolean isHidden()
    {
        return _activityCounter == 0;
    }
}
