package com.syrefen.burung.merpati.dara;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread. */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Called on the main thread. */
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public CacheDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
