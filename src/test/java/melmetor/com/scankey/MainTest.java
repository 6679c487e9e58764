/*
 * Robolectric tests for Main, the settings screen: how saved preferences map onto its radio
 * groups, how the preview follows icon, size and rotation, how sound and notification choices
 * exclude each other, and what Save, Cancel and Reset store and send. They also cover the
 * permission flows for overlay, storage and USB, the app lock picker that lists installed apps,
 * and the reactions to a USB reader being attached. Main runs on the main looper, advanced by
 * idle; where the overlay service is involved its own looper is advanced with Host.run.
 */
package melmetor.com.scankey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MainTest extends Host {

    int checked(Main main, int group) {
        // A group with no button checked returns -1, which is how the tests see that a choice was
        // cleared.
        return ((RadioGroup) main.findViewById(group)).getCheckedRadioButtonId();
    }

    void click(Main main, int id) {
        main.findViewById(id).performClick();
    }

    Bitmap preview(Main main) {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.chathead_img)).getDrawable()).getBitmap();
    }

    void idle(long millis) {
        // Main's handlers and the local broadcast bus both run on the main looper, so this
        // advances both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherShowsTheSavedChoices() {
        // A saved sound of 6 shows as Vibrate in the notification group and leaves the sound group
        // empty; opening the screen also broadcasts ping_ison once.
        saved().edit().putInt("icon", 2).putInt("size", 1).putInt("rotate", 1).putInt("sound", 6)
                .putInt("applock", 1).putString("appname", "x").commit();
        List<Intent> asked = listen("ping_ison");
        Main main = open(launcher()).get();

        assertEquals(R.id.mRadioButtonIcon2, checked(main, R.id.mRadioGroupIcon));
        assertEquals(R.id.mRadioButtonSize1, checked(main, R.id.mRadioGroupSize));
        assertEquals(R.id.mRadioButtonRotate1, checked(main, R.id.mRadioGroupRotate));
        assertEquals(R.id.mRadioButtonNotifyVibrate, checked(main, R.id.mRadioGroupNotification));
        assertEquals(-1, checked(main, R.id.mRadioGroupSound));
        assertEquals(R.id.mRadioButtonAppLock1, checked(main, R.id.mRadioGroupAppLock));
        assertEquals(60, preview(main).getWidth());
        assertEquals(180f, ((ImageView) main.findViewById(R.id.chathead_img)).getRotation(), 0);
        assertEquals(1, asked.size());
    }

    @Test
    public void unknownSavedValuesFallBack() {
        // Out-of-range saved values do not fail the screen: app lock 2 shows AppLock1, rotate 5
        // shows Rotate2, size 7 shows Size0 and sound 9 leaves the sound group empty.
        saved().edit().putInt("applock", 2).putInt("rotate", 5).putInt("size", 7).putInt("sound", 9).commit();
        Main main = open(launcher()).get();

        assertEquals(R.id.mRadioButtonAppLock1, checked(main, R.id.mRadioGroupAppLock));
        assertEquals(R.id.mRadioButtonRotate2, checked(main, R.id.mRadioGroupRotate));
        assertEquals(R.id.mRadioButtonSize0, checked(main, R.id.mRadioGroupSize));
        assertEquals(-1, checked(main, R.id.mRadioGroupSound));
        assertEquals(100, preview(main).getWidth());
    }

    @Test
    public void withoutOverlayPermissionItAsksAgainUntilCancelled() {
        // Without overlay permission Main opens the system overlay setting with request code 1234
        // and finishes; a cancelled result shows a dialog whose negative button just closes it,
        // while its positive button asks again with the same code.
        ShadowSettings.setCanDrawOverlays(false);
        Main main = Robolectric.buildActivity(Main.class, launcher()).create().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(1234, request.requestCode);
        assertTrue(main.isFinishing());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow permission", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1234, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void missingStorageOrUsbPermissionIsRequestedAndTheScreenCloses() {
        // Storage permission is requested with code 104 before anything else; once granted, an
        // attached reader without permission leads to one USB permission request, and both times
        // the screen finishes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = Robolectric.buildActivity(Main.class, launcher()).create().get();
        assertEquals(104, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(main.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Reader.plugIn(app, false);
        main = Robolectric.buildActivity(Main.class, launcher()).create().get();
        assertEquals(1, Reader.permissionRequests.size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void iconSizeAndRotationRedrawThePreview() {
        Main main = open(launcher()).get();
        // Icon button 2 with size 2 redraws the preview as drawable/on3 at 80 px; Rotate1 turns it
        // 180 degrees and Rotate2 turns it back to 0.
        click(main, R.id.mRadioButtonIcon2);
        click(main, R.id.mRadioButtonSize2);
        assertEquals(80, preview(main).getWidth());
        assertTrue(shadowOf(preview(main)).getDescription().contains("drawable/on3"));

        click(main, R.id.mRadioButtonRotate1);
        ImageView image = main.findViewById(R.id.chathead_img);
        assertEquals(180f, image.getRotation(), 0);
        click(main, R.id.mRadioButtonRotate2);
        assertEquals(0f, image.getRotation(), 0);
    }

    @Test
    public void filesOnExternalStorageReplaceTheBundledIconAndSound() throws Exception {
        // Files under ScanKey/Icon and ScanKey/Sound on external storage take the place of the
        // bundled ones: Icon1 loads on2.png and Sound2 plays 3.mp3, each picked by a number one
        // above the button's.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "ScanKey/Icon").mkdirs();
        new File(root, "ScanKey/Sound").mkdirs();
        Bitmap own = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        for (String name : new String[] {"on2.png", "off2.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, "ScanKey/Icon/" + name))) {
                own.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        File sound = new File(root, "ScanKey/Sound/3.mp3");
        sound.createNewFile();

        Main main = open(launcher()).get();
        click(main, R.id.mRadioButtonIcon1);
        assertEquals(20, preview(main).getWidth());
        assertTrue(shadowOf(preview(main)).getDescription().contains("ScanKey/Icon/on2.png"));
        click(main, R.id.mRadioButtonSound2);
        assertEquals(DataSource.toDataSource(sound.getPath()), shadowOf(main.mp1).getDataSource());
        assertTrue(main.mp1.isPlaying());
    }

    @Test
    public void soundAndNotificationChoicesExcludeEachOther() {
        Main main = open(launcher()).get();
        click(main, R.id.mRadioButtonSound3);
        assertEquals(R.raw.beep4, shadowOf(main.mp1).getSourceResId());
        assertTrue(main.mp1.isPlaying());

        click(main, R.id.mRadioButtonNotifyVibrate);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(-1, checked(main, R.id.mRadioGroupSound));

        click(main, R.id.mRadioButtonSound0);
        assertEquals(-1, checked(main, R.id.mRadioGroupNotification));
        click(main, R.id.mRadioButtonNotifySilent);
        assertEquals(-1, checked(main, R.id.mRadioGroupSound));
        click(main, R.id.btnSave);
        assertEquals(5, saved().getInt("sound", -1));
    }

    void install(String name, int flags) {
        // Installs a bare package whose ApplicationInfo flags decide whether the lock list shows
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void lockListsUserAndUpdatedSystemApps() {
        install("com.example.notes", 0);
        install("com.example.maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.example.clock", ApplicationInfo.FLAG_SYSTEM);
        Main main = open(launcher()).get();
        click(main, R.id.mRadioButtonAppLock1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> apps = Arrays.asList(shadowOf(dialog).getItems());
        assertTrue(apps.contains("com.example.notes"));
        assertFalse(apps.contains("com.example.clock"));
        shadowOf(dialog).clickOnItem(apps.indexOf("com.example.maps"));
        click(main, R.id.btnSave);
        assertEquals(1, saved().getInt("applock", 0));
        assertEquals("com.example.maps", saved().getString("appname", ""));
    }

    @Test
    public void resetShowsTheDefaultsAndStoresNothing() {
        saved().edit().putInt("icon", 3).putInt("size", 2).putInt("sound", 6).putInt("applock", 1).commit();
        Main main = open(launcher()).get();
        click(main, R.id.btnReset);

        assertEquals(R.id.mRadioButtonIcon0, checked(main, R.id.mRadioGroupIcon));
        assertEquals(R.id.mRadioButtonSize0, checked(main, R.id.mRadioGroupSize));
        assertEquals(R.id.mRadioButtonSound0, checked(main, R.id.mRadioGroupSound));
        assertEquals(-1, checked(main, R.id.mRadioGroupNotification));
        assertEquals(R.id.mRadioButtonAppLock0, checked(main, R.id.mRadioGroupAppLock));
        assertEquals(40, preview(main).getWidth());
        assertEquals(3, saved().getInt("icon", -1));
    }

    @Test
    public void saveStoresSendsAndStartsTheOverlay() {
        List<Intent> sent = listen("my.local.intent");
        Main main = open(launcher()).get();
        click(main, R.id.mRadioButtonIcon1);
        click(main, R.id.mRadioButtonSize2);
        click(main, R.id.mRadioButtonRotate2);
        click(main, R.id.mRadioButtonNotifyVibrate);
        click(main, R.id.btnSave);
        idle(0);

        int[] conf = {1, 2, 6, 2, 0};
        assertArrayEquals(conf, sent.get(0).getIntArrayExtra("conf"));
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(conf, started.getIntArrayExtra("conf"));
        assertTrue(main.isFinishing());

        Main next = open(launcher()).get();
        assertEquals(R.id.mRadioButtonIcon1, checked(next, R.id.mRadioGroupIcon));
        assertEquals(R.id.mRadioButtonRotate2, checked(next, R.id.mRadioGroupRotate));
        assertEquals(R.id.mRadioButtonNotifyVibrate, checked(next, R.id.mRadioGroupNotification));
    }

    @Test
    public void cancelStartsTheOverlayWithTheSavedSettings() {
        saved().edit().putInt("icon", 3).commit();
        Main main = open(launcher()).get();
        click(main, R.id.mRadioButtonIcon1);
        click(main, R.id.btnCancel);

        assertEquals(3, shadowOf(main).getNextStartedService().getIntArrayExtra("conf")[0]);
        assertEquals(3, saved().getInt("icon", -1));
        assertTrue(main.isFinishing());
    }

    Intent attached(UsbDevice device) {
        // Resolves the activity the manifest registers for USB attach, checks that it names
        // R.xml.device_filter as its device filter, and targets that activity by name.
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        ResolveInfo main = app.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA).get(0);
        assertEquals(R.xml.device_filter, main.activityInfo.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        return intent.setClassName(app, main.activityInfo.name);
    }

    @Test
    public void pluggingTheReaderInWithALockOpensTheLockedApp() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        saved().edit().putInt("icon", 4).putInt("applock", 1).putString("appname", "com.example.notes").commit();

        Main main = open(attached(Reader.plugIn(app, true))).get();
        assertEquals(4, shadowOf(main).getNextStartedService().getIntArrayExtra("conf")[0]);
        assertEquals(notes, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void pluggingTheReaderInWithoutALockLeavesTheOverlayOn() {
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        List<Intent> hidden = listen("hide");
        ActivityController<Main> first = open(attached(Reader.plugIn(app, true)));
        assertTrue(first.get().isFinishing());
        Intent relaunch = shadowOf(first.get()).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("cleantask", false));
        first.pause().stop().destroy();

        ActivityController<Main> second = open(relaunch);
        idle(500);
        assertTrue(second.get().isFinishing());
        second.pause();
        idle(0);
        run(overlay, 1000);
        assertTrue(headShows(overlay));
        assertTrue(hidden.isEmpty());
    }

    @Test
    public void setupFromTheOverlayHidesTheHeadUntilTheScreenCloses() {
        ChatHeadService overlay = overlay(0, 0, 0, 0, 0);
        saved().edit().putInt("icon", 2).commit();
        Intent setup = new Intent(app, Main.class).putExtra("setup", true);
        ActivityController<Main> screen = open(setup);
        idle(500);
        run(overlay, 300);
        assertFalse(headShows(overlay));

        List<Intent> sent = listen("my.local.intent");
        screen.pause();
        idle(0);
        run(overlay, 1000);
        assertEquals(2, sent.get(0).getIntArrayExtra("conf")[0]);
        assertTrue(headShows(overlay));
    }

    @Test
    public void aReaderAttachedWhileTheScreenIsOpenAsksForPermission() {
        open(launcher());
        UsbDevice device = Reader.plugIn(app, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
        assertEquals("OTG1", shadowOf(Reader.permissionRequests.get(0)).getSavedIntent().getAction());

        app.sendBroadcast(new Intent("OTG1").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
        assertTrue(ShadowLog.getLogsForTag(Main.TAG2).stream().anyMatch(l -> l.msg.startsWith("permission3 ok")));
    }
}
