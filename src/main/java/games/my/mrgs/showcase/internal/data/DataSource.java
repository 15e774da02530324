/*
 * Supplies the showcase list with an image and a video file for each list position, loading them
 * lazily from the campaign cache. An image request first looks in an LruCache of bitmaps. If the
 * bitmap is missing, it starts a bitmap task for a file already on disk, or asks CampaignLoader to
 * download a file that isn't there yet. A video request checks a stored checksum before it reuses
 * a file. Bitmap tasks report back through onLoaded and onProgress2, downloads through onSuccess
 * and onError, and each report becomes a ContentListener call with a list position. A campaign
 * whose content fails is removed from the CampaignGroup before the listener hears of it.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import app.bitmap.BitmapLoaders;
import app.campaign.Campaign;
import app.campaign.CampaignGroup;
import campaign.ImageInfo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import storage.FileStorage;
import storage.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataSource implements BitmapLoaders.BitmapCallback, CampaignLoader.LoadingListener {

    private static final String TAG = "DataSource";
    public enum ContentType {
        IMAGE,
        VIDEO
    }

    interface ContentListener {
        void onItemReady(int position);
        void onItemFailed(Campaign campaign, String message);
        void onProgress(int position, int rate);
    }

    private final Executor executor;
    /**
     * Maps an image file's absolute path to its pending BitmapTask, so the same file is never
     * handled twice at once.
     */
    private final HashMap downloadTasks;
    /**
     * Maps a list position to its running video download; trimLoadingTasks keeps this near five
     * entries.
     */
    private final HashMap loadingTasks;
    private final File cacheDir;
    /**
     * Holds the latest progress rate reported for each position.
     */
    private final SparseArrayCompat fileCache;
    /**
     * With the default entry size of one, the cache holds at most ten bitmaps, keyed by image file
     * path.
     */
    private final LruCache bitmapCache;
    /**
     * Maps a campaign id to a video file whose checksum has already been verified, so later calls
     * skip hashing it again.
     */
    private final Map videoFiles;
    private final CampaignGroup campaignSet;
    private final CampaignLoader campaignLoader;

    private ContentListener listener;

    public DataSource(CampaignGroup campaignSet, File cacheDir) {
        // Three threads run bitmap tasks. allowCoreThreadTimeOut lets every thread end after 60
        // idle seconds, and the unbounded queue makes extra requests wait instead of being
        // rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        this.downloadTasks = new HashMap();
        this.loadingTasks = new HashMap();
        this.bitmapCache = new LruCache(10);
        this.videoFiles = new HashMap();
        this.campaignLoader = new CampaignLoader(this);
        this.campaignSet = campaignSet;
        this.cacheDir = cacheDir;
        this.fileCache = new SparseArrayCompat(campaignSet.getCampaignCount());
    }

    // Once five video downloads are running, cancels the farthest one unless it is nearly done.
    private void trimLoadingTasks(int position) {
        if (loadingTasks.size() < 5) {
            return;
        }
        int min = Integer.MAX_VALUE;
        int max = 0;

        for(Object p : loadingTasks.keySet()) {
            if ((Integer)p < min) {
                min = (Integer)p;
            }

            if ((Integer)p > max) {
                max = (Integer)p;
            }
        }

        // A position at or before the highest key cancels the highest one, and a position past it
        // cancels the lowest. With keys 2 to 6, position 1 drops 6 and position 9 drops 2.
        if (position <= max) {
            min = max;
        }

        FileLoader.FileDownloadTask task = (FileLoader.FileDownloadTask)loadingTasks.get(min);
        if (task != null) {
            // A task with more than one job still to run is far from finished, so it is cancelled
            // outright.
            if (task.getJobCount() - task.getCurrentIndex() > 1) {
                task.cancel(false);
                loadingTasks.remove(min);
            } else {
                long downloaded = task.getDownloadedBytes();
                long totalSize = task.getTotalBytes();
                // On its last job the task survives only if both sizes are known and it is at
                // least 80 percent done. 850 of 1000 bytes gives 85 and is kept, while 500 of 1000
                // gives 50 and is cancelled. A kept task leaves the map at full size, and
                // startVideoLoad still adds its new download.
                if (totalSize <= 0L || downloaded <= 0L || downloaded * 100L / totalSize < 80L) {
                    task.cancel(false);
                    loadingTasks.remove(min);
                }
            }
        }
    }

    /**
     * Because the key is the absolute path, a second request for a file already pending is
     * dropped. The task's result comes back through onLoaded, which frees the key.
     */
    private void startImageDownload(File imageFile, int width, int height, int position) {
        BitmapLoaders.BitmapTask task = (BitmapLoaders.BitmapTask)this.downloadTasks.get(imageFile.getAbsolutePath());
        if (task == null) {
            task = BitmapLoaders.create(imageFile, width, height, position);
            this.downloadTasks.put(imageFile.getAbsolutePath(), task);
            task.start(executor, this);
        }

    }

    private void startVideoLoad(int position, Campaign campaign) {
        // Trimming runs before the new task is added, so the cap is checked against the downloads
        // already running.
        trimLoadingTasks(position);
        // A position that is already downloading is not started again. A null task means
        // CampaignLoader refused the load, and nothing is recorded.
        if (!loadingTasks.containsKey(position)) {
            FileLoader.FileDownloadTask task = campaignLoader.loadVideo(campaign, cacheDir);
            if (task != null) {
                loadingTasks.put(position, task);
            }
        }
    }

    /**
     * Only reads the bitmap cache and never starts work, so a low-quality file on disk that hasn't
     * been loaded yet still gives an empty result.
     */
    private ImageInfo getLowQualityImage(Campaign campaign) {
        File imageFile = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW);
        if (imageFile != null && imageFile.exists()) {
            Bitmap bitmapCache = (Bitmap) this.bitmapCache.get(imageFile.getAbsolutePath());
            return bitmapCache != null ? ImageInfo.withBitmap(bitmapCache, AdsUtils.QUALITY.LOW) : ImageInfo.empty();
        }
        return ImageInfo.empty();
    }

    @Override
    public void onSuccess(String campaignId) {
        if(listener != null) {
            // Maps the campaign id back to its current list position. If no campaign matches, the
            // index stays -1 and -1 is passed on to onItemReady.
            List campaigns = campaignSet.getCampaigns();
            int indexOfCampaign = -1;
            for(int i=0; i<campaignSet.getCampaignCount(); i++) {
                Campaign campaign = (Campaign)campaigns.get(i);
                if(campaignId.equals(campaign.getId())) {
                    indexOfCampaign = i;
                    break;
                }
            }
            if(indexOfCampaign >= 0) {
                // A finished video download frees its position slot; for a position with no video
                // entry this removes nothing.
                loadingTasks.remove(indexOfCampaign);
            }
            listener.onItemReady(indexOfCampaign);
        }
    }

    @Override
    public void onError(String campaignId, FileLoader.LoadingStatus loadingStatus) {
        MRGSLog.d(TAG + " onContentLoadingFailed campaignId: " + campaignId + ", cause: " + loadingStatus.name());
        if(listener != null) {
            // Only BROKEN_FILE is acted on; any other status is just logged.
            if(loadingStatus == FileLoader.LoadingStatus.BROKEN_FILE) {
                int indexOfCampaign = -1;
                List campaigns = campaignSet.getCampaigns();
                for(int i=0; i<campaignSet.getCampaignCount(); i++) {
                    Campaign campaign = (Campaign)campaigns.get(i);
                    if(campaignId.equals(campaign.getId())) {
                        indexOfCampaign = i;
                        break;
                    }
                }

                if(indexOfCampaign >= 0) {
                    // If the position has a running video entry, only that entry is dropped and
                    // the campaign stays. Without one, the campaign is taken out of the group and
                    // reported as failed.
                    if(loadingTasks.remove(indexOfCampaign) == null) {
                        Campaign removedCampaign = campaignSet.removeCampaign(indexOfCampaign);
                        listener.onItemFailed(removedCampaign, "couldn't load file");
                    }
                }
            }
        }
    }

    @Override
    public void onProgress2(int position, int rate) {
        // A local copy of the listener is used, so the null check and the call see the same object
        // even if setListener runs in between.
        fileCache.put(position, rate);
        ContentListener l = listener;
        if (l != null) {
            l.onProgress(position, rate);
        }

    }

    @Override
    public void onLoaded(Bitmap bitmap, String imagePath, int position, String error) {
        // The path is freed first, so a later getImage can start a new task for the same file
        // whether this one worked or not.
        downloadTasks.remove(imagePath);
        if(bitmap != null) {
            this.bitmapCache.put(imagePath, bitmap);
        }

        if(listener != null) {
            if(bitmap != null) {
                listener.onItemReady(position);
            } else {
                // A failed bitmap removes its campaign only while the position is still inside the
                // list, which earlier removals may have shortened.
                if(position < campaignSet.getCampaignCount()) {
                    Campaign removedCampaign = campaignSet.removeCampaign(position);
                    listener.onItemFailed(removedCampaign, error);
                }
            }
        }
    }

    public ContentType getContentType(int position) {
        Campaign campaign = campaignSet.getCampaigns().get(position);
        // Any campaign with a non-empty video URL counts as video, whatever files are cached.
        if (StringUtils.isNotEmpty(campaign.getCreativeVideoFile())) {
            return ContentType.VIDEO;
        }

        return ContentType.IMAGE;
    }

    /**
     * Returns the best image available now and starts the work that will bring a better one later.
     * If the high-quality file is on disk, its cached bitmap is returned; otherwise a task is
     * started for that file and the cached low-quality bitmap, if any, is returned. If only the
     * low-quality file is on disk, its cached bitmap is returned while the high-quality download
     * starts; otherwise a task is started for the file and an empty image is returned. With
     * neither file present, the low-quality download starts.
     */
    public ImageInfo getImage(int width, int height, int position) {
        List campaigns = campaignSet.getCampaigns();
        // A position past the end, which can follow campaign removals, gives an empty image
        // instead of throwing.
        if(position >= campaigns.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position + " but has only: " + campaigns.size());
            return ImageInfo.empty();
        }
        Campaign campaign = (Campaign)campaigns.get(position);
        File imageFile = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.HIGH);
        if(imageFile != null && imageFile.exists()) {
            Bitmap bitmap = (Bitmap)bitmapCache.get(imageFile.getAbsolutePath());
            if(bitmap != null) {
                return ImageInfo.withBitmap(bitmap, AdsUtils.QUALITY.HIGH);
            } else {
                startImageDownload(imageFile, width, height, position);
                return getLowQualityImage(campaign);
            }
        } else {
            imageFile = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW);
            if(imageFile != null && imageFile.exists()) {
                Bitmap bitmap = (Bitmap)bitmapCache.get(imageFile.getAbsolutePath());
                if(bitmap != null) {
                    loadImage(campaign, AdsUtils.QUALITY.HIGH);
                    return ImageInfo.withBitmap(bitmap, AdsUtils.QUALITY.LOW);
                } else {
                    startImageDownload(imageFile, width, height, position);
                    return ImageInfo.empty();
                }
            } else {
                loadImage(campaign, AdsUtils.QUALITY.LOW);
                return ImageInfo.empty();
            }
        }
    }

    public int getCampaignCount() {
        return campaignSet.getCampaignCount();
    }

    /**
     * Returns a verified video file or null. Null means either the campaign has no archive path,
     * or a download was requested and the caller must ask again later.
     */
    public File getVideoFile(int position) {
        List campaigns = campaignSet.getCampaigns();
        if(position >= campaigns.size()) {
            MRGSLog.d(TAG + " trying to get video at position: " + position + " but has only: " + campaigns.size());
            return null;
        }

        Campaign campaign = (Campaign)campaigns.get(position);
        File videoFile = (File)videoFiles.get(campaign.getId());
        if(videoFile != null && videoFile.exists()) {
            return videoFile;
        }

        // A file on disk is used only if its hash equals the text in the checksum file. A missing
        // file, missing checksum, empty hash, mismatch or read error all lead to a new download.
        videoFile = AdsUtils.getArchiveFile(campaign, cacheDir);

        if(videoFile != null) {
            File hashSumFile = AdsUtils.getChecksumFile(campaign, cacheDir);
            if(videoFile.exists() && hashSumFile != null && hashSumFile.exists()) {
                try {
                    String currentHashSum = MRGSUtils.getFileHash(videoFile.getAbsolutePath());
                    String sourceHashSum = FileStorage.readString(hashSumFile);
                    if(StringUtils.isNotEmpty(currentHashSum) && StringUtils.isNotEmpty(sourceHashSum)
                            && currentHashSum.equals(sourceHashSum)) {
                        videoFiles.put(campaign.getId(), videoFile);
                        return videoFile;
                    }
                } catch (IOException e) {
                    MRGSLog.d(TAG + " Couldn't read hash sum for video file: " + campaign.getId());
                }
            }
            startVideoLoad(position, campaign);
        }

        return null;
    }

    public void loadImage(Campaign card, AdsUtils.QUALITY quality) {
        campaignLoader.loadImage(card, cacheDir, quality);
    }

    public void resume() {
    }

    public void cancelAll() {
        // Only the bitmap tasks and video downloads tracked here are cancelled; image downloads
        // started through CampaignLoader keep running.
        Iterator it = downloadTasks.values().iterator();

        while(it.hasNext()) {
            BitmapLoaders.BitmapTask task = (BitmapLoaders.BitmapTask)it.next();
            task.cancel(false);
        }

        this.downloadTasks.clear();
        it = loadingTasks.values().iterator();

        while(it.hasNext()) {
            FileLoader.FileDownloadTask task = (FileLoader.FileDownloadTask)it.next();
            task.cancel(false);
        }

        loadingTasks.clear();
    }

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }
}
