/*
 * Models a USB barcode reader for Robolectric: plugIn registers the device with the shadow
 * UsbManager, and the two shadows that Host lists in its @Config send the app's USB calls into the
 * static queues and lists declared here. Tests queue answers before a read and then check the
 * recorded control requests, closes and permission requests. The statics are shared by the test
 * thread and the service's read thread, hence the concurrent collections, and Host clears them all
 * before each test.
 */
package melmetor.com.scankey;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the USB barcode reader, a device: vendor 273, product 273, two interfaces, an
 * interrupt-in endpoint on the second. Its connection hands the queued 8-byte answers to the reads
 * and records the control requests and closes; the USB manager records the permission requests.
 */
public class Reader {
    /**
     * The read thread polls answers while the test thread adds them, and requests is appended from
     * the read thread while tests read it.
     */
    static final Queue<byte[]> answers = new ConcurrentLinkedQueue<>();
    static final List<Integer> requests = new CopyOnWriteArrayList<>();
    static final List<PendingIntent> permissionRequests = new CopyOnWriteArrayList<>();
    static final AtomicInteger closes = new AtomicInteger();

    static UsbDevice plugIn(Context context, boolean permitted) {
        // Arguments are id, alternate setting, name, class, subclass and protocol; the first
        // interface carries no endpoints.
        UsbInterface keyboard = new UsbInterface(0, 0, "keyboard", 3, 1, 1);
        keyboard.setEndpoints(new Parcelable[0]);
        UsbInterface reader = new UsbInterface(1, 0, "reader", 3, 0, 0);
        // UsbEndpoint takes address, attributes, maximum packet size and interval, so each read
        // transfers at most 8 bytes.
        reader.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {keyboard, reader});
        // Vendor and product ids are both 273; the serial reader answers "1" for any package
        // asking.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 273, 273, 0, 0, 0, "maker",
                "reader", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted sets whether UsbManager reports permission for this device, which decides
        // whether the app reads or asks first.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            // Only the request type is recorded; returning length reports the whole transfer as
            // done.
            requests.add(requestType);
            return length;
        }

        /** Hands over the next answer; with none queued the read times out. */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // An empty queue returns -1, like a timed-out read; an answer must not be longer than
            // the caller's buffer or the copy throws.
            byte[] answer = answers.poll();
            if (answer == null) {
                return -1;
            }
            System.arraycopy(answer, 0, buffer, 0, answer.length);
            return answer.length;
        }

        @Implementation
        protected void close() {
            // Counts closes so tests can see when the app released the connection.
            closes.incrementAndGet();
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // The PendingIntent is only recorded, never sent, so no permission result arrives
            // unless a test broadcasts one itself.
            permissionRequests.add(intent);
        }
    }
}
