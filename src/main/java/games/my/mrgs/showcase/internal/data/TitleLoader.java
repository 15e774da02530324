/*
 * Downloads the showcase title logo for the app into a fixed cache file and decodes it on request.
 * load builds a URL from the base address, the app id, a "ru" or "en" locale and the high-quality
 * resolution. It runs the FileLoader job on a single-thread executor, so loads run one after
 * another. Results are only logged, and loadBitmap returns whatever file is on disk at that
 * moment.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import server.AppInfo;

import storage.FileStorage;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

public class TitleLoader {

    private final String baseUrl;
    private final Executor executor;
    private final FileLoader.LoadCallback listener;

    public TitleLoader(String url) {
        this.listener = new FileLoader.LoadCallback() {
            @Override
            public void onSuccess(String campaignId) {
                MRGSLog.d("Showcase title image file loading successful");
            }

            @Override
            public void onError(String campaignId, FileLoader.LoadingStatus reason) {
                MRGSLog.d("Showcase title image file loading failed with status: " + reason);
            }

            @Override
            public void onCancel(String campaignId) {
                MRGSLog.d("Showcase title image file loading canceled");
            }
        };
        this.baseUrl = url;
        this.executor = Executors.newSingleThreadExecutor();
    }

    private String getLocale() {
        // Only a device language of exactly "ru" is kept; every other language falls back to "en".
        String requiredLang = "ru";
        String actualLang = MRGSDevice.getInstance().getLanguage();
        return actualLang.equals(requiredLang) ? actualLang : "en";
    }

    private File getLogoFile() {
        File cacheDir = AdsUtils.getShowcaseCacheDir(MRGService.getAppContext());
        // The folder name "0" matches the id given to FileLoader. mkdirs runs on every access and
        // its result is ignored, so an existing folder causes no error.
        File folder = new File(cacheDir, "0");
        folder.mkdirs();
        return new File(folder, "logo_title");
    }

    private String readCachedLogo() {
        String cachedLogoPath = getLogoFile().getAbsolutePath();
        // The download job gets the hash of the logo already cached, or an empty string when there
        // is none.
        return FileStorage.exists(cachedLogoPath) ? MRGSUtils.getFileHash(cachedLogoPath) : "";
    }

    public Bitmap loadBitmap() {
        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, so
        // callers must handle null.
        return BitmapFactory.decodeFile(getLogoFile().getAbsolutePath());
    }

    public void load() {
        String locale = getLocale();
        String url = baseUrl + "?appId=" + AppInfo.getInstance().getAppId() + "&locale=" + locale + "&size=" + AdsUtils.getHighQualityResolution();
        MRGSLog.d("Title Load by url: " + url);
        FileLoader.DownloadJob logoJob = new FileLoader.DownloadJob(url, getLogoFile(), readCachedLogo());
        AsyncTask logoLoadTask = FileLoader.load("0", logoJob, listener);
        logoLoadTask.executeOnExecutor(executor, new Unit[0]);
    }
}
