/*
 * Maps a showcase campaign to local file paths under the app cache, where each campaign gets a
 * folder named by its id inside a "showcase" subfolder. For images, getTargetResolution turns the
 * requested quality and the app's larger dimension into a size step. getSuitableImage then picks
 * the campaign's creative url and hash for that step, and getImageFileName and getImageFile derive
 * a local name and path from that url. Archive and checksum paths come separately from the last
 * path segment of the campaign's video creative url. Every method is static, and the log tag is
 * the only shared state.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import app.campaign.Campaign;

import java.io.File;

import images.ImageInfo;

import storage.StringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AdsUtils {

    private static final String LOG_TAG = AdsUtils.class.getSimpleName();

    public enum QUALITY {
        LOW,
        HIGH
    }

    // LOW quality always uses 800; HIGH picks the largest step not above the screen's longer side.
    private static int getTargetResolution(@NonNull MRGSDevice device, @NonNull QUALITY quality) {
        // 800 is both the default and the LOW result. The checks below run in rising order, so
        // each later match overwrites the earlier one. Example: a 1080x2340 app area gives max
        // 2340, which passes 1200 and 1920 but not 2400, so 1920 is returned. With HIGH, a max
        // below 800 gives 0, and a max from 800 to 1199 keeps 800.
        int resolution = 800;
        if(quality == QUALITY.HIGH) {
            int max = Math.max(device.getApplicationWidth(), device.getApplicationHeight());
            if(max < 800) {
                resolution = 0;
            }
            if(max >= 1200) {
                resolution = 1200;
            }
            if(max >= 1920) {
                resolution = 1920;
            }
            if(max >= 2400) {
                resolution = 2400;
            }
        }
        return resolution;
    }

    @NonNull
    public static File getShowcaseCacheDir(@NonNull Context context) {
        File root = context.getCacheDir();
        return new File(root, "showcase");
    }

    @NonNull
    public static String getCampaignPath(Campaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId()).getAbsolutePath();
    }

    @Nullable
    public static File getImageFile(@NonNull Campaign campaign, @NonNull File cacheDir, @NonNull QUALITY quality) {
        File dir = new File(cacheDir, campaign.getId());
        String fileName = getImageFileName(campaign, quality);
        File imageFile = null;
        if(fileName != null) {
            imageFile = new File(dir, fileName);
        }
        return imageFile;
    }

    @Nullable
    public static String getImageFileName(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        String fileName = null;
        ImageInfo image = getSuitableImage(campaign, quality);
        // Example: a url ending in /banner.png with resolution 1920 gives banner-1920.png, and a
        // last segment with no dot gives banner-1920. Only the text before the first dot and the
        // segment right after it are used. The result stays null when the chosen url is empty.
        if (!StringUtils.isEmpty(image.url)) {
            String[] fileParts = image.url.split("/");
            String[] parts = fileParts[fileParts.length - 1].split("\\.");
            fileName = parts.length > 1
                    ? String.format("%s-%s.%s", parts[0], image.resolution, parts[1])
                    : String.format("%s-%s", parts[0], image.resolution);
        }
        return fileName;
    }

    @NonNull
    public static ImageInfo getSuitableImage(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        int resolution = getTargetResolution(MRGSDevice.getInstance(), quality);
        ImageInfo image = null;
        // A resolution of 0, which HIGH quality gives when the app area is under 800 pixels,
        // matches no case here. The default creative file and hash below are then used, still
        // tagged with resolution 0.
        switch (resolution) {
            case 800: {
                image = new ImageInfo(campaign.getCreativeFile800(), campaign.getCreativeFileHash800(), resolution);
                break;
            }
            case 1200: {
                image = new ImageInfo(campaign.getCreativeFile1200(), campaign.getCreativeFileHash1200(), resolution);
                break;
            }
            case 1920: {
                image = new ImageInfo(campaign.getCreativeFile1920(), campaign.getCreativeFileHash1920(), resolution);
                break;
            }
            case 2400: {
                image = new ImageInfo(campaign.getCreativeFile2400(), campaign.getCreativeFileHash2400(), resolution);
                break;
            }
        }
        if (null == image) {
            image = new ImageInfo(campaign.getCreativeFile(), campaign.getCreativeFileHash(), resolution);
        }
        MRGSLog.vp(LOG_TAG + "getSuitableImagePath for resolution: " + resolution + " file: " + image.url + " hash: " + image.hash);
        return image;
    }

    public static int getHighQualityResolution() {
        return getTargetResolution(MRGSDevice.getInstance(), QUALITY.HIGH);
    }

    @Nullable
    public static File getArchiveFile(@NonNull Campaign campaign, @NonNull File cacheDir) {
        // The result is null when the campaign has no video creative url, so callers get no
        // archive path in that case.
        String fileName = getFileNameFromUrl(campaign);
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        File dir = new File(cacheDir, campaign.getId());
        return new File(dir, fileName);
    }

    @Nullable
    public static File getChecksumFile(@NonNull Campaign campaign, @NonNull File cacheDir) {
        String fileName = getFileNameFromUrl(campaign);
        if(StringUtils.isEmpty(fileName)) {
            return null;
        }
        File dir = new File(cacheDir, campaign.getId());
        // The checksum lives next to the archive in the same campaign folder, named as the archive
        // name plus .md5.
        return new File(dir, fileName + ".md5");
    }

    @Nullable
    public static String getFileNameFromUrl(@NonNull Campaign campaign) {
        String name = null;
        if (!StringUtils.isEmpty(campaign.getCreativeVideoFile())) {
            String[] part = campaign.getCreativeVideoFile().split("/");
            name = part[part.length - 1];
        }
        return name;
    }

    public static boolean hasImage(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        // This is true only if the url chosen for this quality is non-empty. When the resolution
        // is 0, that url is the default creative url.
        return !StringUtils.isEmpty(getImageFileName(campaign, quality));
    }
}
