// Stand-in for the YouTube Android Player API's
// com.google.android.youtube.player.YouTubeInitializationResult: why a YouTube view could not be
// initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	INVALID_APPLICATION_SIGNATURE
}
