package melmetor.com.scankey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, its host here: mvn -B -q test -Dtest=Start. It does the host's
 * and the user's part only: grants the permissions, opens Main from the launcher, presses Save and
 * runs the overlay that Save started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        for (int group : new int[] {R.id.mRadioGroupSize, R.id.mRadioGroupIcon, R.id.mRadioGroupRotate,
                R.id.mRadioGroupSound, R.id.mRadioGroupNotification, R.id.mRadioGroupAppLock}) {
            RadioButton checked = main.findViewById(((RadioGroup) main.findViewById(group)).getCheckedRadioButtonId());
            System.out.println(main.getResources().getResourceEntryName(group) + ": "
                    + (checked == null ? "-" : checked.getText()));
        }
        main.findViewById(R.id.btnSave).performClick();

        Intent started = shadowOf(main).getNextStartedService();
        ChatHeadService overlay = Robolectric.buildService(ChatHeadService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(overlay.uihandler.getLooper()).idleFor(Duration.ofSeconds(1));
        View head = ReflectionHelpers.getField(overlay, "chatheadView");
        System.out.println("head shows: " + (head.getVisibility() == View.VISIBLE));
    }
}
