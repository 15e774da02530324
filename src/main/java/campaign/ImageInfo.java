package campaign;

import android.graphics.Bitmap;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

/**
 * A showcase item's image as it stands: the bitmap and the quality it was read at, or neither.
 */
public class ImageInfo {
    public final Bitmap bitmap;
    public final AdsUtils.QUALITY quality;

    private ImageInfo(Bitmap bitmap, AdsUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public static ImageInfo withBitmap(Bitmap bitmap, AdsUtils.QUALITY quality) {
        return new ImageInfo(bitmap, quality);
    }

    public static ImageInfo empty() {
        return new ImageInfo(null, null);
    }
}
