// Stand-in for com.necistudio.vigerpdf.manage.OnResultListener (the VigerPDF library, not
// served): told, on the main thread, of download progress (percent), of each rendered page in
// order, and of a failure.
package com.necistudio.vigerpdf.manage;

import android.graphics.Bitmap;

public interface OnResultListener {
	void resultData(Bitmap data);

	void progressData(int progress);

	void failed(Throwable t);
}
