/*
 * Runs queued compression jobs one after another as a started service. Each start posts message 1
 * to ServiceHandler rather than calling handleCommand directly. The service stops itself once
 * startPendingJob reports 0.
 */
package com.milavan.vmc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Works through the pending items one at a time. Each start command, and each finished job (through
 * GeneratorHandler), asks VMGenerator for the next one; the service stops when none is left.
 */
public class VMService extends Service {
	ServiceHandler handler = new ServiceHandler(this);

	final void handleCommand() {
		if (VMGenerator.getInstance().startPendingJob(this) == 0) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.handler.sendEmptyMessage(1);
		return START_NOT_STICKY;
	}
}
