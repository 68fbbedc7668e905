package me.evtatia.app.player.decorate.playerControl;

/**
 * A beat tapped in a tab view: the item, its beat index and the tapped view's place in the window.
 */
public interface OnItemSelecteListener<T> {
    void onItemSelected(T item, int index, int positionXInWindow, int positionYInWindow);
}
