/*
 * Robolectric tests that drive ChatHeadService through the channels it meets in use: local
 * broadcasts delivered on the main looper, touch events posted to its overlay handler,
 * accelerometer events, configuration changes and the USB reader modelled in Reader. The helpers
 * read private views by reflection and advance the overlay looper through Host.run, so each
 * assertion follows an explicit idle of the thread that owns the view. A tap queues reader answers
 * first, presses the head, then joins the service's read thread so those answers are consumed
 * before anything is checked. The conf arrays follow the order Main sends: icon, size, sound,
 * rotate, app lock.
 */
package melmetor.com.scankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class ChatHeadServiceTest extends Host {
    /**
     * Each answer is eight bytes, the packet size of the reader's endpoint; Reader.Connection
     * copies it whole into the service's read buffer.
     */
    static final byte[] READ_OK = "Read OK!".getBytes();
    static final byte[] BUZZERON = "BUZZERON".getBytes();
    static final byte[] TRANSNOW = "TRANSNOW".getBytes();

    <T> T view(ChatHeadService overlay, String name) {
        // The generic return lets callers assign straight to View or ImageView; a renamed field
        // fails only at run time, with a reflection error.
        return ReflectionHelpers.getField(overlay, name);
    }

    ImageView image(ChatHeadService overlay) {
        return view(overlay, "chatheadImg");
    }

    String picture(ChatHeadService overlay) {
        // Robolectric records in a bitmap's description where it was decoded from, so this tells
        // which drawable or file the head shows, e.g. drawable/off3.
        return shadowOf(((BitmapDrawable) image(overlay).getDrawable()).getBitmap()).getDescription();
    }

    WindowManager.LayoutParams place(ChatHeadService overlay) {
        // The x and y of these window params are the head's position on screen, which drag, drop
        // and rotation change.
        return (WindowManager.LayoutParams) ((View) view(overlay, "chatheadView")).getLayoutParams();
    }

    void send(String action, int... conf) {
        // LocalBroadcastManager delivers through the main looper, so that looper is idled here;
        // work the receivers then post to the overlay thread still needs run(overlay, ...).
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra("conf", conf));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the head: the event reaches it on the overlay thread, which owns it. */
    void touch(ChatHeadService overlay, int action, int x, int y) {
        View head = view(overlay, "chatheadView");
        // Coordinates are raw positions; the head tracks the difference from the DOWN point, which
        // is why each gesture here starts at (10, 110).
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Posting keeps the view touched only from its own looper; run(overlay, 0) then drains
        // pending tasks without moving that clock, so a long-press timer cannot fire by accident.
        overlay.uihandler.post(() -> head.dispatchTouchEvent(event));
        run(overlay, 0);
    }

    void press(ChatHeadService overlay) {
        // A DOWN and UP at the same point with no MOVE counts as a tap, not a drag.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 110);
        touch(overlay, MotionEvent.ACTION_UP, 10, 110);
    }

    void waitForTheReadThread(ChatHeadService overlay) throws InterruptedException {
        // The field stays null when no read was started, e.g. with no reader or no USB permission,
        // and then there is nothing to wait for; the 10 s bound keeps a stuck read from hanging
        // the test.
        Thread reading = ReflectionHelpers.getField(overlay.bcdReader, "usbReadThread");
        if (reading != null) {
            reading.join(10000);
        }
    }

    /** A tap on the head with the reader's answers queued. */
    void tap(ChatHeadService overlay, byte[]... answers) throws InterruptedException {
        // Answers go into the shared queue before the press so the read thread finds them on its
        // first reads; Host clears the queue before each test.
        Reader.answers.addAll(List.of(answers));
        press(overlay);
        waitForTheReadThread(overlay);
    }

    @Test
    public void startShowsTheChosenHeadAtTheLeftEdge() {
        // Icon 2, size 1, sound 3 and rotate 1 show as drawable/off3 at 60 px, beep4 and a
        // 180-degree turn; the head starts at (0, 100).
        ChatHeadService overlay = overlay(2, 1, 3, 1, 0);

        Notification notification = shadowOf(overlay).getLastForegroundNotification();
        assertEquals(R.drawable.barcode, notification.getSmallIcon().getResId());
        assertEquals("Scankey", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, place(overlay).x);
        assertEquals(100, place(overlay).y);
        assertTrue(picture(overlay).contains("drawable/off3"));
        assertEquals(60, ((BitmapDrawable) image(overlay).getDrawable()).getBitmap().getWidth());
        assertEquals(180f, image(overlay).getRotation(), 0);
        assertEquals(View.GONE, ((View) view(overlay, "removeView")).getVisibility());
        assertEquals(View.GONE, ((View) view(overlay, "txtView")).getVisibility());
        assertEquals(R.raw.beep4, shadowOf(overlay.mp1).getSourceResId());
        // The SDK log "no device" shows that start looked for a reader and found none.
        assertTrue(ShadowLog.getLogsForTag("SDK").stream().anyMatch(l -> l.msg.equals("no device")));
        assertTrue(headShows(overlay));
    }

    @Test
    public void newSettingsReloadTheHead() {
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        // New settings arrive on my.local.intent; the 300 ms run lets the overlay thread reload
        // icon 4 as off5, size 2 as 80 px and sound 1 as beep2.
        send("my.local.intent", 4, 2, 1, 0, 0);
        run(overlay, 300);

        assertTrue(picture(overlay).contains("drawable/off5"));
        assertEquals(80, ((BitmapDrawable) image(overlay).getDrawable()).getBitmap().getWidth());
        assertEquals(R.raw.beep2, shadowOf(overlay.mp1).getSourceResId());
        assertTrue(headShows(overlay));
    }

    @Test
    public void pingsAreAnsweredAndHideAndShowToggleTheHead() {
        // ping is answered with pong while ping_ison is answered with pong_ison and also hides the
        // head; my.local.intent1 shows it again, and both the hide broadcast and a start intent
        // with the hide extra hide it.
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        List<Intent> answers = listen("pong", "pong_ison");
        send("ping");
        assertEquals("pong", answers.get(0).getAction());
        send("ping_ison");
        assertEquals("pong_ison", answers.get(1).getAction());
        run(overlay, 300);
        assertFalse(headShows(overlay));

        send("my.local.intent1");
        run(overlay, 300);
        assertTrue(headShows(overlay));
        send("hide");
        run(overlay, 300);
        assertFalse(headShows(overlay));

        send("my.local.intent1");
        run(overlay, 300);
        // Start id 2 marks this as a later start of the already running service, not its first.
        overlay.onStartCommand(new Intent(app, ChatHeadService.class).putExtra("hide", true), 0, 2);
        run(overlay, 1000);
        assertFalse(headShows(overlay));
    }

    @Test
    public void aTapScansAndTheReadersAnswerPlaysTheSound() throws Exception {
        // The reader is attached with permission before start; one close during start shows the
        // service opened a connection and released it.
        Reader.plugIn(app, true);
        ChatHeadService overlay = overlay(0, 0, 2, 0, 0);
        assertEquals(1, Reader.closes.get());
        // While the read runs the image is invisible; the one control request, request type 0x40,
        // is recorded, the READ_OK answer starts the sound, and 300 ms later the image is back.
        tap(overlay, READ_OK);

        assertEquals(View.INVISIBLE, image(overlay).getVisibility());
        assertEquals(List.of(0x40), Reader.requests);
        assertTrue(overlay.mp1.isPlaying());
        run(overlay, 300);
        assertEquals(View.VISIBLE, image(overlay).getVisibility());
    }

    @Test
    public void buzzerVibratesOnceAndTransNowKeepsWaiting() throws Exception {
        Reader.plugIn(app, true);
        // Sound index 6 is the vibrate choice: TRANSNOW keeps the read going, BUZZERON vibrates
        // for 100 ms and READ_OK ends it, so all three answers are used.
        ChatHeadService overlay = overlay(0, 0, 6, 0, 0);
        tap(overlay, TRANSNOW, BUZZERON, READ_OK);
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(Reader.answers.isEmpty());

        // With sound 1 a NO READ! answer ends the round without sound and leaves the READ_OK
        // behind it unread in the queue.
        overlay = overlay(0, 0, 1, 0, 0);
        tap(overlay, "NO READ!".getBytes(), READ_OK);
        assertFalse(overlay.mp1.isPlaying());
        assertEquals(1, Reader.answers.size());
    }

    @Test
    public void silenceAndEmptyRoundsPlayNothingAndATapWhileDecodingIsIgnored() throws Exception {
        Reader.plugIn(app, true);
        ChatHeadService overlay = overlay(0, 0, 5, 0, 0);
        tap(overlay, READ_OK);
        press(overlay);
        press(overlay);
        waitForTheReadThread(overlay);

        assertEquals(List.of(0x40, 0x40), Reader.requests);
        assertFalse(overlay.mp1.isPlaying());
        assertFalse(overlay.bcdReader.isDecoding());
        run(overlay, 300);
        assertEquals(View.VISIBLE, image(overlay).getVisibility());
    }

    @Test
    public void withoutAReaderTheHeadComesBackAndWithoutPermissionItIsAsked() throws Exception {
        // With no reader the tap still hides and then restores the image; with a reader lacking
        // permission the tap asks for it through an OTG1 intent and sends no control request.
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        tap(overlay);
        run(overlay, 300);
        assertEquals(View.VISIBLE, image(overlay).getVisibility());

        Reader.plugIn(app, false);
        tap(overlay);
        assertEquals("OTG1", shadowOf(Reader.permissionRequests.get(0)).getSavedIntent().getAction());
        assertTrue(Reader.requests.isEmpty());
        run(overlay, 300);
        assertEquals(View.VISIBLE, image(overlay).getVisibility());
    }

    @Test
    public void dragMovesTheHeadAndKeepsItsTopOnScreen() {
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 110);
        touch(overlay, MotionEvent.ACTION_MOVE, 70, 10);
        assertEquals(60, place(overlay).x);
        assertEquals(0, place(overlay).y);
        touch(overlay, MotionEvent.ACTION_MOVE, 70, -90);
        assertEquals(-100, place(overlay).y);
        touch(overlay, MotionEvent.ACTION_UP, 70, -90);
        assertEquals(0, place(overlay).y);
    }

    /**
     * Holding for 2000 ms on the overlay clock turns the press into a long press, which shows
     * removeView as a drop target.
     */
    void longPressAndDrop(ChatHeadService overlay, int x, int y) {
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 110);
        run(overlay, 2000);
        assertEquals(View.VISIBLE, ((View) view(overlay, "removeView")).getVisibility());
        touch(overlay, MotionEvent.ACTION_MOVE, x, y);
        touch(overlay, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void longPressDropsOnCloseOrSetup() {
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        WindowManager windows = app.getSystemService(WindowManager.class);
        int width = windows.getDefaultDisplay().getWidth();
        int height = windows.getDefaultDisplay().getHeight();
        // A drop near the bottom at a quarter of the width starts Main with the setup extra, while
        // a drop near the bottom-right corner stops the service, after which ping gets no pong.
        longPressAndDrop(overlay, width / 4, height - 10);
        Intent setup = shadowOf(overlay).getNextStartedActivity();
        assertEquals(Main.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("setup", false));

        List<Intent> answers = listen("pong");
        longPressAndDrop(overlay, width - 10, height - 10);
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        send("ping");
        assertTrue(answers.isEmpty());
    }

    @Test
    public void autoRotationFollowsTheAccelerometer() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ChatHeadService overlay = overlay(0, 0, 0, 2, 0);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, -9, 0}).build());
        assertEquals(180f, image(overlay).getRotation(), 0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9, 0}).build());
        assertEquals(0f, image(overlay).getRotation(), 0);

        send("my.local.intent", 0, 0, 0, 1, 0);
        run(overlay, 0);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(180f, image(overlay).getRotation(), 0);
    }

    void rotateScreen(ChatHeadService overlay, String qualifier, int orientation) {
        // The qualifier swaps the display size; the copied configuration carries the new
        // orientation, and the main looper runs for 600 ms so delayed work posted by
        // onConfigurationChanged can run before the overlay thread is drained.
        RuntimeEnvironment.setQualifiers(qualifier);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = orientation;
        overlay.onConfigurationChanged(config);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        run(overlay, 0);
    }

    @Test
    public void screenRotationSnapsTheHeadToTheRightEdge() {
        // After the head is dragged to (100, 400), landscape snaps it to the right edge with its
        // bottom 25 px above the screen bottom, and portrait keeps it on the right edge.
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        WindowManager windows = app.getSystemService(WindowManager.class);
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 110);
        touch(overlay, MotionEvent.ACTION_MOVE, 110, 410);
        touch(overlay, MotionEvent.ACTION_UP, 110, 410);

        rotateScreen(overlay, "+land", Configuration.ORIENTATION_LANDSCAPE);
        View head = view(overlay, "chatheadView");
        assertEquals(windows.getDefaultDisplay().getWidth() - head.getWidth(), place(overlay).x);
        assertEquals(windows.getDefaultDisplay().getHeight() - head.getHeight() - 25, place(overlay).y);

        rotateScreen(overlay, "+port", Configuration.ORIENTATION_PORTRAIT);
        assertEquals(windows.getDefaultDisplay().getWidth() - head.getWidth(), place(overlay).x);
    }
}
