package com.normerel.zalsalix.viewer5.handlers.w3x;

/**
 * A floating text in the world that scripts and the game show above units and points (bounties,
 * critical strikes, script messages). Its text tag ids come from their own pool of the
 * simulation's handle ids.
 */
public class TextTag {
}
