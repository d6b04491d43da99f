/*
 * Tests the daily word reminder: UnlockScreenReceiver's alarm, how the enable switch, the show
 * count and the game's foreground state gate it, and the WindowService overlay it starts. Alarms
 * and started services are observed through Robolectric's shadows, and fire() plays one scheduled
 * alarm. Settings are read back from the Receiver shared preferences. Static receiver state is
 * reset and an AndroidAgent activity is built before every test.
 */
package com.evnofen.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnofen.googleiab.AndroidAgent;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WordReminderTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // pi lives as long as the process, and each test stands for a fresh one.
        Field pi = UnlockScreenReceiver.class.getDeclaredField("pi");
        pi.setAccessible(true);
        pi.set(null, null);
        // Builds the game activity so one exists in every test; the OK test later clears
        // UnityPlayer.currentActivity to cover the case without one.
        Robolectric.buildActivity(AndroidAgent.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Shadow of the system alarm service, used to read what the receiver scheduled.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void showWindowNotificationSetsOneDailyAlarmOnce() {
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.ShowWindowNotification("cat", 60, 3);
        // A second call with a new word adds no alarm; it only replaces the stored word, which is
        // why mWord reads dog.
        UnlockScreenReceiver.ShowWindowNotification("dog", 60, 3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The first trigger must lie more than 50000 ms past the current time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
        assertEquals("dog", preferences().getString("mWord", null));
    }

    @Test
    public void alarmStartsTheOverlayWithWordAndHints() throws Exception {
        // With maxTimes 1 the first alarm shows the overlay and the second must not.
        UnlockScreenReceiver.SaveMaxTimes(1);
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.ShowWindowNotification("cat", 60, 3);
        // The alarm starts WindowService with the word and hint count as extras.
        Intent started = fire();
        assertEquals(WindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("cat", started.getStringExtra("word"));
        assertEquals(3, started.getIntExtra("hints", 0));
        // mTimes counts the overlays shown so far.
        assertEquals(1, preferences().getInt("mTimes", 0));
        // maxTimes reached: the next alarm shows nothing.
        assertNull(fire());
    }

    @Test
    public void alarmIsSkippedOnlyWhileTheGameIsInFront() throws Exception {
        UnlockScreenReceiver.SaveMaxTimes(5);
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.ShowWindowNotification("cat", 60, 3);
        // After Home the game's task stays in recents, but its process is in the background.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, AndroidAgent.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        // A process entry for this app's pid; its importance alone decides the outcome.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // Cached importance: the overlay is shown even though the task's top activity is the game.
        assertNotNull(fire());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // Foreground importance: the alarm starts nothing.
        assertNull(fire());
    }

    @Test
    public void switchedOffNothingIsScheduledOrShown() throws Exception {
        UnlockScreenReceiver.SaveMaxTimes(5);
        // Without SetEnable(true) no alarm is set.
        UnlockScreenReceiver.ShowWindowNotification("cat", 60, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.ShowWindowNotification("cat", 60, 3);
        // Disabled after scheduling, so fire() still finds an alarm but it starts no service.
        UnlockScreenReceiver.SetEnable(false);
        assertNull(fire());
    }

    @Test
    public void overlayShowsTheLettersAndItsButtonsWork() {
        // startCommand runs onStartCommand with flags 0 and start id 1 on the service just
        // created.
        WindowService service = Robolectric.buildService(WindowService.class, new Intent().putExtra("word", "cat").putExtra("hints", 3)).create().startCommand(0, 1).get();
        View overlay = service.mFloatLayout;
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(service.mWindowManager);
        // The overlay is added to the window manager directly, not shown by an activity.
        assertTrue(windows.getViews().contains(overlay));
        RecyclerView list = overlay.findViewById(R.id.float_listview);
        // One list item per letter: cat gives 3, and position 2 shows t.
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals("t", ((TextView) holder.itemView).getText().toString());
        // The content line lists the letters separated by commas.
        assertEquals("Today's word: c,a,t", ((TextView) overlay.findViewById(R.id.float_content)).getText().toString());

        View bar = overlay.findViewById(R.id.bottom_ban);
        // The settings button toggles the bottom bar; float_on switches the reminder off and
        // float_off back on, both saved under enable.
        overlay.findViewById(R.id.float_setting).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        overlay.findViewById(R.id.float_on).performClick();
        assertFalse(preferences().getBoolean("enable", true));
        assertEquals("OFF", service.stateText.getText().toString());
        overlay.findViewById(R.id.float_off).performClick();
        assertTrue(preferences().getBoolean("enable", false));
        overlay.findViewById(R.id.float_setting).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        overlay.findViewById(R.id.float_close).performClick();
        // Close only stops the service; the view is removed when onDestroy runs, which the test
        // calls by hand.
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        assertFalse(windows.getViews().contains(overlay));

        // An empty word gives no items and leaves only the prefix text.
        WindowService empty = Robolectric.buildService(WindowService.class, new Intent().putExtra("word", "")).create().startCommand(0, 1).get();
        assertEquals(0, ((RecyclerView) empty.mFloatLayout.findViewById(R.id.float_listview)).getAdapter().getItemCount());
        assertEquals("Today's word: ", ((TextView) empty.mFloatLayout.findViewById(R.id.float_content)).getText().toString());
    }

    @Test
    public void okOpensTheGameAndHandsItsHintsBackOnce() {
        WindowService service = Robolectric.buildService(WindowService.class, new Intent().putExtra("word", "cat").putExtra("hints", 3)).create().startCommand(0, 1).get();
        View ok = service.mFloatLayout.findViewById(R.id.float_ok);
        // OK opens the game, stops the service and stores the hints for the game to collect.
        ok.performClick();
        assertEquals(AndroidAgent.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // GetHintsAndResetIt hands the stored hints back once, then returns 0.
        assertEquals(3, UnlockScreenReceiver.GetHintsAndResetIt());
        assertEquals(0, UnlockScreenReceiver.GetHintsAndResetIt());
        // With no live Unity activity, the game is opened by its component name.
        UnityPlayer.currentActivity = null;
        ok.performClick();
        assertEquals("com.alvalix.words.doodle.wordgame", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    private Intent fire() throws Exception {
        // Sends the next scheduled alarm's PendingIntent, so a test must have scheduled one first.
        alarms.peekNextScheduledAlarm().operation.send();
        // Lets the receiver run on the main looper before looking for a started service.
        shadowOf(Looper.getMainLooper()).idle();
        // The next started service, or null when the alarm started none; each call takes one
        // intent off the list.
        return shadowOf(app).getNextStartedService();
    }

    private SharedPreferences preferences() {
        // The receiver's settings file, where enable, mWord and mTimes are kept.
        return app.getSharedPreferences("Receiver", Context.MODE_PRIVATE);
    }
}
