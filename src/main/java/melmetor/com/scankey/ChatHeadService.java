/*
 * Runs a foreground service that floats a draggable scan button (the "head") over other apps and
 * starts barcode scans from it. onCreate starts a background HandlerThread whose UIHandler builds
 * the overlay windows (message 1), reloads icon, size, sound and rotation from mconf (message 2),
 * and shows or hides the head (3 and 4), so most view work runs on that thread's looper. Settings
 * arrive as a five-int "conf" array in the start intent or in a local broadcast, and the same
 * receiver answers ping requests and hides or shows the head. A short tap calls scan(), which
 * either starts a BarcodeReader decode or sends a vendor request to the first USB device that
 * opens; reader callbacks play the chosen feedback and bring the head back. Holding the head for 2
 * s reveals close and setup targets near the bottom of the screen, and the rotate setting either
 * pins the head's orientation or lets a sensor flip it.
 */
package melmetor.com.scankey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmetor.scankeysdk.BarcodeReader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class ChatHeadService extends Service {

    /**
     * Scanner engine; scan() starts a decode through it, and its callbacks registered in onCreate
     * play the feedback and reshow the head.
     */
    BarcodeReader bcdReader;

    /**
     * Selects the scan() path: BEEP_ON_CLICK goes straight to USB, and any other value goes
     * through bcdReader.
     */
    VER ver = VER.BEEP_ON_INT;

    private WindowManager windowManager;

    private ImageView chatheadImg;
    private RelativeLayout removeView;
    private RelativeLayout chatheadView;
    private LinearLayout txtView;
    private TextView txt1;
    private LinearLayout txt_linearlayout;
    /**
     * Finger position and window position captured on ACTION_DOWN; MOVE and UP measure their
     * offsets from these, so they are only meaningful within one gesture.
     */
    private int x_init_cord, y_init_cord, x_init_margin, y_init_margin;
    /**
     * Display size in pixels, filled in handleStart and refreshed on every configuration change;
     * the drop zone, the remove view placement and the edge snapping are all computed from it.
     */
    private Point szWindow = new Point();
    private boolean isLeft = true;
    private Button buttonClose, buttonSetup;
    private RadioGroup toolbar;
    private String sMsg = "";
    MediaPlayer mp1;
    /**
     * The *Src bitmaps keep the unscaled images, and onPic and offPic are the scaled copies that
     * are shown. Every resize starts again from the source, so changing the size setting
     * repeatedly never shrinks the image cumulatively.
     */
    Bitmap onPicSrc, offPicSrc, onPic, offPic;
    /**
     * Created when the service object is built, so it runs on the main looper; ACTION_DOWN uses it
     * to cancel a pending myRunnable.
     */
    Handler myHandler = new Handler();
    SensorHelper sensorHelper;
    int LAYOUT_FLAG;
    /**
     * Also a main-looper handler; scan() uses it to reshow the head one second after a USB
     * trigger.
     */
    Handler myHeadHandles = new Handler();
    /**
     * Handler on the service's HandlerThread. Because handleStart runs through it, the overlay
     * windows belong to that looper, and the view updates elsewhere in this class are posted to
     * it.
     */
    UIHandler uihandler;
    private static String TAG2 = "SCANKEY-th";
    BroadcastReceiver broadcastReceiver, broadcastReceiverSensor;
    /**
     * Starts as all zeros, so until a conf array arrives the first icon, first sound, smallest
     * size (0.4) and fixed portrait rotation are used.
     */
    Conf mconf = new Conf(0, 0, 0, 0, 0, "");
    /**
     * Set in onCreate and cleared when the head is dropped on the close target; ping and ping_ison
     * get a reply only while it is true.
     */
    boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        // From Android O, app overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
        // use TYPE_PHONE. All three windows are created with this type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        Log.d(TAG2, "ChatHeadService.onCreate()");

        IntentFilter intentFilter = new IntentFilter("my.local.intent");
        IntentFilter intentFilter1 = new IntentFilter("my.local.intent1");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG2, "XXX recive from act " + action);
                // Handles five registered actions. my.local.intent carries a new "conf" array.
                // ping gets a synchronous pong while running. ping_ison gets pong_ison and then
                // hides the head, and so does hide. Any other action shows the head.
                if (action.equals("my.local.intent")) {
                    String stop = intent.getStringExtra("stop");
                    Log.d(TAG2, "XXX my.local.intent s=" + stop);
                    int[] conf = intent.getIntArrayExtra("conf");
                    // The array must hold at least five ints. A missing "conf" extra gives a
                    // NullPointerException here, and a shorter array gives an
                    // ArrayIndexOutOfBoundsException.
                    mconf = new Conf(conf[0], conf[1], conf[2], conf[3], conf[4], "");
                    // Message 2 reloads the picture, sound, size and rotation on the overlay
                    // thread; the head is then made visible 300 ms later.
                    uihandler.sendEmptyMessage(2);
                    uihandler.postDelayed(showHead, 300);


                } else if (action.equals("ping")) {
                    if (running) {
                        Intent intent1 = new Intent("pong");
                        // sendBroadcastSync delivers "pong" to its receivers before this call
                        // returns, so the sender learns the service is alive while still inside
                        // its own dispatch.
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcastSync(intent1);
                        Log.d(TAG2, "XXX send pon back");

                    }

                } else if (action.equals("ping_ison")) {
                    if (running) {
                        Intent intent1 = new Intent("pong_ison");
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcastSync(intent1);
                        Log.d(TAG2, "XXX send pon back ison");
                        // The reply is sent first and the head is hidden 300 ms afterwards, so an
                        // ison check also takes the head off the screen.
                        uihandler.postDelayed(hideHead, 300);
                    }

                } else if (action.equals("hide"))
                    uihandler.postDelayed(hideHead, 300);
                else
                    uihandler.postDelayed(showHead, 300);
            }
        };
        // One receiver object is registered under five filters. Any action arriving through
        // intentFilter1 reaches the final else branch and shows the head.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter1);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("ping"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("ping_ison"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("hide"));

        // Background priority thread. Its looper lives until onDestroy quits it, and every
        // UIHandler message runs on it.
        HandlerThread handlerThread = new HandlerThread("ChatHeadService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        uihandler = new UIHandler(looper);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = " melmetor.com.scankey;";
            String channelName = "ScanKey Service";

            // IMPORTANCE_NONE together with the MIN priority below keeps the ongoing notification
            // as unobtrusive as the platform allows while the service stays in the foreground.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.barcode)
                    .setContentTitle("Barcode Utility")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentTitle("Scankey")
                    .build();
            // The same id 17 is used on both paths, so there is only ever one ongoing notification
            // for this service.
            startForeground(17, notification);


        } else {

            // Before O there are no channels, so the platform Notification.Builder is used, with
            // getNotification() to build it.
            Notification notification = new Notification.Builder(getApplication())
                    .setSmallIcon(R.drawable.barcode)
                    .setContentText("Barcode Utility")
                    .setContentTitle("Scankey")
                    .getNotification();

            startForeground(17, notification);
        }

        bcdReader = new BarcodeReader(getApplication());

        // onInput plays the sound or vibration chosen in mconf.sound. onFinish puts the head back
        // 300 ms later, undoing the INVISIBLE set by scan().
        bcdReader.setupActions(new BarcodeReader.Notifications() {
            @Override
            public void onInput() {
                playSound();
            }

            @Override
            public void onError() {

            }

            @Override
            public void onFinish() {
                uihandler.postDelayed(showHead, 300);
            }
        });

        // Message 1 runs handleStart on the overlay thread; it must be processed before messages
        // 2, 3 or 4 touch chatheadView or chatheadImg.
        uihandler.sendEmptyMessage(1);
        // Creates a SensorHelper here; handleStart calls initSensor again and replaces it before
        // loadSetting decides whether to start listening.
        initSensor();
        bcdReader.initUsb(false);


    }

    private void initSensor() {
        sensorHelper = new SensorHelper(this);
        sensorHelper.setSensorChangedListener(new SensorEventCallback() {
            // Remembers which orientation was last applied (0 upright, 1 flipped), so setRotation
            // runs only when the state changes and not on every sensor event.
            int orientation = 0;

            @Override
            public void onSensorChanged(SensorEvent event) {
                super.onSensorChanged(event);
                float x, y, z;
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
                if (chatheadView == null)
                    return;

                // flip the head when the device is turned upside down and back
                if (y >= 7) {
                    if (orientation == 1) {
                        orientation = 0;
                        setRotation(0);
                    }
                } else if (y <= -7) {
                    if (orientation == 0) {
                        orientation = 1;
                        setRotation(1);
                    }
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                super.onAccuracyChanged(sensor, accuracy);
            }
        });

    }

    /**
     * Builds the three overlay windows (the remove targets, the head and the text bubble) and
     * attaches the drag and tap handling, then loads the settings. It runs once, through message 1
     * on the overlay thread, and sets windowManager, which onConfigurationChanged waits for.
     */
    private void handleStart() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the removing view layout we created
        removeView = (RelativeLayout) inflater
                .inflate(R.layout.remove, null);

        // Not focusable, so key input still goes to the app underneath; no layout limits, so the
        // window may be placed partly off screen. The head and text windows use the same flags.
        final WindowManager.LayoutParams paramsRemove = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        paramsRemove.gravity = Gravity.TOP | Gravity.LEFT;
        // Kept hidden until a long press; ACTION_UP hides it again.
        removeView.setVisibility(View.GONE);
        buttonClose = removeView.findViewById(R.id.buttonClose);
        buttonSetup = removeView.findViewById(R.id.buttonSetup);
        buttonClose.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
        buttonSetup.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
        toolbar = removeView.findViewById(R.id.toolbar);
        //Add the removing view to the window.
        windowManager.addView(removeView, paramsRemove);


        chatheadView = (RelativeLayout) inflater.inflate(R.layout.chathead, null);
        chatheadImg = chatheadView.findViewById(R.id.chathead_img);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 13 and later getSize fills the Point directly; older releases read the width
            // and height separately.
            windowManager.getDefaultDisplay().getSize(szWindow);

        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The head starts at the left edge, 100 px down from the top of the screen.
        params.x = 0;
        params.y = 100;
        //Add the view to the window
        windowManager.addView(chatheadView, params);
        // Tracks a single gesture. A tap (short and small) scans, a plain drag moves the head, and
        // a press held for 2 s turns the drag into a drop onto the close or setup target.
        chatheadView.setOnTouchListener(new View.OnTouchListener() {
            long time_start = 0, time_end = 0;
            boolean isLongclick = false, inBounded = false;
            int remove_img_width = 0, remove_img_height = 0;
            // The listener is built inside handleStart, so this Handler binds to the overlay
            // thread's looper, the same thread that delivers the touch events.
            Handler handler_longClick = new Handler();
            // Runs only if the finger stays down for 2000 ms; ACTION_UP cancels it. It marks the
            // gesture as a long click and shows and positions the remove targets.
            Runnable runnable_longClick = new Runnable() {

                @Override
                public void run() {
                    //This is the longclick action that we can perform.
                    Log.d(Utils.LogTag, "Into runnable_longClick");
                    isLongclick = true;

                    removeView.setVisibility(View.VISIBLE);
                    chathead_longclick();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();

                int x_cord_Destination, y_cord_Destination;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Swaps to the pressed image while the finger is down; ACTION_UP puts
                        // offPic back.
                        chatheadImg.setImageBitmap(onPic);
                        time_start = System.currentTimeMillis();
                        Log.d(TAG2, "ACUTION DOWN");
                        // Captures the close button's layout height, which the MOVE branch uses to
                        // size the drop zone.
                        remove_img_width = buttonClose.getLayoutParams().width;
                        remove_img_height = buttonClose.getLayoutParams().height;

                        x_init_cord = x_cord;
                        y_init_cord = y_cord;

                        //remember the initial position.
                        x_init_margin = layoutParams.x;
                        y_init_margin = layoutParams.y;

                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                            myHandler.removeCallbacks(myRunnable);
                        }

                        //Start the timer for longclick action.
                        handler_longClick.postDelayed(runnable_longClick, 2000);
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG2, "ACUTION UP");
                        chatheadImg.setImageBitmap(offPic);
                        isLongclick = false;
                        // Every release ends long-click mode and hides the targets, whether or not
                        // a drop happened.
                        removeView.setVisibility(View.GONE);
                        handler_longClick.removeCallbacks(runnable_longClick);
                        // A MOVE into the drop zone set alpha to 0, so the head is made visible
                        // again here before any drop is acted on.
                        layoutParams.alpha = 1.0f;
                        windowManager.updateViewLayout(chatheadView, layoutParams);

                        // inBounded holds only if the last MOVE was inside the drop zone during a
                        // long click. The half of the screen where the finger lifts chooses the
                        // target: the right half closes, the left half opens setup.
                        if (inBounded) {
                            if (x_cord > szWindow.x / 2) {
                                // Clears running so later pings get no reply, then stops the
                                // service, which leads to onDestroy removing the windows.
                                stopService(new Intent(ChatHeadService.this, ChatHeadService.class));
                                running = false;
                                inBounded = false;
                                stopSelf();
                                return true;
                            } else { //settings

                                inBounded = false;
                                // Opens Main with "setup" set. NEW_TASK is needed to start an
                                // activity from a service, and SINGLE_TOP reuses an existing top
                                // instance.
                                Intent intent = new Intent(getApplication(), Main.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("setup", true);
                                startActivity(intent);

                            }
                        }

                        // New top offset is the start offset plus the vertical finger travel, kept
                        // from going above 0.
                        y_cord_Destination = y_init_margin + (y_cord - y_init_cord);

                        int barHeight = getStatusBarHeight();
                        if (y_cord_Destination < 0) {
                            y_cord_Destination = 0;
                        } else if (y_cord_Destination + (chatheadView.getHeight() + barHeight) > szWindow.y) {
                        }

                        layoutParams.y = y_cord_Destination;

                        inBounded = false;

                        // A tap needs less than 50 px of travel on both axes and less than 600 ms.
                        // For example, down at (300,500) and up at (320,530) after 400 ms scans;
                        // the same release after 800 ms does nothing, and since that is under 2000
                        // ms the long click never fired either.
                        int xDiff = x_cord - x_init_cord;
                        int yDiff = y_cord - y_init_cord;
                        if (Math.abs(xDiff) < 50 && Math.abs(yDiff) < 50) {
                            time_end = System.currentTimeMillis();
                            if ((time_end - time_start) < 600) {
                                //click
                                scan();
                                Log.d(TAG2, "click from service");
                            }

                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Calculate the X and Y coordinates of the view.
                        if (isLongclick) {
                            // Long-click drag: the head follows the finger, but a finger low
                            // enough on the screen is treated as hovering over the targets.
                            int x_bound_left1 = szWindow.x / 2;
                            int x_bound_right1 = szWindow.x / 2;

                            // The drop zone starts twice the button height plus 150 px above the
                            // bottom. For example, a 1920 px high screen with a 150 px button
                            // gives 1920 - (300 + 150) = 1470, so any finger y from 1470 down
                            // counts.
                            int y_bound_top = szWindow.y - (remove_img_height * 2 + 150);

                            int x_cord1 = x_init_margin + (x_cord - x_init_cord);
                            int y_cord1 = y_init_margin + (y_cord - y_init_cord);

                            // Inside the zone, the target under the finger's half of the screen
                            // gets the highlighted background and the other gets the normal one.
                            if (y_cord >= y_bound_top) {
                                inBounded = true;
                                if (x_cord > szWindow.x / 2) { //close
                                    buttonClose.setBackground(getResources().getDrawable(R.drawable.roundedbuttond));
                                    buttonSetup.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
                                } else {
                                    buttonClose.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
                                    buttonSetup.setBackground(getResources().getDrawable(R.drawable.roundedbuttond));
                                }

                                // The head is made fully transparent while over a target and is
                                // not moved, so it stays where it was when it entered the zone.
                                layoutParams.alpha = 0;

                                windowManager.updateViewLayout(chatheadView, layoutParams);

                                return true;
                            } else {
                                buttonSetup.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
                                buttonClose.setBackground(getResources().getDrawable(R.drawable.roundedbutton));
                                inBounded = false;

                                // Outside the zone, both targets go back to normal and the remove
                                // window is placed again, using measured button sizes now that the
                                // view has been laid out.
                                WindowManager.LayoutParams layoutParams1 = (WindowManager.LayoutParams) removeView.getLayoutParams();


                                x_cord_Destination = szWindow.x / 2 - buttonSetup.getWidth();
                                y_cord_Destination = szWindow.y - (buttonSetup.getHeight() + getStatusBarHeight() + 150);

                                layoutParams1.x = x_cord_Destination;
                                layoutParams1.y = y_cord_Destination;

                                windowManager.updateViewLayout(removeView, layoutParams1);
                            }

                            layoutParams.x = x_cord1;
                            layoutParams.y = y_cord1;

                            windowManager.updateViewLayout(chatheadView, layoutParams);
                        } else {
                            // Plain drag before the long click fires: the head follows the finger
                            // with no drop zone.
                            x_cord_Destination = x_init_margin + (x_cord - x_init_cord);
                            y_cord_Destination = y_init_margin + (y_cord - y_init_cord);

                            layoutParams.x = x_cord_Destination;
                            layoutParams.y = y_cord_Destination;

                            windowManager.updateViewLayout(chatheadView, layoutParams);
                        }
                        return true;
                    default:
                        Log.d(Utils.LogTag, "chatheadView.setOnTouchListener  -> event.getAction() : default");
                }

                return true;
            }
        });

        txtView = (LinearLayout) inflater.inflate(R.layout.txt, null);
        txt1 = txtView.findViewById(R.id.txt1);
        txt_linearlayout = txtView.findViewById(R.id.txt_linearlayout);

        final WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params1.gravity = Gravity.TOP | Gravity.LEFT;
        txtView.setVisibility(View.GONE);
        windowManager.addView(txtView, params1);
        initSensor();
        loadSetting();

    }

    /**
     * Hides the text bubble; ACTION_DOWN cancels any pending run of it on myHandler.
     */
    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {

            if (txtView != null) {
                txtView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Refreshes szWindow for the new display size, then hides the text bubble and pulls the head
     * back on screen.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Configuration changes can arrive before message 1 has run; without a window manager
        // there is nothing to adjust yet.
        if (windowManager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(szWindow);

        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }

        if (chatheadView == null)
            return;

        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(Utils.LogTag, "ChatHeadService.onConfigurationChanged -> landscap");
            if (txtView != null) {
                txtView.setVisibility(View.GONE);
            }
            // If the head's bottom (y + height + status bar) would fall below the screen, it is
            // raised to fit. For example, y = 1500, height 150, bar 69 on a 1080 px high landscape
            // screen gives 1719 > 1080, so y becomes 1080 - 219 = 861.
            if ((layoutParams.y + (chatheadView.getHeight() + getStatusBarHeight())) > szWindow.y) {
                layoutParams.y = szWindow.y - (chatheadView.getHeight() + getStatusBarHeight());
                // The head window belongs to the overlay thread, so the layout update is posted
                // there rather than done on this callback's thread.
                uihandler.post(new Runnable() {
                    public void run() {
                        windowManager.updateViewLayout(chatheadView, layoutParams);
                    }
                });
            }

            // In landscape any non-zero x inside the screen is snapped; in portrait only an x
            // beyond the new width is.
            if (layoutParams.x != 0 && layoutParams.x < szWindow.x) {
                resetPosition(szWindow.x);
            }

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(Utils.LogTag, "ChatHeadService.onConfigurationChanged -> portrait");
            if (txtView != null) {
                txtView.setVisibility(View.GONE);
            }

            if (layoutParams.x > szWindow.x) {
                resetPosition(szWindow.x);
            }

        }
    }

    /**
     * Chooses the edge from the given x relative to half the screen width. The callers here pass
     * szWindow.x itself, which is more than half, so they take the right-edge path with a zero
     * start distance.
     */
    private void resetPosition(int x_cord_now) {
        if (x_cord_now <= szWindow.x / 2) {
            isLeft = true;
            moveToLeft(x_cord_now);

        } else {
            isLeft = false;
            moveToRight(x_cord_now);
        }

    }

    /**
     * Animates the head to x = 0 with a damped bounce whose starting amplitude is the distance
     * from x_cord_now to the right edge, then settles at exactly 0.
     */
    private void moveToLeft(final int x_cord_now) {
        final int x = szWindow.x - x_cord_now;

        // 500 ms timer ticking every 5 ms. Each tick turns the remaining time t into an elapsed
        // step count: t = 400 gives step 20.
        new CountDownTimer(500, 5) {
            //get params of Chathead
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();


            public void onTick(long t) {
                long step = (500 - t) / 5;

                // Negative x places the head partly off the left edge while it swings; bounceValue
                // can also be negative, which pushes it right of 0.
                mParams.x = 0 - (int) (bounceValue(step, x));
                uihandler.post(new Runnable() {
                    public void run() {
                        windowManager.updateViewLayout(chatheadView, mParams);
                    }
                });
            }

            public void onFinish() {
                mParams.x = 0;
                uihandler.post(new Runnable() {
                    public void run() {
                        windowManager.updateViewLayout(chatheadView, mParams);
                    }
                });

            }
        }.start();
    }

    /**
     * Same bounce as moveToLeft, but anchored so the head's right side lines up with the right
     * edge of the screen.
     */
    private void moveToRight(final int x_cord_now) {
        new CountDownTimer(500, 5) {
            //get params of Chathead
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                // For example, width 1080, head 120 and x_cord_now 1080 give an amplitude of 0, so
                // every tick sets x = 960.
                mParams.x = szWindow.x + (int) (bounceValue(step, szWindow.x - x_cord_now)) - chatheadView.getWidth();

                uihandler.post(new Runnable() {
                    public void run() {
                        windowManager.updateViewLayout(chatheadView, mParams);
                    }
                });
            }

            public void onFinish() {
                // The final position is fixed here because the last tick does not necessarily land
                // on step 100.
                mParams.x = szWindow.x - chatheadView.getWidth();
                uihandler.post(new Runnable() {
                    public void run() {
                        windowManager.updateViewLayout(chatheadView, mParams);
                    }
                });

            }
        }.start();
    }

    /**
     * Exponentially decaying cosine. At step 0 it returns scale; at step 20 it returns e^-1.1 ·
     * cos(1.6) ≈ 0.333 · -0.029 ≈ -0.0097 · scale, so the swing has almost died out after about
     * 100 ms.
     */
    private double bounceValue(long step, long scale) {
        return scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
    }

    /**
     * Uses a fixed 25 dp instead of measuring the status bar, rounded up to whole pixels: density
     * 2.75 gives 68.75, so 69.
     */
    private int getStatusBarHeight() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Positions the remove window for the long click from the setup button's declared width and
     * measured height. On a 1080x1920 screen with a 200 px wide, 150 px high button and a 69 px
     * bar, it is placed at x = 340, y = 1920 - (150 + 69 + 150) = 1551.
     */
    private void chathead_longclick() {
        Log.d(Utils.LogTag, "Into ChatHeadService.chathead_longclick() ");
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) removeView.getLayoutParams();
        int x_cord_Destination = szWindow.x / 2 - buttonSetup.getLayoutParams().width;
        int y_cord_Destination = szWindow.y - (buttonSetup.getHeight() + getStatusBarHeight() + 150);
        layoutParams.x = x_cord_Destination;
        layoutParams.y = y_cord_Destination;
        windowManager.updateViewLayout(removeView, layoutParams);
    }

    /**
     * Reads the message and the settings from each start. The first start schedules the head to
     * appear and keeps the default sticky return; later starts return START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        Log.d(TAG2, "ChatHeadService.onStartCommand() -> startId=" + startId);

        if (intent != null) {
            // sMsg is replaced on every start that has extras, and may become null when EXTRA_MSG
            // is missing.
            Bundle b = intent.getExtras();
            if (b != null)
                sMsg = b.getString(Utils.EXTRA_MSG);
            // A hide request queues message 4 one second later and returns before "conf" is read,
            // so it needs no conf array.
            if(intent.getBooleanExtra("hide",false)){
                Log.d(TAG2,"hide from MAIN");
                uihandler.sendEmptyMessageDelayed(4, 1000);
                return super.onStartCommand(intent, flags, startId);

            }
            // Any non-hide start with an intent must carry a "conf" array of at least five ints,
            // or this throws.
            int[] conf = intent.getIntArrayExtra("conf");
            mconf = new Conf(conf[0], conf[1], conf[2], conf[3], conf[4], "");
            // Message 1 may already have loaded the default settings on the overlay thread.
            uihandler.sendEmptyMessage(2);

            if (sMsg != null && sMsg.length() > 0 && startId == 1)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 300);


        }

        // Only the first start of this service instance schedules showing the head, so later
        // starts change settings without a separate show step.
        if (startId == 1) {
            Log.d(TAG2, "START_STICKY");
            // Shown after 1 s. Message 1 was queued first, so the views exist by then.
            uihandler.sendEmptyMessageDelayed(3, 1000);
            return super.onStartCommand(intent, flags, startId);
        } else
            return START_NOT_STICKY;
    }

    /**
     * Removes the three overlay windows, unregisters the receiver, stops the sensor and ends the
     * overlay thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are null when message 1 never ran, for example when the service was destroyed
        // straight after onCreate.
        if (chatheadView != null) {
            windowManager.removeView(chatheadView);
        }
        if (txtView != null) {
            windowManager.removeView(txtView);
        }
        if (removeView != null) {
            windowManager.removeView(removeView);

        }

        // One unregister call removes this receiver from all five filters it was registered with.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        // Stops sensor updates so the rotation callback no longer fires after the views are
        // removed.
        sensorHelper.stopListening();
        // Quitting the looper ends the HandlerThread; any messages or posts still queued on
        // uihandler are dropped.
        uihandler.getLooper().quit();
        Log.d(TAG2, "on destrroy");

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(Utils.LogTag, "ChatHeadService.onBind()");
        return null;
    }

    /**
     * Makes both the head and its image visible; posted on uihandler by the receiver and by the
     * reader's onFinish, and on myHeadHandles by scan().
     */
    Runnable showHead = new Runnable() {
        @Override
        public void run() {
            chatheadView.setVisibility(View.VISIBLE);
            chatheadImg.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Hides both the head and its image; the ping_ison and hide broadcasts post it.
     */
    Runnable hideHead = new Runnable() {
        @Override
        public void run() {
            chatheadView.setVisibility(View.GONE);
            chatheadImg.setVisibility(View.GONE);
        }
    };

    /**
     * Dispatches the service's four work messages on the HandlerThread looper: 1 builds the
     * windows, 2 reloads the settings, 3 shows the head, 4 hides it. Any other value is only
     * logged.
     */
    public class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int type = msg.what;
            Log.d(TAG2, "UIHandler msg=" + type);
            switch (type) {
                case 1:
                    Log.d(TAG2, "UIHandler " + type);
                    handleStart();
                    break;
                case 2:
                    loadSetting();
                    break;
                case 3:
                    chatheadView.setVisibility(View.VISIBLE);
                    chatheadImg.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    chatheadView.setVisibility(View.GONE);
                    chatheadImg.setVisibility(View.GONE);
                    break;

            }
        }
    }

    /**
     * Replaces mp1 with a player for sound index n: first a user file on external storage,
     * otherwise a bundled beep.
     */
    void loadSound(int n) {
        boolean defaultSound = false;
        Log.d(TAG2, "load sound " + n);
        if (mp1 != null) {
            mp1.release();
        }
        // Files are numbered from 1, so index 0 looks for ScanKey/Sound/1.mp3.
        String path = Environment.getExternalStorageDirectory() + "/ScanKey/Sound/" + (n + 1) + ".mp3";
        File file = new File(path);
        if (file.exists()) {

            try {
                mp1 = new MediaPlayer();
                mp1.setDataSource(path);
                mp1.prepare();
                // Despite its name, this flag is true when the external file was loaded, and that
                // skips the bundled fallback below.
                defaultSound = true;

            } catch (Exception e) {
                Log.d(TAG2, e.fillInStackTrace().toString());
                // A file that exists but fails to prepare is released and the bundled beep for n
                // is used instead.
                mp1.release();

            }
        } else
            Log.d(TAG2, path + "      not found");

        // Indices 0 to 4 map to beep1 to beep5; any other index, such as 5 or 6, loads the plain
        // beep, which playSound never plays for those values.
        if(!defaultSound){
            switch (n) {
                case 0:
                    mp1 = MediaPlayer.create(this, R.raw.beep1);
                    break;
                case 1:
                    mp1 = MediaPlayer.create(this, R.raw.beep2);
                    break;
                case 2:
                    mp1 = MediaPlayer.create(this, R.raw.beep3);
                    break;
                case 3:
                    mp1 = MediaPlayer.create(this, R.raw.beep4);
                    break;
                case 4:
                    mp1 = MediaPlayer.create(this, R.raw.beep5);
                    break;
                default:
                    mp1 = MediaPlayer.create(this, R.raw.beep);
                    break;
            }
        }

    }

    /**
     * Loads the pressed and idle images for icon index n, preferring on{n+1}.png and off{n+1}.png
     * from external storage and falling back to bundled pairs.
     */
    void loadPicture(int n) {
        Log.d(TAG2, "load pic " + n);

        String pathOn = Environment.getExternalStorageDirectory() + "/ScanKey/Icon/on" + (n + 1) + ".png";
        String pathOff = Environment.getExternalStorageDirectory() + "/ScanKey/Icon/off" + (n + 1) + ".png";

        File fileOn = new File(pathOn);
        File fileOff = new File(pathOff);
        Log.d(TAG2, "load pic " + pathOn);
        // Both files must exist and n must be below 5; otherwise the bundled pair is chosen. For
        // an n outside 0 to 4 the switch matches nothing and the previous source bitmaps are kept.
        if (fileOn.exists() && fileOff.exists() && n < 5) {
            onPicSrc = BitmapFactory.decodeFile(fileOn.getAbsolutePath());
            offPicSrc = BitmapFactory.decodeFile(fileOff.getAbsolutePath());
        } else {
            Log.d(TAG2, "load defalt pic");
            switch (n) {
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
        }
        // Makes full-size copies and shows the idle one; loadSetting rescales right after calling
        // this.
        onPic = getResizedBitmap(onPicSrc, 1.0f, 1.0f);
        offPic = getResizedBitmap(offPicSrc, 1.0f, 1.0f);
        chatheadImg.setImageBitmap(offPic);
    }

    /**
     * Applies mconf to the head: picture and sound first, then the scale, then the rotation mode.
     * Runs on the overlay thread through message 2 and at the end of handleStart.
     */
    void loadSetting() {
        loadPicture(mconf.icon);
        loadSound(mconf.sound);
        Log.d(TAG2, "mconf.size=" + mconf.size);
        // Size 2 gives 0.8, 1 gives 0.6, 0 gives 0.4, and any other value leaves full size. For
        // example, a 200x200 icon at size 1 becomes 120x120.
        float p = 1;
        switch (mconf.size) {
            case 2:
                p = 0.8f;
                break;
            case 1:
                p = 0.6f;
                break;
            case 0:
                p = 0.4f;
                break;
        }


        // Scales from the unscaled sources, so the result depends only on the current size
        // setting.
        offPic = getResizedBitmap(offPicSrc,p, p);
        onPic = getResizedBitmap(onPicSrc, p,p);
        chatheadImg.setImageBitmap(offPic);

        // 0 pins upright and 1 pins upside down, both with the sensor off; 2 lets the sensor
        // callback flip the head. Any other value leaves the current sensor state and rotation as
        // they are.
        switch (mconf.rotate) {
            case 0:
                sensorHelper.stopListening();
                setRotation(0);
                break;
            case 1:
                sensorHelper.stopListening();
                setRotation(1);
                break;
            case 2:
                sensorHelper.startListening();
                break;
            default:
        }

    }

    /**
     * Turns the head image to 0 or 180 degrees and asks for portrait or reverse portrait through
     * the head window's screenOrientation; other values of n do nothing.
     */
    void setRotation(int n) {
        switch (n) {
            case 0:
                chatheadImg.setRotation(0f);
                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatheadView.getLayoutParams();
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                Log.d(TAG2, "PORTRAIT ORIENTATION + mconf.rotation=" + mconf.rotate);
                // The window update is posted to the overlay thread that owns the view, and a
                // failure is only logged.
                uihandler.post(new Runnable() {
                    public void run() {
                        try {
                            windowManager.updateViewLayout(chatheadView, layoutParams);
                        } catch (Exception e) {
                            Log.d(TAG2, e.getStackTrace().toString());
                        }

                    }
                });

                break;
            case 1:
                chatheadImg.setRotation(180f);
                final WindowManager.LayoutParams layoutParams1 = (WindowManager.LayoutParams) chatheadView.getLayoutParams();
                layoutParams1.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                Log.d(TAG2, "REVERSE PORTRAIT ORIENTATION + mconf.rotation=" + mconf.rotate);
                uihandler.post(new Runnable() {
                    public void run() {
                        try {
                            windowManager.updateViewLayout(chatheadView, layoutParams1);
                        } catch (Exception e) {
                            Log.d(TAG2, e.getStackTrace().toString());
                        }

                    }
                });
                break;


        }
    }

    /**
     * Scales the bitmap by the given factors using a matrix, without filtering. For example,
     * 100x50 at 0.4 becomes 40x20; a null bitmap throws at getWidth.
     */
    public Bitmap getResizedBitmap(Bitmap bm, float scaleWidth, float scaleHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
// resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

// recreate the new Bitmap
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Short toast through the application context.
     */
    void toast(String s) {
        Toast.makeText(getApplication(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * The scan modes; only BEEP_ON_CLICK is tested by name in scan(), and every other value takes
     * the reader path.
     */
    enum VER {
        BEEP_ON_CLICK, BEEP_ON_INT, BEEP_ON_INT_V2
    }

    /**
     * Plays the feedback chosen by mconf.sound: 0 to 4 play mp1, 5 is silent, 6 vibrates, and any
     * other value does nothing.
     */
    private void playSound() {

        switch (mconf.sound) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // A playing sound is paused and rewound so that each scan starts the beep from its
                // beginning instead of being ignored.
                if (mp1.isPlaying()) {
                    mp1.pause();
                    mp1.seekTo(0);
                    mp1.start();
                } else
                    mp1.start();
                break;
            case 5:
                //NO SOUND
                break;
            // A 100 ms one-shot vibration; VibrationEffect exists only from O, so older releases
            // use the duration overload.
            case 6: {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
                break;
            }
        }
    }


    /**
     * Triggered by a tap on the head. It hides the head image and starts a scan through whichever
     * path ver selects.
     */
    private void scan() {
        Log.d(TAG2, "SCAN()");
        if (ver == VER.BEEP_ON_CLICK) {
            Log.d(TAG2, "SCAN BEEP_ON_CLICK_ON");
            // USB path: the head is shown again after 1 s whether or not any device responds.
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDeviceHashMap = usbManager.getDeviceList();
            Iterator<UsbDevice> usbDeviceIterator = usbDeviceHashMap.values().iterator();
            if (ver == VER.BEEP_ON_CLICK) {
                myHeadHandles.postDelayed(showHead, 1000);
            }

            // trigger the first USB device that can be opened
            while (usbDeviceIterator.hasNext()) {
                UsbDevice temp = usbDeviceIterator.next();
                Log.d(TAG2, temp.getDeviceName());
                // Devices that cannot be opened are skipped; only the first one that opens gets
                // the request.
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(temp);
                if (usbDeviceConnection == null) continue;
                // The image is hidden and feedback plays before the request is sent.
                chatheadImg.setVisibility(View.INVISIBLE);
                if (ver == VER.BEEP_ON_CLICK) playSound();
                // A host-to-device vendor request addressed to the device, with no data stage.
                usbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0, 2, 0, null, 0, 0);
                // Closes the connection and returns, so at most one device is triggered per tap.
                usbDeviceConnection.close();
                return;
            }
        } else if (ver != VER.BEEP_ON_CLICK) {
            Log.d(TAG2, "SCAN BEEP_ON_CLICK_OFF");

            // A tap while a decode is already running does nothing. Otherwise the image stays
            // hidden until the reader's onFinish reshows it.
            if (!bcdReader.isDecoding()) {
                chatheadImg.setVisibility(View.INVISIBLE);
                bcdReader.scan();
            }
        }
    }


}
