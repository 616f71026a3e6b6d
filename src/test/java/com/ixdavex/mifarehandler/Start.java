/*
 * Sets up the Robolectric host the app runs in: external storage, the notification sound, the
 * AsyncTask executor and an attached USB reader. It also provides helpers that answer the app's
 * USB permission request and run pending work. run() uses them the way the tests do: it links the
 * MIFARE folder named by -Dmifare, starts the activity, grants the reader, places each -Dcards
 * image in turn and prints the final log.
 */
package com.ixdavex.mifarehandler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.acs.smartcard.Reader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the app in its host, Robolectric, as a phone runs it (the README's start command).
 * -Dmifare names the folder that stands for the phone's MIFARE folder, -Dcards the card images
 * placed on the stand-in reader in turn. Its name is none of surefire's test patterns, so the
 * test suite does not run it. The tests use its host helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Public external storage, the phone's notification sound, and AsyncTask's background thread. */
    static PausedExecutorService host(Path storage) {
        // Environment.getExternalStoragePublicDirectory then resolves under this path, so
        // "MIFARE/" lands in storage/MIFARE.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Registers media info for the default notification sound, 100 ms long and prepared
        // without delay, so the shadow media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so callers choose when
        // background work runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    /** Attaches the USB reader. */
    static UsbDevice attachReader() {
        // The device name /dev/bus/usb/001/002 is what getDeviceName returns in the app's log
        // lines.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x2200, 0, 0, 0, "ACS", "ACR122U", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // false means the app has no permission for the device yet, so it must request it.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Answers the app's own USB permission request, as the system does. */
    static void answerUsb(Activity activity, UsbDevice device, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns the pending intent the app already made with this action and
        // request code 0, or null if the app never asked.
        PendingIntent request = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        // The fill-in extras carry the device and the answer, as the system adds them to the
        // permission reply.
        request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** Lets the UI thread and the background tasks run until nothing is left. */
    static void settle(PausedExecutorService background) {
        // The first idle delivers posted work and starts any AsyncTask, runAll runs the background
        // parts, and the last idle delivers the results they post back to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Path storage = Files.createTempDirectory("storage");
        // Links storage/MIFARE to the folder that -Dmifare names, so keys and dumps are read and
        // written there; without -Dmifare, Paths.get receives null and throws.
        Files.createSymbolicLink(storage.resolve("MIFARE"), Paths.get(System.getProperty("mifare")).toAbsolutePath());
        PausedExecutorService background = host(storage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UsbDevice device = attachReader();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerUsb(activity, device, true);
        settle(background);

        Reader reader = ReflectionHelpers.getField(activity, "usbReader");
        // The paths are comma-separated; without -Dcards, the single empty entry is skipped.
        for (String card : System.getProperty("cards", "").split(",")) {
            if (card.isEmpty())
                continue;
            // Each image is placed and removed with a settle after each step, as
            // MainActivityTest.present does.
            reader.placeCard(Files.readAllBytes(Paths.get(card)));
            settle(background);
            reader.removeCard();
            settle(background);
        }
        // The on-screen log goes to standard output once all cards are done.
        System.out.println(((TextView) activity.findViewById(R.id.logTextView)).getText());
    }

}
