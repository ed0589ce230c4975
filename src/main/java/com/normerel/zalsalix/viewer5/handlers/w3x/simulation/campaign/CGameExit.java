/*
 * Holds a group of independent exit choices that callers record through setters and later read
 * back: a forced flag, a next level paired with a computer-slot string, a score-screen flag, a
 * replay file with a start tick and a forced flag, and a saved-game file with a script-loaded
 * flag. Nothing is validated, and each setter overwrites the earlier values.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.badlogic.gdx.files.FileHandle;

public final class CGameExit {
    private boolean campaignSelectScreenForced;
    private String nextLevel;
    /**
     * Defaults to true, so a score screen is reported unless setNextLevelScoreScreen(false) is
     * called.
     */
    private boolean nextLevelScoreScreen = true;
    private String nextComputerSlots;
    private FileHandle nextReplay;
    private int nextReplayStartTick;
    private boolean nextReplayForced;
    private FileHandle savedGame;
    private boolean savedGameLoadedByScript;

    /**
     * One-way: no method clears this flag again.
     */
    public void forceCampaignSelectScreen() {
        this.campaignSelectScreenForced = true;
    }

    public String getNextComputerSlots() {
        return this.nextComputerSlots;
    }

    public String getNextLevel() {
        return this.nextLevel;
    }

    public FileHandle getNextReplay() {
        return this.nextReplay;
    }

    public int getNextReplayStartTick() {
        return this.nextReplayStartTick;
    }

    public FileHandle getSavedGame() {
        return this.savedGame;
    }

    /**
     * True for any non-null string, even an empty one, and setNextLevel(null, slots) makes it
     * false while still storing the slots.
     */
    public boolean hasNextLevel() {
        return this.nextLevel != null;
    }

    public boolean isCampaignSelectScreenForced() {
        return this.campaignSelectScreenForced;
    }

    public boolean isNextLevelScoreScreen() {
        return this.nextLevelScoreScreen;
    }

    public boolean isNextReplayForced() {
        return this.nextReplayForced;
    }

    public boolean isSavedGameLoadedByScript() {
        return this.savedGameLoadedByScript;
    }

    /**
     * Both values are replaced together, so passing null slots drops any earlier slot string.
     */
    public void setNextLevel(final String nextLevel, final String nextComputerSlots) {
        this.nextLevel = nextLevel;
        this.nextComputerSlots = nextComputerSlots;
    }

    public void setNextLevelScoreScreen(final boolean nextLevelScoreScreen) {
        this.nextLevelScoreScreen = nextLevelScoreScreen;
    }

    /**
     * The three replay values are replaced as a unit, and a null handle still stores the tick and
     * forced flag.
     */
    public void setNextReplay(final FileHandle nextReplay, final int nextReplayStartTick,
            final boolean nextReplayForced) {
        this.nextReplay = nextReplay;
        this.nextReplayStartTick = nextReplayStartTick;
        this.nextReplayForced = nextReplayForced;
    }

    public void setSavedGame(final FileHandle savedGame, final boolean savedGameLoadedByScript) {
        this.savedGame = savedGame;
        this.savedGameLoadedByScript = savedGameLoadedByScript;
    }
}
