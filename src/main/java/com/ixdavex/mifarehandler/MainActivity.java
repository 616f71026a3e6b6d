/*
 * Drives a USB smart-card reader to read MIFARE cards into dump files or write dump files back
 * onto them, and sells an upgrade that lifts the demo limits. onCreate builds the Reader,
 * registers a receiver for USB permission, attach and detach broadcasts, and asks for storage and
 * then USB permission; a granted permission opens the reader in OpenDeviceTask. When the reader
 * reports state 2, CardTask runs in the background with the keys loaded from auth.keys, and its
 * outcome is prepended to the on-screen log. The purchase path chains billing setup, inventory
 * query, purchase and consumption, each started from the previous callback, and ends by setting
 * the LicenseManager flag that CardTask reads.
 */
package com.ixdavex.mifarehandler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.ixdavex.mifarehandler.billing.BillingHelper;
import com.ixdavex.mifarehandler.billing.BillingInventory;
import com.ixdavex.mifarehandler.billing.BillingPurchase;
import com.ixdavex.mifarehandler.billing.BillingResult;
import com.ixdavex.mifarehandler.model.CardType;
import com.ixdavex.mifarehandler.card.CardSession;
import com.ixdavex.mifarehandler.card.CardState;
import com.ixdavex.mifarehandler.card.ops.MifareClassicOperations;
import com.ixdavex.mifarehandler.card.ops.UltralightOperations;
import com.ixdavex.mifarehandler.util.KeyParser;
import com.ixdavex.mifarehandler.util.LicenseManager;
import com.ixdavex.mifarehandler.util.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity {
	private static Logger logger = LoggerFactory.getLogger(MainActivity.class);

	private TextView logView;
	UsbManager usbManager;
	private PendingIntent permissionIntent;
	private Reader usbReader;
	/**
	 * One entry per line of auth.keys, in file order; CardTask requires exactly 32 entries for a
	 * Classic 1K card and 80 for a Classic 4K card.
	 */
	private List<byte[]> keys = new ArrayList<byte[]>();

	/**
	 * Created lazily by startBilling on the first buy request and null until then, which the
	 * callbacks and onActivityResult test for.
	 */
	private BillingHelper billingHelper;

	/**
	 * Prepends a timestamped line so the newest message sits on top, and sends the text without
	 * the timestamp to the file logger; it changes a view, so callers off the UI thread go through
	 * runOnUiThread.
	 */
	private void log (String pattern, Object... args) {
		DateFormat df = new SimpleDateFormat("[HH:mm:ss]: ", Locale.getDefault());
		Date curDate = new Date();

		String prevMessages = logView.getText().toString();
		String message = String.format(Locale.getDefault(), pattern, args);
		logView.setText(df.format(curDate) + message + '\n' + prevMessages);

		logger.info(message);
	}

	/**
	 * Parses each line of MIFARE/auth.keys with KeyParser into one key; the list is replaced
	 * before reading, so a failure partway leaves only the keys parsed so far, and any exception,
	 * including a missing file, is reported with the file's path.
	 */
	private void loadKeys () {
		File d = Environment.getExternalStoragePublicDirectory("MIFARE/");
		File f = new File(d, "auth.keys");

		try {
			keys = new ArrayList<byte[]>();
			FileInputStream in = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));

			try {
				String line;
				while ((line = br.readLine()) != null) {
					keys.add(KeyParser.parse(line));
				}
			}
			finally {
				br.close();
			}
			// The count shown is half the number of lines, so a 32-line file logs 16.
			log(getString(R.string.MainActivity_Loaded_Keys), keys.size()/2);
		}
		catch (Exception e) {
			log(getString(R.string.MainActivity_Auth_Not_Found), f.getAbsolutePath());
		}
	}

	/**
	 * Asks the system for access to an attached device the reader supports; the answer arrives
	 * later as a broadcast with permissionIntent's action, handled in usbReceiver.
	 */
	private void requestUsbPermission () {
		synchronized (this) {
			for (UsbDevice device : usbManager.getDeviceList().values()) {
				if (usbReader.isSupported(device)) {
					usbManager.requestPermission(device, permissionIntent);
					// Stops after one request, so with several supported devices only the first
					// found is offered.
					break;
				}
			}
		}
	}

	/**
	 * Handles the three actions registered in onCreate; the USB_PERMISSION string here must match
	 * the one in permissionIntent and the filter, or grants never reach this code.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.android.example.USB_PERMISSION".equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							log(getString(R.string.MainActivity_Preparing) + device.getDeviceName() + "...");
							// Opening runs in an AsyncTask so it stays off the UI thread; its
							// outcome is logged when it finishes.
							new OpenDeviceTask().execute(device);
						}
					}
					else {
						log(getString(R.string.MainActivity_AccessDenied) + device.getDeviceName());
					}
				}
			}

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				requestUsbPermission();
			}

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Only the device the reader currently has open triggers a close; unplugging
					// any other device is ignored.
					if (device != null && device.equals(usbReader.getDevice())) {
						log(getString(R.string.MainActivity_Closing));
						new CloseReaderTask().execute();
					}
				}
			}
		}
	};

	private class CloseReaderTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground (Void... voids) {
			usbReader.close();
			return null;
		}

		@Override
		protected void onPostExecute (Void aVoid) {
			log(getString(R.string.MainActivity_Closed));
		}
	}

	/**
	 * Returns any exception instead of throwing it, since doInBackground must not touch the log
	 * view; onPostExecute, on the UI thread, logs either the error or the reader's name.
	 */
	private class OpenDeviceTask extends AsyncTask<UsbDevice,Void,Exception> {
		@Override
		protected Exception doInBackground (UsbDevice... params) {
			Exception err = null;
			try {
				usbReader.open(params[0]);
			}
			catch (Exception e) {
				err = e;
			}
			return err;
		}

		@Override
		protected void onPostExecute (Exception e) {
			if (e != null) {
				log(e.toString());
			}
			else {
				log(getString(R.string.MainActivity_Device_Ready) + usbReader.getReaderName());
			}
		}
	}

	/**
	 * Chooses between restoring and buying: an owned full.version purchase is consumed to unlock
	 * the app, otherwise the purchase flow starts.
	 */
	BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			if(billingHelper == null)
				return;
			if (result.isFailure()) {
				log(getString(R.string.billing_query_problem, result.getMessage()));
			} else {
				// does the user have the premium upgrade?
				if (inventory.hasPurchase("full.version")) {
					BillingPurchase p = inventory.getPurchase("full.version");

					// Only a successful consume sets the full-version flag; a failure is logged.
					billingHelper.consumeAsync(p, new BillingHelper.PurchaseFinishedListener(){
                        @Override
                        public void onFinished(BillingPurchase purchase, BillingResult result) {
                            if (result.isSuccess()){
                                LicenseManager.setFullVersion(true);
                                setResult(RESULT_OK);

							} else {
                                log(getString(R.string.billing_restore_problem, result.getMessage()));
							}

                            // The dialog is shown after both a successful and a failed consume.
                            new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.ic_warning)
                                .setCancelable(false)
                                .setMessage(R.string.billing_restored)
                                .setPositiveButton(R.string.alert_dialog_ok, null)
                                .show();
                        }
                    });

				} else {
                    launchPurchase();
				}
			}
		}
	};

	/**
	 * The first call creates the helper and queries purchases only once asynchronous setup
	 * succeeds; later calls reuse the helper and query at once.
	 */
	private void startBilling(){
        if(billingHelper == null) {
            // initialize helper
            billingHelper = new BillingHelper(this,
                    "BASE64_PUBLIC_KEY_PLACEHOLDER");
            billingHelper.enableDebugLogging(true);

            billingHelper.startSetup(new BillingHelper.SetupFinishedListener(){
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()){
                        log(getString(R.string.billing_buy_problem, result.getMessage()));
                    } else{
                        if(billingHelper != null){
                            queryPurchases();
                        }
                    }
                }
            });
        }else{
            queryPurchases();
        }
	}

    /**
     * Puts full.version among the queried SKUs so the inventory passed to inventoryListener can
     * report it.
     */
    private void queryPurchases(){
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add("full.version");
        billingHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
    }

    /**
     * Starts buying full.version with request code 0 and empty extra data; onActivityResult
     * forwards the returning result to the helper.
     */
    private void launchPurchase(){
        billingHelper.launchPurchaseFlow(this, "full.version", 0,
                new BillingHelper.PurchaseListener(){
                    @Override
                    public void onPurchaseFinished(BillingResult result, final BillingPurchase info) {
                        if (result.isFailure()) {
                            log(getString(R.string.billing_buy_problem, result.getMessage()));
                        } else if (info.getSku().equals("full.version")) {

                            // A successful purchase is consumed before the flag is set; if the
                            // consume fails, nothing is set or logged.
                            billingHelper.consumeAsync(info,
                                    new BillingHelper.PurchaseFinishedListener() {
                                        @Override
                                        public void onFinished(BillingPurchase info, BillingResult result) {
                                            if (result.isSuccess()) {
                                                LicenseManager.setFullVersion(true);
                                                setResult(RESULT_OK);

                                                log(getString(R.string.billing_buy_success));
                                            }
                                        }
                                    });
                        }
                    }
                }, "");

    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results the helper claims stop here; unclaimed ones, or all of them before billing has
		// started, go to the superclass.
		if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Order matters: the reader and its listener exist before any broadcast can open a device,
		// and the receiver is registered before the USB permission request whose answer it must
		// catch.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		logView = findViewById(R.id.logTextView);
		logView.setMovementMethod(new android.text.method.ScrollingMovementMethod());

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		usbReader = new Reader(usbManager);
		usbReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
			@Override
			public void onStateChange (int stateChanges, int err, final int state) {
				// The raw state number indexes CardState's constants, so their order must follow
				// the reader's state numbers.
				final CardState cs = CardState.values()[state];
				// Logging is posted to the UI thread because log changes a view.
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						log(cs.toString());
					}
				});
				// states outside 0..6 count as 0; only state 2 starts the card task
				if ((state < 0 || state > 6 ? 0 : state) == 2) {
					new CardTask().execute();
				}
			}
		});

		// Keys are read once here; editing auth.keys takes effect only when the activity is
		// created again.
		loadKeys();
		// This action string ties the PendingIntent to the filter below and to the check in
		// usbReceiver.
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.example.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);

		// if run on Android 6 or newer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasWriteExtStoragePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Only the write permission is checked, but read and write are requested together
			// under code 1, which onRequestPermissionsResult answers; USB access waits until they
			// are granted.
			if (hasWriteExtStoragePerm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
			else {
				requestUsbPermission();
			}
		}
		else {
			requestUsbPermission();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (!LicenseManager.isFullVersion()) {
			log(getString(R.string.demo_version));
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Hides the Buy item when the app is already unlocked.
		if(LicenseManager.isFullVersion()){
			menu.findItem(R.id.action_buy).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releases the reader and the receiver taken in onCreate.
		usbReader.close();
		unregisterReceiver(usbReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int id = item.getItemId();

		boolean consumed = true;
		switch(id){
			case R.id.action_about:
                Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.action_buy:
				startBilling();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
						grantResults[1] == PackageManager.PERMISSION_GRANTED) {

					requestUsbPermission();

				}
				else {

					finish();

				}
				return;
			}
		}
	}

	/**
	 * Carries the background outcome to onPostExecute: error is null on success, and session is
	 * the one CardTask used, so card type and id can be logged either way.
	 */
	private class TaskResult {
		private TaskResult (Exception error, CardSession session) {
			this.error = error;
			this.session = session;
		}

		private Exception error;
		private CardSession session;

		public Exception getError () {
			return error;
		}

		public CardSession getSession () {
			return session;
		}
	}

	/**
	 * Handles one card per reader state 2 event: it writes the dump found under
	 * MIFARE/WRITE/<type>/<id>.dump if there is one, otherwise reads the card and saves it under
	 * MIFARE/READ/<type>/<id>.dump. Any exception ends the run and is returned in a TaskResult,
	 * and the session is disconnected in every case.
	 */
	private class CardTask extends AsyncTask<Void, Void, TaskResult> {
		@Override
		protected TaskResult doInBackground (Void... voids) {
			// Read per card, so an upgrade bought while the app runs applies to the next card.
			boolean ok = LicenseManager.isFullVersion();
			CardSession s = new CardSession(usbReader, 0);
			try {
				s.detectCard();
				// Checked before any sector work; Ultralight and other types skip this check.
				if (s.getCardType() == CardType.MIFARE_CLASSIC_1K && keys.size() != 32)
					throw new Exception(getString(R.string.MainActivity_16_Keys));
				if (s.getCardType() == CardType.MIFARE_CLASSIC_4K && keys.size() != 80)
					throw new Exception(getString(R.string.MainActivity_40_Keys));

				File dw = Environment.getExternalStoragePublicDirectory("MIFARE/WRITE/" + s.getCardType());
				File fw = new File(dw, s.getCard().getId() + ".dump");

				byte[] content = null;
				// A dump file named after the card id selects write mode and is loaded into the
				// card model first.
				if (fw.exists()) {
					FileInputStream in = new FileInputStream(fw);
					content = new byte[(int)fw.length()];
					try {
						in.read(content);
					}
					finally {
						in.close();
					}
					s.getCard().load(content);
				}

				// the demo version only reads; writing a dump needs the full version
				if (ok || content == null) {
					// Card types other than Classic 1K, Classic 4K and Ultralight get no
					// operation, yet in read mode their card model's bytes are still saved below.
					if (s.getCardType() == CardType.MIFARE_CLASSIC_1K || s.getCardType() == CardType.MIFARE_CLASSIC_4K) {
						MifareClassicOperations op = new MifareClassicOperations(s);
						if (content != null) {
							op.writeAllSectors(keys);
						}
						else {
							op.readAllSectors(keys);
						}
					}
					else if (s.getCardType() == CardType.MIFARE_ULTRALIGHT) {
						UltralightOperations op = new UltralightOperations(s);
						if (content != null) {
							op.write();
						}
						else {
							op.read();
						}
					}
				}

				// The sound plays whenever no exception occurred, including the demo case where a
				// write dump was found and nothing was done.
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();

				if (content == null) {
					// The folder path includes the card type; mkdirs creates it on first use, and
					// its result is ignored because it also returns false when the folder already
					// exists.
					File d = Environment.getExternalStoragePublicDirectory("MIFARE/READ/" + s.getCardType());
					//noinspection ResultOfMethodCallIgnored
					d.mkdirs();
					File f = new File(d, s.getCard().getId() + ".dump");
					FileOutputStream out = new FileOutputStream(f);

					try {
						byte[] bb = s.getCard().toBytes();
						// In demo mode only the first half of the card image is saved, so a
						// 1024-byte image becomes a 512-byte file.
						out.write(bb, 0, ok ? bb.length : bb.length / 2);
					}
					finally {
						out.close();
					}
				}
			}
			catch (Exception e) {
				// The finally block still disconnects before this result is handed over.
				return new TaskResult(e, s);
			}
			finally {
				// Disconnect errors are swallowed so they cannot replace the result already
				// chosen.
				try {
					s.disconnect();
				}
				catch (Exception _e) {}
			}

			return new TaskResult(null, s);
		}

		@Override
		protected void onPostExecute (TaskResult result) {
			if (result.getError() != null) {
				// The line reads "<type> <id> : <message>", with NOID when there is no card and a
				// trailing space when the exception has no message.
				String format = "%s %s %s";
				log(
						String.format(
								format,
								result.getSession() == null ? getString(R.string.MainActivity_Unknown) : result.getSession().getCardType(),
								result.getSession() != null && result.getSession().getCard() != null ? result.getSession().getCard().getId() : "NOID",
								result.getError().getMessage() == null ? "" : ": " + result.getError().getMessage()
						)
				);
			}
			else {
				log(String.format(getString(R.string.MainActivity_Ready), result.getSession().getCardType(), result.getSession().getCard().getId()));
			}
		}
	}

}
