/*
 * Maps a showcase image source to one of its size variants based on the device's application size
 * and the requested quality, then derives cache names and paths for that variant. getSuitableImage
 * picks the variant's URL and hash. getImageFileName turns the last segment of that URL into a
 * file name tagged with the resolution. getImageFile and hasImage both build on that name.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;

import showcasedata.ImageVariant;
import showcasedata.ShowcaseImageSource;

import java.io.File;

import textutils.StringUtils;

public class AdsImageUtils {

    private static final String TAG = "AdsImageUtils";

    public enum QUALITY {
        LOW,
        HIGH
    }

    // Picks the largest supported image width not exceeding the app's larger side; LOW always gets 800.
    private static int getSuitableResolution(@NonNull MRGSDevice device, @NonNull QUALITY quality) {
        // Any quality other than HIGH takes the 800 branch without asking the device for its size.
        if (quality != QUALITY.HIGH) {
            return 800;
        }
        int size = Math.max(device.getApplicationWidth(), device.getApplicationHeight());

        // The checks run in ascending order so each larger threshold overwrites the previous one:
        // a larger side of 2000 ends at 1920, and one below 800 leaves 0.
        int suitableResolution = 0;
        if (size >= 800) {
            suitableResolution = 800;
        }
        if (size >= 1200) {
            suitableResolution = 1200;
        }
        if (size >= 1920) {
            suitableResolution = 1920;
        }
        if (size >= 2400) {
            suitableResolution = 2400;
        }
        return suitableResolution;
    }

    @NonNull
    public static File getShowcaseCacheDir(@NonNull Context context) {
        return new File(context.getCacheDir(), "showcase");
    }

    public static File getImageFile(@NonNull ShowcaseImageSource source,
                                    @NonNull File cacheDir,
                                    @NonNull QUALITY quality) {
        // Each source gets its own subfolder, named by its file name, and the variant file sits
        // inside it.
        File images = new File(cacheDir, source.getFileName());
        String fileName = getImageFileName(source, quality);
        return fileName == null ? null : new File(images, fileName);
    }

    public static String getImageFileName(@NonNull ShowcaseImageSource source,
                                          @NonNull QUALITY quality) {

        ImageVariant imageVariant = getSuitableImage(source, quality);

        if (!StringUtils.isEmpty(imageVariant.url)) {
            // Only the last path segment is kept, so a URL ending in banner.png at resolution 1200
            // gives banner-1200.png, and a segment without a dot gives banner-1200.
            String[] split = imageVariant.url.split("/");
            String rawFileName = split[split.length - 1];
            int dot = rawFileName.lastIndexOf('.');
            if (dot < 0) {
                return String.format("%s-%s", rawFileName, imageVariant.resolution);
            }
            return String.format("%s-%s.%s", rawFileName.substring(0, dot), imageVariant.resolution, rawFileName.substring(dot + 1));
        }
        // Null here means the chosen variant has no URL; getImageFile passes this on as a null
        // file and hasImage reports it as false.
        return null;
    }

    @NonNull
    public static String getImagePath(ShowcaseImageSource source, File cacheDir) {
        // Returns the same per-source folder that getImageFile places variant files in, not a
        // single image file.
        return new File(cacheDir, source.getFileName()).getAbsolutePath();
    }

    public static int getHighQualityResolution() {
        // Always asks for HIGH, so the result is 0, 800, 1200, 1920 or 2400 depending on the
        // device's larger side.
        MRGSDevice device = MRGSDevice.getInstance();
        return getSuitableResolution(device, QUALITY.HIGH);
    }

    @NonNull
    public static ImageVariant getSuitableImage(@NonNull ShowcaseImageSource source,
                                                       @NonNull QUALITY quality) {

        MRGSDevice device = MRGSDevice.getInstance();
        int resolution = getSuitableResolution(device, quality);

        ImageVariant imageVariant;
        switch (resolution) {
            case 2400: {
                imageVariant = new ImageVariant(source.getUrl2400(), source.getHash2400(), resolution);
                break;
            }
            case 1920: {
                imageVariant = new ImageVariant(source.getUrl1920(), source.getHash1920(), resolution);
                break;
            }
            case 1200: {
                imageVariant = new ImageVariant(source.getUrl1200(), source.getHash1200(), resolution);
                break;
            }
            case 800: {
                imageVariant = new ImageVariant(source.getUrl800(), source.getHash800(), resolution);
                break;
            }
            // Reached only for resolution 0, when the larger side is under 800. The fallback below
            // then uses the source's default URL and hash, tagged with resolution 0.
            default:
                imageVariant = null;
        }

        if (imageVariant == null) {
            imageVariant = new ImageVariant(source.getDefaultUrl(), source.getDefaultHash(), resolution);
        }

        MRGSLog.vp(TAG + "getSuitableImagePath for resolution: " + resolution
                + " file: " + imageVariant.url + " hash: " + imageVariant.hash);
        return imageVariant;
    }

    public static boolean hasImage(@NonNull ShowcaseImageSource source, @NonNull QUALITY quality) {
        String fileName = getImageFileName(source, quality);
        return !StringUtils.isEmpty(fileName);
    }
}
