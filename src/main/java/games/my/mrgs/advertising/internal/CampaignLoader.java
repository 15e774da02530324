package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.showcase.internal.data.FileLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import storage.FileStorage;

/**
 * Downloads an advert campaign's files (its image, video or playable page) into
 * cacheDir/campaign id, each checked against its md5, and tells the listener when all are there.
 */
public class CampaignLoader implements FileLoader.LoadCallback {

    public interface CampaignLoadListener {
        void onContentLoadingFailed(FileLoader.LoadingStatus status);

        void onContentLoaded();
    }

    private final CampaignLoadListener listener;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private AsyncTask task;

    public CampaignLoader(CampaignLoadListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isReady() {
        return task == null;
    }

    public synchronized void load(MRGSAdvertisingCampaign campaign, File cacheDir) {
        if (task != null) {
            task.cancel(false);
        }
        List<FileLoader.DownloadJob> jobs = new ArrayList<>();
        for (String[] file : files(campaign)) {
            jobs.add(new FileLoader.DownloadJob(file[0], new File(new File(cacheDir, campaign.getCampaignId()), CampaignContent.name(file[0])),
                    campaign.isDisableHashCheck() ? null : file[1]));
        }
        task = FileLoader.Companion.load(campaign.getCampaignId(), jobs, this);
        task.executeOnExecutor(executor, new Unit[0]);
    }

    /**
     * True when every file of the campaign is in the cache.
     */
    public boolean canShow(File cacheDir, MRGSAdvertisingCampaign campaign) {
        for (String[] file : files(campaign)) {
            if (!new File(new File(cacheDir, campaign.getCampaignId()), CampaignContent.name(file[0])).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the campaign beside its files, in the server's format.
     */
    public void save(MRGSAdvertisingCampaign campaign, File cacheDir) {
        File dir = new File(cacheDir, campaign.getCampaignId());
        dir.mkdirs();
        FileStorage.writeBytes(MRGSJson.stringWithMap(campaign.toMap()).getBytes(), new File(dir, "campaign.json").getPath());
    }

    @Override
    public void onSuccess(String campaignId) {
        synchronized (this) {
            task = null;
        }
        listener.onContentLoaded();
    }

    @Override
    public void onError(String campaignId, FileLoader.LoadingStatus status) {
        synchronized (this) {
            task = null;
        }
        listener.onContentLoadingFailed(status);
    }

    @Override
    public void onCancel(String campaignId) {
    }

    private static List<String[]> files(MRGSAdvertisingCampaign campaign) {
        List<String[]> files = new ArrayList<>();
        switch (campaign.getContentType()) {
            case VIDEO:
                files.add(new String[]{campaign.getCreativeVideoFile(), campaign.getCreativeVideoFileHash()});
                break;
            case PLAYABLE:
                files.add(new String[]{campaign.getCreativeHtml5File(), campaign.getCreativeHtml5FileHash()});
                break;
        }
        files.add(new String[]{campaign.getCreativeFile(), campaign.getCreativeFileHash()});
        return files;
    }
}
