/*
 * Runs the app's package lookup and DownloadService end to end under Robolectric against a
 * PackageServer process that startServer launches once for the class and stopServer kills. The
 * stub lists the zips in a temp folder, and the free space registered for /data, the 64-bit ABI
 * list and two system properties decide which listed name the lookup asks for. setUp holds every
 * AsyncTask the app posts, so each test chooses when runTasks lets the lookup or download run, and
 * tearDown deletes the downloaded zip and restores what a test may change.
 */
package com.welrobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Jobs 2 to 4 against stubs/PackageServer.java, which json_url reaches through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Each count is registered as total, free and available blocks of /data; level 2 leads the
	 * lookup to 15new2_64.zip, level 1 to a 15new1 name, and the low count to the no_space toast.
	 */
	private static final int LEVEL2_BLOCKS = 200000;
	private static final int LEVEL1_BLOCKS = 100000;
	private static final int LOW_BLOCKS = 40000;

	private static File folder;
	/**
	 * The zip that level-2 lookups resolve to; the download and notification tests compare against
	 * its bytes and length.
	 */
	private static File served;
	private static Process server;
	/**
	 * Port of the stub, also set as the HTTP proxy port; tearDown puts it back after a test points
	 * the proxy elsewhere.
	 */
	private static int port;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("zips").toFile();
		served = new File(folder, "15new2_64.zip");
		Files.write(served.toPath(), TestSupport.pttZip());
		// A second, identical zip under the name the level-1, 32-bit, COS and ODM key expects;
		// with only these two names listed, a level-1 lookup with default properties finds nothing
		// and toasts no_file.
		Files.write(new File(folder, "15new1_32COSodm_robolectric.zip").toPath(), TestSupport.pttZip());
		port = freePort();
		// Launches the stub with the java launcher's single-file source mode, resolved from the
		// working directory, and merges stderr into stdout so the readLine below also returns on a
		// startup error.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PackageServer.java",
				folder.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
		// Waits for the stub's first output line, printed after its server has started, so the
		// lookups below find it listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// The folder holds only the two zips, so emptying it lets delete remove the folder.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	/**
	 * Binding port 0 lets the OS pick a free port; getLocalPort still reports it after close, and
	 * findFailuresToastTheirCause relies on nothing listening there afterwards.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Queues the app's AsyncTasks instead of running them, so each test decides when work
		// happens.
		TestSupport.holdTasks();
		// Every test starts with level-2 free space, which makes the lookup pick 15new2_64.zip.
		ShadowStatFs.registerStats("/data", LEVEL2_BLOCKS, LEVEL2_BLOCKS, LEVEL2_BLOCKS);
		// These statics outlive a test; a live flag left by an earlier service would make
		// MainActivity toast is_downloading instead of showing its start dialog.
		DownloadService.isLive = false;
		DownloadService.mNotification = null;
		DownloadService.mNotificationManager = null;
	}

	@After
	public void tearDown() {
		TestSupport.removeDownload();
		// Set by keyTakesSpaceLevelBitsCosAndOdm; cleared so later lookups use the default key.
		System.clearProperty("ro.build.type.os");
		System.clearProperty("ro.ptt.type");
		// findFailuresToastTheirCause points the proxy at a dead port; this restores the stub's.
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Launches the app, presses OK on the start dialog and runs the lookup; returns the last toast. */
	private String startAndOk() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		TestSupport.runTasks();
		// The activity finishes after the lookup on success and on each failure alike, leaving the
		// toast as the only result.
		assertTrue(activity.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	private Intent findPackage() {
		// Fails the test unless the lookup succeeded, then takes the DownloadService intent it
		// started; each call consumes one started-service entry.
		assertEquals(app.getString(R.string.start_downloading), startAndOk());
		return shadowOf(app).getNextStartedService();
	}

	private String fileVersion() {
		// Empty when no lookup has stored a version yet.
		return app.getSharedPreferences(Constants.SharePreference, 0).getString(Constants.FileVersion, "");
	}

	@Test
	public void findStartsDownloadAndDropsStaleFiles() throws Exception {
		// Prior state: a stored version unlike any the stub serves, a 10-byte partial zip and a
		// pttversion file in the ptt folder.
		app.getSharedPreferences(Constants.SharePreference, 0).edit().putString(Constants.FileVersion, "old").commit();
		TestSupport.writeDownload(new byte[10]);
		File ptt = app.getDir("ptt", 0);
		Files.write(new File(ptt, "pttversion").toPath(), "androidversion=34 ".getBytes("UTF-8"));

		Intent request = findPackage();
		assertEquals(DownloadService.class.getName(), request.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + port + "/15new2_64.zip", request.getStringExtra(Constants.Url));
		assertEquals(served.length(), request.getLongExtra(Constants.Size, 0));
		// The lookup stores the version from the index and hands the same string to the service;
		// the stub forms it from the zip's modification time and length, so it never equals old.
		assertEquals(fileVersion(), request.getStringExtra(Constants.Version));
		assertFalse(fileVersion().equals("old"));
		// A version change deletes the partial zip and empties the ptt folder.
		assertFalse(new File(PttUtil.sdcard_file_path).exists());
		assertEquals(0, ptt.list().length);
	}

	@Test
	public void findKeepsPttFolderAndPartialOfThisVersion() throws Exception {
		// The first lookup stores the current version, so the second sees no change.
		findPackage();
		TestSupport.writeDownload(new byte[10]);
		File pttVersion = new File(app.getDir("ptt", 0), "pttversion");
		// A pttversion naming the running SDK, so the ptt folder counts as current.
		Files.write(pttVersion.toPath(), ("androidversion=" + Build.VERSION.SDK_INT).getBytes("UTF-8"));
		findPackage();
		assertTrue(pttVersion.exists());
		// With version and Android release unchanged, the 10-byte partial survives for resuming.
		assertEquals(10, new File(PttUtil.sdcard_file_path).length());
	}

	@Test
	public void keyTakesSpaceLevelBitsCosAndOdm() {
		ShadowStatFs.registerStats("/data", LEVEL1_BLOCKS, LEVEL1_BLOCKS, LEVEL1_BLOCKS);
		System.setProperty("ro.build.type.os", "COS");
		System.setProperty("ro.ptt.type", "ODM");
		// An empty 64-bit ABI list makes the key use 32 instead of 64; the original array is put
		// back in finally because Build's statics are shared with later tests.
		String[] abis = Build.SUPPORTED_64_BIT_ABIS;
		ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[0]);
		try {
			// Traced: level 1, 32-bit, COS and ODM give 15new1_32COSodm_robolectric, against
			// 15new2_64 for level 2 with defaults.
			assertEquals("http://127.0.0.1:" + port + "/15new1_32COSodm_robolectric.zip",
					findPackage().getStringExtra(Constants.Url));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", abis);
		}
	}

	@Test
	public void findFailuresToastTheirCause() throws Exception {
		// Level 1 with default properties asks for a name the stub does not list.
		ShadowStatFs.registerStats("/data", LEVEL1_BLOCKS, LEVEL1_BLOCKS, LEVEL1_BLOCKS);
		assertEquals(app.getString(R.string.no_file, Build.VERSION.RELEASE, Build.MODEL), startAndOk());
		ShadowStatFs.registerStats("/data", LOW_BLOCKS, LOW_BLOCKS, LOW_BLOCKS);
		assertEquals(app.getString(R.string.no_space), startAndOk());
		ShadowStatFs.registerStats("/data", LEVEL2_BLOCKS, LEVEL2_BLOCKS, LEVEL2_BLOCKS);
		// Nothing listens on a fresh free port, so the index request through the proxy fails.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		assertEquals(app.getString(R.string.get_info_failed), startAndOk());
		// A null active network gives no_network although the proxy still points at the dead port,
		// so the network check comes first; it stays null, hence this case runs last.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.no_network), startAndOk());
		// None of the four failures started DownloadService.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void findSucceedsOnARetryAfterAFailedAttempt() {
		// Calls the lookup steps directly on one task to show a failed fetch leaves nothing that
		// blocks a second.
		MainActivity.GetDownloadUrlTask task = Robolectric.setupActivity(MainActivity.class).new GetDownloadUrlTask();
		// The stub answers a name without .zip with 404, so this fetch fails.
		assertFalse(task.getPttInfo("http://127.0.0.1:" + port + "/gone"));
		// json_url is private, hence the reflective read.
		assertTrue(task.getPttInfo((String) ReflectionHelpers.getStaticField(MainActivity.class, "json_url")));
		// Acts on the stored result of the successful fetch, as the task's completion would.
		task.afterGetUrl();
		assertEquals(app.getString(R.string.start_downloading), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadResumesPartialFileThenOpensMainActivity() throws Exception {
		Intent request = findPackage();
		byte[] zip = Files.readAllBytes(served.toPath());
		// A 100-byte partial of zeros; the stub answers a bytes=100- Range with 206 and the
		// remaining bytes, so the file becomes 100 zeros followed by the zip from byte 100 on.
		TestSupport.writeDownload(new byte[100]);
		ServiceController<DownloadService> service =
				Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
		TestSupport.runTasks();

		byte[] expected = zip.clone();
		Arrays.fill(expected, 0, 100, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(new File(PttUtil.sdcard_file_path).toPath()));
		// On completion the service reopens MainActivity with AfterDownload and Success set, then
		// stops itself.
		Intent after = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
		assertTrue(after.getBooleanExtra(Constants.AfterDownload, false));
		assertTrue(after.getBooleanExtra(Constants.Success, false));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void downloadStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
		final byte[] zip = Files.readAllBytes(served.toPath());
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		whole.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, zip.length);
				exchange.getResponseBody().write(zip);
				exchange.close();
			}
		});
		whole.start();
		try {
			Intent request = findPackage().putExtra(Constants.Url, "http://127.0.0.1:" + whole.getAddress().getPort() + "/");
			TestSupport.writeDownload(new byte[100]);
			Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
			TestSupport.runTasks();
			// Appending would leave 100 extra leading bytes; equality shows the partial was
			// discarded.
			assertArrayEquals(zip, Files.readAllBytes(new File(PttUtil.sdcard_file_path).toPath()));
			assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(Constants.Success, false));
		} finally {
			// A delay of 0 frees the port at once, even after a failed assert.
			whole.stop(0);
		}
	}

	@Test
	public void downloadFailsWhenTheServerHasNoFile() {
		// The stub returns 404 for a .zip name it does not hold.
		Intent request = findPackage().putExtra(Constants.Url, "http://127.0.0.1:" + port + "/gone.zip");
		Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
		TestSupport.runTasks();
		Intent after = shadowOf(app).getNextStartedActivity();
		assertTrue(after.getBooleanExtra(Constants.AfterDownload, false));
		// With true as default, the service must set Success to false explicitly.
		assertFalse(after.getBooleanExtra(Constants.Success, true));
	}

	@Test
	public void cancelFromTheNotificationStopsTheDownload() {
		Intent request = findPackage();
		ServiceController<DownloadService> service =
				Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
		// Calling onProgressUpdate directly posts notification id 1 before any byte arrives, hence
		// 0.00 downloaded.
		service.get().new DownloadTask().onProgressUpdate();

		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(1);
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals(app.getString(R.string.app_name), ((TextView) view.findViewById(R.id.title)).getText().toString());
		// Total size in MB with two decimals, e.g. 1,572,864 bytes gives 1.50.
		String size = String.format("%.2f", served.length() / (1024.0 * 1024));
		assertEquals(app.getString(R.string.loading, "0.00", size),
				((TextView) view.findViewById(R.id.message)).getText().toString());
		// The cancel button fires the notification's pending intent; idling the main looper
		// delivers it as an activity start.
		view.findViewById(R.id.cancel).performClick();
		ShadowLooper.idleMainLooper();

		Intent cancel = shadowOf(app).getNextStartedActivity();
		// That intent opens MainActivity's cancel dialog; OK starts DownloadService again with a
		// cancel request.
		Robolectric.buildActivity(MainActivity.class, cancel).setup();
		TestSupport.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// Delivers that request to the running service as start id 2, while the first download
		// task is still queued.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Cancel toasts and removes the notification before the queued download runs.
		assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(manager).size());

		// The queued download then sees the cancel: it stops the service, opens no result activity
		// and leaves no zip.
		TestSupport.runTasks();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(PttUtil.sdcard_file_path).exists());
	}
}
