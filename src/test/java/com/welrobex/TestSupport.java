package com.welrobex;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Holds the app's AsyncTasks until a test runs them, makes test zips, removes the downloaded zip. */
class TestSupport {
	private static final List<Runnable> tasks = new ArrayList<Runnable>();

	static void holdTasks() {
		tasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				tasks.add(task);
			}
		});
	}

	static void runTasks() {
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			ShadowLooper.idleMainLooper();
		}
	}

	static void clickLatestDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A zip with a folder entry, a file in folders that have no entries, and pttversion. */
	static byte[] pttZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("etc/"));
		zip.putNextEntry(new ZipEntry("app/lib/ptt.so"));
		zip.write(new byte[5000]);
		zip.putNextEntry(new ZipEntry("pttversion"));
		zip.write("androidversion=35".getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	static void writeDownload(byte[] bytes) throws IOException {
		File zip = new File(PttUtil.sdcard_file_path);
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), bytes);
	}

	/** Deletes the zip, then /mnt/sdcard/HGC and /mnt/sdcard where they are left empty. */
	static void removeDownload() {
		for (File file = new File(PttUtil.sdcard_file_path); !file.getPath().equals("/mnt"); file = file.getParentFile()) {
			file.delete();
		}
	}
}
