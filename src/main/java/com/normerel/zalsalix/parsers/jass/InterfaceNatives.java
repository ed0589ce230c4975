/*
 * Registers the script-callable natives for floating text tags, preload recording and replay,
 * on-screen messages, cinematic scenes and other interface controls. register() runs three
 * registration methods, and each binds native names to lambdas or static methods through the
 * native manager. Handlers read their arguments with the visitor singletons and skip the work when
 * a handle argument is null. Most UI effects are passed as callbacks to link.send rather than run
 * directly. Preload recording shares the preloadGenLines field: PreloadGenStart creates it,
 * Preload appends to it, PreloadStart, PreloadEnd and PreloadGenClear empty it, and PreloadGenEnd
 * writes it out and sets it back to null.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.Bounds;
import com.normerel.zalsalix.viewer5.handlers.w3x.TextTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.TextTagConfigType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text tag, preload, message and interface natives.
 */
final class InterfaceNatives extends CommonNatives {
	/**
	 * Upper bound on the characters kept for each recorded Preload line; a 300-character argument
	 * is stored as its first 259 characters.
	 */
	private static final int PRELOAD_LINE_LIMIT = 259;
	/**
	 * Matches one bracketed tag: "[", an optional "/", an optional straight or curly double quote,
	 * a letter, then any non-bracket characters up to "]". "[Smile]" and "[/Smile]" match, but
	 * "[3]" does not because a digit is not a letter.
	 */
	private static final Pattern DIALOGUE_ANIMATION_TAG =
		Pattern.compile("\\[/?[\"\u201C\u201D]?\\p{L}[^\\[\\]]*\\]");
	/**
	 * Recorded Preload arguments; null means no recording is active, so every user checks for null
	 * before touching it.
	 */
	List<String> preloadGenLines;

	public InterfaceNatives(Jass2.CommonEnvironment env) {
		super(env);
	}

	/**
	 * Empties the list but keeps it, so an active recording continues with no lines; does nothing
	 * when not recording.
	 */
	private void clearPreloadGenLines() {
		if (this.preloadGenLines != null) {
			this.preloadGenLines.clear();
		}
	}

	/**
	 * Reads the string argument at index, allowing null, and maps it through the game UI's
	 * trigger-string lookup before it is displayed.
	 */
	private String displayedText(List<JassValue> args, int index) {
		return this.gameUI.getDisplayedTrigStr(nullable(args, index, StringJassValueVisitor.getInstance()));
	}

	/**
	 * Message and interface natives; none of them returns a value, so each lambda returns null.
	 */
	private void registerMessagesAndInterface() {
		this.jassProgramVisitor.getJassNativeManager().createNative("EnableUserUI", (args, globalScope, triggerScope) -> {
			final boolean enable = args.get(0).visit(BooleanJassValueVisitor.getInstance());
			this.link.send(63,() -> this.meleeUI.enableUserUI(enable));
			return null;
		});
		// shown only when the target player is the viewed player
		this.jassProgramVisitor.getJassNativeManager().createNative("DisplayTimedTextToPlayer",
				(args, globalScope, triggerScope) -> {
					final CPlayer toPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
					final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float duration = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					final String text = displayedText(args, 4);
					// The log copy turns literal backslash-n sequences into newlines; the text
					// handed to the UI keeps them unchanged.
					Log.warn("DisplayTimedTextToPlayer: " + text.replace("\\n", "\n"));
			        // With a null player, nothing is sent, but the message has already been
			        // logged.
			        if (toPlayer != null) {
			        	final int playerId = toPlayer.getId();
			        	// The player id is captured up front, and the viewed-player test runs
			        	// inside the callback, so it checks whichever player is viewed when the
			        	// callback executes.
			        	this.link.send(60, () -> {
							if (this.war3MapViewer.isViewedPlayer(playerId)) {
			        			this.meleeUI.displayTimedText(x, y, duration, text);
							}
				    	});
			        }
				return null;
		});
		// DisplayTimedTextFromPlayer substitutes the player's name for %s.
		this.jassProgramVisitor.getJassNativeManager().createNative("DisplayTimedTextFromPlayer",
				(args, globalScope, triggerScope) -> {
					final CPlayerJass toPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
					final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float duration = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					// String.replace substitutes every "%s", not only the first; a null player
					// gives an empty name.
					final String text = displayedText(args, 4)
						.replace("%s", (toPlayer == null) ? "" : toPlayer.getName());
					Log.warn("DisplayTimedTextFromPlayer: " + text.replace("\\n", "\n"));
					// No player test is made here, so the text goes to the UI whichever player is
					// viewed.
					this.link.send(60, () -> this.meleeUI.displayTimedText(x, y, duration, text));
				return null;
		});
		// duration grows with the text length, capped at 10.7 seconds
		this.jassProgramVisitor.getJassNativeManager().createNative("DisplayTextToPlayer",
				(args, globalScope, triggerScope) -> {
					final CPlayer toPlayer = args.get(0).visit(ObjectJassValueVisitor.getInstance());
					final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final String text = displayedText(args, 3);

			        // Reference comparison with the local player's object; any other player gets
			        // no message and nothing is sent.
			        if (toPlayer == this.simulation.getPlayer(this.war3MapViewer.getLocalPlayerIndex())) {
	 					// For example, 20 characters give 2.8 + 2.0 = 4.8 seconds, and 79
	 					// characters reach exactly 10.7, so anything longer stays at 10.7.
	 					final float min = Math.min(2.8f + (text.length() * 0.1f), 10.7f );
	 					this.link.send(60,() -> this.meleeUI.displayTimedText(x, y, min, text));
		        	}
				return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("ClearTextMessages",
				(args, globalScope, triggerScope) -> {
					this.link.send(60,() -> this.meleeUI.clearTextMessages());
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("ShowInterface",
				(args, globalScope, triggerScope) -> {
					final boolean visible = args.get(0).visit(BooleanJassValueVisitor.getInstance());
					final float duration = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					this.link.send(63,
							() -> this.meleeUI.showInterface(visible, duration));
				return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("EnableUserControl",
				(args, globalScope, triggerScope) -> {
					final boolean enable = args.get(0).visit(BooleanJassValueVisitor.getInstance());
					this.link.send(63,
						() -> this.meleeUI.enableUserControl(enable));
				return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetCinematicScene",
				(args, globalScope, triggerScope) -> {
					final int portraitUnitId = args.get(0).visit(IntegerJassValueVisitor.getInstance());
					final Object colorValue = nullable(args, 1, ObjectJassValueVisitor.getInstance());
					// Any color argument that is not a CPlayerColor, including null, is passed on
					// as null.
					final CPlayerColor color = colorValue instanceof CPlayerColor ? (CPlayerColor) colorValue : null;
					final String speakerTitle = nullable(args, 2, StringJassValueVisitor.getInstance());
					final String text = nullable(args, 3, StringJassValueVisitor.getInstance());
					final float sceneDuration = args.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float voiceoverDuration = args.get(5).visit(RealJassValueVisitor.getInstance()).floatValue();
					// Title and text are translated here on the calling side, and only the
					// finished strings are captured by the callback.
					final String displayedSpeakerTitle = this.gameUI.getDisplayedTrigStr(speakerTitle);
					// strip dialogue animation tags from the displayed text
					final String displayedText = DIALOGUE_ANIMATION_TAG.matcher(
						this.gameUI.getDisplayedTrigStr(text)).replaceAll("").trim();
					this.link.send(60,
						() -> this.meleeUI.setCinematicScene(portraitUnitId, color,
							displayedSpeakerTitle, displayedText, sceneDuration, voiceoverDuration));
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("EndCinematicScene",
				(args, globalScope, triggerScope) -> {
					this.link.send(60,() -> this.meleeUI.endCinematicScene());
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceCinematicSubtitles",
				(args, globalScope, triggerScope) -> {
					final boolean show = args.get(0).visit(BooleanJassValueVisitor.getInstance());
					this.link.send(60,
						() -> this.meleeUI.forceCinematicSubtitles(show));
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzHideCinematicPanels",
				(args, globalScope, triggerScope) -> {
					final boolean hide = args.get(0).visit(BooleanJassValueVisitor.getInstance());
					this.link.send(60,
						() -> this.meleeUI.hideCinematicPanels(hide));
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("ForceUICancel",
				(args, globalScope, triggerScope) -> {
					// press and release the escape key
					this.link.send(63, () -> {
						// Down and up are sent in one callback, so the key is never left pressed
						// between frames.
						this.meleeUI.keyDown(111);
						this.meleeUI.keyUp(111);
					});
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("ShowInterfaceError",
				(args, globalScope, triggerScope) -> {
					final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final String error = nullable(args, 1, StringJassValueVisitor.getInstance());
					// Both a player and a message are required; otherwise the call is silently
					// ignored.
					if ((player != null) && (error != null)) {
						// Goes to the simulation's command error listener directly instead of
						// through link.send.
						this.simulation.getCommandErrorListener().showInterfaceError(player.getId(), error);
					}
					return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetPreferredSelectionReplacement",
				(args, globalScope, triggerScope) -> {
					final CUnit oldUnit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final CUnit newUnit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
					// Only the old unit must be present; a null replacement unit is passed through
					// as is.
					if (oldUnit != null) {
						this.simulation.unitPreferredSelectionReplacement(oldUnit, newUnit);
					}
					return null;
		});
		// Bound to a static method; see getHudScale.
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetHUDScale", InterfaceNatives::getHudScale);
	}

	private void registerPreload() {
		// Anonymous class so the private loadScript helper can live beside call.
		this.jassProgramVisitor.getJassNativeManager().createNative("Preload", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				final String val = nullable(args, 0, StringJassValueVisitor.getInstance());

				// recorded lines are cut to PRELOAD_LINE_LIMIT characters
				if (val != null && preloadGenLines != null) {
					// Truncation applies only to the recorded copy, and only while a recording
					// list exists.
					preloadGenLines.add(val.length() > PRELOAD_LINE_LIMIT ? val.substring(0, PRELOAD_LINE_LIMIT) : val);
				}

				if (val != null) {
					// The full, untruncated value is what gets loaded.
					InterfaceNatives.this.link.send(63,() -> loadScript(val));
				}
				return null;
			}
			private void loadScript(final String scriptFile) {
				ScriptPreload.load(InterfaceNatives.this.war3MapViewer, scriptFile);
			}

		});
		// Empties the recording without ending it; if no recording is active, nothing happens.
		this.jassProgramVisitor.getJassNativeManager().createNative("PreloadStart",
				(args, globalScope, triggerScope) -> {
					clearPreloadGenLines();
					return null;
		});

		// Preload lines are recorded between PreloadGenStart and PreloadGenEnd, which writes them to a file.
		this.jassProgramVisitor.getJassNativeManager().createNative("PreloadGenStart",
				(args, globalScope, triggerScope) -> {
					// Replaces any earlier list, so lines recorded before a second PreloadGenStart
					// are discarded.
					this.preloadGenLines = new ArrayList<>();
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("PreloadGenClear",
				(args, globalScope, triggerScope) -> {
					if (this.preloadGenLines != null) {
						this.preloadGenLines.clear();
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("PreloadGenEnd", 
				(args, globalScope, triggerScope) -> {
					final String fileName = nullable(args, 0, StringJassValueVisitor.getInstance());
					// A file is written only when a name was given and recording was active.
					if (fileName != null && this.preloadGenLines != null) {
						writePreloadFile(fileName, this.preloadGenLines);
					}
					// Recording ends even when nothing was written, so later Preload calls are no
					// longer recorded.
					this.preloadGenLines = null;
					return null;
		});

		createRenderNative("EndGame", (args, globalScope, triggerScope) -> {
			// The viewer is told that the script ended the game before the UI ends it.
			this.war3MapViewer.noteScriptEndGame();
			this.meleeUI.endGame(args.get(0).visit(BooleanJassValueVisitor.getInstance()));
			return null;
		});
		createRenderNative("RestartGame", (args, globalScope, triggerScope) -> {
			final boolean rev = args.get(0).visit(BooleanJassValueVisitor.getInstance());
			// restart only once any pending save has finished
			this.war3MapViewer.runAfterPendingSave(() -> {
				// The restart flag is set before endGame inside the same deferred callback, so
				// endGame runs with it already set.
				this.war3MapViewer.setRestartAsNextLevel();
				this.meleeUI.endGame(rev);
			});
			return null;
		});

		// Same effect as PreloadStart; its argument is ignored. Files produced by writePreloadFile
		// end with a PreloadEnd call.
		this.jassProgramVisitor.getJassNativeManager().createNative("PreloadEnd", new JassFunction() {
			@Override
			public JassValue call(final List<JassValue> args, final GlobalScope globalScope,
					final TriggerExecutionScope triggerScope) {
				clearPreloadGenLines();
				return null;
			}
		});

		// runs a preload script from the data source or the preload folder
		createRenderNative("Preloader", (args, globalScope, triggerScope) -> {
			// The script runs only when the path exists in the data source or in the preload
			// folder; otherwise the call does nothing.
			final String filePath = args.get(0).visit(StringJassValueVisitor.getInstance());
			if (filePath != null && (dataSource.has(filePath) || PreloadFiles.exists(filePath))) {
				// The function name passed, "PreloadFiles", is the same one that writePreloadFile
				// generates.
				Jass2.doPreloadScript(dataSource, uiViewport, uiScene, war3MapViewer, filePath, meleeUI,
					originalFiles, jassProgramVisitor, "PreloadFiles", true);
			}
			return null;
		});
	}

	private void registerTextTags() {
		// Both handle types are looked up once at registration and captured by the lambdas below.
		final HandleJassType textTagHandleType = type("texttag");
		final HandleJassType textTagConfigTypeOut = type("texttagconfigtype");
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateTextTag",
				(args, globalScope, triggerScope) -> new HandleJassValue(textTagHandleType,
						this.simulation.createTextTag())
				);
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyTextTag",
				(args, globalScope, triggerScope) -> {
					final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (tag != null) {
						this.simulation.destroyTextTag(tag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagText",
				(args, globalScope, triggerScope) -> {
					final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					// The text goes through the viewer's game UI lookup, and the height is read
					// even when the tag is null.
					final String text = this.war3MapViewer.getGameUI().getDisplayedTrigStr(
							nullable(args, 1, StringJassValueVisitor.getInstance()));
					final float height = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					if (tag != null) {
						tag.setText(text);
						tag.setFontHeight(height);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagPos",
				(args, globalScope, triggerScope) -> {
					final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float heightOffset = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
					if (tag != null) {
						// The height is measured from the terrain mesh at the given point: ground
						// at 128 with an offset of 16 places the tag at 144.
						final float z = this.simulation.getTerrainData().getMeshGroundZ(x, y);
						tag.setPosition(x, y, z + heightOffset);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagPosUnit",
				(args, globalScope, triggerScope) -> {
					final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
					final float heightOffset = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					if ((tag != null) && (unit != null)) {
						// Position and fly height are read from the simulation unit before the
						// render call, so both sides use the same x and y.
						final float x = unit.getX();
						final float y = unit.getY();
						final float interpolatedZ = unit.getFlyHeight();
						// Render-side values: index 0 is the viewer's fly-height base at x and y,
						// and index 1 is the model's estimated top, or 0 when the unit has no
						// render peer or bounds.
						final float[] flyHeightOffsets = this.link.onRender("SetTextTagPosUnit", () -> {
							final RenderUnit renderPeer = war3MapViewer.getRenderPeer(unit);
							final Bounds bounds = renderPeer == null ? null : renderPeer.instance.getBounds();
							return new float[] {
								war3MapViewer.getFlyHeightBase(unit, x, y),
								bounds == null ? 0.0f : bounds.getEstimatedMaxZ()
							};
						});
						// Height is base, plus unit fly height, plus model top, plus offset; for
						// example, 100 + 0 + 80 + 10 = 190.
						tag.setPosition(x, y, flyHeightOffsets[0] + interpolatedZ + flyHeightOffsets[1] + heightOffset);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagColor",
				InterfaceNatives::setTextTagColor);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagVelocity",
				InterfaceNatives::setTextTagVelocity);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagVisibility",
				InterfaceNatives::setTextTagVisible);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagSuspended",
				InterfaceNatives::setTextTagSuspended);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagPermanent",
				InterfaceNatives::setTextTagPermanent);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagAge",
				InterfaceNatives::setTextTagLifetime);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagLifespan",
				InterfaceNatives::setTextTagLifetimeDuration);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagFadepoint",
				InterfaceNatives::setTextTagFadeStart);
		this.jassProgramVisitor.getJassNativeManager().createNative("SetTextTagCentered",
				InterfaceNatives::setTextTagCentered);
		this.jassProgramVisitor.getJassNativeManager().createNative("ConvertTextTagConfigType",
				(args, globalScope, triggerScope) -> {
					final int i = args.get(0).visit(IntegerJassValueVisitor.getInstance());
					// The integer is used as an index into TextTagConfigType.VALUES to produce a
					// texttagconfigtype value.
					return enumValue(textTagConfigTypeOut, TextTagConfigType.VALUES, i);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateTextTagFromConfig",
				(args, globalScope, triggerScope) -> {
					final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final TextTagConfigType configType = nullable(args, 1, ObjectJassValueVisitor.getInstance());
					final String text = nullable(args, 2, StringJassValueVisitor.getInstance());
					// Without a unit, the texttag type's null value is returned instead of a Java
					// null.
					if (unit != null) {
						return new HandleJassValue(
								textTagHandleType,
								this.simulation.spawnTextTag(
										unit,
										configType == null ? TextTagConfigType.GOLD : configType,
										text == null ? "(null)" : text)
							);
					}
					return textTagHandleType.getNullValue();
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateIntTextTagFromConfig",
				(args, globalScope, triggerScope) -> {
					final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					final TextTagConfigType configType = nullable(args, 1, ObjectJassValueVisitor.getInstance());
					final int value = args.get(2).visit(IntegerJassValueVisitor.getInstance());
					// Same defaults as CreateTextTagFromConfig, except that the amount is an
					// integer and no text default is needed.
					if (unit != null) {
						return new HandleJassValue(
								textTagHandleType,
								this.simulation.spawnTextTag(
										unit,
										configType == null ? TextTagConfigType.GOLD : configType,
										value)
							);
					}
					return textTagHandleType.getNullValue();
				});
	}

	/**
	 * Each static tag setter follows the same pattern: it reads every argument first, then applies
	 * the change only if the tag is non-null. The scope parameters are unused.
	 */
	private static JassValue setTextTagColor(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final int r = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final int g = args.get(2).visit(IntegerJassValueVisitor.getInstance());
		final int b = args.get(3).visit(IntegerJassValueVisitor.getInstance());
		// Color is passed as four integers in red, green, blue, alpha order, without clamping
		// here.
		final int a = args.get(4).visit(IntegerJassValueVisitor.getInstance());
		if (tag != null) {
			tag.setColor(r, g, b, a);
		}
		return null;
	}

	private static JassValue setTextTagVelocity(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (tag != null) {
			tag.setVelocity(x, y);
		}
		return null;
	}

	private static JassValue setTextTagVisible(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final boolean v = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (tag != null) {
			tag.setVisible(v);
		}
		return null;
	}

	private static JassValue setTextTagSuspended(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final boolean v = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (tag != null) {
			tag.setSuspended(v);
		}
		return null;
	}

	private static JassValue setTextTagPermanent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final boolean v = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (tag != null) {
			tag.setPermanent(v);
		}
		return null;
	}

	/**
	 * Bound to SetTextTagAge; sets the tag's elapsed lifetime.
	 */
	private static JassValue setTextTagLifetime(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final float v = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (tag != null) {
			tag.setLifetime(v);
		}
		return null;
	}

	/**
	 * Bound to SetTextTagLifespan; sets how long the tag lives in total.
	 */
	private static JassValue setTextTagLifetimeDuration(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final float v = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (tag != null) {
			tag.setLifetimeDuration(v);
		}
		return null;
	}

	/**
	 * Bound to SetTextTagFadepoint; sets when fading begins.
	 */
	private static JassValue setTextTagFadeStart(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final float v = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (tag != null) {
			tag.setFadeStart(v);
		}
		return null;
	}

	private static JassValue setTextTagCentered(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final TextTag tag = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final boolean v = args.get(1).visit(BooleanJassValueVisitor.getInstance());
		if (tag != null) {
			tag.setCenteredOnPoint(v);
		}
		return null;
	}

	/**
	 * Ignores its arguments and always reports a scale of 100.0.
	 */
	private static JassValue getHudScale(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of(100.0);
	}

	/**
	 * Builds a script defining a PreloadFiles function: one Preload call per recorded line,
	 * followed by a PreloadEnd( 0.0 ) call.
	 */
	private static void writePreloadFile(String fileName, List<String> preloadGenLines) {
		final StringBuilder sb = new StringBuilder("function PreloadFiles takes nothing returns nothing\n");
		sb.append("\r\n");

		for (final String line : preloadGenLines) {
			sb.append("\tcall Preload( \"");
			// Backslashes are doubled so the string literal reads back as the recorded text; for
			// example, C:\a becomes "C:\\a".
			sb.append(line.replace("\\", "\\\\"));
			sb.append("\" )\r\n");
		}
		sb.append("\tcall PreloadEnd( 0.0 )\r\n");
		sb.append("\n");

		sb.append("endfunction\n\n");
		sb.append("\r\n");

		try {
			final FileHandle fileHandle = PreloadFiles.file(fileName);
			// A null handle means the name falls outside the preload folder, so it is logged and
			// nothing is written.
			if (fileHandle == null) {
				Log.error("PreloadGenEnd(\"" + fileName + "\") names a file outside the preload folder");
				return;
			}
			// The second argument, false, overwrites any existing file instead of appending; the
			// text is encoded as UTF-8.
			fileHandle.writeString(sb.toString(), false,"UTF-8");
		} catch (final Exception e) {
			Log.error("PreloadGenEnd(\"" + fileName + "\") failed!");
			Log.error(e);
		}
	}

	/**
	 * Registers every native in this class: text tags, then preload natives, then message and
	 * interface natives.
	 */
	@Override
	public void register() {
		registerTextTags();
		registerPreload();
		registerMessagesAndInterface();
	}
}
