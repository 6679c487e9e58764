/*
 * Runs the settings screen for a floating chat-head icon and decides, on each launch, whether that
 * icon should stay on. The screen covers the icon's picture, size and rotation, its sound or
 * notification mode, and an app to open when a USB device is plugged in. Choices live in the
 * activity's private preferences. onNewIntent sorts the launch paths: USB attach, launcher, and
 * intents with "setup" or "cleantask" extras. With onResume it sends the local broadcasts "ping"
 * and "ping_ison", and the receiver pong handles the replies "pong" and "pong_ison". The flags
 * isOnLastTime and keepTheService, set along these paths, decide whether onPause starts
 * ChatHeadService and whether the delayed task posted in onResume broadcasts "hide". Overlay,
 * storage and USB permissions are checked before init builds the UI.
 */
package melmetor.com.scankey;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Main extends Activity {
    /**
     * Used as the intent action for USB permission requests, and added to usbReceiver's filter in
     * onResume so the grant result reaches that receiver.
     */
    public static final String ACTION_USB_PERMISSION = "OTG1";
    public static final int REQUEST_SCOPED_PERMISSION = 99;
    static String TAG2 = "SCANKEY";

    /**
     * Each group mirrors one field of mConf. The change listeners in setUIElement write into
     * mConf, and applySetting writes mConf back into the groups.
     */
    RadioGroup sizeGroup, iconGroup, soundGroup, rotateGroup, appLockGroup, notifyGroup;
    Button btnReset, btnSave, btnCancel;
    RadioButton btnApplockLock;
    /**
     * The Src bitmaps are the decoded sources, and onPic/offPic are scaled copies made by
     * previewPic. Only onPic is put into chatheadImg.
     */
    Bitmap onPic, onPicSrc, offPic, offPicSrc;
    ImageView chatheadImg;
    /**
     * Player used by previewSound. It is released and replaced on each preview and released in
     * onDestroy.
     */
    MediaPlayer mp1;
    /**
     * Working copy of the settings. loadSetting fills it from preferences, the radio listeners and
     * the app menu edit it, and only saveSetting persists it.
     */
    private Conf mConf;
    /**
     * Built at the end of onCreate, registered in onResume and unregistered in onPause.
     */
    public BroadcastReceiver usbReceiver;

    /**
     * True from onNewIntent until the next onResume, which then skips its own "ping_ison" because
     * this pass already sent one.
     */
    boolean throughNewIntent;
    UsbManager usbManager;
    boolean isSetupMode = false;
    /**
     * Set when the launch came from a USB attach. It is persisted by saveUSBState, restored in
     * init by getUSBState, and cleared after a "cleantask" pass.
     */
    boolean USBEVENT = false;
    /**
     * The delayed task in onResume reads this: when it is false that task broadcasts "hide".
     */
    boolean keepTheService = false;  // 是否在離開時保留後台程式
    /**
     * When true at onPause, the settings are broadcast and the chat-head service is started. It is
     * stored under the key "isON".
     */
    boolean isOnLastTime = false;  // false = keep off ,true=keep on
    /**
     * Set by checkPermission to the first attached device it inspects.
     */
    UsbDevice usbDevice;


    /**
     * Request code for the directory picker started by performDirectoryChoose and handled in
     * onActivityResult.
     */
    private static final int DIRECTORY_CHOOSE_REQ_CODE = 42;
    /**
     * Both codes go to the overlay settings screen. onActivityResult shows needPermissionDialog
     * again while the permission is still missing.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE_CHATHEAD = 1234;
    public static int OVERLAY_PERMISSION_REQ_CODE_CHATHEAD_MSG = 5678;




    /**
     * The list view and its adapter are read inside onShow, after the dialog has built them, so
     * this must be called before dialog.show(). The wrapper forwards every call to the original
     * adapter except getView.
     */
    public static void setDialogListView(AlertDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ListView list = ((AlertDialog) dialogInterface).getListView();
                list.setFastScrollEnabled(true);
                list.setVerticalScrollBarEnabled(true);
                ListAdapter listAdapter = list.getAdapter();
                // wrap the original adapter to shrink the item text size
                list.setAdapter(new ListAdapter() {
                    public int getViewTypeCount() {
                        return listAdapter.getViewTypeCount();
                    }

                    public View getView(int pos, View convertView, ViewGroup parent) {
                        // The cast requires each item view from the original adapter to be a
                        // TextView; any other view type would throw ClassCastException here.
                        TextView view = (TextView) listAdapter.getView(pos, convertView, parent);
                        view.setTextSize(12);
                        return view;
                    }

                    public long getItemId(int pos) {
                        return listAdapter.getItemId(pos);
                    }

                    public Object getItem(int pos) {
                        return listAdapter.getItem(pos);
                    }

                    public int getCount() {
                        return listAdapter.getCount();
                    }

                    public boolean isEmpty() {
                        return listAdapter.isEmpty();
                    }

                    // Forwarding observer registration keeps the list refreshing when the original
                    // adapter's data changes.
                    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                        listAdapter.unregisterDataSetObserver(dataSetObserver);
                    }

                    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                        listAdapter.registerDataSetObserver(dataSetObserver);
                    }

                    public boolean isEnabled(int pos) {
                        return listAdapter.isEnabled(pos);
                    }

                    public boolean areAllItemsEnabled() {
                        return listAdapter.areAllItemsEnabled();
                    }

                    public int getItemViewType(int pos) {
                        return listAdapter.getItemViewType(pos);
                    }

                    public boolean hasStableIds() {
                        return listAdapter.hasStableIds();
                    }
                });
            }
        });
    }

    /**
     * Handles replies to the pings. "pong" marks the icon as on and kept, then restarts this
     * activity with a "cleantask" extra, which onNewIntent handles. "pong_ison" only sets
     * isOnLastTime, so the next onPause starts the chat head.
     */
    private BroadcastReceiver pong = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG2, "BroadcastReceiver: ison" +intent.getAction() );

            if (intent.getAction().equals("pong")) {
                keepTheService = true;
                isOnLastTime = true;
                Log.d(TAG2, "BroadcastReceiver PON: pong back (icon is on before enter, so recover it");
                // Unregistering before finishing means a duplicate reply cannot restart the
                // activity a second time.
                LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
                finish();
                Intent intent3 = new Intent(getApplication(), Main.class);
                // NEW_TASK is required because the start uses the application context. With
                // SINGLE_TOP, an instance already on top receives onNewIntent instead of a new
                // instance being created.
                intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent3.putExtra("cleantask", true);
                startActivity(intent3);
            }
            else if (intent.getAction().equals("pong_ison")) {
                Log.d(TAG2, "BroadcastReceiver PON: pong back (ison)");
                LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
                isOnLastTime = true;
            }
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1014 with a granted first result runs init again.
        if (requestCode == 1014 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        }
    }

    /**
     * The order matters. checkPermission may open a permission prompt and stop here. getUSBState
     * restores the flags, and setContentView must come before setUIElement's findViewById calls.
     * mConf must exist before loadSetting assigns into it. The final onNewIntent(null) handles the
     * launching intent; it resets the restored isOnLastTime to false, while the restored USBEVENT
     * carries into its branches.
     */
    void init() {

        Log.d(TAG2, "mick init");
        if (checkPermission() == false) {
            return;
        }
        getUSBState();
        setContentView(R.layout.main);
        // All six fields are overwritten by loadSetting two lines later; the object is created
        // here because loadSetting assigns into an existing Conf.
        mConf = new Conf(0, 0, 0, 0, 0, "");
        setUIElement();
        loadSetting();
        applySetting();
        previewPic();

        onNewIntent(null);


    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // If init runs, the onNewIntent call at its end replaces this registration with one for
        // both "pong" and "pong_ison". onDestroy removes whichever registration is left.
        LocalBroadcastManager.getInstance(this).registerReceiver(pong, new IntentFilter("pong"));


        Log.d(TAG2, "oncreate");
        boolean hasPermissionStorage = false;

        // Any extras bundle resets keepTheService and reads "setup". onNewIntent reads the same
        // extra again.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            keepTheService = false;
            isSetupMode = b.getBoolean("setup", false);
            Log.d(TAG2, "from usbReadThread setup = " + isSetupMode);
        }

        Log.d(TAG2, "oncreate " + saveInstanceState);
        throughNewIntent = false;


        // When the permission is not yet granted, the request is sent and hasPermissionStorage
        // stays false, so the branch below finishes this instance.
        int PERMISSION_WRITE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PERMISSION_WRITE == PackageManager.PERMISSION_GRANTED) {
            Log.v("mick", "checkSelfPermission Permission is granted");
            hasPermissionStorage = true;
        } else {
            Log.v("mick", "Permission is denied");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    104);
        }


        // checkPermission can itself open the overlay settings screen or a USB permission request
        // before returning false.
        if (hasPermissionStorage && checkPermission()) {
            init();
        } else {
            finish();
        }


        {
            // An attach broadcast that carries no EXTRA_PERMISSION_GRANTED falls to the else
            // branch, because the default is false, so each attach asks for USB permission. The
            // result comes back to this same receiver under ACTION_USB_PERMISSION and is only
            // logged.
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    Log.d("mick2", "BroadcastReceiver " + intent.getAction());
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                        Log.d("mick onReceive", "ACTION_USB_DEVICE_ATTACHED");
                        synchronized (this) {
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (usbDevice != null) {
                                    Log.d("mick2 onReceive", "xxxxx pwermission ok");
                                }
                            } else {
                                Log.d("mick 2onReceive", "xxxxxxxx pwermission denied");
                                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // for every request and updates its extras.
                                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplication(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
                                usbManager.requestPermission(usbDevice, mPermissionIntent);
                            }
                        }
                    }

                    if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                        Log.d("mick onReceive", "pwermission3 not ok");
                        synchronized (this) {
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//用户已经授权
                                if (usbDevice != null) {
                                    Log.d(TAG2, "permission3 ok for xxxxxx device " + usbDevice);
                                }
                            } else {
                                Log.d(TAG2, "permission3 denied for xxxxx device " + usbDevice);
                            }
                        }
                    }
                }
            };
        }
    }


    // also called from init() with a null intent; then the activity's own intent is used
    protected void onNewIntent(Intent passedIntent) {
        Intent intent = null;

        // Every pass starts with the icon marked off, and only the branches below that set it to
        // true make onPause start the chat head. throughNewIntent tells the next onResume that this
        // pass already sent its ping.
        isOnLastTime = false;
        throughNewIntent = true;
        if (passedIntent == null) {
            Log.d(TAG2, "XXX onNewIntent: from oncreate -> intent=null");
            intent = getIntent();
            Log.d(TAG2, "XXX onNewIntent: from oncreate -> intent set to" + intent.getAction());
        } else {
            // setIntent makes later getIntent() calls, such as the one in openApp("home"), see
            // this intent instead of the one that created the activity.
            super.onNewIntent(passedIntent);
            intent = passedIntent;
            setIntent(intent);
            Log.d(TAG2, "XXX onNewIntent: action=" + intent.getAction());
        }


        // Removing earlier registrations means each pass ends up with exactly the two filters
        // added next, both routed to pong.
        if (pong != null) {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(pong, new IntentFilter("pong"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pong, new IntentFilter("pong_ison"));
        // Reloads the stored values so that applock and appname in the branch below reflect saved
        // settings, not unsaved edits.
        loadSetting();


        // we open this app by plugging in a USB/OTG device
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            //show chathead
            Log.d(TAG2, "XXX onNewIntent: from usb");
            USBEVENT = true;
            // With the lock on, the icon is marked on and kept, the saved settings are broadcast,
            // the service is started, and the stored package is launched at once. Otherwise a
            // "ping" is sent, and a "pong" reply restarts the activity through pong.
            if (mConf.applock == 1) {
                isOnLastTime = true;
                keepTheService = true;
                sendResult("result");
                startChatHead();

                Log.d(TAG2, "XXX onNewIntent launch " + mConf.appname);
                openApp(mConf.appname);

            } else {

                Log.d(TAG2, "XXX onNewIntent PON: ping-sent");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ping"));
            }
            // A USB launch always leaves setup mode.
            isSetupMode = false;
        }
        // from launcher shortcut
        else if (Intent.ACTION_MAIN.equals(intent.getAction())) { // from launcher
            // If "pong_ison" comes back before the activity pauses, isOnLastTime turns true and
            // onPause restarts the chat head.
            keepTheService = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ping_ison"));
        }
        // from ChatHeadService
        else {
            // Any other action, including intents that carry the "setup" or "cleantask" extras.
            keepTheService = false;

            Bundle b = intent.getExtras();
            if (b != null) {
                isSetupMode = b.getBoolean("setup", false);
                // The "cleantask" extra is put on by the pong receiver when it restarts this
                // activity.
                boolean cleanTask = b.getBoolean("cleantask", false);
                if (isSetupMode) {  // from ChatHeadService with the setup key
                    Log.d(TAG2, "XXX onNewIntent from usbReadThread setup = " + isSetupMode);
                    Log.d(TAG2, "XXX onNewIntent PON: ping sent (ison onnewinent)");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ping_ison"));
                } else if (cleanTask) {   // from pong -> go to main again with cleanTask

                    // A USB-triggered restart keeps the service and marks the icon on, then
                    // finish() runs 500 ms later on the main thread. When the activity pauses,
                    // isOnLastTime true makes onPause rebroadcast the settings and start the chat
                    // head.
                    if (USBEVENT) {
                        Log.d(TAG2, "XXX onNewIntent from cleantask = " + cleanTask);

                        keepTheService = true;
                        isOnLastTime = true;
                        final Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                finish();
                            }
                        };
                        handler.postDelayed(r, 500);
                    } else {
                        // hideChatHead acts only if the service is running. isOnLastTime is still
                        // set, so onPause calls startChatHead afterwards.
                        hideChatHead();
                        Log.d(TAG2, "not USBEVENT");
                        isOnLastTime = true;
                    }
                    // Cleared so the next "cleantask" pass without a new attach takes the other
                    // branch. onPause saves the cleared value.
                    USBEVENT = false;
                }
            } else {
                // An intent with no extras and neither the attach nor the MAIN action counts the
                // icon as on, but not kept.
                Log.d(TAG2, "XXX onNewIntent from UNKNOWN " + isSetupMode);
                keepTheService = false;
                isOnLastTime = true;
            }
        }
    }

    @Override
    // onResume is always called after onNewIntent.
    protected void onResume() {
        super.onResume();
        // throughNewIntent is set only by onNewIntent and is cleared below. This branch runs when
        // the activity resumes without a new intent, such as returning from another app. It resets
        // both flags and asks with "ping_ison" whether the icon was on; only the "pong_ison" reply
        // is listened for here.
        if (!throughNewIntent) {
            isOnLastTime = false;
            keepTheService = false;
            if (pong != null) {
                LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(pong, new IntentFilter("pong_ison"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ping_ison"));
            Log.d(TAG2, "onResume PON: ping sent (ison onresume)");
        }
        // Cleared so the next resume that has no new intent sends its own ping.
        throughNewIntent = false;


        Log.d("mick2", "onResume resume and register");
        // Reloading replaces unsaved radio choices with the stored values on each resume, before
        // the groups and preview are refreshed.
        loadSetting();
        applySetting();
        previewPic();

        // The media-mount filter has a "file" data scheme, so it only matches intents with data.
        // The attach and permission broadcasts carry no data, so they need a separate filter
        // without a scheme.
        IntentFilter myFilter2 = new IntentFilter();
        myFilter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
        myFilter2.addDataScheme("file");
        registerReceiver(usbReceiver, myFilter2);
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(usbReceiver, usbFilter);


        Log.d(TAG2, "resume over");


        // Runs 500 ms after resume. If keepTheService is false, "hide" is broadcast. If it is true
        // but no USB device can be opened, the flag is cleared and no "hide" is sent this time.
        // For example, a launcher start leaves the flag false, so the icon is hidden.
        final Runnable r = new Runnable() {
            public void run() {
                if (keepTheService == false) {
                    Log.d(TAG2, "killing the usbReadThread");
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent("hide")); // hide the chat head
                } else {
                    if (isUsbThere() == false) {
                        keepTheService = false;
                        Log.d(TAG2, "cannot kill but usb there is usb, we kill it");
                    } else {
                        Log.d(TAG2, "cannot kill because of keepTheService/ is usb is there");

                    }
                }
            }
        };
        final Handler handler = new Handler();
        handler.postDelayed(r, 500);
        Log.d(TAG2, "prepare to kill");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the two registerReceiver calls in onResume; one call removes both.
        unregisterReceiver(usbReceiver);

        if (pong != null) {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
        }
        Log.d(TAG2, "onPause :icon should be on ison=:" + isOnLastTime);
        // Sends the stored settings first, because startChatHead does nothing when the service is
        // already running.
        if (isOnLastTime) {
            sendResult("result");
            startChatHead();
        }
        // Persists USBEVENT and isOnLastTime on every pause, so a later init restores them through
        // getUSBState.
        saveUSBState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached when onCreate finishes at once, without onResume or onPause.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
        // Releases the preview player so the media resources are not held after the activity is
        // gone.
        if (mp1 != null) {
            mp1.release();
            mp1 = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(TAG2, "onActivityResult " + requestCode + " " + resultCode);
        // Lists the chosen tree and creates an empty file with a fixed name and a null MIME type.
        // Any exception from createFile is only logged.
        if (requestCode == DIRECTORY_CHOOSE_REQ_CODE && resultCode == Activity.RESULT_OK) {
            Log.d("ContentValues", "result back");
            Uri uri = resultData.getData();
            Log.d("ContentValues", "Uri: " + uri.toString());

            DocumentFile df = DocumentFile.fromTreeUri(this, uri);
            for (DocumentFile file : df.listFiles()) {
                Log.d("ContentValues", "Found file " + file.getName() + " with size " + file.length());
            }
            try {
                df.createFile(null, "HTA02100.000");
            } catch (Exception e) {
                Log.d(TAG2, "write error");
            }

        }

        // While overlay permission is still missing, the dialog offers the settings screen again
        // with the same request code, so the prompt repeats until the permission is granted or the
        // user cancels.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE_CHATHEAD) {
            if (!Utils.canDrawOverlays(this)) {
                needPermissionDialog(requestCode);
            }
        } else if (requestCode == OVERLAY_PERMISSION_REQ_CODE_CHATHEAD_MSG) {
            if (!Utils.canDrawOverlays(this)) {
                needPermissionDialog(requestCode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Broadcasts "my.local.intent" with "stop" set to status and "conf" holding icon, size, sound,
     * rotate and applock in that order. Settings are reloaded first, so unsaved UI edits are never
     * sent. Any non-null status gives the same array; a null status sends the intent with no
     * extras.
     */
    private void sendResult(String status) {
        int confs[] = new int[5];
        Intent intent = new Intent("my.local.intent");
        loadSetting();
        if (status != null) {
            confs[0] = mConf.icon;
            confs[1] = mConf.size;
            confs[2] = mConf.sound;
            confs[3] = mConf.rotate;
            confs[4] = mConf.applock;
            intent.putExtra("stop", status);
            intent.putExtra("conf", confs);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }




    /**
     * Returns true only if a running service's class name equals className exactly. An empty or
     * null service list gives false.
     */
    private boolean isServiceRunning(final String className) {
        boolean flag = false;
        Log.e(TAG2, "check existing service");

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null || services.size() == 0) {
            Log.e(TAG2, "no service exist");
            return false;
        }
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            Log.e(TAG2, "service name = " + runningServiceInfo.service.getClassName());
            if (className.equals(runningServiceInfo.service.getClassName())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * The conf array uses the same order as in sendResult. It reaches the service only when this
     * call starts it, since a running service is not restarted, which is why callers broadcast
     * with sendResult first.
     */
    private void startChatHead() {
        Log.d(TAG2, "-----------start th-----------------");
        Intent svc = new Intent(this, ChatHeadService.class);
        int confs[] = new int[5];
        confs[0] = mConf.icon;
        confs[1] = mConf.size;
        confs[2] = mConf.sound;
        confs[3] = mConf.rotate;
        confs[4] = mConf.applock;
        svc.putExtra("conf", confs);
        if (!isServiceRunning("melmetor.com.scankey.ChatHeadService")) {
            startService(svc);
        }
    }

    /**
     * Sends the "hide" extra only to a running service, so hiding never launches the service.
     */
    private void hideChatHead() {
        Log.d(TAG2, "-----------hide th-----------------");

        if ((isServiceRunning("melmetor.com.scankey.ChatHeadService"))) {
            Intent svc = new Intent(this, ChatHeadService.class);
            svc.putExtra("hide", true);
            startService(svc);
        }
    }


    /**
     * The dialog cannot be dismissed by tapping outside it. OK opens the overlay settings again
     * with the same request code, and Cancel just closes it.
     */
    private void needPermissionDialog(final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need to allow permission");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(requestCode);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the system overlay permission screen for this package. The outcome returns to
     * onActivityResult with requestCode.
     */
    private void requestPermission(int requestCode) {
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        myIntent.setData(Uri.parse("package:" + getPackageName()));

        startActivityForResult(myIntent, requestCode);
    }

    /**
     * Returns false after opening the overlay settings when the overlay is not allowed. It also
     * returns false after asking for USB permission when the first device has none. With no
     * devices attached, or with permission already held, it returns true. It sets the usbManager
     * and usbDevice fields as a side effect.
     */
    private boolean checkPermission() {
        // Check if the application can draw on top of other applications
        if (!Utils.canDrawOverlays(this)) {
            requestPermission(OVERLAY_PERMISSION_REQ_CODE_CHATHEAD);
            return false;
        }

        {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
            // only the first attached device is checked
            for (UsbDevice device : usbDevices) {
                Log.i(TAG2, "vid:" + device.getVendorId() + "   pid:" + device.getProductId() + "   " + device.getDeviceName());
                usbDevice = device;
                if (usbManager.hasPermission(usbDevice)) {
                } else {
                    PendingIntent mPermissionIntent = PendingIntent.getActivity(getApplication(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                    return false;
                }
                break;
            }

        }
        return true;
    }

    /**
     * Scales the whole bitmap with a matrix and no filtering. For example, a 200×100 source at 0.4
     * gives an 80×40 result.
     */
    public Bitmap getResizedBitmap(Bitmap bm, float scaleWidth, float scaleHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
    }


    /**
     * Binds the views and listeners. The radio listeners change only mConf in memory, and only the
     * Save button persists it.
     */
    private void setUIElement() {


        chatheadImg = findViewById(R.id.chathead_img);

        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG2, "reset is clicked");
                // Reset changes only the in-memory settings. They persist on Save, and the next
                // resume overwrites them from preferences.
                mConf.set(0, 0, 0, 0, 0, "");
                applySetting();
                previewPic();
                Log.d(TAG2, "reset is clicked rest==" + mConf.rotate);
            }
        });

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // sendResult reloads from preferences, so cancelling broadcasts the stored
                // settings, not the edits on screen.
                sendResult("restult");
                startChatHead();
                openApp("home");
            }
        });
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings are saved before the permission check, so they persist even when
                // checkPermission opens a prompt and the rest is skipped.
                saveSetting();
                if (checkPermission()) {
                    // Dropping pong first means no late reply can restart the activity while it
                    // finishes.
                    if (pong != null) {
                        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pong);
                    }
                    sendResult("restult");
                    startChatHead();
                    openApp("home");
                }
            }
        });


        sizeGroup = findViewById(R.id.mRadioGroupSize);
        iconGroup = findViewById(R.id.mRadioGroupIcon);
        soundGroup = findViewById(R.id.mRadioGroupSound);
        rotateGroup = findViewById(R.id.mRadioGroupRotate);
        appLockGroup = findViewById(R.id.mRadioGroupAppLock);
        notifyGroup = findViewById(R.id.mRadioGroupNotification);

        // Button ids map to sizes 0–2. An id with no case leaves the value unchanged. Sound and
        // notification choices are written in onBtnClick instead.
        sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mRadioButtonSize0:
                        mConf.size = 0;
                        break;
                    case R.id.mRadioButtonSize1:
                        mConf.size = 1;
                        break;
                    case R.id.mRadioButtonSize2:
                        mConf.size = 2;
                        break;
                    default:
                        break;
                }
            }
        });
        iconGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mRadioButtonIcon0:
                        mConf.icon = 0;
                        break;
                    case R.id.mRadioButtonIcon1:
                        mConf.icon = 1;
                        break;
                    case R.id.mRadioButtonIcon2:
                        mConf.icon = 2;
                        break;
                    case R.id.mRadioButtonIcon3:
                        mConf.icon = 3;
                        break;
                    case R.id.mRadioButtonIcon4:
                        mConf.icon = 4;
                        break;
                    default:
                        break;
                }
            }
        });
        rotateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mRadioButtonRotate0:
                        mConf.rotate = 0;
                        break;
                    case R.id.mRadioButtonRotate1:
                        mConf.rotate = 1;
                        break;
                    case R.id.mRadioButtonRotate2:
                        mConf.rotate = 2;
                        break;
                    default:
                        break;
                }

            }
        });


        // Only logs the checked id.
        sizeGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG2, "size groupp click =" + sizeGroup.getCheckedRadioButtonId());
            }
        });

        btnApplockLock = findViewById(R.id.mRadioButtonAppLock1);
        // Builds two lists in step, labels for the menu and ApplicationInfo for the packages, so
        // menu index i names validPackages.get(i). Updated system apps and non-system apps are
        // listed; other system apps are skipped.
        btnApplockLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final PackageManager pm = getPackageManager();
                List<String> apps = new ArrayList<String>();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                final List<ApplicationInfo> validPackages = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo packageInfo : packages) {
                    if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        validPackages.add(packageInfo);
                        String labelPkg = (String) pm.getApplicationLabel(packageInfo);
                        apps.add(labelPkg);
                    } else if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    } else {
                        validPackages.add(packageInfo);
                        String labelPkg = (String) pm.getApplicationLabel(packageInfo);
                        apps.add(labelPkg);
                    }
                }
                openAppsMenu(apps, validPackages);
            }
        });


        appLockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mRadioButtonAppLock0:
                        mConf.applock = 0;
                        break;
                    case R.id.mRadioButtonAppLock1:
                        mConf.applock = 1;
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * "home" clears the stored intent's action and finishes, so later reads of getIntent() no
     * longer see the attach or MAIN action. Any other name is launched through its launch intent,
     * or logged if the package has none.
     */
    public void openApp(String appPackageName) {
        if (appPackageName.equals("home")) {
            getIntent().setAction("");
            finish();
        } else {
            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (null != launchIntent) {
                startActivity(launchIntent);
            } else {
                Log.e(TAG2, "Cannot start app, appPackageName:" + "'" + appPackageName + "'");
            }
        }
    }


    private void openAppsMenu(final List<String> apps, final List<ApplicationInfo> validPackages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        // Picking an app sets applock to 1 and stores the package name only in mConf; it persists
        // when Save is pressed.
        builder.setItems(apps.toArray(new CharSequence[apps.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mConf.applock = 1;
                mConf.appname = validPackages.get(i).packageName;
                Log.d(TAG2, "lunch  " + validPackages.get(i).packageName + "  " + apps.get(i));
            }
        });
        AlertDialog dialog = builder.create();
        setDialogListView(dialog);
        dialog.show();
        // Applied after show() so the shown window wraps its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    void loadSetting() {
        // Reads the activity's own preferences file, with defaults of 0 and the empty name.
        // saveUSBState and getUSBState use the same file under other keys.
        SharedPreferences setting = getPreferences(MODE_PRIVATE);
        mConf.icon = setting.getInt("icon", 0);
        mConf.rotate = setting.getInt("rotate", 0);
        mConf.size = setting.getInt("size", 0);
        mConf.sound = setting.getInt("sound", 0);
        mConf.applock = setting.getInt("applock", 0);
        mConf.appname = setting.getString("appname", "");
        Log.d(TAG2, "loadSetting s=" + mConf.sound);
    }

    /**
     * Checking a button fires that group's change listener, which writes the same value back into
     * mConf. Rotate values other than 0 and 1 select the third button. Icon and size values with
     * no case fall back to the first button.
     */
    void applySetting() {

        if (mConf.applock == 0) appLockGroup.check(R.id.mRadioButtonAppLock0);
        else appLockGroup.check(R.id.mRadioButtonAppLock1);

        if (mConf.rotate == 0) rotateGroup.check(R.id.mRadioButtonRotate0);
        else if (mConf.rotate == 1) rotateGroup.check(R.id.mRadioButtonRotate1);
        else rotateGroup.check(R.id.mRadioButtonRotate2);

        // Sound 0–4 lives in soundGroup and 5–6 in notifyGroup, and the other group is cleared.
        // For example, sound 6 clears soundGroup and checks vibrate. A value of 7 or more clears
        // soundGroup and checks nothing in notifyGroup.
        if (mConf.sound > 4) {
            soundGroup.clearCheck();
        } else {
            notifyGroup.clearCheck();
        }

        switch (mConf.sound) {
            case 0:
                soundGroup.check(R.id.mRadioButtonSound0);
                break;
            case 1:
                soundGroup.check(R.id.mRadioButtonSound1);
                break;
            case 2:
                soundGroup.check(R.id.mRadioButtonSound2);
                break;
            case 3:
                soundGroup.check(R.id.mRadioButtonSound3);
                break;
            case 4:
                soundGroup.check(R.id.mRadioButtonSound4);
                break;
            case 5:
                notifyGroup.check(R.id.mRadioButtonNotifySilent);
                break;
            case 6:
                notifyGroup.check(R.id.mRadioButtonNotifyVibrate);
                break;
            default:
                break;

        }

        switch (mConf.icon) {
            case 1:
                iconGroup.check(R.id.mRadioButtonIcon1);
                break;
            case 2:
                iconGroup.check(R.id.mRadioButtonIcon2);
                break;
            case 3:
                iconGroup.check(R.id.mRadioButtonIcon3);
                break;
            case 4:
                iconGroup.check(R.id.mRadioButtonIcon4);
                break;
            default:
                iconGroup.check(R.id.mRadioButtonIcon0);
                break;
        }

        switch (mConf.size) {
            case 1:
                sizeGroup.check(R.id.mRadioButtonSize1);
                break;
            case 2:
                sizeGroup.check(R.id.mRadioButtonSize2);
                break;
            default:
                sizeGroup.check(R.id.mRadioButtonSize0);
                break;
        }
    }


    void saveUSBState() {
        // Called from onPause; getUSBState reads the same two keys back in init.
        SharedPreferences setting = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("USBEVENT", USBEVENT);
        editor.putBoolean("isON", isOnLastTime);
        Log.d(TAG2, "save USB state");
        editor.apply();
    }


    void getUSBState() {
        SharedPreferences setting = getPreferences(MODE_PRIVATE);
        USBEVENT = setting.getBoolean("USBEVENT", false);
        isOnLastTime = setting.getBoolean("isON", false);
        Log.d(TAG2, "load USB state");
    }

    /**
     * Called only from the Save button. applySetting and loadSetting never write preferences.
     */
    void saveSetting() {
        Log.d(TAG2, "SaveSetting ");
        SharedPreferences setting = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("applock", mConf.applock);
        editor.putInt("icon", mConf.icon);
        editor.putInt("rotate", mConf.rotate);
        editor.putInt("size", mConf.size);
        editor.putInt("sound", mConf.sound);
        editor.putString("appname", mConf.appname);
        editor.apply();
    }


    void previewPic() {
        int icon = mConf.icon;

        Log.d(TAG2, "load pic " + icon);
        String picPath, picPath2;
        // The file number is icon + 1, so icon 2 looks for on3.png and off3.png under ScanKey/Icon
        // on external storage. Both files must exist, or the bundled drawables are used.
        picPath = Environment.getExternalStorageDirectory() + "/ScanKey/Icon/on" + (icon + 1) + ".png";
        picPath2 = Environment.getExternalStorageDirectory() + "/ScanKey/Icon/off" + (icon + 1) + ".png";

        File pict = new File(picPath);
        File pict2 = new File(picPath2);

        Log.d(TAG2, "load pic " + picPath);

        if (!pict.exists() || !pict2.exists() || icon > 4) {
            Log.d(TAG2, "load default pic" );
            // Icons outside 0–4 match no case and leave onPicSrc and offPicSrc as they were.
            switch (icon) {
                case 0:
                    onPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.on1);
                    offPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.off1);
                    break;
                case 1:
                    onPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.on2);
                    offPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.off2);
                    break;
                case 2:
                    onPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.on3);
                    offPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.off3);
                    break;
                case 3:
                    onPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.on4);
                    offPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.off4);
                    break;
                case 4:
                    onPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.on5);
                    offPicSrc = BitmapFactory.decodeResource(getResources(), R.drawable.off5);
                    break;
            }
        } else {
            onPicSrc = BitmapFactory.decodeFile(pict.getAbsolutePath());
            offPicSrc = BitmapFactory.decodeFile(pict2.getAbsolutePath());
        }
        onPic = getResizedBitmap(onPicSrc, 1f, 1f);
        offPic = getResizedBitmap(offPicSrc, 1f, 1f);


        float scale = 1f, scale1 = 1f;
        Log.d(TAG2, "mConf.size=" + mConf.size);
        // Size 0, 1 and 2 scale to 0.4, 0.6 and 0.8; any other value keeps 1. For example, a
        // 150-pixel icon at size 1 previews at 90 pixels.
        switch (mConf.size) {
            case 0:
                scale = 0.4f;
                scale1 = 0.4f;
                break;
            case 1:
                scale = 0.6f;
                scale1 = 0.6f;
                break;
            case 2:
                scale = 0.8f;
                scale1 = 0.8f;
                break;
        }
        offPic = getResizedBitmap(offPicSrc, scale, scale1);
        onPic = getResizedBitmap(onPicSrc, scale, scale1);

        // The preview turns the image 180 degrees only for rotate 1; both 0 and 2 show it upright.
        switch (mConf.rotate) {
            case 0:
                chatheadImg.setRotation(0);
                break;
            case 1:
                chatheadImg.setRotation(180);
                break;
            case 2:
                chatheadImg.setRotation(0);
                break;
        }
        chatheadImg.setImageBitmap(onPic);
    }

    void previewSound() {
        int sound = mConf.sound;
        Log.d(TAG2, "load sound " + sound);
        // Sounds 0–4 first try ScanKey/Sound/<sound+1>.mp3 on external storage, so sound 2 tries
        // 3.mp3. If the file is missing or fails to prepare, bundled beep1 to beep5 are used.
        // Sound 6 vibrates for 100 ms, and only values below 5 are played.
        String soundPath = Environment.getExternalStorageDirectory() + "/ScanKey/Sound/" + (sound + 1) + ".mp3";
        File soundFile = new File(soundPath);
        boolean loadOk = false;

        if (sound < 5) {
            if (soundFile.exists()) {
                try {
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = new MediaPlayer();
                    mp1.setDataSource(soundPath);
                    mp1.prepare();
                    loadOk = true;
                } catch (Exception e) {
                    Log.d(TAG2, e.fillInStackTrace().toString());
                }
            } else
                Log.d(TAG2, soundPath + "      not found");
        }
        if (!loadOk || sound > 4) {
            switch (sound) {
                case 0:
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = MediaPlayer.create(this, R.raw.beep1);
                    break;
                case 1:
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = MediaPlayer.create(this, R.raw.beep2);
                    break;
                case 2:
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = MediaPlayer.create(this, R.raw.beep3);
                    break;
                case 3:
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = MediaPlayer.create(this, R.raw.beep4);
                    break;
                case 4:
                    if (mp1 != null) {
                        mp1.release();
                        mp1 = null;
                    }
                    mp1 = MediaPlayer.create(this, R.raw.beep5);
                    break;
                case 6:  //Vibrator
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // VibrationEffect exists from API 26; older versions use the vibrate call that
                    // takes a duration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(100);
                    }
                    break;
                default:
                    mp1 = MediaPlayer.create(this, R.raw.beep);
                    break;
            }
        }
        if (sound < 5) {
            // A tap during playback pauses, rewinds and restarts, so repeated taps always play
            // from the start.
            if (mp1.isPlaying()) {
                mp1.pause();
                mp1.seekTo(0);
                mp1.start();
            } else {
                mp1.start();
            }
        }
    }


    public void onBtnClick(View v) {
        // For the picture buttons, the group change listeners run as the radio button toggles,
        // before this click handler, so previewPic already sees the new mConf value. Sound buttons
        // set mConf.sound here and clear the other group, so only one of the two groups shows a
        // choice.
        switch (v.getId()) {
            case R.id.mRadioButtonSize0:
            case R.id.mRadioButtonSize1:
            case R.id.mRadioButtonSize2:
            case R.id.mRadioButtonIcon0:
            case R.id.mRadioButtonIcon1:
            case R.id.mRadioButtonIcon2:
            case R.id.mRadioButtonIcon3:
            case R.id.mRadioButtonIcon4:
            case R.id.mRadioButtonRotate0:
            case R.id.mRadioButtonRotate1:
            case R.id.mRadioButtonRotate2:
                previewPic();
                break;
            case R.id.mRadioButtonNotifySilent:
                mConf.sound = 5;
                soundGroup.clearCheck();
                break;
            case R.id.mRadioButtonNotifyVibrate:
                mConf.sound = 6;
                previewSound();
                soundGroup.clearCheck();
                break;
            case R.id.mRadioButtonSound0:
                mConf.sound = 0;
                previewSound();
                notifyGroup.clearCheck();
                break;
            case R.id.mRadioButtonSound1:
                mConf.sound = 1;
                previewSound();
                notifyGroup.clearCheck();
                break;
            case R.id.mRadioButtonSound2:
                mConf.sound = 2;
                previewSound();
                notifyGroup.clearCheck();
                break;
            case R.id.mRadioButtonSound3:
                mConf.sound = 3;
                previewSound();
                notifyGroup.clearCheck();
                break;
            case R.id.mRadioButtonSound4:
                mConf.sound = 4;
                previewSound();
                notifyGroup.clearCheck();
                break;
        }
    }

    private void performDirectoryChoose() {
        // Opens the system folder picker, and the result returns to onActivityResult with
        // DIRECTORY_CHOOSE_REQ_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
    }

    /**
     * Returns true as soon as any attached device can be opened, closing that connection at once.
     * A device for which openDevice returns null is not counted, and no devices gives false.
     */
    boolean isUsbThere() {
        synchronized (this) {
            boolean bFoundUsb = false;
            UsbManager myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> usbDevices = myUsbManager.getDeviceList().values();

            for (UsbDevice device : usbDevices) {
                Log.d(TAG2, device.getDeviceName());
                UsbDeviceConnection usbDeviceConnection = myUsbManager.openDevice(device);
                if (null != usbDeviceConnection) {
                    bFoundUsb = true;
                    usbDeviceConnection.close();
                    return bFoundUsb;
                }
            }
            return bFoundUsb;
        }
    }

    void toast(String s) {
        Toast.makeText(getApplication(), s, Toast.LENGTH_SHORT).show();
    }
}
