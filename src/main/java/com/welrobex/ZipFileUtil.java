/*
 * Unpacks a zip into folderPath entry by entry: createDirs makes each directory entry and each
 * file's parents with folderMode, and writeFile copies each file before it is set to fileMode. The
 * first false from FileUtil ends the walk with false, IOExceptions reach the caller, and the
 * ZipFile is closed either way.
 */
package com.welrobex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtil {
	public static boolean upZipFile(File zipFile, String folderPath,
			int folderMode, int fileMode) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folderPath, entry.getName());
				// Files whose folders have no entries of their own still get those folders made
				// here as parents.
				if (!createDirs(entry.isDirectory() ? target : target.getParentFile(), folderMode)) {
					return false;
				}
				if (!entry.isDirectory()) {
					writeFile(zf.getInputStream(entry), target);
					if (!FileUtil.chmod(target.getAbsolutePath(), fileMode)) {
						return false;
					}
				}
			}
		} finally {
			zf.close();
		}
		return true;
	}

	private static boolean createDirs(File dir, int folderMode) {
		File parent = dir.getParentFile();
		// Missing ancestors are made top-down first; FileUtil.createDir is still called on a
		// folder that already exists.
		if (!dir.exists() && parent != null && !createDirs(parent, folderMode)) {
			return false;
		}
		return FileUtil.createDir(dir, folderMode);
	}

	private static void writeFile(InputStream in, File target) throws IOException {
		FileOutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[10240];
			int n = in.read(buffer);
			while (n > 0) {
				out.write(buffer, 0, n);
				n = in.read(buffer);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
