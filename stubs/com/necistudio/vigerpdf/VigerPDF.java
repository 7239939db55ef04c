// Stand-in for com.necistudio.vigerpdf.VigerPDF (the VigerPDF library, not served): renders the
// pages of a PDF, a local file or one it first downloads from a URL into the app's cache, to
// bitmaps with Android's PdfRenderer on a background thread, and reports download progress, each
// page and any failure to the OnResultListener on the main thread. cancle() stops the running job.
package com.necistudio.vigerpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.necistudio.vigerpdf.manage.OnResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VigerPDF {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static Job current;

	private final Context context;

	public VigerPDF(Context context) {
		this.context = context;
	}

	/** Stops the job running now, if any: it reports nothing more. */
	public static synchronized void cancle() {
		if (current != null) {
			current.canceled = true;
			current = null;
		}
	}

	public void initFromFile(final File file, OnResultListener listener) {
		start(new Job(listener) {
			@Override
			void work() throws IOException {
				render(file, this);
			}
		});
	}

	public void initFromNetwork(final String endpoint, OnResultListener listener) {
		start(new Job(listener) {
			@Override
			void work() throws IOException {
				File file = download(endpoint, this);
				try {
					render(file, this);
				} finally {
					file.delete();
				}
			}
		});
	}

	private static synchronized void start(Job job) {
		cancle();
		current = job;
		new Thread(job, "VigerPDF").start();
	}

	private File download(String endpoint, Job job) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("Download failed: HTTP " + code);
			}
			long total = conn.getContentLength();
			File file = File.createTempFile("vigerpdf", ".pdf", context.getCacheDir());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				for (int n; (n = in.read(buf)) > 0; ) {
					if (job.canceled) {
						break;
					}
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							job.progress(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			job.progress(100);
			return file;
		} finally {
			conn.disconnect();
		}
	}

	/** Renders every page at the screen's width, keeping the page's proportions. */
	private void render(File file, Job job) throws IOException {
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		PdfRenderer renderer = new PdfRenderer(fd);
		try {
			int count = renderer.getPageCount();
			if (count == 0) {
				throw new IOException("The PDF has no pages: " + file.getName());
			}
			int width = context.getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < count && !job.canceled; i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				try {
					int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.WHITE);
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					job.page(bitmap);
				} finally {
					page.close();
				}
			}
		} finally {
			renderer.close();
			fd.close();
		}
	}

	private abstract static class Job implements Runnable {
		final OnResultListener listener;
		volatile boolean canceled;

		Job(OnResultListener listener) {
			this.listener = listener;
		}

		abstract void work() throws IOException;

		@Override
		public void run() {
			try {
				work();
			} catch (final Throwable e) {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (!canceled) {
							listener.failed(e);
						}
					}
				});
			}
		}

		void progress(final int percent) {
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					if (!canceled) {
						listener.progressData(percent);
					}
				}
			});
		}

		void page(final Bitmap bitmap) {
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					if (!canceled) {
						listener.resultData(bitmap);
					}
				}
			});
		}
	}
}
