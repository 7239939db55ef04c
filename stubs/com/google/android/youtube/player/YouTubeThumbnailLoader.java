// Stand-in for the YouTube Android Player API's
// com.google.android.youtube.player.YouTubeThumbnailLoader: loads a video's thumbnail into its
// YouTubeThumbnailView and tells the listener, on the main looper, which video was loaded.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

	enum ErrorReason {
		NETWORK_ERROR,
		UNKNOWN
	}

	interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
	}

	void setVideo(String videoId);

	void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

	void release();
}
