package melmetor.com.scankey;

import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;

/**
 * Starts the app in Robolectric, its host here: mvn -B -q test -Dtest=Start. It does the host's
 * and the user's part only: grants the permissions, opens Main from the launcher, presses Save and
 * runs the overlay that Save started.
 */
public class Start extends Host {
    @Test
    public void start() {
        Main main = open(launcher()).get();
        for (int group : new int[] {R.id.mRadioGroupSize, R.id.mRadioGroupIcon, R.id.mRadioGroupRotate,
                R.id.mRadioGroupSound, R.id.mRadioGroupNotification, R.id.mRadioGroupAppLock}) {
            RadioButton checked = main.findViewById(((RadioGroup) main.findViewById(group)).getCheckedRadioButtonId());
            System.out.println(main.getResources().getResourceEntryName(group) + ": "
                    + (checked == null ? "-" : checked.getText()));
        }
        main.findViewById(R.id.btnSave).performClick();

        ChatHeadService overlay = start(shadowOf(main).getNextStartedService());
        System.out.println("head shows: " + headShows(overlay));
    }
}
