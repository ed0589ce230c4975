/*
 * Handles chat cheat commands in a game simulation. parse splits a line into a Code and an
 * argument, and preview works out the outcome from the current state without changing anything.
 * apply(game, playerIndex, text) then runs the effect, but only when preview does not ignore the
 * line and the typing player holds the lone human slot. Toggle cheats are bits stored per player
 * through setCheat, while map reveal, build speed and time of day are held on CSimulation. The
 * two-argument apply skips the single player check and handles only the resource, map reveal and
 * build speed codes.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.Locale;

/**
 * Single player cheat codes typed in chat.
 */
public final class CReleaseCheats {

    /**
     * Player cheat flags. Stored as a bit set on {@link CPlayer}.
     */
    public static final int GOD_MODE = 1;
    public static final int NO_FOOD_LIMIT = 1 << 1;
    public static final int NO_MANA_COST = 1 << 2;
    public static final int NO_TECH_REQUIREMENTS = 1 << 3;
    public static final int NO_DEFEAT = 1 << 4;
    public static final int NO_VICTORY = 1 << 5;
    public static final int FAST_RESEARCH = 1 << 6;
    public static final int NO_COOLDOWNS = 1 << 7;
    public static final int FAST_DEATH = 1 << 8;

    public static final float GOD_MODE_DAMAGE_FACTOR = 100f;
    public static final float FAST_DECAY_FACTOR = 16f;

    public static final int DEFAULT_RESOURCES = 500;

    /**
     * Hours on a 24-hour clock, set by riseandshine and lightsout.
     */
    private static final float SUNRISE = 6f;
    private static final float SUNSET = 18f;
    public enum Result {
        /**
         * IGNORED has no message key, so getMessageKey returns null for it.
         */
        ENABLED("CHEATENABLED"), DISABLED("CHEATDISABLED"), IGNORED(null);

        private final String messageKey;

        private Result(final String messageKey) {
            this.messageKey = messageKey;
        }

        public String getMessageKey() {
            return this.messageKey;
        }
    }

    public enum Code {
        GREEDISGOOD, KEYSERSOZE, LEAFITTOME, WHOSYOURDADDY, ISEEDEADPEOPLE,
        POINTBREAK, THEREISNOSPOON, WARPTEN, SYNERGY, SHARPANDSHINY,
        ALLYOURBASEAREBELONGTOUS, SOMEBODYSETUPUSTHEBOMB, STRENGTHANDHONOR,
        ITVEXESME, RISEANDSHINE, LIGHTSOUT, DAYLIGHTSAVINGS, WHOISJOHNGALT,
        THEDUDEABIDES, IOCAINEPOWDER, MOTHERLAND, TENTHLEVELTAURENCHIEFTAIN;

        /**
         * Cached once because values() allocates a new array on every call.
         */
        private static final Code[] VALUES = Code.values();

        /**
         * Matches the whole word against each lowercase name, so the caller must lowercase first:
         * "GREEDISGOOD" returns null, and so does any unknown word.
         */
        public static Code of(final String text) {
            for (final Code code : VALUES) {
                if (code.text().equals(text)) {
                    return code;
                }
            }
            return null;
        }

        /**
         * @return the music to play for this code, or null for none
         */
        public String musicName() {
            switch (this) {
                case TENTHLEVELTAURENCHIEFTAIN:
                    return "PH1";
                default:
                    return null;
            }
        }

        public String text() {
            // Locale.US keeps the lowercasing of 'I' as 'i' whatever the default locale is, so
            // codes such as "iseedeadpeople" still match.
            return this.name().toLowerCase(Locale.US);
        }
    }

    /** A line already split into a known code and its argument. */
    public static final class Parsed {
        private final Code code;
        private final String argument;

        public Parsed(final Code code, final String argument) {
            this.code = code;
            this.argument = argument;
        }

        /**
         * The race words that motherland accepts as its first argument.
         */
        private static boolean isCampaignRace(final String race) {
            switch (race) {
                case "human":
                case "orc":
                case "nightelf":
                case "undead":
                case "humanx":
                case "orcx":
                case "nightelfx":
                case "undeadx":
                    return true;
                default:
                    return false;
            }
        }

        /**
         * An empty argument gives 500. A non-number such as "lots", or "99999999999" (past int
         * range), gives -1. A negative number such as "-5" is returned as is, so callers reject
         * any result below zero.
         */
        public int amount() {
            if (this.argument.isEmpty()) {
                return DEFAULT_RESOURCES;
            }
            try {
                return Integer.parseInt(this.argument);
            } catch (final NumberFormatException e) {
                // not a number or out of int range
                return -1;
            }
        }

        public String getArgument() {
            return this.argument;
        }

        public Code getCode() {
            return this.code;
        }

        /**
         * @return {@link Float#NaN} for a plain toggle, the hour to set for
         *         {@code "<h>"}, null when the argument is not a time of day
         */
        public Float hour() {
            if (this.argument.isEmpty()) {
                return Float.NaN;
            }
            try {
                // parseFloat accepts "NaN" and "Infinity", and the finite check sends them to
                // null. The range check does the same to "24", while "23.5" passes.
                final float hour = Float.parseFloat(this.argument);
                if (Float.isFinite(hour) && hour >= 0f && hour < 24f) {
                    return hour;
                }
            } catch (final NumberFormatException e) {
                // falls through to the null below
            }
            return null;
        }

        /**
         * @return {@code {race, number}} for a well formed motherland argument,
         *         null otherwise
         */
        public String[] motherland() {
            // An empty argument splits into one part and fails the length check. "orc 3" passes,
            // "orc 0" and "elf 2" give null.
            final String[] parts = this.argument.split("\\s+");
            if (parts.length != 2 || !isCampaignRace(parts[0])) {
                return null;
            }
            try {
                if (Integer.parseInt(parts[1]) <= 0) {
                    return null;
                }
            } catch (final NumberFormatException e) {
                return null;
            }
            return parts;
        }
    }

    private CReleaseCheats() {
    }

    /**
     * Scans slots 0 to maxPlayers-1 and stops at the first player with the bit set.
     */
    private static boolean anyPlayerHas(final CSimulation game, final int flag) {
        final int maxPlayers = game.getGameData().getMaxPlayers();
        for (int i = 0; i < maxPlayers; i++) {
            if (game.getPlayer(i).hasCheat(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Executes one command for a player in a single player game and returns its
     * outcome.
     */
    public static Result apply(final CSimulation game, final int playerIndex, final String text) {
        final Parsed parsed = parse(text);
        if (parsed == null || !isSinglePlayer(game, playerIndex)) {
            return Result.IGNORED;
        }
        // preview parses the text again and reads the state before anything changes, so a toggle
        // reports the new state: ENABLED when the bit was off.
        final Result result = preview(game, playerIndex, text);
        if (result == Result.IGNORED) {
            return result;
        }
        // Recorded only for lines that preview did not ignore.
        game.markCheatUsed();
        final boolean enabled = result == Result.ENABLED;
        final CPlayer player = game.getPlayer(playerIndex);
        switch (parsed.getCode()) {
            case LEAFITTOME:
            case GREEDISGOOD:
            case KEYSERSOZE:
                // The amount is already known to be zero or more, because preview ignores a
                // negative one. With no argument it is 500.
                giveResources(game, parsed.getCode(), parsed.amount());
                return result;
            case WHOSYOURDADDY:
                player.setCheat(GOD_MODE, enabled);
                return result;
            case RISEANDSHINE:
                game.setGameTimeOfDay(SUNRISE);
                return result;
            case LIGHTSOUT:
                game.setGameTimeOfDay(SUNSET);
                return result;
            case DAYLIGHTSAVINGS: {
                final Float hour = parsed.hour();
                // hour is never null here, because preview returned IGNORED for a null hour. NaN
                // means a plain toggle of suspension, and any other value sets the clock.
                if (hour.isNaN()) {
                    game.setTimeOfDaySuspended(enabled);
                } else {
                    game.setGameTimeOfDay(hour);
                }
                return result;
            }
            case MOTHERLAND:
                // accepted, but has no effect here
                return result;
            case ISEEDEADPEOPLE:
                game.toggleCheatRevealMap();
                return result;
            case SHARPANDSHINY:
                researchUpgrades(game);
                return result;
            case WARPTEN:
                game.toggleCheatBuildSpeed();
                return result;
            case THEREISNOSPOON:
                // Sets both the mana cost and cooldown bits for every player. The ENABLED or
                // DISABLED result comes only from the typing player's NO_MANA_COST bit.
                setForEveryPlayer(game, NO_MANA_COST, enabled);
                setForEveryPlayer(game, NO_COOLDOWNS, enabled);
                return result;
            case ALLYOURBASEAREBELONGTOUS:
                // Fires victory events for the typing player only, scoped to that player.
                player.firePlayerEvents((eventType, trigger, eventPlayer) -> CommonTriggerExecutionScope
                        .playerScope(eventType, trigger, eventPlayer), JassGameEventsWar3.EVENT_PLAYER_VICTORY);
                return result;
            case SOMEBODYSETUPUSTHEBOMB:
                player.firePlayerEvents((eventType, trigger, eventPlayer) -> CommonTriggerExecutionScope
                        .playerScope(eventType, trigger, eventPlayer), JassGameEventsWar3.EVENT_PLAYER_DEFEAT);
                return result;
            default:
                // Every remaining code sets its flag on all players. For example, strengthandhonor
                // sets NO_DEFEAT on all slots, so isNoDefeat sees it no matter who typed it.
                setForEveryPlayer(game, flag(parsed.getCode()), enabled);
                return result;
        }
    }

    /**
     * @return the {@link CPlayer} flag toggled by a command, or 0 when the code is
     *         not a toggle
     */
    private static int flag(final Code code) {
        // Returns 0 for codes that act once rather than toggle. preview treats a 0 flag as always
        // ENABLED.
        switch (code) {
            case SOMEBODYSETUPUSTHEBOMB:
                return 0;
            case ITVEXESME:
                return NO_VICTORY;
            case WHOISJOHNGALT:
                return FAST_RESEARCH;
            case THEDUDEABIDES:
                return NO_COOLDOWNS;
            case IOCAINEPOWDER:
                return FAST_DEATH;
            case POINTBREAK:
                return NO_FOOD_LIMIT;
            case THEREISNOSPOON:
                return NO_MANA_COST;
            case SYNERGY:
                return NO_TECH_REQUIREMENTS;
            case SHARPANDSHINY:
                return 0;
            case ALLYOURBASEAREBELONGTOUS:
                return 0;
            case GREEDISGOOD:
            case KEYSERSOZE:
            case LEAFITTOME:
            case RISEANDSHINE:
            case LIGHTSOUT:
            case DAYLIGHTSAVINGS:
                return 0;
            case ISEEDEADPEOPLE:
                return 0;
            case WARPTEN:
                return 0;
            case WHOSYOURDADDY:
                return GOD_MODE;
            case STRENGTHANDHONOR:
                return NO_DEFEAT;
            case MOTHERLAND:
                return 0;
            case TENTHLEVELTAURENCHIEFTAIN:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Applies to every slot, not just the typer. leafittome skips gold, keysersoze skips lumber,
     * and greedisgood adds both, e.g. 500 gold and 500 lumber each.
     */
    private static void giveResources(final CSimulation game, final Code code, final int amount) {
        final int maxPlayers = game.getGameData().getMaxPlayers();
        for (int i = 0; i < maxPlayers; i++) {
            final CPlayer player = game.getPlayer(i);
            if (code != Code.LEAFITTOME) {
                player.addGold(amount);
            }
            if (code != Code.KEYSERSOZE) {
                player.addLumber(amount);
            }
        }
    }

    /**
     * Character.isWhitespace means a tab or newline also ends the code word.
     */
    private static int indexOfWhitespace(final String text) {
        for (int i = 0, n = text.length(); i < n; i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isManaFree(final CSimulation game, final CUnit unit) {
        return game.getPlayer(unit.getPlayerIndex()).hasCheat(NO_MANA_COST);
    }

    /**
     * True when any player has "strengthandhonor" active.
     */
    public static boolean isNoDefeat(final CSimulation game) {
        return anyPlayerHas(game, NO_DEFEAT);
    }

    /**
     * True when any player has "itvexesme" active.
     */
    public static boolean isNoVictory(final CSimulation game) {
        return anyPlayerHas(game, NO_VICTORY);
    }

    /**
     * True when the given player is the only occupied user slot.
     */
    public static boolean isSinglePlayer(final CSimulation game, final int playerIndex) {
        // A slot counts only if a user controls it and its state is set and not EMPTY. The result
        // is true when exactly one slot counts and it is playerIndex, so a second human, or an
        // index that is not a user slot, gives false.
        boolean fullControlAllowed = false;
        int players = 0;
        for (int i = 0, max = game.getGameData().getMaxPlayers(); i < max; i++) {
            final CBasePlayer slot = game.getPlayer(i);
            if (slot.getController() == CMapControl.USER && slot.getSlotState() != null
                    && slot.getSlotState() != CPlayerSlotState.EMPTY) {
                players++;
                fullControlAllowed |= i == playerIndex;
            }
        }
        return (players == 1) && fullControlAllowed;
    }

    /**
     * @return 0 when "thereisnospoon" is active, otherwise {@code baseMana}
     */
    public static int manaCost(final CSimulation game, final CUnit unit, final int baseMana) {
        return isManaFree(game, unit) ? 0 : baseMana;
    }

    /**
     * Splits a chat line into a code and the trimmed rest as its argument.
     *
     * @return null when the first word is not a known code
     */
    public static Parsed parse(final String input) {
        if (input == null) {
            return null;
        }
        // Example: "  GreedIsGood   1000 " becomes "greedisgood   1000". The whitespace found at
        // index 11 yields the code greedisgood and the argument "1000".
        final String text = input.trim().toLowerCase(Locale.US);
        final int space = indexOfWhitespace(text);
        final Code code = Code.of(space < 0 ? text : text.substring(0, space));
        if (code == null) {
            return null;
        }
        // The rest after the first whitespace is trimmed again, so several spaces between code and
        // argument still give a clean argument.
        final String argument = (space < 0) ? "" : text.substring(space + 1).trim();
        return new Parsed(code, argument);
    }

    /**
     * Same outcome as {@link #apply}, without touching the game.
     */
    public static Result preview(final CSimulation game, final int playerIndex, final String text) {
        final Parsed parsed = parse(text);
        if (parsed == null) {
            return Result.IGNORED;
        }
        final CPlayer player = game.getPlayer(playerIndex);
        switch (parsed.getCode()) {
            case GREEDISGOOD:
            case KEYSERSOZE:
            case LEAFITTOME:
                // Resource codes are ignored when amount is -1 or below zero, and otherwise always
                // report ENABLED.
                return parsed.amount() >= 0 ? Result.ENABLED : Result.IGNORED;
            case RISEANDSHINE:
            case LIGHTSOUT:
                return Result.ENABLED;
            case DAYLIGHTSAVINGS: {
                final Float hour = parsed.hour();
                if (hour == null) {
                    return Result.IGNORED;
                }
                // A given hour always reports ENABLED. A bare toggle reports ENABLED when time is
                // currently running, because apply will then suspend it.
                return toggledOn(!hour.isNaN() || !game.isTimeOfDaySuspended());
            }
            case MOTHERLAND:
                return parsed.motherland() != null ? Result.ENABLED : Result.IGNORED;
            case ISEEDEADPEOPLE:
                return toggledOn(!game.isCheatRevealMap());
            case WARPTEN:
                // A build speed of exactly 1 is read as off, so this toggle reports ENABLED.
                return toggledOn(game.getCheatBuildSpeed() == 1f);
            case TENTHLEVELTAURENCHIEFTAIN:
                // Always ignored, so apply never reaches this code.
                return Result.IGNORED;
            default:
                final int flag = flag(parsed.getCode());
                // One-shot codes such as sharpandshiny, allyourbasearebelongtous and
                // somebodysetupusthebomb get flag 0 and report ENABLED. Toggles read the typing
                // player's own bit.
                return (flag == 0) ? Result.ENABLED : toggledOn(!player.hasCheat(flag));
        }
    }

    /**
     * Grants every player one more level of each upgrade it can still research.
     */
    private static void researchUpgrades(final CSimulation game) {
        for (final War3ID upgradeId : game.getUpgradeData().getTypeIds()) {
            final CUpgradeType type = game.getUpgradeData().getType(upgradeId);
            if (type == null) {
                continue;
            }
            // Example: with level count 3, a player at level 1 and techMaxAllowed -1 (a negative
            // cap is not checked) goes up to level 2. At level 3 nothing is added.
            final int maxAllowed = type.getLevelCount();
            final int maxPlayers = game.getGameData().getMaxPlayers();
            for (int i = 0; i < maxPlayers; i++) {
                final CPlayer player = game.getPlayer(i);
                final int researched = player.getTechtreeUnlocked(upgradeId);
                final int techMaxAllowed = player.getTechtreeMaxAllowed(upgradeId);
                if ((researched < maxAllowed) && ((techMaxAllowed < 0) || (researched < techMaxAllowed))) {
                    player.addTechResearched(game, upgradeId, 1);
                }
            }
        }
    }

    private static void setForEveryPlayer(final CSimulation game, final int flag, final boolean enabled) {
        final int maxPlayers = game.getGameData().getMaxPlayers();
        for (int i = 0; i < maxPlayers; i++) {
            game.getPlayer(i).setCheat(flag, enabled);
        }
    }

    private static Result toggledOn(final boolean on) {
        return on ? Result.ENABLED : Result.DISABLED;
    }

    /**
     * Applies the resource, reveal map and build speed commands without the
     * single player check.
     */
    public static void apply(final CSimulation game, final String text) {
        // Unlike the three-argument apply, this neither marks a cheat as used nor returns a
        // result.
        final Parsed parsed = parse(text);
        if (parsed == null) {
            return;
        }
        switch (parsed.getCode()) {
            case GREEDISGOOD:
            case KEYSERSOZE:
            case LEAFITTOME:
                // requires an explicit amount here
                if (!parsed.getArgument().isEmpty() && (parsed.amount() >= 0)) {
                    giveResources(game, parsed.getCode(), parsed.amount());
                }
                break;
            case ISEEDEADPEOPLE:
                game.toggleCheatRevealMap();
                break;
            case WARPTEN:
                game.toggleCheatBuildSpeed();
                break;
            default:
                break;
        }
    }
}
