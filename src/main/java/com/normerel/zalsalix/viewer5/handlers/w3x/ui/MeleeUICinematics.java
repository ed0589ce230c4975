/*
 * Runs the cinematic side of the melee UI. It builds and anchors the letterbox panel and its
 * borders, switches between the game interface and the cinematic panel with optional timed fades,
 * and shows a talking portrait with subtitles for each cinematic scene. State lives either here or
 * on the owning MeleeUI, reached through ui. createCinematicPanel has to run first, because it
 * creates the panel, the text frames and ui.cinematicPortrait that the other methods use.
 * showInterface sets a target and a fade rate, updateInterfaceFade moves the opacity each frame,
 * and applyInterfaceVisibility turns the result into frame visibility and alpha; setCinematicScene
 * records a Scene that advanceScene ages and that captureScene and restoreScene copy to and from
 * SavedInterfaceState.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.BackdropCornerFlags;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame2;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedInterfaceState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Cinematic component of {@link MeleeUI}.
 *
 * <p>Holds the cinematic-scene presentation state (cinematic panels, subtitles, portrait, scene
 * playback, game-interface visibility and fading) and the logic that drives it, addressing fields on
 * the owning {@link MeleeUI} via the {@code ui} reference.
 */
final class MeleeUICinematics {
		/**
		 * Asset-path prefixes that reforgedGraphicsTexture tries in this order; the first prefix
		 * whose .dds file exists in the data source is used.
		 */
		private static final String[] REFORGED_GRAPHICS_PACKAGES = { "_hd.w3mod\\", "_de.w3mod\\" };
		/** Horizontal offset of the speaker name from the portrait panel's right edge. */
		private static final float SPEAKER_X = 0.015f;
		/** Vertical offset of the speaker name from the portrait panel's top edge. */
		private static final float SPEAKER_Y = -0.035f;
		/**
		 * Offset of the centered speaker text above the bottom of the cinematic panel, in UI
		 * units; it is converted through GameUI.convertY before use.
		 */
		private static final float REFORGED_SUBTITLE_Y = 0.111f;
		/**
		 * Width given to the dialogue text in both subtitle layouts, in UI units; it is converted
		 * through GameUI.convertX.
		 */
		private static final float DIALOGUE_WIDTH = 0.6f;
		/**
		 * Vertical gap between the speaker line and the dialogue; anchorSubtitles negates it so
		 * the dialogue sits below the speaker.
		 */
		private static final float DIALOGUE_GAP = 0.004f;
		/**
		 * Horizontal offset of the portrait frames from the cinematic panel's bottom-left corner,
		 * used only when a reforged portrait frame was found.
		 */
		private static final float REFORGED_CINEMATIC_PORTRAIT_X = 0.028f;
		/**
		 * Vertical offset of the portrait frames from the cinematic panel's bottom-left corner,
		 * paired with the X offset above.
		 */
		private static final float REFORGED_CINEMATIC_PORTRAIT_Y = 0.031f;
		/**
		 * Used for both width and height, each converted on its own axis, so the portrait frames
		 * have the same UI-unit size in both directions.
		 */
		private static final float REFORGED_CINEMATIC_PORTRAIT_SIZE = 0.1f;

		/**
		 * Owning UI; every shared frame, flag and service this class touches is read or written
		 * through it.
		 */
		final MeleeUI ui;
		private StringFrame cinematicSpeakerText;
		private StringFrame cinematicDialogueText;
		/**
		 * Scene panel that CinematicPortrait shows when a talking head is set and hides when the
		 * sequence ends.
		 */
		private UIFrame cinematicScenePanel;
		/**
		 * Set by forceCinematicSubtitles; areSubtitlesShown ORs it with the user's subtitle
		 * option.
		 */
		private boolean subtitleDisplayOverride;
		/** When true, the cinematic border bars and background are hidden. */
		private boolean cinematicPanelsHidden;
		/**
		 * Scene currently playing, or null when there is none; advanceScene, captureScene and
		 * dialogueSoundStarted do nothing while it is null.
		 */
		private Scene scene;
		/**
		 * Set by styleCinematicPanel when a CinematicBorder texture loaded and the cover frame is
		 * a BackdropFrame; applyPortraitOption uses it to pick which of the two portrait covers to
		 * show.
		 */
		private boolean reforgedPortraitFrame;
		/**
		 * Target visibility from the last showInterface call; it already holds the end state while
		 * a fade is still running.
		 */
		private boolean interfaceShown = true;
		/**
		 * Current interface opacity, from 0 to 1; updateInterfaceFade moves it by
		 * interfaceFadeRate and snaps it to 0 or 1 when the fade ends.
		 */
		private float interfaceOpacity = 1.0f;
	    // Opacity change per second; 0 when not fading
		private float interfaceFadeRate = 0;
		/**
		 * True while the last setInterfaceAlpha call applied an alpha below 1, so a later call at
		 * full alpha restores the frames once and then stops touching them.
		 */
		private boolean interfaceAlphaChanged = false;

		public MeleeUICinematics(final MeleeUI ui) {
			this.ui = ui;
		}

		/**
		 * Places the speaker and dialogue text: left-aligned just past the portrait panel so they hug the
		 * portrait, or centered above the bottom of the cinematic panel when no portrait is shown.
		 */
		private void anchorSubtitles(final boolean leftAligned) {
			final StringFrame speaker = this.cinematicSpeakerText;
			final StringFrame dialogue = this.cinematicDialogueText;
			final UIFrame portraitFrame = this.ui.rootFrame.getFrameByName("CinematicPortraitCover", 0);
			final TextJustify justify = leftAligned ? TextJustify.LEFT : TextJustify.CENTER;
			this.cinematicSpeakerText.setJustifyH(justify);
			this.cinematicDialogueText.setJustifyH(justify);

			// Old anchors are cleared first so repeated calls replace the layout instead of
			// stacking more set points.
			speaker.clearFramePointAssignments();
			dialogue.clearFramePointAssignments();
			dialogue.setWidth(GameUI.convertX(this.ui.uiViewport, DIALOGUE_WIDTH));
			// Negative so that, in both layouts, the dialogue's top edge sits below the speaker's
			// bottom edge.
			final float gap = GameUI.convertY(this.ui.uiViewport, -DIALOGUE_GAP);
			if (leftAligned) {
				speaker.addSetPoint(new SetPoint(FramePoint.TOPLEFT, portraitFrame, FramePoint.TOPRIGHT,
						GameUI.convertX(this.ui.uiViewport, SPEAKER_X), GameUI.convertY(this.ui.uiViewport, SPEAKER_Y)));
				dialogue.addSetPoint(new SetPoint(FramePoint.TOPLEFT, speaker, FramePoint.BOTTOMLEFT, 0, gap));
			} else {
				speaker.addSetPoint(new SetPoint(FramePoint.TOP, this.ui.cinematicPanel, FramePoint.BOTTOM, 0,
						GameUI.convertY(this.ui.uiViewport, REFORGED_SUBTITLE_Y)));
				dialogue.addSetPoint(new SetPoint(FramePoint.TOP, speaker, FramePoint.BOTTOM, 0, gap));
			}
			// The speaker is positioned before the dialogue because the dialogue is anchored to
			// the speaker's edges.
			speaker.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
			dialogue.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
		}

		/**
		 * Ages the current scene by deltaTime. Only captureScene and restoreScene read elapsed, to
		 * save progress and to shorten the remaining durations.
		 */
		public void advanceScene(final float deltaTime) {
			if (this.scene != null) {
				this.scene.elapsed += deltaTime;
			}
		}

		/**
		 * Stretches the panel past the minimum world width to the full root width. With world
		 * width 1.0 and minimum 0.8, the inset is min(0, -0.1) = -0.1, so the panel extends 0.1
		 * beyond each side of the root and the borders get width 0.8 + 0.2 = 1.0; when the world
		 * is not wider than the minimum, the inset is 0.
		 */
		public void anchorCinematicPanel() {
			final float maxUiViewportInset = Math.min(0,
					(this.ui.uiViewport.getMinWorldWidth() - this.ui.uiViewport.getWorldWidth()) / 2);
			final float cinematicOverextendedWidth = this.ui.uiViewport.getMinWorldWidth() - (2 * maxUiViewportInset);
			final AbstractRenderableFrame cinematicPanelFrame = (AbstractRenderableFrame) this.ui.cinematicPanel;
			cinematicPanelFrame.clearFramePointAssignments();
			cinematicPanelFrame.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.ui.rootFrame,
					FramePoint.BOTTOMLEFT, maxUiViewportInset, 0));
			cinematicPanelFrame.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, this.ui.rootFrame, FramePoint.TOPRIGHT,
					-maxUiViewportInset, 0));

			// Both bottom border variants are anchored to the panel's bottom-left; a name the
			// layout does not resolve gives null and is skipped.
			final String[] bottomCinematicBorders = { "CinematicBottomBorder", "HDCinematicBackground" };
			for (final String borderName : bottomCinematicBorders) {
				final AbstractRenderableFrame border = (AbstractRenderableFrame) this.ui.rootFrame
						.getFrameByName(borderName, 0);
				if (border != null) {
					border.clearFramePointAssignments();
					border.setWidth(cinematicOverextendedWidth);
					border.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.ui.cinematicPanel,
							FramePoint.BOTTOMLEFT, 0, 0));
				}
			}
			final AbstractRenderableFrame topBorder = (AbstractRenderableFrame) this.ui.rootFrame
					.getFrameByName("CinematicTopBorder", 0);
			if (topBorder != null) {
				topBorder.clearFramePointAssignments();
				topBorder.setWidth(cinematicOverextendedWidth);
				topBorder.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this.ui.cinematicPanel, FramePoint.TOPLEFT, 0, 0));
			}

			// Recomputes the panel's bounds from the set points just added.
			cinematicPanelFrame.positionBounds(this.ui.rootFrame, this.ui.uiViewport);
		}

		/**
		 * Copies the scene into state, saving the color as its handle id, or -1 when the color is
		 * null. When no scene is playing, state is left untouched, including sceneActive.
		 */
		public void captureScene(final SavedInterfaceState state) {
			if (this.scene != null) {
				state.sceneActive = true;
				state.sceneUnitId = this.scene.portraitUnitId;
				state.sceneColor = this.scene.color == null ? -1 : this.scene.color.getHandleId();
				state.sceneSpeaker = this.scene.speakerTitle;
				state.sceneText = this.scene.text;
				state.sceneDuration = this.scene.sceneDuration;
				state.sceneVoiceover = this.scene.voiceoverDuration;
				state.sceneElapsed = this.scene.elapsed;
			}
		}

		/**
		 * The reforgedCinematics flag is set first because styleCinematicPanel reads it. The text
		 * frames are looked up before styleCinematicPanel, whose applyPortraitOption calls
		 * anchorSubtitles on them.
		 */
		public void createCinematicPanel() {
			this.ui.reforgedCinematics = this.ui.war3MapViewer.isReforgedGraphics();
			if (!this.ui.reforgedCinematics) {
				// The panel background texture is optional here; don't report it as missing.
				this.ui.rootFrame.expectMissingTexture("CinematicPanelBackground");
			}
			this.ui.cinematicPanel = this.ui.rootFrame.createFrame("CinematicPanel", this.ui.rootFrame, 0, 0);
			this.ui.cinematicPanel.setVisible(false);
			this.cinematicSpeakerText = (StringFrame) this.ui.rootFrame.getFrameByName("CinematicSpeakerText", 0);
			this.ui.rootFrame.setText(this.cinematicSpeakerText, "");
			this.cinematicDialogueText = (StringFrame) this.ui.rootFrame.getFrameByName("CinematicDialogueText", 0);
			this.ui.rootFrame.setText(this.cinematicDialogueText, "");
			this.cinematicScenePanel = this.ui.rootFrame.getFrameByName("CinematicScenePanel", 0);
			final SpriteFrame2 portraitSprite = (SpriteFrame2) this.ui.rootFrame.getFrameByName("CinematicPortrait",
					0);
			// The portrait wrapper has to exist before setCinematicScene or endCinematicScene run,
			// since both call it directly.
			this.ui.cinematicPortrait = new CinematicPortrait(portraitSprite, this.cinematicScenePanel);
			styleCinematicPanel();
			anchorCinematicPanel();
			this.ui.infoPanel.positionPortrait();
			// Attach a solid-black underlay behind each border that mirrors the border's render bounds.
			final Texture black = this.ui.rootFrame.loadTexture("Textures\\Black32.blp");
			// Each underlay is inserted at the border's index in its parent's child list, which
			// puts it before the border. This happens only when the black texture loaded, the
			// border is a BackdropFrame and its parent is an AbstractUIFrame.
			for (final String borderName : new String[] { "CinematicTopBorder", "CinematicBottomBorder" }) {
				final UIFrame border = this.ui.rootFrame.getFrameByName(borderName, 0);
				if ((black != null) && (border instanceof BackdropFrame)
						&& (border.getParent() instanceof AbstractUIFrame)) {
					final AbstractUIFrame parent = (AbstractUIFrame) border.getParent();
					parent.add(parent.getChildFrames().indexOf(border),
							new LetterboxUnderlay((BackdropFrame) border, black, parent));
				}
			}
		}

		/**
		 * When control is disabled, this clears drag, submenu, active-command, mouse-down, hover
		 * and drag-preview state so no half-finished input carries over. Enabling only restores
		 * the flag and the cursor.
		 */
		public void enableUserControl(final boolean enable) {
			this.ui.userControlEnabled = enable;
			this.ui.cursorFrame.setVisible(enable);
			if (!enable) {
				this.ui.allowDrag = false;
				this.ui.subMenuOrderIdStack.clear();
				this.ui.activeCommandUnit = null;
				this.ui.activeCommand = null;
				this.ui.activeCommandOrderId = -1;
				this.ui.mouseDownUIFrame = null;
				this.ui.war3MapViewer.clearUnitMouseOverHighlight();
				this.ui.dragSelectPreviewUnits.clear();
				this.ui.mouseOverUnit = null;
			}
		}

		/**
		 * Reapplies visibility at once, because the flag is combined with interfaceShown and with
		 * any fade in progress.
		 */
		public void enableUserUI(final boolean enable) {
			this.ui.userUIEnabled = enable;
			applyInterfaceVisibility();
		}

		/** A dialogue sound of that length started: the speaker of the scene that shows talks along. */
		public void dialogueSoundStarted(final float seconds) {
			if (this.scene != null) {
				// The talk time is just the given seconds, because no UnitSound is passed.
				this.ui.cinematicPortrait.talk(null, seconds);
			}
		}

		/**
		 * Clears the scene and hides the scene panel through endCinematicSequence. It then blanks
		 * both text frames, unlocks the main portrait's face and reselects the selected unit so
		 * the main portrait shows it again.
		 */
		public void endCinematicScene() {
			this.scene = null;
			this.ui.cinematicPortrait.endCinematicSequence();
			this.ui.rootFrame.setText(this.cinematicSpeakerText, "");
			this.ui.rootFrame.setText(this.cinematicDialogueText, "");
			// Release the main portrait's face lock and reselect the selected unit.
			this.ui.portrait.faceLockTime = 0L;
			this.ui.input.selectUnit(this.ui.selectedUnit);
		}

		public void forceCinematicSubtitles(final boolean forceSubtitlesOn) {
			this.subtitleDisplayOverride = forceSubtitlesOn;
		}

		/**
		 * Returns the cinematic filter of the owning UI.
		 */
		public CineFilter getCineFilter() {
			return this.ui.cineFilter;
		}

		/**
		 * While fading, returns the current opacity, or 0 if the user UI is disabled, so an
		 * opacity of 0.4 gives 0.4. Otherwise it returns 1 when the interface is shown and 0 when
		 * it is not.
		 */
		public float getGameInterfaceAlpha() {
			return isInterfaceFading() ? (this.ui.userUIEnabled ? this.interfaceOpacity : 0) : this.interfaceShown ? 1 : 0;
		}

		/**
		 * The panel is restyled only when the flag changes, because styling may load textures and
		 * build a new gradient texture.
		 */
		public void hideCinematicPanels(final boolean hidden) {
			if (this.cinematicPanelsHidden != hidden) {
				this.cinematicPanelsHidden = hidden;
				styleCinematicPanel();
			}
		}

		public boolean isCinematicPanelsHidden() {
			return this.cinematicPanelsHidden;
		}

		public boolean isInterfaceFading() {
			return this.interfaceFadeRate != 0;
		}

		public boolean isInterfaceShown() {
			return this.interfaceShown;
		}

		/**
		 * Whether the game interface should be dimmed because a script dialog is onscreen: the script dialog
		 * is shown and the interface is shown and not fading.
		 */
		public boolean isScriptDialogDim() {
			return this.ui.isScriptDialogShown() && !isInterfaceFading() && this.interfaceShown;
		}

		public boolean isSubtitleDisplayOverride() {
			return this.subtitleDisplayOverride;
		}

		/**
		 * Example: duration 10, voiceover 6 and elapsed 7 give remaining values 3 and 0. The
		 * method returns early if the color index is unknown, or if the panel is hidden and no
		 * scene time is left.
		 */
		public void restoreScene(final SavedInterfaceState state) {
			if (!state.sceneActive) {
				return;
			}
			final CPlayerColor color = CPlayerColor.getColorByIndex(state.sceneColor);
			final float remainingDuration = Math.max(0f, state.sceneDuration - state.sceneElapsed);
			final float remainingVoiceover = Math.max(0f, state.sceneVoiceover - state.sceneElapsed);
			if ((color == null) || !(this.ui.cinematicPanel.isVisible() || (remainingDuration > 0))) {
				return;
			}
			// Replay the scene with its remaining durations, then restore the full scene record and its
			// elapsed time.
			setCinematicScene(state.sceneUnitId, color, state.sceneSpeaker, state.sceneText, remainingDuration,
					remainingVoiceover);
			// setCinematicScene stored a Scene built from the shortened durations; it is replaced
			// so a later capture saves the original totals together with the true elapsed time.
			this.scene = new Scene(state.sceneUnitId, color, state.sceneSpeaker, state.sceneText, state.sceneDuration,
					state.sceneVoiceover);
			this.scene.elapsed = state.sceneElapsed;
		}

		/**
		 * There are two paths. While the cinematic panel is visible, the cinematic portrait and
		 * subtitle frames show the scene and the method returns. Otherwise the main portrait
		 * talks, if the unit type is known, and the text may go to the game message log. color is
		 * dereferenced whenever a portrait is set, so callers pass a non-null color.
		 */
		public void setCinematicScene(final int portraitUnitId, final CPlayerColor color, final String speakerTitle,
				final String text, final float sceneDuration, final float voiceoverDuration) {
			this.scene = new Scene(portraitUnitId, color, speakerTitle, text, sceneDuration, voiceoverDuration);
			// The portrait model and animation tags come from the unit type's data.
			final RenderUnitType unitType = this.ui.war3MapViewer.getUnitTypeData(new War3ID(portraitUnitId));
			if (this.ui.cinematicPanel.isVisible()) {
				applyPortraitOption();
				this.ui.rootFrame.setText(this.cinematicSpeakerText, speakerTitle);
				this.ui.rootFrame.setText(this.cinematicDialogueText, areSubtitlesShown() ? text : "");
				// With no unit-type data, a null model and an empty tag set are passed, so the
				// panel still shows.
				this.ui.cinematicPortrait.setCinematicTalkingHead(
						unitType == null ? null : unitType.getPortraitModel(), color.getHandleId(),
						unitType == null ? SequenceUtils.EMPTY : unitType.getRequiredAnimationNames(), sceneDuration);
				// Talk for the voiceover duration.
				this.ui.cinematicPortrait.talk(null, voiceoverDuration);
				// The lip sync follows the cinematic portrait's model instance.
				this.ui.lipSync().sceneStarted(this.ui.cinematicPortrait::getInstance);
				return;
			} else if (unitType != null) {
				this.ui.portrait.setCinematicTalkingHead(unitType.getPortraitModel(), color.getHandleId(),
						unitType.getRequiredAnimationNames(), sceneDuration, null, voiceoverDuration);
				// The lip sync reads the main portrait's instance through a method reference, so
				// it picks up whatever instance is current at each call.
				this.ui.lipSync().sceneStarted(this::getPortraitModelInstance);
			}
			if (areSubtitlesShown()) {
				// The speaker title is wrapped in the color markup shown, and the message stays
				// for the full scene duration.
				this.ui.messages.showGameMessage("|Cffffcc00" + speakerTitle + "|r: " + text, sceneDuration);
			}
		}

		/**
		 * Example: with opacity 1, hiding over 2 seconds gives a rate of (0 - 1) / 2 = -0.5 per
		 * second. A duration of zero or less, or an opacity already at the target, applies the
		 * change at once with no fade.
		 */
		public void showInterface(final boolean show, final float duration) {
			this.interfaceShown = show;
			final float targetOpacity = show ? 1.0f : 0.0f;
			if ((duration <= 0) || (this.interfaceOpacity == targetOpacity)) {
				this.interfaceOpacity = targetOpacity;
				this.interfaceFadeRate = 0;
				applyInterfaceVisibility();
				return;
			}
			this.interfaceFadeRate = (targetOpacity - this.interfaceOpacity) / duration;
			applyInterfaceVisibility();
		}

		/**
		 * Works only while the cinematic panel is visible. It raises the player end-cinematic
		 * event and returns whether it did so.
		 */
		public boolean skipCinematic() {
			if (!this.ui.cinematicPanel.isVisible()) {
				return false;
			}
			this.ui.unitOrderListener.issueGuiPlayerEvent(JassGameEventsWar3.EVENT_PLAYER_END_CINEMATIC.getEventId());
			return true;
		}

		/**
		 * Example: rate -0.5, deltaTime 0.1 and opacity 1 give 0.95, so the interface alpha is
		 * 0.95 and the cinematic alpha is 0.05. Once the opacity passes the bound in the fade's
		 * direction, it snaps to 1 or 0 according to interfaceShown.
		 */
		public void updateInterfaceFade(final float deltaTime) {
			if (this.interfaceFadeRate == 0) {
				return;
			}
			this.interfaceOpacity += this.interfaceFadeRate * deltaTime;
			final boolean done = (this.interfaceFadeRate > 0) ? (this.interfaceOpacity >= 1)
					: (this.interfaceOpacity <= 0);
			if (!done) {
				setInterfaceAlpha(getGameInterfaceAlpha(), 1 - this.interfaceOpacity);
				return;
			}
			this.interfaceOpacity = this.interfaceShown ? 1.0f : 0.0f;
			this.interfaceFadeRate = 0;
			applyInterfaceVisibility();
		}

		/**
		 * The command buttons are hidden whenever a replay panel exists, and the replay panel
		 * takes their visibility instead; a null hero bar is skipped.
		 */
		public void updateInterfaceVisibility(final boolean visible) {
			this.ui.consoleUI.setVisible(visible);
			this.ui.resourceBar.setVisible(visible);
			this.ui.timeIndicator.setVisible(visible);
			this.ui.meleeUIMinimap.setVisible(visible);
			this.ui.minimapButtonBar.setVisible(visible);
			this.ui.smashSimpleInfoPanel.setVisible(visible);
			this.ui.smashCommandButtons.setVisible(visible && (this.ui.replayPanel == null));
			if (this.ui.replayPanel != null) {
				this.ui.replayPanel.setVisible(visible);
			}
			this.ui.upperButtonBar.setVisible(visible);

			if (this.ui.heroBar != null) {
				this.ui.heroBar.setVisible(visible);
			}
			// Show the cinematic panel only while the interface is concealed.
			this.ui.cinematicPanel.setVisible(!visible);

			this.ui.infoPanel.positionPortrait();
			this.ui.updateWorldFrameViewport();
		}

		/**
		 * While fading, the interface (if the user UI is enabled) and the cinematic panel are both
		 * visible so they can crossfade. Otherwise only one of them shows and both alphas go back
		 * to 1. The portrait and world viewport are recomputed after the panel's final visibility
		 * is set, which may differ from the one updateInterfaceVisibility chose.
		 */
		private void applyInterfaceVisibility() {
			if (isInterfaceFading()) {
				updateInterfaceVisibility(this.ui.userUIEnabled);
				this.ui.cinematicPanel.setVisible(true);
				setInterfaceAlpha(getGameInterfaceAlpha(), 1 - this.interfaceOpacity);
			} else {
				updateInterfaceVisibility(this.interfaceShown && this.ui.userUIEnabled);
				this.ui.cinematicPanel.setVisible(!this.interfaceShown);
				setInterfaceAlpha(1, 1);
			}
			this.ui.infoPanel.positionPortrait();
			this.ui.updateWorldFrameViewport();
		}

		/**
		 * Applies the cinematic portrait option to the portrait frames and the reforged background, then
		 * re-anchors the subtitles next to the portrait or centered when no portrait is shown.
		 */
		private void applyPortraitOption() {
			// Outside reforged mode the portrait is always enabled; in reforged mode the user's
			// cinematic-portrait option decides.
			final boolean portraitEnabled = !this.ui.reforgedCinematics || GameOptions.get().isCinematicPortraits();
			setFrameVisible("CinematicPortraitContainer", portraitEnabled);
			// These two lines keep exactly one portrait cover visible, according to reforged mode
			// and whether a reforged portrait frame was found.
			setFrameVisible("CinematicPortraitCover", !this.ui.reforgedCinematics || !this.reforgedPortraitFrame);
			setFrameVisible("HDCinematicPortraitCover", this.ui.reforgedCinematics && this.reforgedPortraitFrame);
			if (this.ui.reforgedCinematics) {
				setFrameVisible("HDCinematicBackground", portraitEnabled && !this.cinematicPanelsHidden);
			}
			anchorSubtitles(portraitEnabled);
		}

		/**
		 * Whether cinematic subtitles/speaker text should be displayed, given the global cinematic-subtitle forcing
		 * and the user's subtitle option. A forced override takes precedence over the user option.
		 */
		private boolean areSubtitlesShown() {
			return this.subtitleDisplayOverride || GameOptions.get().isSubtitles();
		}

		/**
		 * Builds a 256x32 black texture whose alpha falls across x from 1 to 0.03 (1 - 0.97) and
		 * is scaled by sqrt(y / 31) along y. Example: x = 0, y = 8 gives sqrt(8 / 31), about 0.51,
		 * and row 0 is fully transparent. Blending is turned off so drawPixel stores the alpha as
		 * given.
		 */
		private static Texture createCinematicGradient() {
			final Pixmap pixmap = new Pixmap(256, 32, Pixmap.Format.RGBA8888);
			pixmap.setBlending(Blending.None);
			for (int y = 0; y < 32; y++) {
				final float vertical = (float) Math.sqrt(y / (float) (32 - 1));
				for (int x = 0; x < 256; x++) {
					final float alpha = (1 - (x / (float) (256 - 1) * 0.97f)) * vertical;
					pixmap.drawPixel(x, y, Color.rgba8888(0, 0, 0, alpha));
				}
			}
			final Texture texture = new Texture(pixmap);
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			pixmap.dispose();
			return texture;
		}

		/**
		 * Only renderable frames get a render alpha, but model alpha is pushed down the whole
		 * child tree; a null frame fails both instanceof checks and does nothing.
		 */
		private static void fadeFrame(final UIFrame frame, final float alpha) {
			if (frame instanceof AbstractRenderableFrame) {
				((AbstractRenderableFrame) frame).setRenderAlpha(alpha);
			}
			fadeFrameModels(frame, alpha);
		}

		/**
		 * Recurses through every child so sprite models nested anywhere under the frame take the
		 * same alpha.
		 */
		private static void fadeFrameModels(final UIFrame frame, final float alpha) {
			if (frame instanceof SpriteFrame) {
				((SpriteFrame) frame).setModelAlpha(alpha);
			} else if (frame instanceof SpriteFrame2) {
				((SpriteFrame2) frame).setModelAlpha(alpha);
			}
			if (frame instanceof AbstractUIFrame) {
				for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
					fadeFrameModels(child, alpha);
				}
			}
		}

		/**
		 * May return null; callers such as setInterfaceAlpha check it before use.
		 */
		private MdxComplexInstance getPortraitModelInstance() {
			return this.ui.portrait.modelInstance;
		}

		/**
		 * Swaps the skin path's extension for .dds and tries each package prefix. For example,
		 * UI\Foo.blp becomes UI\Foo.dds and is looked up under the first prefix, then the second.
		 * A path with no dot just gets .dds appended, and a null or empty skin field gives null.
		 */
		private Texture reforgedGraphicsTexture(final String skinKey) {
			final String path = this.ui.rootFrame.getSkinField(skinKey);
			if ((path == null) || path.isEmpty()) {
				return null;
			}
			final int dot = path.lastIndexOf('.');
			final String ddsPath = (dot == -1 ? path : path.substring(0, dot)) + ".dds";
			for (final String packagePrefix : REFORGED_GRAPHICS_PACKAGES) {
				final String assetPath = packagePrefix + ddsPath;
				if (this.ui.war3MapViewer.dataSource.has(assetPath)) {
					return this.ui.rootFrame.loadTexture(assetPath);
				}
			}
			return null;
		}

		private void setFrameVisible(final String name, final boolean visible) {
			final UIFrame frame = this.ui.rootFrame.getFrameByName(name, 0);
			if (frame != null) {
				frame.setVisible(visible);
			}
		}

		/**
		 * Does nothing when both alphas are 1 and the last call also left everything at full
		 * alpha. A call at (1, 1) after a fade restores the frames once and clears the flag. The
		 * main portrait's vertex alpha follows the interface alpha.
		 */
		private void setInterfaceAlpha(final float interfaceAlpha, final float cinematicAlpha) {
			if (this.interfaceAlphaChanged || (interfaceAlpha < 1) || (cinematicAlpha < 1)) {
				this.interfaceAlphaChanged = (interfaceAlpha < 1) || (cinematicAlpha < 1);
				for (final UIFrame frame : Arrays.asList(this.ui.consoleUI, this.ui.resourceBar, this.ui.timeIndicator,
						this.ui.minimapButtonBar, this.ui.smashSimpleInfoPanel, this.ui.smashCommandButtons,
						this.ui.upperButtonBar, this.ui.heroBar)) {
					fadeFrame(frame, interfaceAlpha);
				}
				fadeFrame(this.ui.cinematicPanel, cinematicAlpha);
				final MdxComplexInstance portraitInstance = getPortraitModelInstance();
				if (portraitInstance != null) {
					portraitInstance.setVertexAlpha(interfaceAlpha);
				}
			}
		}

		/**
		 * The classic borders show only outside reforged mode and while the panels are not hidden.
		 * In reforged mode the background uses the skin's reforged asset, or a generated gradient
		 * when none exists. Both paths end with one applyPortraitOption call, which in reforged
		 * mode comes after reforgedPortraitFrame is updated, because it reads that flag.
		 */
		private void styleCinematicPanel() {
			final boolean reforged = this.ui.reforgedCinematics;
			setFrameVisible("CinematicTopBorder", !reforged && !this.cinematicPanelsHidden);
			setFrameVisible("CinematicBottomBorder", !reforged && !this.cinematicPanelsHidden);
			final UIFrame cinematicBackground = this.ui.rootFrame.getFrameByName("HDCinematicBackground", 0);
			final UIFrame portraitCover = this.ui.rootFrame.getFrameByName("HDCinematicPortraitCover", 0);
			if (!reforged || this.cinematicPanelsHidden) {
				setFrameVisible("HDCinematicBackground", false);
			}
			if (reforged) {
				if ((cinematicBackground instanceof BackdropFrame) && !this.cinematicPanelsHidden) {
					Texture backdrop = reforgedGraphicsTexture("CinematicPanelBackground");
					if (backdrop == null) {
						// No reforged panel background asset; fall back to a generated gradient.
						this.ui.cinematicGradientTexture = createCinematicGradient();
						backdrop = this.ui.cinematicGradientTexture;
					}
					((BackdropFrame) cinematicBackground).setBackground(backdrop);
					cinematicBackground.setVisible(true);
				}
				final Texture portraitBackdrop = reforgedGraphicsTexture("CinematicBorder");
				this.reforgedPortraitFrame = (portraitBackdrop != null) && (portraitCover instanceof BackdropFrame);
				applyPortraitOption();
				if (this.reforgedPortraitFrame) {
					((BackdropFrame) portraitCover).setBackground(portraitBackdrop);
					for (final String portraitFrameName : new String[] { "CinematicPortraitBackground",
							"CinematicPortrait" }) {
						final AbstractRenderableFrame portraitFrame = (AbstractRenderableFrame) this.ui.rootFrame
								.getFrameByName(portraitFrameName, 0);
						if (portraitFrame != null) {
							// The portrait frames are re-anchored to the panel's bottom-left at a
							// fixed square size, replacing their layout positions.
							portraitFrame.clearFramePointAssignments();
							portraitFrame.setWidth(GameUI.convertX(this.ui.uiViewport, REFORGED_CINEMATIC_PORTRAIT_SIZE));
							portraitFrame.setHeight(GameUI.convertY(this.ui.uiViewport, REFORGED_CINEMATIC_PORTRAIT_SIZE));
							portraitFrame.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, this.ui.cinematicPanel,
									FramePoint.BOTTOMLEFT,
									GameUI.convertX(this.ui.uiViewport, REFORGED_CINEMATIC_PORTRAIT_X),
									GameUI.convertY(this.ui.uiViewport, REFORGED_CINEMATIC_PORTRAIT_Y)));
						}
					}
				}
				return;
			}
			applyPortraitOption();
		}

		/**
		 * Record of the scene now playing. Everything except elapsed is fixed at construction,
		 * which lets restoreScene rebuild it with the full durations.
		 */
		private static final class Scene {
			final int portraitUnitId;
			final CPlayerColor color;
			final String speakerTitle;
			final String text;
			final float sceneDuration;
			final float voiceoverDuration;
			float elapsed;

			public Scene(final int portraitUnitId, final CPlayerColor color, final String speakerTitle,
					final String text, final float sceneDuration, final float voiceoverDuration) {
				this.portraitUnitId = portraitUnitId;
				this.color = color;
				this.speakerTitle = speakerTitle;
				this.text = text;
				this.sceneDuration = sceneDuration;
				this.voiceoverDuration = voiceoverDuration;
			}
		}

		/**
		 * Draws a black rectangle over the border's render bounds. It is trimmed by a quarter of
		 * the corner size on each edge whose B or T corner flag is set. Example: height 0.05,
		 * corner size 0.04 and both flags give a clip of 0.01 and a rectangle 0.03 high. Nothing
		 * is drawn when the border is hidden or the trimmed height is not positive.
		 */
		private static final class LetterboxUnderlay extends AbstractUIFrame {
			private final BackdropFrame border;
			private final Texture black;

			public LetterboxUnderlay(final BackdropFrame border, final Texture black, final UIFrame parent) {
				super(border.getName() + "Underlay", parent);
				this.border = border;
				this.black = black;
			}

			@Override
			public void internalRender(final SpriteBatch batch, final BitmapFont font, final GlyphLayout layout) {
				if (this.border.isVisible()) {
					final Rectangle bounds = this.border.getRenderBounds();
					final float clip = this.border.getCornerSize() / 4f;
					final float bottom = bounds.y
							+ (this.border.hasCornerFlag(BackdropCornerFlags.B) ? clip : 0);
					final float top = bounds.y + bounds.height - (this.border.hasCornerFlag(BackdropCornerFlags.T) ? clip : 0);
					if (top > bottom) {
						batch.draw(this.black, bounds.x, bottom, bounds.width, top - bottom);
					}
				}
			}
		}

		/**
		 * Times the talking head in milliseconds. talk sets how long the talk animation loops,
		 * update advances the clock and falls back to the idle portrait animation, and once the
		 * clock passes the show duration the scene panel is hidden.
		 */
		static final class CinematicPortrait {
			private final SpriteFrame2 cinematicPortrait;
			private final UIFrame cinematicScenePanel;
			/**
			 * Reused on each call to build the tag set passed to setSequence.
			 */
			private final EnumSet<SecondaryTag> recycleSet = EnumSet.noneOf(SecondaryTag.class);
			/**
			 * Animation tags from the unit type; these become empty when the sequence ends.
			 */
			private EnumSet<SecondaryTag> secondaryTags;
			/**
			 * Milliseconds the talk animation should keep looping; 0 means no talk is pending.
			 */
			private long portraitTargetDuration = 0;
			private long portraitCurrentDuration = 0;
			/**
			 * Starts at -1, so before any talking head is set, a clock of 0 already counts as past
			 * the show time and update ends the sequence.
			 */
			private long portraitShowDuration = -1;

			public CinematicPortrait(final SpriteFrame2 cinematicPortrait, final UIFrame cinematicScenePanel) {
				this.cinematicPortrait = cinematicPortrait;
				this.cinematicScenePanel = cinematicScenePanel;
				this.secondaryTags = SequenceUtils.EMPTY;
			}

			private boolean isResetNeeded() {
				return this.portraitCurrentDuration > this.portraitShowDuration;
			}

			public void endCinematicSequence() {
				this.secondaryTags = SequenceUtils.EMPTY;
				this.cinematicScenePanel.setVisible(false);
			}

			public MdxComplexInstance getInstance() {
				return this.cinematicPortrait.getInstance();
			}

			/**
			 * Example: a show duration of 4.5 seconds is stored as 4500 ms. The clock itself is
			 * reset only by talk.
			 */
			public void setCinematicTalkingHead(final MdxModel portraitModel, final int colorId,
					final EnumSet<SecondaryTag> secondaryTags, final float showDuration) {
				this.cinematicScenePanel.setVisible(true);
				this.portraitShowDuration = (long) (showDuration * 1000.0f);
				this.secondaryTags = secondaryTags;

				this.cinematicPortrait.setModel(portraitModel);
				this.cinematicPortrait.setTeamColor(colorId);
			}

			/**
			 * Adds TALK to the unit's tags and sets the target to the sound's last duration plus
			 * the voiceover, both in ms; a null sound with 3.2 seconds gives 3200. If no PORTRAIT
			 * sequence matches, setSequence returns null and STAND is tried.
			 */
			public void talk(final UnitSound sound, final float voiceoverDuration) {
				this.recycleSet.clear();
				this.recycleSet.addAll(this.secondaryTags);
				this.recycleSet.add(SecondaryTag.TALK);

				final long soundDuration;
				if (sound != null) {
					soundDuration = this.portraitTargetDuration = (long) (sound.getLastPlayedDuration()
							* 1000.0f);
				} else {
					this.portraitTargetDuration = soundDuration = 0;
				}
				this.portraitTargetDuration = soundDuration + (long) (voiceoverDuration * 1000.0f);
				this.portraitCurrentDuration = 0;
				if (this.cinematicPortrait.setSequence(PrimaryTag.PORTRAIT, this.recycleSet) == null) {
					this.cinematicPortrait.setSequence(PrimaryTag.STAND, this.recycleSet);
				}
			}

			/**
			 * Example: with a 4500 ms show time and a 3200 ms talk, the talk loops until the clock
			 * reaches 3200. It is then marked ended and set to stop looping, and the idle PORTRAIT
			 * or STAND sequence without TALK is picked. On the first update after the clock passes
			 * 4500, the scene panel is hidden.
			 */
			public void update(final float deltaTime) {
				if (isResetNeeded()) {
					endCinematicSequence();
					return;
				}
				this.portraitCurrentDuration = (long) ((deltaTime * 1000.0f) + this.portraitCurrentDuration);
				if (this.portraitTargetDuration != 0) {
					if (this.portraitCurrentDuration < this.portraitTargetDuration) {
						this.cinematicPortrait.setSequenceLoopMode(SequenceLoopMode.ALWAYS_LOOP);
					} else {
						this.cinematicPortrait.setSequenceEnded(true);
						this.cinematicPortrait.setSequenceLoopMode(SequenceLoopMode.NEVER_LOOP);
						this.portraitTargetDuration = 0;
					}
				}

				if (this.cinematicPortrait.isSequenceEnded()) {
					this.recycleSet.clear();
					this.recycleSet.addAll(this.secondaryTags);
					if (this.cinematicPortrait.setSequence(PrimaryTag.PORTRAIT, this.recycleSet) == null) {
						this.cinematicPortrait.setSequence(PrimaryTag.STAND, this.recycleSet);
					}
				}
			}
		}
	}
