// Stand-in for the YouTube Android Player API's
// com.google.android.youtube.player.YouTubeThumbnailView: an ImageView that initialize() hands a
// YouTubeThumbnailLoader to (on the main looper). The YouTube app that fetches thumbnails can't be
// had, so the loader shows no image; it reports the video it was given as loaded.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public YouTubeThumbnailView(Context context) {
		super(context);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initialize(String developerKey, final OnInitializedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader());
			}
		});
	}

	private final class Loader implements YouTubeThumbnailLoader {
		private OnThumbnailLoadedListener listener;
		private boolean released;

		@Override
		public void setVideo(final String videoId) {
			if (released) {
				throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!released && listener != null) {
						listener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
					}
				}
			});
		}

		@Override
		public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
			this.listener = listener;
		}

		@Override
		public void release() {
			released = true;
		}
	}
}
