package storage;

import android.graphics.Bitmap;

/**
 * Sizes for decoding and scaling bitmaps.
 */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    /**
     * The largest power of two by which the source can be sampled and still cover the target: a
     * 4000x3000 image for 1000x700 gives 4.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int sampleSize = 1;
        if (dstWidth <= 0 || dstHeight <= 0) {
            return sampleSize;
        }
        while (srcWidth / (sampleSize * 2) >= dstWidth && srcHeight / (sampleSize * 2) >= dstHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The bitmap at the given size; the source is kept when the size is already that or not set.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
