/*
 * Static helpers that MainActivity uses for device checks and the data ptt directory. They
 * classify the device (Lollipop or later, 64-bit ABIs, free space on /data, network, /sdcard2
 * writability), keep the archive's version in shared preferences, and unpack the archive from a
 * fixed external path into a data directory whose location depends on the SDK level. A pttversion
 * file in that directory records an SDK level, and deleteOldDataPtt clears the directory when it
 * differs from the running one.
 */
package com.welrobex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class PttUtil {
	/**
	 * Octal Unix modes: rwxrwx--x for created folders and rw-r--r-- for extracted files.
	 */
	private static final int folderMode = 0771;
	private static final int fileMode = 0644;
	private static final String sdcard2 = "/sdcard2";

	public static final String sdcard_file_path = "/mnt/sdcard/HGC/ptt.zip";

	public static boolean isLNewProjects() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Reads SUPPORTED_64_BIT_ABIS by reflection; before API 21 the field is absent, the lookup
	 * throws, and the result stays false.
	 */
	public static boolean is64BitProjects() {
		boolean is64Bits = false;
		try {
			Field is64BitsField = Class.forName("android.os.Build")
					.getField("SUPPORTED_64_BIT_ABIS");
			String[] abis = (String[]) is64BitsField.get(null);
			is64Bits = abis.length > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is64Bits;
	}

	@SuppressWarnings("deprecation")
	public static long getFreeBytes(String path) {
		long freeBytes = 0;
		try {
			StatFsCompat stat = new StatFsCompat(path);
			freeBytes = stat.getAvailableBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freeBytes;
	}

	/**
	 * Example: 300,000,000 free bytes gives level 1, and 500,000,000 or more gives level 2.
	 */
	public static int getDataSpaceLevel() {
		long dataFree = getFreeBytes("/data");
		if (dataFree >= 500000000) {
			return 2;
		} else if (dataFree >= 200000000) {
			return 1;
		} else {
			return 0;
		}
	}

	public static boolean isNetworkReady(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates and at once deletes a hidden file with a timestamp name in /sdcard2; a successful
	 * create means the card is writable, so the result is false. If the name exists or creation
	 * throws, the card counts as off.
	 */
	public static boolean isSdCard2Off() {
		boolean isMounted = false;
		String filePath = sdcard2 + "/.@" + System.currentTimeMillis();
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				isMounted = file.createNewFile();
				file.delete();
			} catch (IOException e) {
			}
		}
		return !isMounted;
	}

	/**
	 * Clears, recreates and then unzips into the target directory; each step runs only if the one
	 * before succeeded, and any failure returns false.
	 */
	protected static boolean extractToDataPtt(Context context) {
		boolean upZipResult = false;
		String targetPath = getDataPttDirPath(context);
		File targetDir = new File(targetPath);
		if (!FileUtil.cleanDir(targetDir)) {
			Log.v("WelroBexLog", "delete old /data/ptt failed");
		} else if (!FileUtil.createDir(targetDir, folderMode)) {
			Log.v("WelroBexLog", "mkdir /data/ptt failed");
		} else {
			File zipFile = new File(sdcard_file_path);
			try {
				upZipResult = ZipFileUtil.upZipFile(zipFile, targetPath,
						folderMode, fileMode);
			} catch (Exception e) {
				Log.v("WelroBexLog", "upzip exception: " + e.toString());
				return false;
			}
			if (!upZipResult) {
				Log.v("WelroBexLog", "upzip failed");
			} else {
				Log.v("WelroBexLog", "upzip success");
				logListDir(targetDir);
			}
		}

		return upZipResult;
	}

	/**
	 * From Android N on, the app's private ptt directory is used instead of /data/ptt.
	 */
	private static String getDataPttDirPath(Context context) {
		String path;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			path = context.getDir("ptt", Context.MODE_PRIVATE).toString();
		} else {
			path = "/data/ptt";
		}
		return path;
	}

	private static void logListDir(File file) {
		if (file != null && file.isFile()) {
			Log.v("WelroBexLog", file.getPath());
		} else if (file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				logListDir(f);
			}
		}
	}

	/**
	 * When the stored version differs from pttVersion, the archive is deleted and pttVersion is
	 * stored; an empty stored version on first run also deletes any existing archive.
	 */
	public static void checkPartialFile(Context context, String pttVersion) {
		SharedPreferences settings = context.getSharedPreferences(Constants.SharePreference, Context.MODE_PRIVATE);

		String fileVersion = settings.getString(Constants.FileVersion, "");
		if (!fileVersion.equals(pttVersion)) {
			// delete old ptt file
			File file = new File(sdcard_file_path);
			if (file.exists()) {
				file.delete();
			}

			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Constants.FileVersion, pttVersion);
				editor.commit();
			}
		}
	}

	private static final String sdkVersionLabel = "androidversion=";

	/**
	 * Parses the text after androidversion= up to the next space or the end; content
	 * androidversion=22 x gives 22. A missing file, a missing label or a non-number gives 0.
	 */
	public static int getDataPttVersion(Context context) {
		int dataPttVersion = 0;

		String filePath = getDataPttDirPath(context) + "/pttversion";
		String pttVersion = FileUtil.readFileContent(filePath);
		if (pttVersion != null) {
			int startIndex = pttVersion.indexOf(sdkVersionLabel);
			if (startIndex >= 0) {
				startIndex += sdkVersionLabel.length();
				int endIndex = pttVersion.indexOf(" ", startIndex);
				if (endIndex < 0) {
					endIndex = pttVersion.length();
				}
				String versionString = pttVersion.substring(startIndex,
						endIndex);

				try {
					dataPttVersion = Integer.valueOf(versionString);
				} catch (Exception e) {
				}
			}
		}

		return dataPttVersion;
	}

	public static void deleteOldDataPtt(Context context) {
		int pttVersion = getDataPttVersion(context);
		// SDK_INT is at least 1, so a missing or unparsable version file (result 0) also clears
		// the directory.
		if (pttVersion != Build.VERSION.SDK_INT) {
			FileUtil.cleanDir(new File(getDataPttDirPath(context)));
		}
	}
}
