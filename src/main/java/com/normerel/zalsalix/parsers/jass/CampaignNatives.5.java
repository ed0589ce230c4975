package com.normerel.zalsalix.parsers.jass;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * JASS natives for campaign game caches, leaderboards, minimap pings, icons and indicators, and
 * sound rendering. Work that touches the UI or viewer is queued through the link rather than run
 * on the calling thread.
 */
final class CampaignNatives {
	/**
	 * Player id to assigned leaderboard, at most one per player. Several players may share one
	 * leaderboard instance.
	 */
	private final Map<Integer, CLeaderboard> playerLeaderboards = new HashMap<>();
	private final CSimulation simulation;
	private final ZalsalixUI ui;
	private final War3MapViewer viewer;
	private final LocalUiLink link;
	private final SoundVoices voices;

	/**
	 * A null cache yields a string value wrapping null rather than an empty string.
	 */
	private static JassValue gameCacheGetString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		final String value = (cache == null) ? null
				: cache.getString(string(arguments, 1), string(arguments, 2));
		return new StringJassValue(value);
	}

	/**
	 * False for a null cache. Otherwise true only when the stored integer is non-null.
	 */
	private static JassValue gameCacheHasInteger(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getInteger(string(arguments, 1), string(arguments, 2)) != null));
	}

	private static JassValue gameCacheHasReal(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getReal(string(arguments, 1), string(arguments, 2)) != null));
	}

	private static JassValue gameCacheHasBoolean(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getBoolean(string(arguments, 1), string(arguments, 2)) != null));
	}

	/**
	 * Unlike the other Has natives, strings use hasString instead of a null check on the value.
	 */
	private static JassValue gameCacheHasString(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue.of(cache != null && cache.hasString(string(arguments, 1), string(arguments, 2)));
	}

	private static JassValue gameCacheHasUnit(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue
				.of((cache != null) && (cache.getUnit(string(arguments, 1), string(arguments, 2)) != null));
	}

	/**
	 * The cache is built from the name as given, with no existence check here.
	 */
	private static JassValue createGameCache(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final String campaignFileName = string(arguments, 0);
		// A missing or empty name yields the null handle.
		if ((campaignFileName == null) || campaignFileName.isEmpty()) {
			return type.getNullValue();
		}
		return new HandleJassValue(type, new CGameCache(campaignFileName));
	}

	/**
	 * A null cache reports false; otherwise the result of save() is returned.
	 */
	private static JassValue saveGameCache(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CGameCache cache = object(arguments, 0);
		return BooleanJassValue.of((cache != null) && cache.save());
	}

	/**
	 * Network games return false and reload nothing. Otherwise the solo probe is noted before the
	 * reload. With no viewer the reload still runs and returns true.
	 */
	private JassValue reloadGameCaches(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		if ((this.viewer != null) && this.viewer.isNetworkGame()) {
			return BooleanJassValue.FALSE;
		}
		if (this.viewer != null) {
			this.viewer.noteSoloProbe();
		}
		CGameCache.reloadAllFromDisk();
		return BooleanJassValue.TRUE;
	}

	/**
	 * The new leaderboard gets a handle id from the simulation allocator. destroyLeaderboard
	 * releases it.
	 */
	private JassValue createLeaderboard(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		return new HandleJassValue(type, this.simulation.getHandleIdAllocator().assign(new CLeaderboard()));
	}

	private void clearLeaderboardDisplay() {
		this.ui.setLeaderboard(null);
	}

	/**
	 * Teardown order: hide, empty, detach from every player, clear the UI on the render side, then
	 * release the handle id last. A null leaderboard does nothing, and the native always returns
	 * no value.
	 */
	private JassValue destroyLeaderboard(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		if (leaderboard != null) {
			leaderboard.setDisplayed(false);
			leaderboard.clear();
			// Matches by identity, so every player mapped to this leaderboard is detached, not
			// only the first.
			this.playerLeaderboards.values().removeIf(value -> value == leaderboard);
			this.link
					.send(63, this::clearLeaderboardDisplay);
			this.simulation.getHandleIdAllocator().release(leaderboard);
		}
		return null;
	}

	private void showLeaderboard(final CLeaderboard leaderboard) {
		this.ui.setLeaderboard(leaderboard);
	}

	/**
	 * Argument 1 is the requested state. The UI is sent the state read back from the leaderboard,
	 * not the raw argument, and hiding sends null so nothing is shown.
	 */
	private void setLeaderboardDisplayed(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setDisplayed(bool(arguments, 1));
		final CLeaderboard displayed = leaderboard.isDisplayed() ? leaderboard : null;
		this.link.send(63, () -> this.showLeaderboard(displayed));
	}

	private static JassValue isLeaderboardDisplayed(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return BooleanJassValue.of((leaderboard != null) && leaderboard.isDisplayed());
	}

	/**
	 * A null leaderboard counts as 0 items.
	 */
	private static JassValue getLeaderboardItemCount(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return IntegerJassValue.of((leaderboard != null) ? leaderboard.getItemCount() : 0);
	}

	/**
	 * In these leaderboard helpers the leaderboard is passed in, and their own arguments start at
	 * index 1.
	 */
	private static void setLeaderboardSizeByItemCount(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setSizeByItemCount(integer(arguments, 1));
	}

	/**
	 * Label is argument 1 and value is argument 2, with no player stored as -1. A null mapped
	 * label is replaced by noneIfNull before storing.
	 */
	private void addLeaderboardItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		final CPlayer player = object(arguments, 3);
		leaderboard.addItem(noneIfNull(mapString(arguments, 1)), integer(arguments, 2),
				(player == null) ? -1 : player.getId());
	}

	private static void removeLeaderboardItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.removeItem(integer(arguments, 1));
	}

	/**
	 * A null player leaves the leaderboard unchanged.
	 */
	private static void removeLeaderboardPlayerItem(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		final CPlayer player = object(arguments, 1);
		if (player != null) {
			leaderboard.removePlayerItem(player.getId());
		}
	}

	private static void clearLeaderboard(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.clear();
	}

	private static void sortLeaderboardByValue(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByValue(bool(arguments, 1));
	}

	private static void sortLeaderboardByPlayer(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByPlayer(bool(arguments, 1));
	}

	private static void sortLeaderboardByLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.sortByLabel(bool(arguments, 1));
	}

	private static JassValue leaderboardHasPlayerItem(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		// False unless both leaderboard and player are non-null.
		return BooleanJassValue.of((leaderboard != null) && (player != null) && leaderboard.hasPlayerItem(player.getId()));
	}

	/**
	 * -1 when either the leaderboard or the player is null.
	 */
	private static JassValue getLeaderboardPlayerIndex(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		final CPlayer player = object(arguments, 1);
		return IntegerJassValue
				.of((leaderboard != null) && (player != null) ? leaderboard.getPlayerIndex(player.getId()) : -1);
	}

	private void setLeaderboardLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setLabel(mapString(arguments, 1));
	}

	/**
	 * A null leaderboard reads as the empty string.
	 */
	private static JassValue getLeaderboardLabel(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CLeaderboard leaderboard = object(arguments, 0);
		return new StringJassValue(leaderboard == null ? "" : leaderboard.getLabel());
	}

	/**
	 * Null player is ignored. A null leaderboard removes the player's assignment instead of
	 * storing null.
	 */
	private JassValue setPlayerLeaderboard(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = object(arguments, 0);
		final CLeaderboard leaderboard = object(arguments, 1);
		if (player != null) {
			if (leaderboard == null) {
				this.playerLeaderboards.remove(player.getId());
			}
			else {
				this.playerLeaderboards.put(player.getId(), leaderboard);
			}
		}
		return null;
	}

	/**
	 * With a null player or no assignment, the returned handle holds null.
	 */
	private JassValue getPlayerLeaderboard(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CPlayer player = object(arguments, 0);
		return new HandleJassValue(type,
				player == null ? null : this.playerLeaderboards.get(player.getId()));
	}

	private static void setLeaderboardLabelColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setLabelColor(color(arguments, 1));
	}

	private static void setLeaderboardValueColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setValueColor(color(arguments, 1));
	}

	private static void setLeaderboardStyle(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setStyle(bool(arguments, 1), bool(arguments, 2), bool(arguments, 3), bool(arguments, 4));
	}

	private static void setLeaderboardItemValue(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemValue(integer(arguments, 1), integer(arguments, 2));
	}

	private void setLeaderboardItemLabel(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		// Item index is argument 1. A null mapped label goes through noneIfNull, as in
		// addLeaderboardItem.
		leaderboard.setItemLabel(integer(arguments, 1), noneIfNull(mapString(arguments, 2)));
	}

	private static void setLeaderboardItemStyle(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemStyle(integer(arguments, 1), bool(arguments, 2), bool(arguments, 3),
				bool(arguments, 4));
	}

	private static void setLeaderboardItemLabelColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemLabelColor(integer(arguments, 1), color(arguments, 2));
	}

	private static void setLeaderboardItemValueColor(final CLeaderboard leaderboard, final List<JassValue> arguments) {
		leaderboard.setItemValueColor(integer(arguments, 1), color(arguments, 2));
	}

	private void pingMinimap(final float x, final float y, final float duration) {
		this.ui.pingMinimap(x, y, duration);
	}

	/**
	 * Values are copied into finals before queuing so the deferred ping does not depend on the
	 * argument list.
	 */
	private JassValue sendMinimapPing(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float x = real(arguments, 0);
		final float y = real(arguments, 1);
		final float duration = real(arguments, 2);
		this.link.send(63, () -> pingMinimap(x, y, duration));
		return null;
	}

	/**
	 * Colour components are passed through as given, with no range checks here.
	 */
	private JassValue pingMinimapWithStyle(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final float x = real(arguments, 0);
		final float y = real(arguments, 1);
		final float duration = real(arguments, 2);
		final int red = integer(arguments, 3);
		final int green = integer(arguments, 4);
		final int blue = integer(arguments, 5);
		final boolean extraReportDelay = bool(arguments, 6);
		this.link.send(63,
				() -> this.ui.pingMinimap(x, y, duration, red, green, blue, extraReportDelay));
		return null;
	}

	private void addUnitIndicator(final CUnit unit, final int showCommand, final int color,
			final int duration, final int indicatorId) {
		this.viewer.addIndicator(unit, showCommand, color, duration, indicatorId);
	}

	/**
	 * Nothing is queued for a null unit, and the remaining arguments are then not read.
	 */
	private JassValue addUnitIndicatorCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			final int showCommand = integer(arguments, 1);
			final int color = integer(arguments, 2);
			final int duration = integer(arguments, 3);
			final int indicatorId = integer(arguments, 4);
			this.link.send(63,
					() -> this.addUnitIndicator(unit, showCommand, color, duration, indicatorId));
		}
		return null;
	}

	private void addWidgetIndicator(final CWidget widget, final int showCommand, final int color,
			final int duration, final int indicatorId) {
		this.viewer.addIndicator(widget, showCommand, color, duration, indicatorId);
	}

	/**
	 * Same as addUnitIndicatorCommand, for any widget.
	 */
	private JassValue addWidgetIndicatorCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CWidget widget = object(arguments, 0);
		if (widget != null) {
			final int showCommand = integer(arguments, 1);
			final int color = integer(arguments, 2);
			final int duration = integer(arguments, 3);
			final int indicatorId = integer(arguments, 4);
			this.link.send(63,
					() -> this.addWidgetIndicator(widget, showCommand, color, duration, indicatorId));
		}
		return null;
	}

	private JassValue createPointMinimapIcon(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// Icon arguments after the two coordinates start at index 2.
		return newMinimapIcon(type, real(arguments, 0), real(arguments, 1), null, arguments, 2);
	}

	/**
	 * A null target places the icon at 0, 0. The remaining icon arguments start at index 1.
	 */
	private JassValue createMinimapIconAtTarget(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final AbilityPointTarget target = object(arguments, 0);
		final float x = target == null ? 0f : target.x;
		final float y = target == null ? 0f : target.y;
		return newMinimapIcon(type, x, y, null, arguments, 1);
	}

	/**
	 * With no unit no icon is made and a handle holding null is returned. Otherwise the unit is
	 * passed in and the coordinates are given as 0.
	 */
	private JassValue createMinimapIconForUnit(final HandleJassType type, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit == null) {
			return new HandleJassValue(type, null);
		}
		return newMinimapIcon(type, 0f, 0f, unit, arguments, 1);
	}

	private static JassValue setMinimapIconVisible(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			icon.setVisible(bool(arguments, 1));
		}
		return null;
	}

	private static JassValue setMinimapIconOrphanDestroy(final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			icon.setOrphanDestroy(bool(arguments, 1));
		}
		return null;
	}

	private void removeMinimapIcon(final ScriptMinimapIcon icon) {
		this.viewer.getScriptMinimapIcons().remove(icon);
	}

	/**
	 * Removal from the viewer's icon set is deferred to the render side. A null icon queues
	 * nothing.
	 */
	private JassValue destroyMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final ScriptMinimapIcon icon = object(arguments, 0);
		if (icon != null) {
			this.link.send(63, () -> removeMinimapIcon(icon));
		}
		return null;
	}

	private void applyAltMinimapIcon(final String iconPath) {
		this.viewer.setAltMinimapIcon(iconPath);
	}

	/**
	 * The path is forwarded as read, including null.
	 */
	private JassValue sendAltMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String iconPath = string(arguments, 0);
		this.link.send(63, () -> applyAltMinimapIcon(iconPath));
		return null;
	}

	private static JassValue setUnitUsesAltMinimapIcon(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = object(arguments, 0);
		if (unit != null) {
			unit.setUsesAltMinimapIcon(bool(arguments, 1));
		}
		return null;
	}

	private void registerStackedSound(final boolean channel, final float xPos, final float yPos,
			final CSound sound) {
		this.viewer.getStackedSounds().register(sound, channel, xPos, yPos);
	}

	/**
	 * Arguments are read on the calling thread and captured before rendering, so the callback
	 * never reads the argument list. A null sound does nothing.
	 */
	private JassValue renderSoundOn(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			final boolean channel = bool(arguments, 1);
			final float xPos = real(arguments, 2);
			final float yPos = real(arguments, 3);
			this.voices.render(sound,
					renderedSound -> registerStackedSound(channel, xPos, yPos, renderedSound));
		}
		return null;
	}

	private void unregisterStackedSound(final boolean channel, final float xPos, final float yPos,
			final CSound sound) {
		this.viewer.getStackedSounds().unregister(sound, channel, xPos, yPos);
	}

	/**
	 * Mirror of renderSoundOn that unregisters the rendered sound instead of registering it.
	 */
	private JassValue renderSoundOff(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			final boolean channel = bool(arguments, 1);
			final float xPos = real(arguments, 2);
			final float yPos = real(arguments, 3);
			this.voices.render(sound,
					renderedSound -> unregisterStackedSound(channel, xPos, yPos, renderedSound));
		}
		return null;
	}

	private void setCinematicAudio(final boolean enabled) {
		this.viewer.getSoundMixer().setCinematicAudio(enabled);
	}

	/**
	 * The mixer change is applied later on the render side, not during this call.
	 */
	private JassValue setCinematicAudioCommand(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final boolean enabled = bool(arguments, 0);
		this.link.send(63, () -> setCinematicAudio(enabled));
		return null;
	}

	private JassValue applySoundVoice(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CSound sound = object(arguments, 0);
		if (sound != null) {
			this.voices.apply(sound, appliedSound -> {
			});
		}
		return null;
	}

	private SoundLabelParams getSoundLabelParams(final String soundName) {
		return this.viewer.getSoundLabelParams(soundName);
	}

	private static void applySoundLabelParams(final SoundLabelParams params, final CSound sound) {
		params.applyTo(sound);
	}

	/**
	 * Sound name is argument 1. Cached params are looked up once, when the consumer is built, and
	 * the resolved value is captured. Later cache changes do not reach consumers already handed
	 * out.
	 */
	private Consumer soundLabelParamsConsumer(final List<JassValue> arguments) {
		final String soundName = string(arguments, 1);
		// Uses the cached params when present, otherwise resolves them on the render side.
		final SoundLabelParams params = this.viewer.cachedSoundLabelParams(soundName);
		final SoundLabelParams resolved = params != null ? params
				: (SoundLabelParams) this.link.onRender("SoundLabelParams", () -> getSoundLabelParams(soundName));
		return (Consumer<CSound>) sound -> applySoundLabelParams(resolved, sound);

	}

	private static void setSoundVolume(final int volume, final CSound sound) {
		sound.setVolume(volume);
	}

	/**
	 * Volume is argument 1, read once, and applied to each sound the consumer receives.
	 */
	private static Consumer soundVolumeConsumer(final List<JassValue> arguments) {
		final int volume = integer(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundVolume(volume, sound);
	}

	private static void setSoundPitch(final float pitch, final CSound sound) {
		sound.setPitch(pitch);
	}

	/**
	 * Pitch is argument 1, read once at creation.
	 */
	private static Consumer soundPitchConsumer(final List<JassValue> arguments) {
		final float pitch = real(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundPitch(pitch, sound);
	}

	private static void setSoundChannel(final int channel, final CSound sound) {
		sound.setChannel(channel);
	}

	/**
	 * Channel is argument 1, read once at creation.
	 */
	private static Consumer soundChannelConsumer(final List<JassValue> arguments) {
		final int channel = integer(arguments, 1);
		return (Consumer<CSound>) sound -> setSoundChannel(channel, sound);
	}

}
