/*
 * Wraps a three-band 8-bit planar raster and fills it from interleaved RGB or RGBA bytes, copying
 * each pixel's first three bytes into separate bands.
 */
package com.talrerel.image;

import boofcv.struct.image.GrayU8;
import boofcv.struct.image.Planar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Image made of three byte bands */
public final class BandedImage implements Sized<Planar<GrayU8>> {

	// : Creation

	public BandedImage(int width, int height) {
		super();
		this.raster = new Planar<GrayU8>(GrayU8.class, width
				, height, 3);
	}

	// : Access

	@Override
	public final int getWidth() {
		return raster.width;
	}

	@Override
	public final int getHeight() {
		return raster.height;
	}

	// : Raw Access

	/** Load interleaved data */
	public final void loadInterleaved(ByteBuffer buffer, boolean alpha) {
		((Buffer) buffer).rewind();

		// Bytes per pixel; with RGBA input the fourth byte is stepped over and never stored.
		int colorWidth = alpha ? 4 : 3;

		int nbBytes = buffer.remaining();
		// Trailing bytes that do not make up a whole pixel are dropped; for example, 10 RGB bytes
		// give 3 pixels.
		int nbPix = buffer.remaining() / colorWidth;
		byte bytes[] = new byte[nbBytes];
		buffer.get(bytes);
		((Buffer) buffer).rewind();

		byte r[] = new byte[nbPix];
		byte g[] = new byte[nbPix];
		byte b[] = new byte[nbPix];
		for (int i = 0, offset = 0; i < nbPix; i++) {
			r[i] = bytes[offset + 0];
			g[i] = bytes[offset + 1];
			b[i] = bytes[offset + 2];
			offset += (alpha ? 4 : 3);
		}

		// Band 0 gets each pixel's first byte, band 1 the second and band 2 the third.
		raster.bands[2].setData(b);
		raster.bands[1].setData(g);
		raster.bands[0].setData(r);
	}

	// : Storage

	/** The three bands */
	public Planar<GrayU8> raster;

}
