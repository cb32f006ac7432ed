/*
 * Drives one activity through downloading and installing a ptt archive. onCreate picks one of four
 * paths from intent extras: handle the end of a download, offer to stop a running download, refuse
 * while DownloadService.isLive is set, or show a start dialog whose OK button calls install.
 * install runs GetDownloadUrlTask, which fetches a JSON index, selects the entry keyed by the
 * device's release and properties, and hands its url, size and version to DownloadService. After a
 * successful download the install dialog either unzips into the data ptt directory and offers a
 * reboot, or shows an overlay and opens the dialer. finish sets force_stopped, which the
 * background tasks check before touching the UI.
 */
package com.welrobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Holds the start or install dialog so finish can dismiss it; the stop, not-found and restart
	 * dialogs are locals and close themselves by calling finish.
	 */
	private Dialog dialog;
	/**
	 * Kept so finish can cancel the URL lookup; the unzip task is not stored here.
	 */
	private GetDownloadUrlTask task = null;
	/**
	 * Set when the dialer is launched; onStop turns it into hasDial, and onResume then finishes
	 * the activity.
	 */
	private boolean showDial = false;
	private boolean hasDial = false;
	/**
	 * Set only by finish; it ends the retry loop early and stops both tasks from acting in
	 * onPostExecute.
	 */
	private boolean force_stopped = false;
	private View overlay;
	private int screenHeight;
	/**
	 * Written by getPttInfo on the background thread and read by afterGetUrl on the UI thread for
	 * the not-found message.
	 */
	private String project = "";

	private static final String json_url = "http://videopics.example/gms/ptt.txt";

	/**
	 * The outcome of a lookup, which afterGetUrl switches on to choose a toast, a dialog or the
	 * download.
	 */
	public enum FoundState {VersionNotFound, ModelNotFound, Found, DataSpaceLow, GetInfoFailed}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		final Intent intent = getIntent();
		// AfterDownload is checked first, so if both extras are set only afterDownloadFinish runs.
		boolean afterDownload = intent.getBooleanExtra(Constants.AfterDownload, false);
		boolean stop = intent.getBooleanExtra(Constants.Key, false);
		if (afterDownload) {
			boolean success = intent.getBooleanExtra(Constants.Success, false);
			afterDownloadFinish(success);
		} else if (stop) {
			collapse();
			// This dialog is a local, not the dialog field, so each button and the cancel listener
			// must call finish themselves.
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.cancel_download)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(
											MainActivity.this,
											DownloadService.class);
									// Sends the Stop value back to DownloadService under the same
									// Key extra that opened this activity.
									intent.putExtra(Constants.Key, DownloadService.Stop);
									startService(intent);
									finish();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									finish();
								}
							}).create();
			// 点击手机返回键时
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});
			dialog.show();
		} else if (DownloadService.isLive) {
			Toast.makeText(this, R.string.is_downloading, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// Stored in the field so finish can dismiss it when the activity closes by another
			// route.
			dialog = getStartDialog();
			dialog.show();
		}
	}

	/**
	 *
	 * 收起通知栏
	 */
	public void collapse() {
		// StatusBarManager is reached by reflection because it is hidden platform API; any
		// failure, such as a missing method or permission, is logged and ignored, so the stop
		// dialog still shows.
		try {
			Object service = getSystemService("statusbar");
			Class<?> statusbarManager = Class
					.forName("android.app.StatusBarManager");
			Method collapse;

			// Up to API 16 the method is named collapse; later releases name it collapsePanels.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				// for jelly bean
				collapse = statusbarManager.getMethod("collapse");
			} else {
				collapse = statusbarManager.getMethod("collapsePanels");
			}
			collapse.invoke(service);
		} catch (Exception e) {
			Log.d("WelroBexLog", e.toString());
			e.printStackTrace();
		}
	}

	public void install() {
		// The checks run in order: install need, then network, and only then the progress layout
		// and the URL task start.
		if (!needInstall()) {
			Toast.makeText(this, R.string.has_installed, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else if (!PttUtil.isNetworkReady(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			setContentView(R.layout.main2);
			TextView progress_prompt = (TextView) findViewById(R.id.progress_prompt);
			String prompt = getString(R.string.geturl);
			progress_prompt.setText(prompt);
			// Stored in the task field so finish can cancel it if the user leaves during the
			// lookup.
			task = new GetDownloadUrlTask();
			task.execute();
		}
	}

	public void afterDownloadFinish(boolean success) {
		if (!success) {
			Toast.makeText(this, R.string.download_fail, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			setContentView(R.layout.main2);
			// Reuses the progress layout but hides its progress view, so only the install dialog
			// shows over it.
			findViewById(R.id.progress_view).setVisibility(View.GONE);
			dialog = getInstallDialog();
			dialog.show();
		}
	}

	public boolean needInstall() {
		return true;
	}

	/**
	 * Runs the JSON lookup off the UI thread; its fields carry the chosen entry and foundState
	 * from doInBackground to onPostExecute.
	 */
	public class GetDownloadUrlTask extends
            AsyncTask<Void, Long, Boolean> {
		private String pttUrl;
		private String pttVersion;
		/**
		 * Stays 1 unless an entry is found; it is sent to the service as a long.
		 */
		private long pttSize = 1;

		private FoundState foundState = FoundState.Found;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			publishProgress(0L, 0L);
			// On Lollipop and later, clears the extracted data directory when its recorded SDK
			// level differs from this device's.
			if (PttUtil.isLNewProjects()) {
				// delete old ptt data
				PttUtil.deleteOldDataPtt(MainActivity.this);
			}
			// try if json file has not been acquired
			int retry = 3;
			// Up to three attempts. getPttInfo returns true even when no entry matches, so only an
			// exception or low data space causes a retry.
			while (retry > 0 && !force_stopped) {
				if (getPttInfo(json_url)) {
					break;
				}
				retry--;
			}
			// No url (not found, failed or low space) returns false; onPostExecute acts on
			// foundState instead of this value.
			if (TextUtils.isEmpty(pttUrl)) {
				// no url
				return false;
			}
			// url is valid
			PttUtil.checkPartialFile(MainActivity.this, pttVersion);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skipped after finish so that no toast or service start happens for a closed
			// activity.
			if (!force_stopped) {
				afterGetUrl();
			}
		}

		/**
		 * Close errors are printed and swallowed so cleanup in finally blocks cannot throw.
		 */
		public void closeSafely(Closeable object) {
			if (object != null) {
				try {
					object.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Tries a Java system property first, then runs /system/bin/getprop and takes its first
		 * output line; returns null if both yield nothing or the process fails.
		 */
		public String getProp(String key) {
			String value = System.getProperty(key);
			if (value == null) {
				BufferedReader reader = null;
				Process p = null;
				try {
					p = Runtime.getRuntime().exec(
							new String[] { "/system/bin/getprop", key });
					reader = new BufferedReader(new InputStreamReader(
							p.getInputStream()));
					value = reader.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally so the reader is closed and the getprop process destroyed
					// whether or not reading succeeded.
					closeSafely(reader);
					if (p != null) {
						p.destroy();
					}
				}
			}

			return value;
		}

		/**
		 * Returns false only on an exception or low data space; a missing entry still returns
		 * true, with foundState set to VersionNotFound.
		 */
		public boolean getPttInfo(String uri) {
			boolean success = true;
			HttpURLConnection connect = null;
			InputStream in = null;
			try {
				URL url = new URL(uri);
				connect = (HttpURLConnection) url.openConnection();
				connect.setConnectTimeout(10000);
				connect.setReadTimeout(10000);
				connect.setRequestProperty("Accept", "*/*");
				in = connect.getInputStream();
				byte[] buf = new byte[1024];
				int length = 0;
				StringBuilder sbuff = new StringBuilder();
				// Accumulates the body in 1024-byte chunks until read returns -1 (or 0).
				while (true) {
					length = in.read(buf);
					if (length > 0) {
						sbuff.append(new String(buf, 0, length));
					}
					if (length <= 0) {
						break;
					}
				}
				// Invalid JSON throws here and lands in the catch as GetInfoFailed.
				JSONObject json = new JSONObject(sbuff.toString());
				project = getProp("ro.build.type.os");
				// The property is kept only if it contains COS; otherwise it adds nothing to the
				// lookup key.
				if (project == null || !project.contains("COS")) {
					project = "";
				}
				String ptttype = getProp("ro.ptt.type");
				if (ptttype != null) {
					ptttype = ptttype.toLowerCase();
					// A ptt type containing odm (case-insensitive) becomes odm_ plus the model;
					// any other value adds nothing.
					if (ptttype.contains("odm")) {
						ptttype = "odm_" + Build.MODEL;
					} else {
						ptttype = "";
					}
				} else {
					ptttype = "";
				}
				String lnew = "";
				if (PttUtil.isLNewProjects()) {
					lnew = "new";
					int dataLevel = PttUtil.getDataSpaceLevel();
					// Level 0 means less than 200,000,000 free bytes on /data, which ends the
					// attempt without reading the index.
					if (dataLevel == 0) {
						// no enough space
						foundState = FoundState.DataSpaceLow;
						success = false;
						return success;
					}
					lnew += dataLevel + "_";
					if (PttUtil.is64BitProjects()) {
						lnew += "64";
					} else {
						lnew += "32";
					}
				}
				// Example: release 5.1 on Lollipop or later, level 2, 64-bit, no COS project, ptt
				// type odm and model X1 gives the key 5.1new2_64odm_X1.
				String versionKey = Build.VERSION.RELEASE + lnew
						+ project + ptttype;
				JSONObject pttInfo = json.optJSONObject(versionKey);
				// The logged text leaves out the lnew part of the key.
				Log.v("WelroBexLog",
						"Android version: " + Build.VERSION.RELEASE
								+ project + ptttype);
				if (pttInfo != null) {
					Log.v("WelroBexLog",
							"pttInfo found by version: " + pttInfo);
					foundState = FoundState.Found;
					pttUrl = pttInfo.optString("url");
					pttVersion = pttInfo.optString("version");
					// The size must be a decimal int string; a missing or empty size throws
					// NumberFormatException, and the catch turns the found entry into
					// GetInfoFailed with pttUrl cleared.
					pttSize = Integer.valueOf(pttInfo.optString("size"));
				} else {
					Log.v("WelroBexLog", "pttInfo not found");
					foundState = FoundState.VersionNotFound;
				}
			} catch (Exception e) {
				// Clearing pttUrl makes doInBackground report that no url was found.
				pttUrl = null;
				foundState = FoundState.GetInfoFailed;
				success = false;
				e.printStackTrace();
			} finally {
				closeSafely(in);
				if (connect != null) {
					try {
						connect.disconnect();
					} catch (Exception e) {
					}
				}
			}
			return success;
		}

		/**
		 * Runs on the UI thread. Every branch except ModelNotFound ends the activity, directly or
		 * through startServiceToDownload; ModelNotFound waits for the user's choice.
		 */
		public void afterGetUrl() {
			String prompt;
			switch (foundState) {
			case VersionNotFound:
				// The message shows the release plus project, without the lnew or odm parts of the
				// key.
				prompt = getString(R.string.no_file, Build.VERSION.RELEASE
						+ project, Build.MODEL);
				Toast.makeText(MainActivity.this, prompt, Toast.LENGTH_LONG)
						.show();
				finish();
				break;
			case ModelNotFound:
				showNoFoundDialog();
				break;
			case Found:
				startServiceToDownload();
				break;
			case DataSpaceLow:
				prompt = getString(R.string.no_space);
				Toast.makeText(MainActivity.this, prompt, Toast.LENGTH_LONG)
						.show();
				finish();
				break;
			case GetInfoFailed:
				prompt = getString(R.string.get_info_failed);
				Toast.makeText(MainActivity.this, prompt, Toast.LENGTH_LONG)
						.show();
				finish();
				break;
			}
		}

		/**
		 * Passes the chosen entry to DownloadService and closes this activity right after starting
		 * the service.
		 */
		public void startServiceToDownload() {
			Intent intent = new Intent(MainActivity.this,
					DownloadService.class);
			intent.putExtra(Constants.Url, pttUrl);
			intent.putExtra(Constants.Size, pttSize);
			intent.putExtra(Constants.Version, pttVersion);
			startService(intent);

			Toast.makeText(MainActivity.this, R.string.start_downloading,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		/**
		 * Lets the user download anyway with whatever url, size and version the task currently
		 * holds.
		 */
		public void showNoFoundDialog() {
			String title = getString(R.string.unfound_title, Build.MODEL);
			Dialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle(title)
					.setPositiveButton(R.string.download,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startServiceToDownload();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Unpacks the downloaded archive off the UI thread; finish does not cancel it, but
	 * force_stopped still blocks its UI step.
	 */
	public class UnzipFileTask extends
            AsyncTask<Void, Long, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return PttUtil.extractToDataPtt(MainActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v("WelroBexLog", "onPostExecute: " + result);
			if (!force_stopped) {
				installGMSFromDataPtt(result);
			}
		}
	}

    /**
     * Marks that the dialer was opened so that returning from it finishes this activity.
     */
    public void goToDialActivity() {
		showDial = true;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		startActivity(intent);
	}

    /**
     * Adds a view that is 70% opaque as a system alert window that cannot take focus and lets
     * outside touches pass through; tapping it removes it. The application context's window
     * manager is used, so the view is not tied to this activity's window.
     */
    public void showOverlay() {
		final WindowManager mWM = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = inflater.inflate(R.layout.overlay, null);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWM.removeView(overlay);
			}
		});
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.alpha = 0.7f;
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 设置悬浮窗口长宽数据
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Shifts the view up by a fifth of the screen height; a 1920-pixel screen gives y = -384.
		wmParams.y = -screenHeight / 5;
		mWM.addView(overlay, wmParams);
	}

	protected void installGMS() {
		// Before Lollipop the overlay and dialer are shown; from Lollipop on the archive is
		// unzipped behind a progress prompt.
		if (!PttUtil.isLNewProjects()) {
			Log.v("WelroBexLog", "not L New projects");
			showOverlay();
			goToDialActivity();
		} else {
			Log.v("WelroBexLog", "L New projects");
			setContentView(R.layout.main2);
			TextView progress_prompt = (TextView) findViewById(R.id.progress_prompt);
			String prompt = getString(R.string.unzipping);
			progress_prompt.setText(prompt);
			UnzipFileTask unzipTask = new UnzipFileTask();
			unzipTask.execute();
		}
	}

	protected void installGMSFromDataPtt(boolean success) {
		setContentView(R.layout.main);
		if (success) {
			Log.v("WelroBexLog", "installGMSFromDataPtt showRestartDialog");
			showRestartDialog();
		} else {
			Log.v("WelroBexLog",
					"installGMSFromDataPtt show failed toast");
			Toast.makeText(this, R.string.unzip_fail, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	protected void showRestartDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.restart_system)
				.setPositiveButton(R.string.iknow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Log.v("WelroBexLog", "showRestartDialog click restart button");
								// PowerManager.reboot needs the REBOOT permission; finish runs
								// only if reboot returns.
								PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
								pManager.reboot(getString(R.string.reboot));
								finish();
							}
						}).create();
		// There is no negative button, so the back key is the only way to decline the reboot.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.v("WelroBexLog", "showRestartDialog click cancel button");
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// showDial becomes hasDial only once the activity is actually stopped, so only the resume
		// after returning from the dialer finishes it.
		if (showDial) {
			hasDial = true;
		}
	}

	@Override
	public void finish() {
		// Every exit path goes through here, so the stored dialog, the task and the overlay are
		// all cleaned up.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Set before the task is cancelled so that any UI callback still pending sees the flag and
		// does nothing.
		force_stopped = true;
		if (task != null) {
			task.cancel(true);
		}

		// A non-null parent means the overlay is still attached; tapping it may already have
		// removed it.
		if (overlay != null && overlay.getParent() != null) {
			WindowManager mWM = (WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			mWM.removeView(overlay);
		}

		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasDial) {
			// go to dialerActivity ,need to finish the MainActivity Or it will
			// stay
			finish();
		}
	}

	public Dialog getStartDialog() {
		// The message is formatted with the release and model that the lookup later uses.
		String prompt = getString(R.string.start_prompt,
				Build.VERSION.RELEASE, Build.MODEL);
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								finish();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								install();
							}
						}).create();
		// 点击手机返回键时
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finish();
			}
		});
		return dialog;
	}

	public Dialog getInstallDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(PttUtil.isLNewProjects() ? R.string.install_prompt_L_New
						: R.string.install_prompt)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								finish();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								// Installing goes ahead only if a probe file cannot be created on
								// /sdcard2; otherwise the user is asked to remove the card and the
								// activity closes.
								if (PttUtil.isSdCard2Off()) {
									installGMS();
								} else {
									Toast.makeText(MainActivity.this,
											R.string.remove_sdcard,
											Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						finish();
					}
				}).create();
		return dialog;
	}
}
