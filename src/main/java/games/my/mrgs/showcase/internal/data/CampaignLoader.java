/*
 * Downloads campaign creatives (images and videos) into per-campaign folders under a cache
 * directory and runs each FileLoader task on a three-thread pool. Running tasks sit in a TreeMap
 * keyed by campaign id. The map blocks a second download for the same id and lets isAllLoaded
 * report completion. FileLoader calls back into onSuccess, onError or onCancel, which drop the
 * entry and pass the result on to the LoadingListener. loadCampaign fetches low-quality images for
 * the first three campaigns, and loadImage and loadVideo fetch single creatives on request.
 */
package games.my.mrgs.showcase.internal.data;

import android.os.AsyncTask;

import app.campaign.Campaign;
import app.campaign.CampaignGroup;
import images.ImageInfo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import storage.StringUtils;

public class CampaignLoader implements FileLoader.LoadCallback {

    /**
     * Maps a campaign id to its running AsyncTask. An id present here means a download for it is
     * in flight, whatever its kind, so an image and a video for the same campaign never run at
     * once.
     */
    private final TreeMap tasks;
    /**
     * Set true by any successful download and by an empty group, and cleared when a new image load
     * starts or cached files are deleted. It only means everything is done when the task map is
     * also empty.
     */
    private boolean allLoaded;
    private final LoadingListener listener;
    private final Executor executor;

    public interface LoadingListener {
        void onSuccess(String campaignId);

        void onError(String campaignId, FileLoader.LoadingStatus status);
    }

    public CampaignLoader(LoadingListener listener) {
        this.executor = Executors.newFixedThreadPool(3);
        this.tasks = new TreeMap();
        this.listener = listener;
    }

    /**
     * A campaign counts as cached only when its folder exists and holds the low-quality image
     * file; a null image name gives false.
     */
    private boolean isCached(Campaign campaign, File cacheDir) {
        boolean isCampaignCached = false;
        File targetDir = new File(cacheDir, campaign.getId());
        if (targetDir.exists()) {
            String imageName = AdsUtils.getImageFileName(campaign, AdsUtils.QUALITY.LOW);

            isCampaignCached = imageName != null && (new File(targetDir, imageName)).exists();
        }

        return isCampaignCached;
    }

    @Override
    public void onSuccess(String campaignId) {
        // One finished task is enough to set the flag; isAllLoaded still waits for the remaining
        // entries to leave the map.
        allLoaded = true;
        tasks.remove(campaignId);
        listener.onSuccess(campaignId);
    }

    @Override
    public void onError(String campaignId, FileLoader.LoadingStatus reason) {
        tasks.remove(campaignId);
        listener.onError(campaignId, reason);
    }

    @Override
    public void onCancel(String campaignId) {
        // Cancellation only frees the id so the campaign can be loaded again; the listener is not
        // told.
        tasks.remove(campaignId);
    }

    // Checks the low quality images of the first three campaigns.
    public boolean isCampaignCached(CampaignGroup pack, File cacheDir) {
        // A null group or directory yields false, while an empty campaign list yields true because
        // the loop never runs.
        boolean isCached = false;
        if (pack != null && cacheDir != null) {
            List campaigns = pack.getCampaigns();
            isCached = true;
            for (Campaign campaign : (List<Campaign>) campaigns.subList(0, Math.min(campaigns.size(), 3))) {
                isCached &= this.isCached(campaign, cacheDir);
            }
        }

        return isCached;
    }

    public boolean isAllLoaded() {
        return allLoaded && tasks.isEmpty();
    }

    public void loadImage(Campaign campaign, File dstFolder, AdsUtils.QUALITY quality) {
        // Cleared before the duplicate check, so asking again for a campaign already in flight
        // still marks loading as unfinished.
        allLoaded = false;
        if (!AdsUtils.hasImage(campaign, quality)) {
            allLoaded = false;
            listener.onError(campaign.getId(), FileLoader.LoadingStatus.INVALID_REQUEST);
        } else {
            // Only one download runs per campaign id; a pending task, even for another quality,
            // makes this call a no-op with no callback.
            if (tasks.containsKey(campaign.getId())) {
                return;
            }

            File targetDir = new File(dstFolder, campaign.getId());
            String imageName = AdsUtils.getImageFileName(campaign, quality);

            // mkdirs returns false when it creates nothing, so the exists check is what lets an
            // existing folder through.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                MRGSLog.d("MRGSShowcase load image failed cause: couldn't create dir " + targetDir.getAbsolutePath());
                listener.onError(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            } else {
                ImageInfo imageSpec = AdsUtils.getSuitableImage(campaign, quality);
                FileLoader.DownloadJob imgJob = new FileLoader.DownloadJob(imageSpec.url, new File(targetDir, imageName), imageSpec.hash);
                AsyncTask downloadTask = FileLoader.load(campaign.getId(), imgJob, this);
                // Registered before execution starts, so the entry exists by the time the task can
                // report back.
                tasks.put(campaign.getId(), downloadTask);
                downloadTask.executeOnExecutor(executor, new Unit[0]);
            }
        }
    }

    /**
     * Returns the started task, or null in three cases: the campaign already has a task, no file
     * name can be derived from the video URL, or its folder can't be made. Only the folder failure
     * reaches the listener.
     */
    public FileLoader.FileDownloadTask loadVideo(Campaign campaign, File dstFolder) {
        if (tasks.containsKey(campaign.getId())) {
            return null;
        }

        String videoFileName = AdsUtils.getFileNameFromUrl(campaign);
        if (StringUtils.isEmpty(videoFileName)) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create file name for: " + campaign.getCreativeVideoFile());
            return null;
        }

        File targetDir = new File(dstFolder, campaign.getId());
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create dir " + targetDir.getAbsolutePath());
            listener.onError(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return null;
        }

        String videoUrl = campaign.getCreativeVideoFile();
        String sourceVideoHashSum = campaign.getCreativeVideoFileHash();

        // The campaign's video hash goes into the job together with the URL and the target file.
        FileLoader.DownloadJob videoJob = new FileLoader.DownloadJob(videoUrl, new File(targetDir, videoFileName), sourceVideoHashSum);
        FileLoader.FileDownloadTask downloadTask = FileLoader.load(campaign.getId(), videoJob, this);
        tasks.put(campaign.getId(), downloadTask);
        downloadTask.executeOnExecutor(this.executor, new Unit[0]);
        return downloadTask;
    }

    public void loadCampaign(CampaignGroup group, File cacheDir) {
        List campaigns = group.getCampaigns();
        if (!campaigns.isEmpty()) {
            // Only the first three campaigns are loaded, the same ones isCampaignCached checks;
            // five campaigns start three low-quality loads.
            Iterator iterator = campaigns.subList(0, Math.min(campaigns.size(), 3)).iterator();

            while (iterator.hasNext()) {
                Campaign creative = (Campaign) iterator.next();
                loadImage(creative, cacheDir, AdsUtils.QUALITY.LOW);
            }
        } else {
            // With nothing to download the group is complete at once, and the listener gets an
            // empty campaign id.
            allLoaded = true;
            listener.onSuccess("");
        }
    }

    public void deleteContent(Campaign campaign, File cacheDir) {
        File dstCacheDir = new File(AdsUtils.getCampaignPath(campaign, cacheDir));
        // Only files directly inside the campaign folder are deleted. File.delete fails on a
        // non-empty directory, so a nested folder keeps the campaign folder in place and the final
        // log reports false.
        if (dstCacheDir.exists() && dstCacheDir.isDirectory()) {
            File[] subFiles = dstCacheDir.listFiles();
            if (subFiles != null) {
                int len = subFiles.length;

                for(int i = 0; i < len; ++i) {
                    File fc = subFiles[i];
                    if (fc.exists() && fc.delete()) {
                        // Removing any file means earlier downloads are no longer all on disk.
                        allLoaded = false;
                        MRGSLog.vp("CampaignLoader content deleted at path " + fc.getAbsolutePath());
                    } else {
                        MRGSLog.vp("CampaignLoader wasn't deleted at path " + fc.getAbsolutePath());
                    }
                }
            }

            boolean success = dstCacheDir.delete();
            MRGSLog.vp("CampaignLoader delete content(id: " + campaign.getId() + ") success: " + success);
        } else {
            MRGSLog.error("CampaignLoader Couldn't delete content. No file at path " + cacheDir.getAbsolutePath());
        }

    }
}
