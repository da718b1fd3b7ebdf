/*
 * Drives the app's entry points other than the launcher: the boot broadcast, the sensor restart
 * receiver and SensorService, screen lock tracking and PhoneService notifications, logcat saving,
 * and the storage folder listing. Broadcasts are delivered by idling the main looper, and started
 * activities and services are read back from the application shadow's queues.
 */
package com.cydaDex.bjSip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cydaDex.bjSip.core.CoreControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class EntryPointsTest extends AppTestBase {

    /**
     * Pops the next started service from the queue, giving null when none is queued; each call
     * consumes one entry.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void bootCompletedStartsCoreControlInANewTask() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A sent broadcast reaches its receivers only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CoreControl.class.getName(), started.getComponent().getClassName());
        // The start comes from a receiver, not an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restarterStartsSensorServiceAndShowsTheIntent() {
        app.sendBroadcast(new Intent("RestartSensor").setClass(app, SensorRestarterBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SensorService.class.getName(), nextStartedService());

        // an app in the background may not start a plain service from Android 8 on
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        // startService throws here just as it does for a background app on Android 8 and later,
        // yet SensorService must still reach the application's started queue through another call
        // that the wrapper passes on.
        new SensorRestarterBroadcastReceiver().onReceive(background, new Intent("RestartSensor"));
        assertEquals(SensorService.class.getName(), nextStartedService());
        // The toast describes the received intent, starting with its action line and then its URI
        // line.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Action: RestartSensor\nURI: intent:"));
    }

    @Test
    public void sensorServiceIsStickyAndAsksToBeStartedAgainWhenDestroyed() {
        ServiceController<SensorService> sensor = Robolectric.buildService(SensorService.class).create();
        // Called directly with a null intent; it must still return START_STICKY and post the
        // foreground notification.
        assertEquals(Service.START_STICKY, sensor.get().onStartCommand(null, 0, 0));
        assertNotNull(shadowOf(sensor.get()).getLastForegroundNotification());
        // Destroying the service sends the restart broadcast, and after idling the receiver has
        // started SensorService again.
        sensor.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SensorService.class.getName(), nextStartedService());
    }

    @Test
    public void screenLockIsTrackedAndTheNotificationPostedAndRemoved() {
        // The app is launched first so that the screen-off and user-present broadcasts have
        // listeners.
        launch();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneService.isPhoneLocked());
        // After the screen turns off, the latest wake lock exists but is not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PhoneService.isPhoneLocked());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        PhoneService.sendNotification("有訪客");
        // The notification is posted under id 222 on the FCM channel, and removal clears that same
        // id.
        Notification posted = shadowOf(manager).getNotification(222);
        assertEquals("FCM", posted.getChannelId());
        assertEquals("有訪客", posted.extras.getString(Notification.EXTRA_TEXT));
        PhoneService.removeNotification();
        assertNull(shadowOf(manager).getNotification(222));
    }

    @Test
    public void logcatIsSavedUnderTheExternalCache() throws Exception {
        // The log is written in the background, so the test waits up to 5 seconds for exactly one
        // non-empty file, named logcats followed by digits and .txt.
        File folder = CoreControl.filePath(app, "/SipAppLog/log");
        CoreControl.saveLogcatToFile(app);
        assertTrue(runUntil(() -> {
            File[] logs = folder.listFiles();
            return logs != null && logs.length == 1 && logs[0].length() > 0;
        }, 5000));
        assertTrue(folder.listFiles()[0].getName().matches("logcats\\d+\\.txt"));

        // Built but not created, since the storage checks only read Environment's state: read-only
        // media is readable but not writable, and removed media is not readable.
        CoreControl core = Robolectric.buildActivity(CoreControl.class).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(core.isExternalStorageReadable());
        assertFalse(core.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(core.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(core.isExternalStorageReadable());
    }

    @Test
    public void resumeListsTheStorageFolder() throws Exception {
        launch();
        // The launch's resume lists /storage into MainFragment's static fields, which must equal a
        // direct listing of the same folder.
        assertEquals(new File("/storage"), MainFragment.directory);
        assertArrayEquals(new File("/storage").listFiles(), MainFragment.files);

        File folder = Files.createTempDirectory("storage").toFile();
        new File(folder, "door.png").createNewFile();
        MainFragment.path = folder.getPath();
        new FetchImg().getImg();
        assertEquals("door.png", MainFragment.files[0].getName());
        // A folder that does not exist leaves files null instead of an empty array.
        MainFragment.path = new File(folder, "missing").getPath();
        new FetchImg().getImg();
        assertNull(MainFragment.files);
    }
}
