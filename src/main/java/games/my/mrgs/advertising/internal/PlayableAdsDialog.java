package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import games.my.mrgs.utils.MRGSJson;

import java.io.File;

/**
 * Shows an advert's campaign full screen: the playable page, the video or the image, with a close
 * button. Tapping the advert opens its link. The result goes to the advert's receiver once: skipped
 * when a video is closed before its end, uncompleted when the screen goes without being closed.
 */
public class PlayableAdsDialog extends DialogFragment {
    static final String CAMPAIGN = "games.my.mrgs.advertising.campaign";
    static final String FINISH_STATE = "games.my.mrgs.advertising.finishState";
    static final String RECEIVER = "games.my.mrgs.advertising.receiver";

    private MRGSAdvertisingCampaign campaign;
    private boolean completed;
    private boolean reported;

    public static PlayableAdsDialog newInstance() {
        return new PlayableAdsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        campaign = MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(getArguments().getString(CAMPAIGN)));
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(getActivity());
        File dir = new File(CampaignContent.getCacheDir(getActivity()), campaign.getCampaignId());
        View content;
        switch (campaign.getContentType()) {
            case PLAYABLE:
                WebView page = new WebView(getActivity());
                page.loadUrl(Uri.fromFile(new File(dir, CampaignContent.name(campaign.getCreativeHtml5File()))).toString());
                content = page;
                completed = true;
                break;
            case VIDEO:
                VideoView video = new VideoView(getActivity());
                video.setVideoPath(new File(dir, CampaignContent.name(campaign.getCreativeVideoFile())).getPath());
                video.setOnCompletionListener(player -> {
                    completed = true;
                    AdTrackingLinkManager.getInstance().addLinks(getActivity(), campaign.getCompleteTrackingLinks());
                });
                video.start();
                content = video;
                break;
            default:
                ImageView image = new ImageView(getActivity());
                image.setImageURI(Uri.fromFile(new File(dir, CampaignContent.name(campaign.getCreativeFile()))));
                content = image;
                completed = true;
        }
        content.setOnClickListener(v -> openLink());
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(getActivity());
        close.setText(android.R.string.cancel);
        close.setOnClickListener(v -> {
            finish(!completed, false);
            dismiss();
            getActivity().finish();
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.END));
        dialog.setContentView(root);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        finish(!completed, true);
        super.onDestroy();
    }

    private void openLink() {
        AdTrackingLinkManager.getInstance().addLinks(getActivity(), campaign.getClickTrackingLinks());
        if (campaign.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void finish(boolean skipped, boolean uncompleted) {
        if (!reported) {
            reported = true;
            Bundle result = new Bundle();
            result.putBoolean("games.my.mrgs.advertising.callback.skipped", skipped);
            result.putBoolean("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            result.putString(FINISH_STATE, getArguments().getString(FINISH_STATE));
            ResultReceiver receiver = getArguments().getParcelable(RECEIVER);
            receiver.send(0, result);
        }
    }
}
