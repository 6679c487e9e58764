package melmetor.com.scankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.List;

import org.junit.Test;

public class MainTest extends Host {

    int checked(Main main, int group) {
        return ((RadioGroup) main.findViewById(group)).getCheckedRadioButtonId();
    }

    @Test
    public void launcherShowsTheSavedChoices() {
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
        ImageView preview = main.findViewById(R.id.chathead_img);
        assertNotNull(preview.getDrawable());
        assertEquals(180f, preview.getRotation(), 0);
        assertEquals(1, asked.size());
    }
}
