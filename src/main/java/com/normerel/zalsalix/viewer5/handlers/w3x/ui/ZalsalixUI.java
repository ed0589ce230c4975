package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * The in-game user interface of a map as the script environments hold it: the melee interface
 * that shows the game to the local player. Script environments are handed it when they start;
 * what they show through it is added as the natives that use it come in.
 */
public interface ZalsalixUI {
}
