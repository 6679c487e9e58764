package melmetor.com.scankey;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/** Stand-in for the USB barcode reader (vendor 273, product 273), a device. */
public class Reader {
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
    }
}
