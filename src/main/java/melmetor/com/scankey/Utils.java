package melmetor.com.scankey;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Utils {
    public static final String LogTag = "SCANKEY-utils";
    /** Start extra that ChatHeadService reads into sMsg. */
    public static final String EXTRA_MSG = "msg";

    /** Whether the app may draw overlays; always true below API 23. */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }
}
