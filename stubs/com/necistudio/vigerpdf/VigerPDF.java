// Stand-in for com.necistudio.vigerpdf.VigerPDF (the VigerPDF library, not served): renders the
// pages of a PDF, a local file or one it first downloads from a URL into the app's cache, to
// bitmaps on a background thread, and reports download progress, each page and any failure to the
// OnResultListener on the main thread. cancle() stops the running job. Apache PDFBox (served) does
// the rendering: Android's PdfRenderer has no native part on the Robolectric host.
package com.necistudio.vigerpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.necistudio.vigerpdf.manage.OnResultListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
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
		PDDocument document = Loader.loadPDF(file);
		try {
			int count = document.getNumberOfPages();
			if (count == 0) {
				throw new IOException("The PDF has no pages: " + file.getName());
			}
			PDFRenderer renderer = new PDFRenderer(document);
			int width = context.getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < count && !job.canceled; i++) {
				PDPage page = document.getPage(i);
				float pageWidth = page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
				BufferedImage image = renderer.renderImage(i, width / Math.max(1f, pageWidth), ImageType.RGB);
				int w = image.getWidth();
				int h = image.getHeight();
				job.page(Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888));
			}
		} finally {
			document.close();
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
