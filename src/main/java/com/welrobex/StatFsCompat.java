/*
 * Reports bytes available to apps on the filesystem holding the path given to the constructor.
 */
package com.welrobex;

import android.os.Build;
import android.os.StatFs;

public class StatFsCompat {
	private final StatFs statFs;

	public StatFsCompat(String path) {
		statFs = new StatFs(path);
	}

	@SuppressWarnings("deprecation")
	public long getAvailableBytes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return statFs.getAvailableBytes();
		}
		// Casting first keeps the product from overflowing int.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}
}
