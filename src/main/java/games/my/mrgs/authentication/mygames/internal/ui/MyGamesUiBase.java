/*
 * Empty abstract base class with no fields or behaviour of its own.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

public abstract class MyGamesUiBase {
}
