/*
 * Abstracts where history items are persisted: save takes the whole list and read returns the
 * whole list.
 */
package games.my.mrgs.showcase.internal.history;

interface HistoryStorage {
    void save(Object items);

    Object read();
}
