// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An ActionScript BitmapData: width x height pixels of 32 bits, each stored as the bytes B, G, R, A
 * (a little-endian 0xAARRGGBB int), rows top to bottom. getBits is valid between acquire and
 * release.
 */
public class FREBitmapData extends FREObject {

	private final int width;
	private final int height;
	private final boolean transparent;
	private final ByteBuffer bits;
	private boolean acquired;

	protected FREBitmapData(int width, int height, boolean transparent) {
		super(null);
		this.width = width;
		this.height = height;
		this.transparent = transparent;
		this.bits = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A new BitmapData filled with fillColor, given as the four bytes {A, R, G, B}. */
	public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
			throws FREASErrorException, FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException,
			IllegalArgumentException {
		if (width <= 0 || height <= 0 || fillColor == null || fillColor.length != 4) {
			throw new IllegalArgumentException("bad size or fill color");
		}
		FREBitmapData bmd = new FREBitmapData(width, height, transparent);
		int a = transparent ? (fillColor[0] & 0xff) : 0xff;
		int argb = (a << 24) | ((fillColor[1] & 0xff) << 16) | ((fillColor[2] & 0xff) << 8) | (fillColor[3] & 0xff);
		for (int i = 0; i < width * height; i++) {
			bmd.bits.putInt(i * 4, argb);
		}
		return bmd;
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		acquired = true;
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		acquired = false;
	}

	private void checkAcquired() {
		if (!acquired) {
			throw new IllegalStateException("BitmapData not acquired");
		}
	}

	public int getWidth() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		checkAcquired();
		return width;
	}

	public int getHeight() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		checkAcquired();
		return height;
	}

	public boolean isInvertedY() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		checkAcquired();
		return false;
	}

	/** The number of 32-bit pixels from the start of one row to the start of the next. */
	public int getLineStride32() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		checkAcquired();
		return width;
	}

	public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		checkAcquired();
		return bits.duplicate().order(ByteOrder.LITTLE_ENDIAN);
	}
}
