package me.evtatia.app.player.decorate.playerControl;

/**
 * The play position was moved (no view reports it yet).
 */
public interface OnPlaySeekToListener {
}
