/*
 * Listener with a single no-argument start notification.
 */
package games.my.mrgs.billing;

interface MyGamesStartListener {
    void onStart();
}
