package com.syrefen.burung.merpati.dara;

import android.os.Environment;

public final class StorageState {
	private StorageState() {
	}

	/** External storage is mounted for reading and writing. */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
