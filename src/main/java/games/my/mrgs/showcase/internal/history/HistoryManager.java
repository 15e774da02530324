/*
 * Keeps the process-wide record of viewed campaigns in two maps keyed by campaign id, one for
 * roller items and one for static items, filled from storage when the manager is built. Each
 * record call stamps the current time from the time supplier and replaces any earlier entry for
 * the same id. It then prunes entries older than a week and writes the whole combined list back to
 * storage. getItems, markStatic and recordRoller are synchronized on the instance, so map changes
 * and saves don't interleave.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGService;

import app.campaign.Campaign;

import users.TimeSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryManager {
    private static volatile HistoryManager instance;

    private Map rollerItems = new HashMap();
    private Map staticItems = new HashMap();

    private HistoryStorage storage;
    private TimeSupplier timeSource;

    HistoryManager(HistoryStorage historyStorage, TimeSupplier timeSupplier) {
        storage = historyStorage;
        timeSource = timeSupplier;

        loadItems();
        removeExpired();
    }

    private static HistoryManager createDefault() {
        HistoryStorage historyStorage = new SharedPreferencesHistoryStorage(MRGService.getAppContext());
        TimeSupplier timeSource = new ServerTimeSupplier();
        return new HistoryManager(historyStorage, timeSource);
    }

    /**
     * Double-checked lazy init: the volatile field makes other threads see a fully built instance,
     * and the second null check inside the lock stops two threads from both creating one.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            synchronized (HistoryManager.class) {
                if (instance == null) {
                    instance = createDefault();
                }
            }
        }
        return instance;
    }

    // Drops items viewed a week (604800 seconds) ago or earlier
    private void removeExpired() {
        // Time is truncated to int to match the stored view times. Example: viewTime 1000 and now
        // 605800 give 1000 + 604800 = 605800 <= 605800, so the item is dropped.
        long age = (int) timeSource.get();
        // Iterates over a copy of the values, so removing from the map inside the loop does not
        // throw ConcurrentModificationException.
        ArrayList items = new ArrayList(rollerItems.values());
        for (Object item : items) {
            if (((HistoryItem) item).viewTime + 604800L <= age) {
                rollerItems.remove(((HistoryItem) item).id);
            }
        }
        items = new ArrayList(staticItems.values());
        for (Object item : items) {
            if (((HistoryItem) item).viewTime + 604800L <= age) {
                staticItems.remove(((HistoryItem) item).id);
            }
        }
    }

    private void loadItems() {
        for (HistoryItem item : (List<HistoryItem>) storage.read()) {
            if (item.type != HistoryItem.CampaignType.ROLLER) {
                staticItems.put(item.id, item);
            } else {
                rollerItems.put(item.id, item);
            }
        }
    }

    private void recordStatic(String id) {
        HistoryItem item = HistoryItem.create(id, HistoryItem.CampaignType.STATIC, (int) timeSource.get());
        staticItems.remove(id);
        staticItems.put(id, item);
        // getItems prunes expired entries before building the list, so storage only ever receives
        // unexpired items.
        storage.save(getItems());
    }

    public synchronized List getItems() {
        removeExpired();
        List items = new ArrayList(staticItems.values());
        items.addAll(rollerItems.values());
        return items;
    }

    public synchronized void markStatic(Campaign campaign) {
        recordStatic(campaign.getId());
    }

    public synchronized void recordRoller(String id) {
        HistoryItem item = HistoryItem.create(id, HistoryItem.CampaignType.ROLLER, (int) timeSource.get());
        rollerItems.remove(id);
        rollerItems.put(id, item);
        storage.save(getItems());
    }
}
