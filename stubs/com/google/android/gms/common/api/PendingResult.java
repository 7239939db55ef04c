// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: holds the
// answer of one API call and hands it to the callback on the main looper, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;
	private volatile boolean canceled;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!canceled) {
					callback.onResult(result);
				}
			}
		});
	}

	public R await() {
		return result;
	}

	public R await(long time, TimeUnit unit) {
		return result;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
