package games.my.mrgs.showcase;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.showcase.ui.ShowcaseFragment;

import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.showcase.internal.data.ShowcaseAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import resources.Ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowcaseTest extends MrgsTestBase {

    /**
     * Job 1: the showcase loads the back end's campaigns when the app comes to the foreground and
     * tells the badge how many are new; the screen lists them, tracks the first impression, opens
     * the store link on a click, and closing it finishes the show.
     */
    @Test
    public void loadsShowsTracksAndFinishes() throws Exception {
        backend.showcase.addCampaign("101", 0xd32f2f, false);
        backend.showcase.addCampaign("102", 0x1976d2, false);
        MRGSShowcase showcase = MRGSShowcase.getInstance();
        showcase.clearLoadedData();
        List<Integer> badge = new ArrayList<>();
        showcase.setNewContentListener(badge::add);
        boolean[] finished = {false};
        showcase.setShowListener(() -> finished[0] = true);

        foreground();
        await("new items", () -> !badge.isEmpty());
        assertEquals(2, (int) badge.get(0));
        await("content cached", showcase::canShowContent);

        showcase.showContent();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowcaseActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class, intent).setup();
        ShowcaseFragment fragment = (ShowcaseFragment) screen.get().getSupportFragmentManager().findFragmentByTag(ShowcaseFragment.TAG);
        RecyclerView list = fragment.requireView().findViewById(Ids.recyclerView);
        await("campaigns listed", () -> list.getAdapter() instanceof ShowcaseAdapter && list.getAdapter().getItemCount() == 2);
        String group = backend.showcase.groupId();
        await("impression", () -> backend.showcase.events("show").size() > 0);
        assertEquals(group, backend.showcase.events("shown").get(0).getString("roller_id"));
        assertEquals("101", backend.showcase.events("show").get(0).getString("campaign_id"));

        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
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
}
