/*
 * Provides file helpers: recursive removal of a directory's contents, directory creation with a
 * mode set through android.system.Os found by reflection, and whole-file string reads, writes and
 * existence checks. Failures come back as false or null rather than as exceptions.
 */
package com.welrobex;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class FileUtil {
	/**
	 * Empties dir but keeps dir itself; a missing path or a plain file counts as success, and the
	 * first failed deletion returns false with the remaining entries left in place.
	 */
	public static boolean cleanDir(File dir) {
		if (!dir.exists() || !dir.isDirectory()) {
			return true;//nothing to do
		}
		String[] children = dir.list();
		boolean success = true;
		for (int i = 0; i < children.length; i++) {
			success = deleteDir(new File(dir, children[i]));
			if (!success) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes children depth-first, because delete only removes a directory once it is empty.
	 */
	private static boolean deleteDir(File dir) {
		if (!dir.exists()) {
			return true;
		}
		boolean success = true;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		success = dir.delete();
		return success;
	}
    
    /**
     * chmod runs only on a directory this call created; an existing directory returns true with
     * its mode unchanged.
     */
    public static boolean createDir(File dir, int mode) {
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                if (Constants.HAS_LOG) {
                    Log.v(Constants.TAG, "create /data/ptt failed");
                }
                return false;
            } else if (!chmod(dir.getAbsolutePath(), mode)) {
                if (Constants.HAS_LOG) {
                    Log.v(Constants.TAG, "chmod /data/ptt failed");
                }
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Looks up Os.chmod(String, int) at runtime; where that class or method is missing, the lookup
	 * throws and the method returns false.
	 */
	public static boolean chmod(String filePath, int mode) {
		try {
			Class os = Class.forName("android.system.Os");
			Method chmod = os.getMethod("chmod", String.class, Integer.TYPE);
			chmod.invoke(null, filePath, mode);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
    /**
     * Sizes the buffer from available() and decodes one read as UTF-8; any exception yields null.
     */
    public static String readFileContent(String  path) {
        try {
            FileInputStream fin = new FileInputStream(path);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            String res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
            return res;
        } catch(Exception e) {
        }
        return null;
    }
    
    /**
     * Replaces any existing content, encoding with the platform default charset from getBytes().
     */
    public static boolean writeFileContent(String path, String content) {
        try {
            FileOutputStream fout = new FileOutputStream(path);
            byte[] bytes = content.getBytes();
            fout.write(bytes, 0, bytes.length);
            fout.close();
            return true;
        } catch(Exception e) {
        }
        return false;
    }
    
    public static boolean isFileExist(String path) {
        boolean result = false;
        try {
            File file = new File(path);
            result = file.exists();
        } catch (Exception e) {

        }
        return result;
    }
}
