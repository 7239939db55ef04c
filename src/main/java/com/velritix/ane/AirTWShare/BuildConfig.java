package com.velritix.ane.AirTWShare;

/**
 * Build constants of the extension (debug build: Extension.log and the response logs print).
 */
public final class BuildConfig {
	public static final boolean DEBUG = true;
}
