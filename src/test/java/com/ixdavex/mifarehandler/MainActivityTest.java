/*
 * Drives MainActivity end to end under Robolectric. setUp points public external storage at a temp
 * folder, clears the previous test's READ, WRITE and auth.keys, and attaches a USB reader through
 * Start. Each test then starts the activity with helpers that grant storage and answer the USB
 * request, places card images with present, and checks the on-screen log, the dump files under
 * MIFARE and the image bytes the app wrote back. Start.settle after each step runs the UI thread
 * and queued AsyncTask work, so results are in place before the asserts.
 */
package com.ixdavex.mifarehandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.android.vending.billing.InAppBillingService;
import com.ixdavex.mifarehandler.util.KeyParser;
import com.ixdavex.mifarehandler.util.LicenseManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs, run as a user runs them: the app started by Robolectric, a USB reader attached
 * (the stand-in), card images placed on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One storage folder for the whole run: the file log, set up once, stays in it. */
    private static File storage;

    private PausedExecutorService background;
    private File mifare;
    private UsbDevice device;
    private MainActivity activity;
    private Reader reader;

    @Before
    public void setUp() throws Exception {
        // LoggerFactory adds its file appender only once per process, pointing at the first
        // storage folder, so the folder is made once and reused.
        if (storage == null)
            storage = Files.createTempDirectory("storage").toFile();
        // Called for every test, so each test gets a fresh paused executor and external storage
        // points at the shared folder again.
        background = Start.host(storage.toPath());
        mifare = new File(storage, "MIFARE");
        // mifarehandler.log is kept because the appender still writes to it, and a start test
        // reads it.
        for (String name : new String[]{"READ", "WRITE", "auth.keys"})
            delete(new File(mifare, name));
        mifare.mkdirs();
        // Done before the activity starts, so the app finds the reader already attached.
        device = Start.attachReader();
    }

    /**
     * Goes depth first, removing children before their folder, since File.delete removes only an
     * empty directory; a missing file is ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    private static byte[] key(int sector, char type) {
        // Distinct per sector and type; for example, key(2, 'A') is 41 11 22 33 44 02, as 'A' is
        // 0x41.
        return new byte[]{(byte) type, 0x11, 0x22, 0x33, 0x44, (byte) sector};
    }

    private void writeKeys(int sectors) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Writes 2 * sectors lines, key A then key B for each sector, in the hex form
        // KeyParser.parse reads.
        for (int s = 0; s < sectors; s++)
            sb.append(KeyParser.toHexString(key(s, 'A'))).append('\n').append(KeyParser.toHexString(key(s, 'B'))).append('\n');
        Files.write(new File(mifare, "auth.keys").toPath(), sb.toString().getBytes());
    }

    /** A Classic card's memory: numbered data blocks, trailers keyed as writeKeys writes them. */
    private static byte[] classicImage(int size) {
        // Every byte starts as i * 7 cut to a byte, so bytes 0-3 are 00 07 0E 15, the id the tests
        // expect.
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++)
            image[i] = (byte) (i * 7);
        for (int s = 0; s < (size == 1024 ? 16 : 40); s++) {
            // Byte offset of sector s's trailer, by the same formula as
            // SectorLayout.getBlockIndex; for example, sector 39 gives 255 * 16 = 4080.
            int t = (s < 32 ? s * 4 + 3 : 128 + (s - 32) * 16 + 15) * 16;
            System.arraycopy(key(s, 'A'), 0, image, t, 6);
            // Four fixed access bytes fill bytes 6-9, between the two keys.
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, image, t + 6, 4);
            System.arraycopy(key(s, 'B'), 0, image, t + 10, 6);
        }
        return image;
    }

    private void start(boolean storageGranted) {
        // Granted before the activity is built, so the permission check during setup already
        // passes.
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The private field is read by reflection so the test can place and remove cards on the
        // reader the activity uses.
        reader = ReflectionHelpers.getField(activity, "usbReader");
    }

    private void answerUsb(boolean granted) throws Exception {
        // The app asks for USB permission when it starts; this answers it, and settle then lets
        // the app open the reader or log the refusal.
        Start.answerUsb(activity, device, granted);
        Start.settle(background);
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.logTextView)).getText().toString();
    }

    private void startWithReader() throws Exception {
        start(true);
        answerUsb(true);
    }

    private String present(byte[] image) {
        // The card is placed and then removed, with a settle after each step, so the read or write
        // task finishes before removal.
        reader.placeCard(image);
        Start.settle(background);
        reader.removeCard();
        Start.settle(background);
        return log();
    }

    private File dump(String folder, String type, String uid) {
        // Dumps are named by card id under folder/type, matching the CardType names.
        return new File(mifare, folder + "/" + type + "/" + uid + ".dump");
    }

    @Test
    public void startShowsDemoOnTopKeepsScreenOnAndLogsToFile() throws Exception {
        // Writes 32 key lines; the loaded-keys line is checked against the count 16.
        writeKeys(16);
        start(true);
        String[] lines = log().split("\n");
        // The first line must be a bracketed timestamp followed by the demo notice, since no full
        // version was bought.
        assertTrue(lines[0].matches("\\[\\d\\d:\\d\\d:\\d\\d\\]: " + activity.getString(R.string.demo_version)));
        assertTrue(lines[1].endsWith(activity.getString(R.string.MainActivity_Loaded_Keys, 16)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The same notice reaches mifarehandler.log through the file appender in the shared
        // storage folder.
        String fileLog = new String(Files.readAllBytes(new File(mifare, "mifarehandler.log").toPath()));
        assertTrue(fileLog.contains(activity.getString(R.string.demo_version)));
    }

    @Test
    public void missingOrBadKeyFileIsNamed() throws Exception {
        String path = new File(mifare, "auth.keys").getAbsolutePath();
        start(true);
        assertTrue(log().contains(activity.getString(R.string.MainActivity_Auth_Not_Found, path)));

        // One good key line followed by a bad one; the test expects the same not-found message as
        // for a missing file.
        Files.write(new File(mifare, "auth.keys").toPath(), "FFFFFFFFFFFF\nnot a key\n".getBytes());
        start(true);
        assertTrue(log().contains(activity.getString(R.string.MainActivity_Auth_Not_Found, path)));
    }

    @Test
    public void storagePermissionRefusedClosesGrantedGoesOn() {
        start(false);
        // Only index 1 of the request is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        int denied = PackageManager.PERMISSION_DENIED;
        // Request code 1 with both permissions denied must close the activity.
        activity.onRequestPermissionsResult(1, new String[2], new int[]{denied, denied});
        assertTrue(activity.isFinishing());

        start(false);
        // 0 is PackageManager.PERMISSION_GRANTED, given for both permissions.
        activity.onRequestPermissionsResult(1, new String[2], new int[]{0, 0});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void readerOpensWhenAllowedAndIsDeniedOtherwise() throws Exception {
        start(true);
        // A refused answer leaves the reader with no device and logs the device name.
        answerUsb(false);
        assertTrue(log().contains(activity.getString(R.string.MainActivity_AccessDenied) + device.getDeviceName()));
        assertEquals(null, reader.getDevice());

        // A new attach broadcast makes the app ask again, and this second request is answered with
        // a grant.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        answerUsb(true);
        assertTrue(log().contains(activity.getString(R.string.MainActivity_Device_Ready) + device.getDeviceName()));
        assertEquals(device, reader.getDevice());
    }

    @Test
    public void detachClosesTheReader() throws Exception {
        startWithReader();
        // The detached device travels in EXTRA_DEVICE, as UsbManager broadcasts carry it.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Start.settle(background);
        String[] lines = log().split("\n");
        // Closed is expected above Closing in the log.
        assertTrue(lines[0].endsWith(activity.getString(R.string.MainActivity_Closed)));
        assertTrue(lines[1].endsWith(activity.getString(R.string.MainActivity_Closing)));
        assertEquals(null, reader.getDevice());
    }

    @Test
    public void demoReadsClassic1kToHalfADump() throws Exception {
        writeKeys(16);
        startWithReader();
        byte[] card = classicImage(1024);
        String log = present(card);
        // Both reader state names must appear, one for placing the card and one for removing it.
        assertTrue(log.contains("CARD_PRESENT") && log.contains("CARD_ABSENT"));
        assertTrue(log.contains(activity.getString(R.string.MainActivity_Ready, "MIFARE_CLASSIC_1K", "00070E15")));
        // Without the full version, only the first 512 bytes, half of a 1K image, are saved.
        assertArrayEquals(Arrays.copyOf(card, 512), Files.readAllBytes(dump("READ", "MIFARE_CLASSIC_1K", "00070E15").toPath()));
    }

    @Test
    public void fullVersionReads4kWithDefaultKeysWhereTheGivenFail() throws Exception {
        writeKeys(40);
        startWithReader();
        // Set after start, directly in the preferences, so the next card is handled as in the full
        // version.
        LicenseManager.setFullVersion(true);
        byte[] card = classicImage(4096);
        // sector 39 still has the transport keys: read with them, its trailer then carries auth.keys' keys
        int t = 255 * 16;
        Arrays.fill(card, t, t + 6, (byte) 0xFF);
        Arrays.fill(card, t + 10, t + 16, (byte) 0xFF);
        byte[] expected = classicImage(4096);
        present(card);
        assertArrayEquals(expected, Files.readAllBytes(dump("READ", "MIFARE_CLASSIC_4K", "00070E15").toPath()));
    }

    @Test
    public void readsUltralight() throws Exception {
        // No writeKeys call, so no auth.keys file exists for this read.
        startWithReader();
        LicenseManager.setFullVersion(true);
        byte[] card = new byte[64];
        for (int i = 0; i < 64; i++)
            card[i] = (byte) (i + 1);
        String log = present(card);
        assertTrue(log.contains(activity.getString(R.string.MainActivity_Ready, "MIFARE_ULTRALIGHT", "01020305060708")));
        assertArrayEquals(card, Files.readAllBytes(dump("READ", "MIFARE_ULTRALIGHT", "01020305060708").toPath()));
    }

    @Test
    public void writesClassicOnlyInTheFullVersion() throws Exception {
        writeKeys(16);
        startWithReader();
        byte[] card = classicImage(1024);
        byte[] wanted = classicImage(1024);
        // Every data block, leaving out the trailers where b % 4 == 3, is filled with its own
        // block number.
        for (int b = 0; b < 64; b++)
            if (b % 4 != 3)
                Arrays.fill(wanted, b * 16, b * 16 + 16, (byte) b);
        File w = dump("WRITE", "MIFARE_CLASSIC_1K", "00070E15");
        w.getParentFile().mkdirs();
        Files.write(w.toPath(), wanted);

        present(card);
        // In the demo, the card image is left as it was.
        assertArrayEquals(classicImage(1024), card);

        LicenseManager.setFullVersion(true);
        // The same card is placed again, now in the full version, so the WRITE dump gets written.
        present(card);
        // block 0 of sector 0 is never written
        System.arraycopy(classicImage(1024), 0, wanted, 0, 16);
        assertArrayEquals(wanted, card);
        // When a WRITE dump exists for the card, no READ dump is made.
        assertFalse(dump("READ", "MIFARE_CLASSIC_1K", "00070E15").exists());
    }

    @Test
    public void writesUltralightPages4To15() throws Exception {
        startWithReader();
        LicenseManager.setFullVersion(true);
        byte[] card = new byte[64];
        // Only byte 0 is set, which gives the id 04000000000000 used to name the WRITE dump.
        card[0] = 0x04;
        byte[] wanted = new byte[64];
        Arrays.fill(wanted, (byte) 0x5A);
        File w = dump("WRITE", "MIFARE_ULTRALIGHT", "04000000000000");
        w.getParentFile().mkdirs();
        Files.write(w.toPath(), wanted);
        present(card);
        // The first four pages, bytes 0-15, are not compared; only byte 0 is checked to stay 04.
        assertEquals(0x04, card[0]);
        // Pages 4-15 are bytes 16-63, which must now hold the dump's 5A bytes.
        assertArrayEquals(Arrays.copyOfRange(wanted, 16, 64), Arrays.copyOfRange(card, 16, 64));
    }

    @Test
    public void errorsAreLoggedWithCardTypeAndId() throws Exception {
        // One sector's keys, two lines, are too few for a 1K card, so the test expects the 16-keys
        // error.
        writeKeys(1);
        startWithReader();
        assertTrue(present(classicImage(1024)).contains("MIFARE_CLASSIC_1K 00070E15 : " + activity.getString(R.string.MainActivity_16_Keys)));
        // 100 bytes match no known card, so type UNKNOWN and id NOID head the error.
        assertTrue(present(new byte[100]).contains("UNKNOWN NOID : "));

        writeKeys(16);
        startWithReader();
        byte[] card = classicImage(1024);
        // Changes the first byte of key A and key B in sector 0's trailer (block 3, byte 48), so
        // they no longer match auth.keys and authentication of sector 0 is expected to fail.
        card[3 * 16] = 0x77;
        card[3 * 16 + 10] = 0x77;
        assertTrue(present(card).contains("MIFARE_CLASSIC_1K 00070E15 : Auth error. Sector: 0"));
    }

    @Test
    public void aboutItemOpensAboutScreen() {
        start(true);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // Building AboutActivity with the started intent checks that the screen sets up without
        // throwing.
        Robolectric.buildActivity(AboutActivity.class, next).setup();
    }

    @Test
    public void buyWithNothingOwnedFailsAndStaysDemo() {
        start(true);
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        // The billing calls post to the main looper, and settle runs them.
        Start.settle(background);
        // With nothing owned, the first log line carries the buy-problem message.
        assertTrue(log().split("\n")[0].contains(activity.getString(R.string.billing_buy_problem, "")));
        assertFalse(LicenseManager.isFullVersion());
    }

    @Test
    public void buyRestoresAnOwnedFullVersion() {
        // The purchase is owned before start, so the buy flow restores it instead of buying.
        InAppBillingService.addOwnedPurchase("full.version");
        start(true);
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        Start.settle(background);
        assertTrue(LicenseManager.isFullVersion());
        // The restore consumes the purchase, leaving nothing owned.
        assertTrue(InAppBillingService.getOwnedSkus().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.billing_restored), shadowOf(dialog).getMessage().toString());

        start(true);
        // A fresh start with the flag set hides the buy item.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_buy).isVisible());
    }

}
