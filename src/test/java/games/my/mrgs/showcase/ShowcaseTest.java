package games.my.mrgs.showcase;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.showcase.ui.ShowcaseFragment;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.showcase.internal.data.ShowcaseAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import resources.Ids;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowcaseTest extends MrgsTestBase {

    /**
     * Job 1: the showcase loads the back end's campaigns when the app comes to the foreground and
     * tells the badge how many are new (a video sent as null is none); the screen lists them, tracks the first impression, opens
     * the store link on a click, and closing it finishes the show.
     */
    @Test
    public void loadsShowsTracksAndFinishes() throws Exception {
        backend.showcase.clear();
        backend.showcase.events.clear();
        backend.showcase.addCampaign("101", 0xd32f2f, false);
        backend.showcase.addCampaign("102", 0x1976d2, false).put("creative_video_file", JSONObject.NULL);
        MRGSShowcase showcase = MRGSShowcase.getInstance();
        showcase.clearLoadedData();
        List<Integer> badge = new ArrayList<>();
        showcase.setNewContentListener(badge::add);
        boolean[] finished = {false};
        showcase.setShowListener(() -> finished[0] = true);

        foreground();
        await("new items", () -> !badge.isEmpty() && badge.get(badge.size() - 1) == 2);
        await("content cached", showcase::canShowContent);

        showcase.showContent();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowcaseActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class, intent).setup();
        ShowcaseFragment fragment = (ShowcaseFragment) screen.get().getSupportFragmentManager().findFragmentByTag(ShowcaseFragment.TAG);
        RecyclerView list = fragment.requireView().findViewById(Ids.recyclerView);
        await("campaigns listed", () -> list.getAdapter() instanceof ShowcaseAdapter && list.getAdapter().getItemCount() == 2);
        String group = backend.showcase.groupId();
        await("impression", () -> backend.showcase.events("show").size() > 0 && backend.showcase.events("shown").size() > 0);
        assertEquals(group, backend.showcase.events("shown").get(0).getString("roller_id"));
        assertEquals("101", backend.showcase.events("show").get(0).getString("campaign_id"));

        layOut(list);
        assertEquals("an image campaign", 0, list.getAdapter().getItemViewType(1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app/102", store.getDataString());
        await("click", () -> backend.showcase.events("click").size() == 1);

        fragment.requireView().findViewById(Ids.closeButton).performClick();
        assertTrue(finished[0]);
        assertTrue(screen.get().isFinishing());
        await("show finished", () -> backend.showcase.events("show_finished").size() == 1);
        screen.pause().stop().destroy();
    }

    /**
     * Job 2: the list downloads each campaign's files against their md5; a campaign whose image
     * arrives damaged is dropped and reported, and when a scroll settles on an item its video,
     * downloaded and checked, plays.
     */
    @Test
    public void damagedFilesAreDroppedAndVideoPlays() throws Exception {
        backend.showcase.clear();
        backend.showcase.events.clear();
        JSONObject damaged = backend.showcase.addCampaign("201", 0x388e3c, false);
        backend.showcase.addCampaign("202", 0xfbc02d, true);
        JSONObject second = backend.showcase.addCampaign("203", 0x7b1fa2, true);
        backend.showcase.damage(damaged.getString("creative_file"));
        MRGSShowcase showcase = MRGSShowcase.getInstance();
        showcase.clearLoadedData();
        foreground();
        await("content cached", showcase::canShowContent);

        showcase.showContent();
        ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShowcaseFragment fragment = (ShowcaseFragment) screen.get().getSupportFragmentManager().findFragmentByTag(ShowcaseFragment.TAG);
        RecyclerView list = fragment.requireView().findViewById(Ids.recyclerView);
        await("damaged campaign dropped", () -> layOut(list) && list.getAdapter().getItemCount() == 2
                && backend.showcase.events("failure").size() == 1);
        assertEquals("201", backend.showcase.events("failure").get(0).getString("campaign_id"));
        File video = new File(app.getCacheDir(), "showcase/203/v203.mp4");
        await("video checked and set", () -> layOut(list) && list.findViewHolderForAdapterPosition(1) != null
                && video.getPath().equals(shadowOf((VideoView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(Ids.itemVideo)).getVideoPath()));
        assertEquals(second.getString("creative_video_file_hash"), MRGSUtils.getFileHash(video.getPath()));
        View player = list.findViewHolderForAdapterPosition(1).itemView.findViewById(Ids.itemVideo);
        assertEquals(View.GONE, player.getVisibility());

        drag(list, 916);
        assertEquals(View.VISIBLE, player.getVisibility());
        screen.pause().stop().destroy();
    }

    /** A slow drag to the left that stops before the finger lifts, so the list settles without a fling. */
    private static void drag(RecyclerView list, float distance) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1000, 300, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 1000 - distance * i / 20, 300, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 1000 - distance, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 1000 - distance, 300, 0));
    }

    private static boolean layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        return true;
    }
}
