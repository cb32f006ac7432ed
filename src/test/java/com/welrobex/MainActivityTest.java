/*
 * Checks MainActivity's dialogs and install path under Robolectric with ShadowOsChmod applied, so
 * modes set during unzip land on real host files. Each test builds the activity from an intent:
 * none for the start dialog, Key for the cancel dialog, or AfterDownload with Success for the
 * result of a download. Held AsyncTasks run only when runTasks is called, which lets tests act
 * between the start and end of an unzip.
 */
package com.welrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Without ShadowOsChmod the modes set during unzip would not reach the files, and the mode checks
 * in installExtractsIntoPttAndRestarts would fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOsChmod.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test runs the app's AsyncTasks itself through runTasks.
		TestSupport.holdTasks();
		// A live flag left by busyWhileTheServiceLives would turn every later launch into the
		// is_downloading toast.
		DownloadService.isLive = false;
	}

	@After
	public void tearDown() {
		TestSupport.removeDownload();
		// Made by writableSdcard2ToastsRemoveSdcard; left in place it would make every later
		// install refuse.
		new File("/sdcard2").delete();
	}

	private MainActivity launch(Intent intent) {
		// setup runs create through resume, so the dialog the intent selects is already showing.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The intent DownloadService sends when it finishes; Success picks the install path or the
	 * download_fail toast.
	 */
	private Intent afterDownload(boolean success) {
		return new Intent(app, MainActivity.class).putExtra(Constants.AfterDownload, true)
				.putExtra(Constants.Success, success);
	}

	@Test
	public void startShowsVersionAndModelAndCancelOrBackCloses() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The start dialog names the Android release and the device model.
		String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains(Build.VERSION.RELEASE) && message.contains(Build.MODEL));
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(MainActivity.class);
		// Back is modelled by cancel, whose listener runs only once the main looper idles.
		latestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void busyWhileTheServiceLives() {
		// Creating the service is enough to count as live; it is never started.
		Robolectric.buildService(DownloadService.class).create();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(app.getString(R.string.is_downloading), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// No start dialog is built while a download runs.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelDialogCancelOrBackOnlyCloses() {
		// Key opens the cancel dialog, as the notification's cancel button does in DownloadTest.
		Intent intent = new Intent(app, MainActivity.class).putExtra(Constants.Key, true);
		MainActivity activity = launch(intent);
		assertEquals(app.getString(R.string.cancel_download), shadowOf(latestDialog()).getTitle());
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = launch(intent);
		latestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		// Neither dismissal sends a cancel request to the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failedDownloadToastsDownloadFail() {
		MainActivity activity = launch(afterDownload(false));
		assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installExtractsIntoPttAndRestarts() throws Exception {
		TestSupport.writeDownload(TestSupport.pttZip());
		File ptt = app.getDir("ptt", 0);
		// A file the install must delete before extracting.
		File stale = new File(ptt, "stale");
		stale.createNewFile();

		MainActivity activity = launch(afterDownload(true));
		// The progress view stays hidden until the install prompt is accepted.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());
		// The _L_New prompt appears at the Robolectric SDK; at SDK 19 the plain install_prompt
		// appears instead.
		assertEquals(app.getString(R.string.install_prompt_L_New), shadowOf(latestDialog()).getMessage());
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		TextView prompt = (TextView) activity.findViewById(R.id.progress_prompt);
		assertEquals(app.getString(R.string.unzipping), prompt.getText().toString());

		// The queued unzip runs here, then its completion on the main looper.
		TestSupport.runTasks();
		assertFalse(stale.exists());
		// rwxrwx--x is mode 0771 for folders and rw-r--r-- is 0644 for files, applied through
		// ZipFileUtil and ShadowOsChmod; app and app/lib have no entries and are made as parents
		// of ptt.so.
		assertEquals("rwxrwx--x", mode(new File(ptt, "etc")));
		assertEquals("rwxrwx--x", mode(new File(ptt, "app")));
		assertEquals("rwxrwx--x", mode(new File(ptt, "app/lib")));
		assertEquals("rw-r--r--", mode(new File(ptt, "app/lib/ptt.so")));
		assertEquals(5000, new File(ptt, "app/lib/ptt.so").length());
		// 35 is read from the extracted pttversion, androidversion=35.
		assertEquals(35, PttUtil.getDataPttVersion(activity));

		assertEquals(app.getString(R.string.restart_system), shadowOf(latestDialog()).getTitle());
		// Accepting the restart dialog asks PowerManager to reboot with the reboot string as
		// reason.
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		PowerManager power = app.getSystemService(PowerManager.class);
		assertEquals(List.of(app.getString(R.string.reboot)), shadowOf(power).getRebootReasons());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWhileUnzippingShowsNoDialogAfter() throws Exception {
		TestSupport.writeDownload(TestSupport.pttZip());
		MainActivity activity = launch(afterDownload(true));
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		activity.finish();// where back ends on a device; Robolectric's onBackPressed skips the override
		TestSupport.runTasks();
		// The unzip still completes after the activity finishes.
		assertEquals(35, PttUtil.getDataPttVersion(app));
		// A finishing activity leaves no dialog showing.
		assertFalse(latestDialog().isShowing());
	}

	private static String mode(File file) throws Exception {
		// Gives the rwxr-x--- form; needs a POSIX host filesystem.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	@Test
	public void badZipToastsUnzipFail() throws Exception {
		// Text that is not a zip makes ZipFile throw, which surfaces as the unzip_fail toast.
		TestSupport.writeDownload("not a zip".getBytes("UTF-8"));
		MainActivity activity = launch(afterDownload(true));
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		TestSupport.runTasks();
		assertEquals(app.getString(R.string.unzip_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void writableSdcard2ToastsRemoveSdcard() {
		// The folder is made at the host root; its presence makes the install refuse with
		// remove_sdcard without running any task.
		assertTrue(new File("/sdcard2").mkdir());
		MainActivity activity = launch(afterDownload(true));
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.remove_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void olderSdkShowsOverlayAndDialerThenCloses() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK 19 takes the older-SDK install path; SDK_INT is restored in finally since
		// Build.VERSION is shared with later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			ActivityController<MainActivity> controller =
					Robolectric.buildActivity(MainActivity.class, afterDownload(true)).setup();
			assertEquals(app.getString(R.string.install_prompt), shadowOf(latestDialog()).getMessage());
			TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
			// Accepting opens the dialer and adds an overlay window.
			assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
			ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
			// The overlay is the window added last.
			View overlay = windows.getViews().get(windows.getViews().size() - 1);
			assertEquals(app.getString(R.string.overlay), ((TextView) overlay).getText().toString());
			// Clicking the overlay removes it from the window manager.
			overlay.performClick();
			assertFalse(windows.getViews().contains(overlay));

			// Returning to the activity after the dialer finishes it.
			controller.pause().stop().restart().start().resume();
			assertTrue(controller.get().isFinishing());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
