/*
 * Schedules a daily broadcast and, when the broadcast arrives, starts the floating word window.
 * All state lives in the "Receiver" shared preferences. Unity calls the static methods, which all
 * need UnityPlayer.currentActivity: SetEnable and SaveMaxTimes set the switch and the cap,
 * ShowWindowNotification stores the word and arms the alarm, and GetHintsAndResetIt collects the
 * hints granted from the window. onReceive reads the same keys, counts shows in mTimes against
 * maxTimes, and starts WindowService with the stored word and the hints carried in the alarm
 * intent.
 */
package com.evnofen.window;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;

public class UnlockScreenReceiver extends BroadcastReceiver {
    /**
     * Kept for the life of the process, so repeated calls in one run never arm a second alarm; in
     * a new process it starts as null, and then the mSetted flag blocks re-arming.
     */
    private static PendingIntent pi = null;

    /**
     * While the switch is on, each call overwrites the stored word, so the next popup shows the
     * latest word. Only the first arming uses pDelaySecond and hints.
     */
    public static void ShowWindowNotification(String word, int pDelaySecond, int hints) throws IllegalArgumentException {
        Log.e("jyk", "ShowWindowNotification");
        if (GetEnable()) {
            Activity activity = UnityPlayer.currentActivity;
            // Read before the editor sets mSetted, so only the very first enabled call sees false.
            boolean mSetted = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).getBoolean("mSetted", false);
            SharedPreferences.Editor editor = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).edit();
            editor.putString("mWord", word);
            editor.putBoolean("mSetted", true);
            editor.commit();
            if (!mSetted && pi == null) {
                Log.e("jyk", "seconds:" + pDelaySecond + ";word:" + word + ";hints:" + hints);
                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // onReceive acts only on this "PopWindow" action, and it reads the package name
                // for its foreground check.
                Intent intent = new Intent("PopWindow");
                intent.putExtra("mHints", hints);
                intent.putExtra("pkg", activity.getPackageName());
                // With flags 0, an existing PendingIntent for an equal intent is reused and keeps
                // its old extras.
                pi = PendingIntent.getBroadcast(activity, 10086, intent, 0);
                Calendar calendar = Calendar.getInstance();
                // With pDelaySecond = 30, the first broadcast comes 30 seconds from now and then
                // repeats every INTERVAL_DAY.
                calendar.add(Calendar.SECOND, pDelaySecond);
                // First alarm after the delay, then repeated once a day
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            }
        }
    }

    /**
     * onReceive defaults the cap to 0, so no window is shown until this has been called with a
     * positive value.
     */
    public static void SaveMaxTimes(int maxTimes) {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences.Editor editor = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).edit();
        editor.putInt("maxTimes", maxTimes);
        editor.commit();
    }

    public static void SetEnable(boolean pEnable) {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences.Editor editor = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).edit();
        editor.putBoolean("enable", pEnable);
        editor.commit();
    }

    /**
     * Defaults to false, so nothing is armed or shown until SetEnable(true) is called.
     */
    public static boolean GetEnable() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).getBoolean("enable", false);
    }

    /**
     * Returns the hints that the window's OK button stored and sets them back to zero, so each
     * grant is collected once; it returns 0 when none are stored.
     */
    public static int GetHintsAndResetIt() {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences preferences = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activity.getSharedPreferences("Receiver", Context.MODE_PRIVATE).edit();
        int ans = preferences.getInt("addHint", 0);
        editor.putInt("addHint", 0);
        editor.commit();
        return ans;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        if (pIntent != null) {
            Log.e("jyk", "receive -->" + pIntent.getAction());
        }
        if (pContext != null) {
            String pkg = pIntent.getStringExtra("pkg");
            ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
            // AppTask.getTaskInfo().topActivity is read only on API 23 and later.
            if (Build.VERSION.SDK_INT >= 23) {
                // Skip the popup while the app itself is in the foreground
                try {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    if (tasks.size() > 0) {
                        ActivityManager.AppTask task = tasks.get(0);
                        Log.e("jyk", task.getTaskInfo().topActivity.getPackageName());
                        // The task stays in recents after Home, so the process must be in front too.
                        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(state);
                        if (task != null && state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && TextUtils.equals(task.getTaskInfo().topActivity.getPackageName(), pkg)) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    // If the foreground check throws, the code falls through and the popup may
                    // still show.
                    Log.e("jyk", "tasks's size maybe length");
                }
            }
            SharedPreferences preferences = pContext.getSharedPreferences("Receiver", Context.MODE_PRIVATE);
            // mTimes counts shows across every alarm. With maxTimes 3 and mTimes 2, one more
            // window is shown, mTimes becomes 3, and later alarms show nothing.
            int mTimes = preferences.getInt("mTimes", 0);
            int maxTimes = preferences.getInt("maxTimes", 0);
            // A missing extra gives 0 hints.
            int mHints = pIntent.getIntExtra("mHints", 0);
            Log.e("jyk", "times:" + mTimes + ";maxTimes:" + maxTimes);
            // Switched off in the overlay or by SetEnable(false): the alarm still fires, but shows nothing.
            if (maxTimes > mTimes && preferences.getBoolean("enable", false)) {
                String mWord = preferences.getString("mWord", "");
                if (pIntent != null && pIntent.getAction().equals("PopWindow")) {
                    SharedPreferences.Editor editor = pContext.getSharedPreferences("Receiver", Context.MODE_PRIVATE).edit();
                    // The count goes up before the service starts, so a show is counted even if
                    // the window never appears.
                    editor.putInt("mTimes", mTimes + 1);
                    editor.commit();
                    Intent intent = new Intent(pContext, WindowService.class);
                    intent.putExtra("word", mWord);
                    intent.putExtra("hints", mHints);
                    pContext.startService(intent);
                }
            }
        }
    }
}
