package campaign;

import android.graphics.Bitmap;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

/**
 * A showcase item's image as it stands: the bitmap and the quality it was read at, or neither.
 */
public class GdprCompliance {
    public final Bitmap bitmap;
    public final AdsUtils.QUALITY quality;

    private GdprCompliance(Bitmap bitmap, AdsUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public static GdprCompliance withBitmap(Bitmap bitmap, AdsUtils.QUALITY quality) {
        return new GdprCompliance(bitmap, quality);
    }

    public static GdprCompliance empty() {
        return new GdprCompliance(null, null);
    }
}
