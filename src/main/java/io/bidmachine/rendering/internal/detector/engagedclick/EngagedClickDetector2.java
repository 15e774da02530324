/*
 * Checks a View for engagement and compares two Bitmaps. Both calls return Object and take an
 * extra N5.c_2 argument.
 */
package io.bidmachine.rendering.internal.detector.engagedclick;

import android.graphics.Bitmap;
import android.view.View;

public interface EngagedClickDetector2 {
    Object compareBitmaps(Bitmap bitmap, Bitmap otherBitmap, N5.c_2 continuation);

    Object detectEngagement(View view, N5.c_2 continuation);
}
