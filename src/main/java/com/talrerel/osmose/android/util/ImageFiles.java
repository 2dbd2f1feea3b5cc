/*
 * Writes images to disk as JPEG at quality 85. One method converts a libGDX RGBA8888 Pixmap into
 * an Android Bitmap pixel by pixel, optionally flipping it vertically; the other compresses an
 * existing Bitmap. Both report failure through a null or false result, except that a Pixmap in
 * another format throws IllegalArgumentException.
 */
package com.talrerel.osmose.android.util;

import android.graphics.Bitmap;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class ImageFiles {

  /**
   * Writes a {@link Pixmap} to a file.
   *
   * @param pixmap The pixmap to save.
   * @param outputDir The directory where the image will be written.
   * @param outputFileName Name of the written file.
   * @param flip Should the image be flipped before storing it?
   *
   * @return The {@link File} where the {@link Pixmap} has been stored.
   */
  public static File savePixmapAsJpeg(
    final Pixmap pixmap,
    final File outputDir,
    final String outputFileName,
    final boolean flip
  ) {
    if (pixmap == null || outputDir == null || outputFileName == null) {
      return null;
    }
    if (!pixmap.getFormat().equals(Pixmap.Format.RGBA8888)) {
      throw new IllegalArgumentException("Unsupported pixmap format : " + pixmap.getFormat());
    }
    if (!outputDir.exists()) {
      if (!outputDir.mkdirs()) {
        return null;
      }
    }
    final File result = new File(outputDir + "/" + outputFileName);
    try {
      final int width = pixmap.getWidth();
      final int height = pixmap.getHeight();
      final int[] imageSourceInt = new int[width * height];
      // With flip, rows are written bottom-up: for width 4 and height 3, the first source row
      // fills indices 8 to 11 and the next fills 4 to 7.
      int y = (flip ? height - 1 : 0);
      final int virtY = (flip ? -1 : 1);
      int idx = y * width;
      int x = 0;
      final ByteBuffer pixels = pixmap.getPixels();
      pixels.rewind();
      final byte[] imageSourceByte = new byte[pixels.remaining()];
      pixels.get(imageSourceByte);
      // The bound keeps i + 2 inside the array even when the buffer length is not a multiple of
      // four.
      for (int i = 0; i < imageSourceByte.length - 3; i += 4) {
        // Bytes are signed, so each shifted value is masked: a red byte of -1 shifts to 0xFFFF0000
        // and the mask leaves 0x00FF0000. Alpha is forced opaque and the source alpha byte is
        // dropped.
        final int color = imageSourceByte[i] << 16 & 0x00FF0000 | 0xFF000000 |
        imageSourceByte[i + 1] << 8 & 0x0000FF00 | imageSourceByte[i + 2] & 0x000000FF;
        imageSourceInt[x + idx] = color;
        x++;
        if (x == width) {
          x = 0;
          y += virtY;
          idx = y * width;
        }
      }
      final Bitmap bm = Bitmap.createBitmap(imageSourceInt, width, height, Bitmap.Config.ARGB_8888);
      final FileHandle fileHandle = new FileHandle(result);
      final OutputStream stream = fileHandle.write(false);
      try {
        bm.compress(Bitmap.CompressFormat.JPEG, 85, stream);
      } finally {
        stream.close();
      }
      bm.recycle();
      // If no file exists after writing, the result is null.
      return (result.exists() ? result : null);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static boolean saveBitmapAsJpeg(final Bitmap bitmap, final File file) {
    if (bitmap == null || file == null) {
      return false;
    }
    final File parentFile = file.getParentFile();
    if (!parentFile.exists()) {
      // mkdir creates only the immediate parent, so a deeper missing directory makes this return
      // false.
      if (!parentFile.mkdir()) {
        return false;
      }
    }
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(file);
      // Returns true only when compression reports success; a failed compression or any exception
      // gives false.
      if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os)) {
        try {
          os.close();
        } catch (final IOException e) {
          e.printStackTrace();
        }
        return true;
      }
      os.close();
      return false;
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }
}
