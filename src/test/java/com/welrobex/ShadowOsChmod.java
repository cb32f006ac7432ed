/*
 * Replaces android.system.Os.chmod in tests that name it in @Config, mapping the Unix mode's nine
 * permission bits onto the host file's POSIX permissions.
 */
package com.welrobex;

import android.system.Os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric stubs libcore's native chmod as a no-op: this applies the mode, as the device does. */
@Implements(Os.class)
public class ShadowOsChmod {
	@Implementation
	protected static void chmod(String path, int mode) throws IOException {
		PosixFilePermission[] bits = PosixFilePermission.values();
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		for (int i = 0; i < bits.length; i++) {
			// values() runs OWNER_READ to OTHERS_EXECUTE, matching bits 0400 down to 0001; e.g.
			// 0771 sets all but OTHERS_READ and OTHERS_WRITE.
			if ((mode & (0400 >> i)) != 0) {
				permissions.add(bits[i]);
			}
		}
		Files.setPosixFilePermissions(Paths.get(path), permissions);
	}
}
