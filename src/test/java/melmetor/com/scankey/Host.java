/*
 * Base class for the ChatHeadService and Main tests: it runs them under Robolectric with the
 * Reader shadows and, before each test, resets every static that Reader and LocalBroadcastManager
 * keep across tests, grants storage and overlay permission and makes any media source playable.
 * Its helpers open Main, start the overlay service and advance either looper, so tests control
 * when each thread's queued work runs. Both threads matter: broadcasts arrive on the main looper,
 * while the head's views live on the service's uihandler looper.
 */
package melmetor.com.scankey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the tests: permissions granted, media known, a fresh local broadcast bus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Reader.Connection.class, Reader.Manager.class})
public abstract class Host {
    Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        Reader.answers.clear();
        Reader.requests.clear();
        Reader.permissionRequests.clear();
        Reader.closes.set(0);
        // LocalBroadcastManager keeps a static singleton tied to an earlier application; clearing
        // it gives each test a new bus so receivers from past tests hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source gets a 100 ms duration and no preparation delay, so playing either a
        // bundled raw resource or a file from storage succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    SharedPreferences saved() {
        // This is the preferences file Main reads and writes, so tests can seed choices before
        // opening it and check what Save stored.
        return app.getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    ActivityController<Main> open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those steps posted to the main looper.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Starts the overlay the way Save does, and runs its overlay thread for a second. */
    ChatHeadService overlay(int... conf) {
        return start(new Intent(app, ChatHeadService.class).putExtra("conf", conf));
    }

    /**
     * Starts the overlay in the worst order: its thread finishes message 1 before onStartCommand
     * runs. Then runs the thread for a second.
     */
    ChatHeadService start(Intent intent) {
        // Only create runs first, and the overlay looper is drained so everything onCreate queued
        // there finishes before onStartCommand; start id 1 is the first start.
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class, intent).create();
        shadowOf(service.get().uihandler.getLooper()).idle();
        ChatHeadService overlay = service.startCommand(0, 1).get();
        run(overlay, 1000);
        return overlay;
    }

    void run(ChatHeadService overlay, long millis) {
        // idleFor advances that looper's clock by millis and runs every task due within it,
        // including delayed ones such as long-press and restore timers.
        shadowOf(overlay.uihandler.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean headShows(ChatHeadService overlay) {
        View head = ReflectionHelpers.getField(overlay, "chatheadView");
        return head.getVisibility() == View.VISIBLE;
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        // One receiver per action, all adding to the same list in arrival order; they are never
        // unregistered, which is harmless because the bus is replaced before each test.
        List<Intent> heard = new ArrayList<>();
        for (String action : actions) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, new IntentFilter(action));
        }
        return heard;
    }
}
