package com.welrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.holdTasks();
		DownloadService.isLive = false;
	}

	private MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(int button) {
		latestDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsVersionAndModelAndCancelOrBackCloses() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains(Build.VERSION.RELEASE) && message.contains(Build.MODEL));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(MainActivity.class);
		latestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void busyWhileTheServiceLives() {
		Robolectric.buildService(DownloadService.class).create();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(app.getString(R.string.is_downloading), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelDialogCancelOrBackOnlyCloses() {
		Intent intent = new Intent(app, MainActivity.class).putExtra(Constants.Key, true);
		MainActivity activity = launch(intent);
		assertEquals(app.getString(R.string.cancel_download), shadowOf(latestDialog()).getTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = launch(intent);
		latestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
