package com.syrefen.burung.merpati.dara;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
