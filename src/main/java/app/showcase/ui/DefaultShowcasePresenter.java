/*
 * Drives the showcase screen between a ShowcaseView and the showcase service. onViewReady
 * subscribes to the service and starts loading, and the service then calls onContentReady or
 * onContentFailed. Ready content becomes an adapter that is logged to history, counted as an
 * impression of page 0 and handed to the view. Page changes and item clicks come back from the
 * view: impressions are reported once per position, and clicks are blocked until the next
 * onResume. The view reference is cleared on detach, so every later view call checks for null.
 */
package app.showcase.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

import com.safedk.android.utils.Logger;

import adapter.ItemAdapter;

import app.campaign.Campaign;
import app.campaign.CampaignGroup;

import app.tornerio.config.ShowcaseConfig;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.ShowcaseAdapter;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import requests.ShowcaseRequests;

import tracking.CampaignTracker;
import tracking.LinkErrorReporter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DefaultShowcasePresenter implements ShowcasePresenter, ItemAdapter.OnItemClickListener, MRGSShowcaseImpl.ContentListener {

	private final static String TAG = "f";

	private ShowcaseAdapter dataSource;

	private CampaignGroup data;

	private ShowcaseView view;

	private final MRGSShowcaseImpl service;

	/**
	 * Set by onResume and cleared on the first accepted click, so further taps are ignored until
	 * the screen resumes again.
	 */
	private boolean canOpenStore;

	/**
	 * Makes onClose run its effects once, even though the close button, back handler, dialogs and
	 * view teardown can all call it.
	 */
	private boolean closed = false;

	/**
	 * Positions whose impression has already been reported, so each page counts once per
	 * presenter.
	 */
	private final SparseBooleanArray shownIndices = new SparseBooleanArray();

	/**
	 * Maps campaign id to tracker and is filled lazily by getLinkTracker, so a campaign's show and
	 * click go through the same tracker.
	 */
	private final HashMap linkTrackers = new HashMap<>();

	private DefaultShowcasePresenter(ShowcaseView view, MRGSShowcaseImpl service) {
		this.view = view;
		this.service = service;
		view.setPresenter(this);
	}

	private CampaignTracker getLinkTracker(Campaign campaign) {
		CampaignTracker tracker = (CampaignTracker) linkTrackers.get(campaign.getId());
		if (tracker == null) {
			tracker = new CampaignTracker(campaign);
			linkTrackers.put(campaign.getId(), tracker);
		}
		return tracker;
	}

	public static ShowcasePresenter create(ShowcaseView view, MRGSShowcaseImpl service) {
		return new DefaultShowcasePresenter(view, service);
	}

	private void trackImpression(int position) {
		if (data != null) {
			List campaigns = data.getCampaigns();
			// Positions beyond the campaign list are ignored. For example, with 3 campaigns,
			// position 1 reports once and a later visit to position 1 reports nothing.
			if (!shownIndices.get(position, false) && position < campaigns.size()) {
				shownIndices.put(position, true);
				Context context = MRGService.getAppContext();
				CampaignTracker tracker = getLinkTracker(
						(Campaign) campaigns.get(position));
				tracker.trackShow(context, data.getId());
			}
		}
	}

	private void openStoreLink(Campaign campaign) {
		try {
			MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());

			Context context = MRGService.getAppContext();
			CampaignTracker tracker = getLinkTracker(campaign);
			tracker.trackClick(context);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startContextActivity(context, intent);
		} catch (ActivityNotFoundException e) {
			MRGSLog.vp(TAG + " openStoreLink error: browser not found");
			LinkErrorReporter.report(campaign.getId());
		}
	}

	private void sendToHistory(String content) {
		MRGSLog.function();
		HistoryManager.getInstance().recordRoller(content);

		MRGSTransferManager.send(ShowcaseRequests.create(content));
	}

	@Override
	public void onViewDetached() {
		view = null;
		// The view is nulled first so that callbacks arriving afterwards skip UI work; the service
		// is then asked to stop calling this presenter.
		service.removeListener(this);
	}

	@Override
	public void onViewReady() {
		service.addListener(this);
		service.startLoading(true);
	}

	@Override
	public void onItemClick(View view, int position) {
		if (data != null && canOpenStore) {
			canOpenStore = false;
			Campaign campaign = data.getCampaigns().get(position);
			openStoreLink(campaign);
		}
	}

	@Override
	public void setMuted(boolean mute) {
		if (dataSource != null) {
			dataSource.setAutoplayDisabled(mute);
		}
	}

	@Override
	public Bitmap getBackgroundBitmap() {
		return service.getTitleBitmap();
	}

	@Override
	public void onContentReady(CampaignGroup dataModel) {
		// An empty group shows the empty dialog and leaves data and the adapter as they were.
		if (dataModel.getCampaignCount() == 0) {
			if (view != null) {
				view.showEmptyDialog();
			}
		} else {
			data = dataModel;
			File cacheDir = AdsUtils.getShowcaseCacheDir(MRGService.getAppContext());
			DataSource dataSource = new DataSource(data, cacheDir);
			this.dataSource = new ShowcaseAdapter(MRGService.getAppContext(), dataSource, service.isContentShown());
			this.dataSource.setOnItemClickListener(this);
			sendToHistory(data.getId());
			// The first page is visible as soon as the adapter is set, so it is counted here;
			// later pages are counted through onPageSelected.
			trackImpression(0);
			if (view != null) {
				view.setAdapter(this.dataSource);
			}
		}
	}

	@Override
	public void onContentFailed() {
		MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");
		if (view != null) {
			view.showErrorDialog();
		}
	}

	@Override
	public void onPageSelected(int position) {
		trackImpression(position);
	}

	@Override
	public ShowcaseConfig getAdInfo() {
		return service.getTitleContent();
	}

	@Override
	public void onClose() {
		if (!closed) {
			closed = true;
			service.finishShow();
			if (view != null) {
				view.dismiss();
			}
		}
	}

	@Override
	public void onResume() {
		canOpenStore = true;
	}

	@Override
	public void onStart() {
		if (dataSource != null) {
			dataSource.resume();
		}
	}

	@Override
	public void onStop() {
		if (dataSource != null) {
			dataSource.release();
		}
	}

	public static void startContextActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if(intent == null)
			return;

		context.startActivity(intent);
	}
}
