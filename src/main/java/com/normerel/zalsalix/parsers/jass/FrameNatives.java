/*
 * Registers the script-facing frame natives that create, arrange, style and query UI frames, and
 * carries UI clicks, hovers and value changes back to scripts as queued triggers. Setters are
 * registered through addCommand and most queries through addCall: each runs at once unless the
 * command queue is active, in which case setters are sent with a frozen argument copy and queries
 * go through commands.call. A frame gets a dense integer id the first time a handle to it is made,
 * and event registrations are stored per id. Script-owned frames report events through handlers
 * installed by hook, while other frames report through the FrameEventSink callbacks, and the
 * simulation hands frame events back through onFrameEvent, which queues each matching trigger.
 * Layout edits only mark frames dirty, and the viewer's frame flush repositions them in a batch.
 * register must run once to create the instance and wire the natives, the simulation handler, the
 * sink and the flush.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.EventLists;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleCheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StatusBarSpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.RenderCommands;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.FrameEventSink;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLZ frame (UI) natives. Setters drive the FDF UI, and clicks/hovers the
 * UI reports are delivered back to each registration's global scope as queued
 * triggers.
 */
final class FrameNatives implements FrameEventSink {
	/**
	 * Event type codes as integers. A registration matches an event only when its converted
	 * constant equals the code passed to send or deliver exactly.
	 */
	private static final int EVENT_CONTROL_CLICK = 1;
	private static final int EVENT_MOUSE_ENTER = 2;
	private static final int EVENT_MOUSE_LEAVE = 3;
	private static final int EVENT_MOUSE_UP = 4;
	private static final int EVENT_MOUSE_DOWN = 5;
	private static final int EVENT_MOUSE_WHEEL = 6;
	private static final int EVENT_CHECKBOX_CHECKED = 7;
	private static final int EVENT_CHECKBOX_UNCHECKED = 8;
	private static final int EVENT_EDITBOX_TEXT_CHANGED = 9;
	private static final int EVENT_POPUPMENU_ITEM_CHANGED = 10;
	private static final int EVENT_MOUSE_DOUBLECLICK = 11;
	private static final int EVENT_EDITBOX_ENTER = 16;
	private static final int EVENT_SLIDER_VALUE_CHANGED = 13;

	/**
	 * Origin codes read by getOriginFrame: GAME_UI and SIMPLE_UI_PARENT both return the root
	 * GameUI, WORLD_FRAME returns a lazily built full-screen frame, and the other four are the
	 * ones hideOriginFrames instantiates before it hides root children.
	 */
	private static final int ORIGIN_GAME_UI = 0;
	private static final int ORIGIN_MINIMAP = 8;
	private static final int ORIGIN_CHAT_MSG = 13;
	private static final int ORIGIN_UNIT_MSG = 14;
	private static final int ORIGIN_PORTRAIT = 16;
	private static final int ORIGIN_WORLD_FRAME = 17;
	private static final int ORIGIN_SIMPLE_UI_PARENT = 18;

	/**
	 * The natives are installed into this program's native manager, which also converts event type
	 * ints back into script constants.
	 */
	private final JassProgram program;
	private final War3MapViewer viewer;
	/**
	 * Used to convert script coordinates and sizes into UI units and back, and passed to
	 * positionBounds during the layout flush.
	 */
	private final Viewport uiViewport;
	/**
	 * May be null; the natives that reach it here test for null first and fall back to a null
	 * handle, no focus change or a dropped event.
	 */
	private final ZalsalixUI ui;
	private final CSimulation simulation;
	/**
	 * Supplies the input width and height for the pixel conversions, and the command queue.
	 */
	private final LocalUiLink link;
	/**
	 * While isQueued() is true, setters are sent as deferred commands and queries are run through
	 * call().
	 */
	private final RenderCommands commands;
	/** Dense id -> frame registry (id = index + 1), identity-mapped. */
	private final List<UIFrame> frames = new ArrayList<>();
	/**
	 * Reverse of frames. Identity keys mean that two distinct frame objects always get distinct
	 * ids, even if they compare equal. Both collections are read and written only while holding
	 * the frames list's lock.
	 */
	private final Map<UIFrame, Integer> frameIds = new IdentityHashMap<>();
	/** Frames the running scripts created. */
	private final Set<UIFrame> scriptFrames = Collections.synchronizedSet(new LinkedHashSet<>());
	/**
	 * Frame id to its registrations. The concurrent map and the copy-on-write lists let
	 * onFrameEvent iterate while registerFrameEvent adds and Registration.remove or destroyFrame
	 * removes entries.
	 */
	private final Map<Integer, List<Registration>> registrations = new ConcurrentHashMap<>();
	/** Tooltips: frame -> the tooltip frame shown on hover. */
	private final Map<UIFrame, UIFrame> tooltips = new IdentityHashMap<>();
	/** Text size limit per frame, as set by scripts. */
	private final Map<UIFrame, Integer> textSizeLimits = new IdentityHashMap<>();
	/** Script value range per frame: { min, max, step size }. */
	private final Map<UIFrame, float[]> ranges = new IdentityHashMap<>();
	/** Frames needing re-layout at the next flush. */
	private final Set<UIFrame> layoutDirty = new LinkedHashSet<>();
	/** Root children hidden by BlzHideOriginFrames, restored when it is called with false. */
	private final List<UIFrame> hiddenByScript = new ArrayList<>();
	/** Last-clicked frame + time, for double-click detection. */
	private UIFrame lastClicked;
	/**
	 * Paired with lastClicked. click() compares against it to detect a second click on the same
	 * frame.
	 */
	private long lastClickMillis;

	/**
	 * Created on the first world-frame request and reused afterwards; hideOriginFrames never hides
	 * it.
	 */
	private UIFrame worldFrame;

	/**
	 * Private: instances are made only by register. The simulation comes from the viewer, and the
	 * command queue from the UI link built here.
	 */
	private FrameNatives(final JassProgram program, final War3MapViewer viewer, final Viewport uiViewport,
			final ZalsalixUI ui) {
		this.program = program;
		this.viewer = viewer;
		this.uiViewport = uiViewport;
		this.ui = ui;
		this.simulation = viewer.simulation;
		this.link = LocalUiLink.of(viewer, ui);
		this.commands = this.link.commands();
	}

	/**
	 * Installs the body with no queueing, so it runs synchronously whenever a script calls the
	 * native.
	 */
	private void add(final String name, final JassFunction body) {
		this.program.getJassNativeManager().createNative(name, body);
	}

	private void addCommand(final String name, final JassFunction body) {
		// Whatever the body returns, the script gets null, because invokeCommandQueued discards
		// the result.
		add(name, (args, scope, caller) -> invokeCommandQueued(body, args, scope, caller));
	}

	/** A frame query: runs through the command queue while it is queued and returns its result. */
	private void addCall(final String name, final JassFunction body) {
		add(name, (args, scope, caller) -> invokeFunctionQueued(body, name, args, scope, caller));
	}

	/** Runs the native directly, or through the command queue while commands are queued. */
	private JassValue invokeFunctionQueued(final JassFunction body, final String name, final List<JassValue> args,
			final GlobalScope scope, final TriggerExecutionScope caller) {
		// When queued, the native's name travels with the deferred call, and the result is
		// whatever commands.call returns for it.
		return this.commands.isQueued()
				? this.commands.call(name, () -> invokeFunction(body, args, scope, caller))
				: body.call(args, scope, caller);
	}

	/**
	 * Body of the deferred query; it does the same as calling the body directly.
	 */
	private static JassValue invokeFunction(final JassFunction body, final List<JassValue> args,
			final GlobalScope scope, final TriggerExecutionScope caller) {
		return body.call(args, scope, caller);
	}

	/** Runs the command directly, or sends it with a copy of its arguments while commands are queued. */
	private JassValue invokeCommandQueued(final JassFunction body, final List<JassValue> args,
			final GlobalScope scope, final TriggerExecutionScope caller) {
		// Not queued: run now and discard the return value.
		if (!this.commands.isQueued()) {
			body.call(args, scope, caller);
			return null;
		}
		// The copy fixes the argument list as it is now, so later changes to the caller's list
		// cannot reach the deferred call.
		final List<JassValue> argsCopy = new ArrayList<>(args);
		this.commands.send(() -> invokeCommand(body, argsCopy, scope, caller));
		// Returns before the command has run, so its effects are not visible when the script
		// continues.
		return null;
	}

	/**
	 * Body of the deferred command; its return value is dropped.
	 */
	private static void invokeCommand(final JassFunction body, final List<JassValue> args, final GlobalScope scope,
			final TriggerExecutionScope caller) {
		body.call(args, scope, caller);
	}

	/**
	 * Unpacks an ARGB int into a Color with each channel divided by 255. For example, 0x80FF0000
	 * gives red 1, green 0, blue 0 and alpha 128/255, about 0.502. Masking after each shift keeps
	 * every channel in 0..255 even when the int is negative.
	 */
	private static Color argb(final int color) {
		return new Color(((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f,
				((color >> 24) & 0xFF) / 255.0f);
	}

	private static boolean bool(final List<JassValue> args, final int index) {
		// Reads argument index as a boolean through the visitor.
		return args.get(index).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
	}

	/**
	 * Returns the value of a converted constant, or -1 when the argument is null or is not a
	 * constant. Callers treat any negative result as invalid.
	 */
	private static int constant(final List<JassValue> args, final int index) {
		final Object value = object(args, index);
		return value instanceof ConvertedConstant ? ((ConvertedConstant) value).getValue() : -1;
	}

	/** Common post-creation registration for frames we created. */
	private void created(final UIFrame frame) {
		if (frame == null) {
			return;
		}
		// Marked dirty so the new frame is positioned at the next flush.
		markDirty(frame);
		if (frame instanceof StringFrame) {
			((StringFrame) frame).setWrapToAnchors(true);
		}
		// Recorded before the recursive passes below, so the frame and its descendants count as
		// script-owned from now on.
		this.scriptFrames.add(frame);
		// Walks the new frame's subtree, so popup menus nested inside a template are handled too.
		showChosenItems(frame);
		raiseModels(frame);
		// While origin frames are hidden, the new frame gets its id right away.
		if (this.viewer.scriptUiState.isOriginFramesHidden()) {
			idOf(frame);
		}
	}

	/**
	 * Uses knownId rather than idOf, so a frame that was never handed to a script, or one with no
	 * registrations, produces no event and gets no id.
	 */
	private void deliver(final UIFrame frame, final int type, final float data) {
		final Integer id = knownId(frame);
		if (id != null && this.registrations.containsKey(id)) {
			send(id, type, data, "");
		}
	}

	/**
	 * Runs at the viewer's frame flush point, set up in register.
	 */
	private void flushLayout() {
		if (this.layoutDirty.isEmpty()) {
			return;
		}
		// The set is copied and cleared before positioning, so any frame marked dirty during the
		// loop lands in the fresh set and is handled at the following flush.
		final List<UIFrame> frames = new ArrayList<>(this.layoutDirty);
		this.layoutDirty.clear();
		// With several dirty frames a second identical pass is run, so a frame positioned before a
		// frame it is anchored to is positioned again using that frame's new bounds. For example,
		// with [A, B] and A anchored to B, the second pass places A against B's updated position.
		final int passes = frames.size() > 1 ? 2 : 1;
		for (int i = 0; i < passes; i++) {
			for (final UIFrame frame : frames) {
				frame.positionBounds(gameUI(), this.uiViewport);
			}
		}
	}

	/**
	 * The constant is used as an ordinal into FramePoint. A non-constant (-1) or an out-of-range
	 * value gives null, and the callers then skip the edit.
	 */
	private static FramePoint framePoint(final List<JassValue> args, final int index) {
		final int value = constant(args, index);
		return value >= 0 && value < FramePoint.values().length ? FramePoint.values()[value] : null;
	}

	/** Converts a script x value to UI units. */
	private float frameX(final float value) {
		return GameUI.convertX(this.uiViewport, value);
	}

	/**
	 * Converts a script y value to UI units.
	 */
	private float frameY(final float value) {
		return GameUI.convertY(this.uiViewport, value);
	}

	/**
	 * Maps a slider step back into the script range. With range {0, 10, 2}, stepsOf is 5, so step
	 * 3 gives 0 + 3/5 × 10 = 6.
	 */
	private float fromStep(final float[] range, final int step) {
		return range[0] + (step / (float) stepsOf(range)) * (range[1] - range[0]);
	}

	private GameUI gameUI() {
		return this.viewer.getGameUI();
	}

	/**
	 * Assigns an id to every non-null frame returned to scripts, so later events on it can be
	 * matched. A null frame becomes a null framehandle.
	 */
	private HandleJassValue handle(final GlobalScope scope, final UIFrame frame) {
		if (frame != null) {
			idOf(frame);
		}
		final HandleJassType type = scope.getHandleType("framehandle");
		return new HandleJassValue(type, frame);
	}

	/**
	 * Runs through the command queue after an event is registered. The first matching instanceof
	 * branch wins, so a frame that is of several of these types gets only that branch's handlers.
	 */
	private void hook(final UIFrame frame, final int id) {
		if (!isScriptOwned(frame)) {
			// only script-owned frames get handlers; the rest deliver through
			// the FrameEventSink callbacks
			return;
		}
		if (frame instanceof CheckBoxFrame) {
			final CheckBoxFrame checkBox = (CheckBoxFrame) frame;
			// The click handler sends the click and then the check state as it reads once the
			// handler runs.
			checkBox.setOnClick(() -> sendCheckedClick(id, checkBox));
		}
		else if (frame instanceof PopupMenuFrame) {
			final PopupMenuFrame popupMenu = (PopupMenuFrame) frame;
			// Menu picks on a script-owned popup both update the selection and report the new
			// index to scripts.
			popupMenu.setMenuClickListener((code, selectedIndex) -> selectPopupItem(popupMenu, id, code, selectedIndex));
		}
		else if (frame instanceof GlueButtonFrame) {
			final GlueButtonFrame button = (GlueButtonFrame) frame;
			button.setOnClick(() -> sendClick(id));
			button.setButtonListener(new GlueButtonFrame.ButtonListener() {
				@Override
				public void mouseDown(final GameUI gameUI, final Viewport viewport) {
					send(id, EVENT_MOUSE_DOWN, 0, "");
				}

				@Override
				public void mouseUp(final GameUI gameUI, final Viewport viewport) {
					send(id, EVENT_MOUSE_UP, 0, "");
				}

				// Drags produce no script event.
				@Override
				public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float mouseX,
						final float mouseY) {
				}
			});
		}
		else if (frame instanceof SimpleCheckBoxFrame) {
			final SimpleCheckBoxFrame checkBox = (SimpleCheckBoxFrame) frame;
			checkBox.setOnClick(() -> sendSimpleCheckClick(id, checkBox));
		}
		else if (frame instanceof SimpleButtonFrame) {
			((SimpleButtonFrame) frame).setOnClick(() -> sendButtonClick(id));
		}
		else if (frame instanceof EditBoxFrame) {
			final EditBoxFrame editBox = (EditBoxFrame) frame;
			editBox.setFilterAllowAny(); // script edit boxes are unfiltered
			// Each change reports the edit box's full current text as the event text.
			editBox.setOnChange(() -> sendEditTextChanged(id, editBox));
			editBox.setOnEnter(() -> sendEditEnter(id, editBox));
		}
		else if (frame instanceof ScrollBarFrame) {
			final ScrollBarFrame scrollBar = (ScrollBarFrame) frame;
			// The raw slider position is turned into a script value by sendSliderValue before it
			// is sent.
			scrollBar.setChangeListener(
					(gameUI, viewport, sliderValue) -> sendSliderValue(scrollBar, id, gameUI, viewport, sliderValue));
		}
	}

	/** Returns the frame's id, assigning the next one (starting at 1) on first use. */
	private int idOf(final UIFrame frame) {
		synchronized (this.frames) {
			Integer id = this.frameIds.get(frame);
			if (id == null) {
				// The id is the list size after the add, so the first frame gets 1 and
				// onFrameEvent finds it at index id - 1. Ids are never reused, and destroying a
				// frame does not remove its entry here.
				this.frames.add(frame);
				id = Integer.valueOf(this.frames.size());
				this.frameIds.put(frame, id);
			}
			return id.intValue();
		}
	}

	/**
	 * Reads argument index as an int through the visitor.
	 */
	private static int integer(final List<JassValue> args, final int index) {
		return args.get(index).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	/**
	 * True when the frame or any ancestor was created by a script. For example, a child built
	 * inside a script-created backdrop counts as owned. A null frame gives false.
	 */
	private boolean isScriptOwned(UIFrame frame) {
		while (frame != null) {
			if (this.scriptFrames.contains(frame)) {
				return true;
			}
			frame = frame.getParent();
		}
		return false;
	}

	/**
	 * Looks up an id without assigning one, for paths that must not register new frames.
	 */
	private Integer knownId(final UIFrame frame) {
		synchronized (this.frames) {
			return this.frameIds.get(frame);
		}
	}

	/**
	 * Two events per click: the click, then checked or unchecked according to the state when the
	 * handler runs.
	 */
	private void sendCheckedClick(final int id, final CheckBoxFrame checkBox) {
		send(id, EVENT_CONTROL_CLICK, 0, "");
		send(id, checkBox.isChecked() ? EVENT_CHECKBOX_CHECKED : EVENT_CHECKBOX_UNCHECKED, 0, "");
	}

	/**
	 * Applies the selection before reporting it, and sends the selected index as the event value;
	 * code is not used.
	 */
	private void selectPopupItem(final PopupMenuFrame popupMenu, final int id, final int code,
			final int selectedIndex) {
		popupMenu.setSelectedIndex(gameUI(), selectedIndex);
		send(id, EVENT_POPUPMENU_ITEM_CHANGED, selectedIndex, "");
	}

	private void sendClick(final int id) {
		send(id, EVENT_CONTROL_CLICK, 0, "");
	}

	/**
	 * Same two-event sequence as the glue check box.
	 */
	private void sendSimpleCheckClick(final int id, final SimpleCheckBoxFrame checkBox) {
		send(id, EVENT_CONTROL_CLICK, 0, "");
		send(id, checkBox.isChecked() ? EVENT_CHECKBOX_CHECKED : EVENT_CHECKBOX_UNCHECKED, 0, "");
	}

	private void sendButtonClick(final int id) {
		send(id, EVENT_CONTROL_CLICK, 0, "");
	}

	private void sendEditTextChanged(final int id, final EditBoxFrame editBox) {
		send(id, EVENT_EDITBOX_TEXT_CHANGED, 0, editBox.getText());
	}

	private void sendEditEnter(final int id, final EditBoxFrame editBox) {
		send(id, EVENT_EDITBOX_ENTER, 0, editBox.getText());
	}

	/**
	 * Without a script range the raw step position is sent. With range {0, 100, 0}, stepsOf gives
	 * 1000 steps, so a slider at 250 reports 25.
	 */
	private void sendSliderValue(final UIFrame frame, final int id, final GameUI gameUI, final Viewport viewport,
			final int sliderValue) {
		final float[] range = this.ranges.get(frame);
		send(id, EVENT_SLIDER_VALUE_CHANGED, range == null ? sliderValue : fromStep(range, sliderValue), "");
	}

	/**
	 * The text is resolved through getTrigStr, and a null argument becomes "". Edit boxes and text
	 * areas set it directly; any other frame writes to the StringFrame that textFrame finds, and
	 * nothing changes when none is found.
	 */
	private JassValue setFrameText(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final String text = gameUI().getTrigStr(text(args, 1));
		if (frame instanceof EditBoxFrame) {
			((EditBoxFrame) frame).setText(text, gameUI(), this.uiViewport);
		}
		else if (frame instanceof TextAreaFrame) {
			((TextAreaFrame) frame).setText(text, gameUI(), this.uiViewport);
		}
		else {
			final StringFrame textFrame = textFrame(frame);
			if (textFrame != null) {
				gameUI().setText(textFrame, text);
			}
		}
		return null;
	}

	/**
	 * Text areas get no special case here, so their text comes from textFrame's search. A null
	 * result is returned as "".
	 */
	private JassValue getFrameText(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		String text;
		if (frame instanceof EditBoxFrame) {
			text = ((EditBoxFrame) frame).getText();
		}
		else {
			final StringFrame textFrame = textFrame(frame);
			text = textFrame == null ? "" : textFrame.getText();
		}
		return new StringJassValue(text != null ? text : "");
	}

	private JassValue addTextAreaItem(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame textAreaFrame = object(args, 0);
		// Any frame other than a text area is ignored.
		if (textAreaFrame instanceof TextAreaFrame) {
			((TextAreaFrame) textAreaFrame).addItem(gameUI().getTrigStr(text(args, 1)), gameUI(), this.uiViewport);
		}
		return null;
	}

	/**
	 * Negative limits are stored as 0. The value is kept in textSizeLimits and read back by
	 * getTextSizeLimit.
	 */
	private JassValue setTextSizeLimit(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame != null) {
			this.textSizeLimits.put(frame, Math.max(0, integer(args, 1)));
		}
		return null;
	}

	private JassValue getTextSizeLimit(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final Integer limit = frame == null ? null : this.textSizeLimits.get(frame);
		// Returns 0 for a null frame or a frame with no limit set.
		return IntegerJassValue.of(limit != null ? limit.intValue() : 0);
	}

	private JassValue setTextColor(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Colours the frame's own text, the button or title text, or its first direct StringFrame
		// child, as textFrame finds.
		final StringFrame frame = textFrame(object(args, 0));
		if (frame != null) {
			frame.setColor(argb(integer(args, 1)));
		}
		return null;
	}

	/**
	 * Sprites take the colour as a vertex colour. Any other frame tints the TextureFrame that
	 * textureOf finds, and nothing happens when none is found.
	 */
	private JassValue setVertexColor(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final Color color = argb(integer(args, 1));
		if (frame instanceof SpriteFrame) {
			((SpriteFrame) frame).setVertexColor(color);
		}
		else {
			final TextureFrame texture = textureOf(frame);
			if (texture != null) {
				texture.setColor(color.r, color.g, color.b, color.a);
			}
		}
		return null;
	}

	/**
	 * The vertical constant is accepted only in 0..2 and the horizontal only in 3..5, each used
	 * directly as an index into TextJustify.values(). A value outside its range leaves that axis
	 * unchanged; for example, (1, 4) selects values()[1] and values()[4].
	 */
	private JassValue setTextAlignment(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final StringFrame frame = textFrame(object(args, 0));
		final int vertical = constant(args, 1);
		final int horizontal = constant(args, 2);
		if (frame != null) {
			if (vertical >= 0 && vertical <= 2) {
				frame.setJustifyV(TextJustify.values()[vertical]);
			}
			if (horizontal >= 3 && horizontal <= 5) {
				frame.setJustifyH(TextJustify.values()[horizontal]);
			}
		}
		return null;
	}

	/**
	 * A null path does nothing. A texture frame, the frame itself or its first direct child, takes
	 * precedence over the background of a backdrop.
	 */
	private JassValue setTexture(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final String path = string(args, 1);
		if (path == null) {
			return null;
		}
		final TextureFrame texture = textureOf(frame);
		if (texture != null) {
			texture.setTexture(path, gameUI());
		}
		else if (frame instanceof BackdropFrame) {
			((BackdropFrame) frame).setBackground(gameUI().loadTexture(path));
		}
		return null;
	}

	private JassValue setModel(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final String path = string(args, 1);
		// Only sprite frames take a model; any other frame, or a null path, is a no-op.
		if (frame instanceof SpriteFrame && path != null) {
			gameUI().setSpriteFrameModel((SpriteFrame) frame, path);
		}
		return null;
	}

	/**
	 * Negative sequence numbers become 0.
	 */
	private static JassValue setSpriteAnimate(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame instanceof SpriteFrame) {
			((SpriteFrame) frame).setSequence(Math.max(0, integer(args, 1)));
		}
		return null;
	}

	/**
	 * Scales a pixel x by the input width into the 0..0.8 range. With width 1920, pixel 960 gives
	 * 0.4. Math.max(1, ...) avoids dividing by zero when the width is 0.
	 */
	private JassValue pixelToFrameX(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of((float) integer(args, 0) / Math.max(1, this.link.input().width()) * 0.8f);
	}

	/**
	 * Flips the y axis so that pixel 0 maps to 0.6 and the full height to 0. With height 1080,
	 * pixel 270 gives (1 - 0.25) × 0.6 = 0.45.
	 */
	private JassValue pixelToFrameY(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return RealJassValue.of((1.0f - (float) integer(args, 0) / Math.max(1, this.link.input().height())) * 0.6f);
	}

	/**
	 * Inverse of pixelToFrameX, rounded to the nearest pixel: 0.4 on width 1920 gives 960.
	 */
	private JassValue frameToPixelX(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(Math.round(real(args, 0) / 0.8f * this.link.input().width()));
	}

	/**
	 * Inverse of pixelToFrameY: 0.45 on height 1080 gives (1 - 0.75) × 1080 = 270.
	 */
	private JassValue frameToPixelY(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(Math.round((1.0f - real(args, 0) / 0.6f) * this.link.input().height()));
	}

	private static JassValue getFrameName(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		return new StringJassValue(frame == null || frame.getName() == null ? "" : frame.getName());
	}

	/**
	 * The root is never destroyed. The frame is hidden and its sprites released before it is
	 * detached, either from its parent or from the root's own list. Its script ownership and all
	 * its event registrations are then dropped, while its id entry stays in the registry.
	 */
	private JassValue destroyFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame == null || frame == gameUI()) {
			return null;
		}
		frame.setVisible(false);
		gameUI().releaseSprites(frame);
		final UIFrame parent = frame.getParent();
		if (parent instanceof AbstractUIFrame) {
			((AbstractUIFrame) parent).remove(frame);
		}
		else {
			gameUI().remove(frame);
		}
		this.scriptFrames.remove(frame);
		final Integer id = knownId(frame); // drop its event registrations
		if (id != null) {
			this.registrations.remove(id);
		}
		return null;
	}

	/**
	 * The second argument is read only on the path through ui.getOriginFrame.
	 */
	private JassValue getOriginFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final int which = constant(args, 0);
		if (which == ORIGIN_GAME_UI || which == ORIGIN_SIMPLE_UI_PARENT) {
			return handle(globalScope, gameUI());
		}
		if (which == ORIGIN_WORLD_FRAME) {
			if (this.worldFrame == null) {
				this.worldFrame = gameUI().createSimpleFrame("WorldFrame", gameUI(), 0);
				this.worldFrame.setSetAllPoints(true); // spans the whole screen
				this.worldFrame.setVisible(true);
				// The world frame is also recorded in the viewer's script UI state.
				this.viewer.scriptUiState.setWorldFrame(this.worldFrame);
			}
			return handle(globalScope, this.worldFrame);
		}
		return handle(globalScope, this.ui == null ? null : this.ui.getOriginFrame(which, integer(args, 1)));
	}

	/**
	 * The flag goes both to the viewer's script UI state and to the GameUI.
	 */
	private JassValue enableAutoPosition(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		this.viewer.scriptUiState.setUiAutoPosition(bool(args, 0));
		gameUI().setAutoPosition(bool(args, 0));
		return null;
	}

	/**
	 * Hiding sweeps the root's direct children; passing false restores exactly the frames this
	 * native hid.
	 */
	private JassValue hideOriginFrames(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final boolean hide = bool(args, 0);
		this.viewer.scriptUiState.setOriginFramesHidden(hide);
		if (hide) {
			if (this.ui != null) {
				for (final int which : new int[] { ORIGIN_MINIMAP, ORIGIN_CHAT_MSG, ORIGIN_UNIT_MSG,
						ORIGIN_PORTRAIT }) {
					// Done before the sweep below, so any root children these calls create are
					// included in it.
					this.ui.getOriginFrame(which, 0); // instantiate each origin frame
				}
			}
			// hide every visible root child the scripts don't own,
			// remembering what we hid so false can restore it
			for (final UIFrame frame : new ArrayList<>(gameUI().getChildFrames())) {
				// Only visible frames are remembered, so a later restore does not show frames that
				// were already hidden. A second call with true adds nothing, because the frames
				// hidden by the first call are no longer visible.
				if (!this.scriptFrames.contains(frame) && frame.isVisible() && frame != this.worldFrame) {
					this.hiddenByScript.add(frame);
					frame.setVisible(false);
				}
			}
		}
		else {
			// Every remembered frame is shown again, then the list is cleared.
			for (final UIFrame frame : this.hiddenByScript) {
				frame.setVisible(true);
			}
			this.hiddenByScript.clear();
		}
		return null;
	}

	/**
	 * Returns false on any IOException or RuntimeException from loading, and true otherwise.
	 */
	private JassValue loadToc(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		try {
			gameUI().loadTOCFile(string(args, 0));
			return BooleanJassValue.TRUE;
		}
		catch (final IOException | RuntimeException exc) {
			return BooleanJassValue.FALSE;
		}
	}

	private JassValue createFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// A null owner becomes the root. The two integer arguments are passed through unchanged.
		final UIFrame frame = gameUI().createFrame(string(args, 0), ownerOrRoot(args, 1), integer(args, 2),
				integer(args, 3));
		created(frame);
		return handle(globalScope, frame);
	}

	private JassValue createSimpleFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = gameUI().createSimpleFrame(string(args, 0), ownerOrRoot(args, 1), integer(args, 2));
		created(frame);
		return handle(globalScope, frame);
	}

	private JassValue createFrameByType(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = gameUI().createFrameByType(string(args, 0), string(args, 1),
				ownerOrRoot(args, 2), string(args, 3), integer(args, 4));
		created(frame);
		return handle(globalScope, frame);
	}

	/**
	 * Searches the GameUI first, using the name and the integer argument, then falls back to the
	 * UI's named frames when that search finds nothing.
	 */
	private JassValue getFrameByName(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String name = string(args, 0);
		UIFrame frame = gameUI().getFrameByNameInContext(name, integer(args, 1));
		if (frame == null && this.ui != null && name != null) {
			frame = this.ui.getNamedFrame(name);
		}
		return handle(globalScope, frame);
	}

	/**
	 * Named target for the deferred command sent by registerFrameEvent.
	 */
	private void hookFrame(final UIFrame frame, final int id) {
		hook(frame, id);
	}

	/**
	 * A null trigger or frame, or a non-constant event type, yields an event handle wrapping null
	 * and registers nothing. Otherwise the frame is given an id, the registration is stored under
	 * it, and the hook is sent through the command queue. The handle wraps the registration, so
	 * removing the event calls Registration.remove.
	 */
	private JassValue registerFrameEvent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final Trigger trigger = object(args, 0);
		final UIFrame frame = object(args, 1);
		final int eventType = constant(args, 2);
		final HandleJassType eventHandleType = globalScope.getHandleType("event");
		if (trigger == null || frame == null || eventType < 0) {
			return new HandleJassValue(eventHandleType, null);
		}
		final int id = idOf(frame);
		final Registration registration = new Registration(globalScope, trigger, id, eventType);
		this.registrations.computeIfAbsent(id, (key) -> new CopyOnWriteArrayList<Registration>()).add(registration);
		// hook the frame through the command queue
		this.commands.send(() -> hookFrame(frame, id));
		return new HandleJassValue(eventHandleType, registration);
	}

	private JassValue getTriggerFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Only a CommonTriggerExecutionScope carries a frame; any other scope yields a null
		// handle.
		final CommonTriggerExecutionScope common = triggerScope instanceof CommonTriggerExecutionScope
				? (CommonTriggerExecutionScope) triggerScope
				: null;
		return handle(globalScope, common == null ? null : (UIFrame) common.getFrame());
	}

	private JassValue getTriggerFrameEvent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope common = triggerScope instanceof CommonTriggerExecutionScope
				? (CommonTriggerExecutionScope) triggerScope
				: null;
		// Returns the null frameeventtype when the scope has no frame; otherwise converts the
		// stored int back into its script constant.
		final HandleJassType frameeventtype = globalScope.getHandleType("frameeventtype");
		if (common == null || common.getFrame() == null) {
			return frameeventtype.getNullValue();
		}
		return this.program.getJassNativeManager().convertedConstant(frameeventtype, common.getFrameEventType());
	}

	/**
	 * Returns 0.0 outside a frame event scope.
	 */
	private static JassValue getTriggerFrameValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope common = triggerScope instanceof CommonTriggerExecutionScope
				? (CommonTriggerExecutionScope) triggerScope
				: null;
		return RealJassValue.of(common == null ? 0.0 : common.getFrameValue());
	}

	/**
	 * Returns "" outside a frame event scope or when the event carries no text.
	 */
	private static JassValue getTriggerFrameText(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CommonTriggerExecutionScope common = triggerScope instanceof CommonTriggerExecutionScope
				? (CommonTriggerExecutionScope) triggerScope
				: null;
		return new StringJassValue(common == null || common.getFrameText() == null ? "" : common.getFrameText());
	}

	/**
	 * Scales of zero or below are ignored.
	 */
	private static JassValue setFrameScale(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final float scale = real(args, 1);
		if (frame instanceof AbstractRenderableFrame && scale > 0) {
			((AbstractRenderableFrame) frame).setRenderScale(scale);
		}
		return null;
	}

	/**
	 * The font path is argument 1 and the size is argument 2; sizes of zero or below are ignored.
	 * The text is set again after the font changes so it is laid out with the new font.
	 */
	private JassValue setFrameFont(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final StringFrame frame = textFrame(object(args, 0));
		final float size = real(args, 2);
		if (frame != null && size > 0) {
			frame.setFrameFont(gameUI().generateFont(string(args, 1), size));
			gameUI().setText(frame, frame.getText());
		}
		return null;
	}

	/**
	 * Applies only to scroll bars and status bars, and only when max exceeds min. The existing
	 * step size is kept, or 0 when there is none, which stepsOf treats as 1000 steps.
	 */
	private JassValue setMinMaxValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final float min = real(args, 1);
		final float max = real(args, 2);
		if ((frame instanceof ScrollBarFrame || frame instanceof SimpleStatusBarFrame
				|| frame instanceof StatusBarSpriteFrame) && max > min) {
			final float[] existing = this.ranges.get(frame);
			rangeChanged(frame, new float[] { min, max, existing == null ? 0 : existing[2] });
		}
		return null;
	}

	/**
	 * With no prior range the bounds default to 0..100. Negative steps become 0.
	 */
	private JassValue setStepSize(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final float step = real(args, 1);
		if (frame instanceof ScrollBarFrame || frame instanceof SimpleStatusBarFrame
				|| frame instanceof StatusBarSpriteFrame) {
			final float[] existing = this.ranges.get(frame);
			rangeChanged(frame, new float[] { existing == null ? 0 : existing[0],
					existing == null ? 100 : existing[1], Math.max(0, step) });
		}
		return null;
	}

	private JassValue setFocus(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame != null && this.ui != null) {
			// Focus is handled by the UI, which gets the frame and the flag.
			this.ui.setScriptFocus(frame, bool(args, 1));
		}
		return null;
	}

	private static JassValue cageMouse(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return null; // mouse caging is not supported
	}

	private static JassValue setAutoScroll(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Only text areas have auto-scroll; other frames are ignored.
		final UIFrame frame = object(args, 0);
		if (frame instanceof TextAreaFrame) {
			((TextAreaFrame) frame).setAutoScroll(bool(args, 1));
		}
		return null;
	}

	/**
	 * A null relative frame means the root. Offsets are converted to UI units, anchorsDecideSize
	 * is applied, and the frame is queued for the next layout flush. An invalid point on either
	 * side makes this a no-op.
	 */
	private JassValue setPoint(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final FramePoint myPoint = framePoint(args, 1);
		final UIFrame relative = ownerOrRoot(args, 2);
		final FramePoint relativePoint = framePoint(args, 3);
		if (frame != null && myPoint != null && relativePoint != null) {
			frame.addSetPoint(new SetPoint(myPoint, relative, relativePoint, frameX(real(args, 4)),
					frameY(real(args, 5))));
			anchorsDecideSize(frame);
			markDirty(frame);
		}
		return null;
	}

	/**
	 * The anchor is set on the root's BOTTOMLEFT, and the root's own left and bottom edges are
	 * subtracted, so the given coordinates land absolutely. For example, if the root's left edge
	 * is at 10 and x converts to 100, the offset is 90 and the frame's point lands at 100.
	 */
	private JassValue setAbsPoint(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final FramePoint myPoint = framePoint(args, 1);
		if (frame != null && myPoint != null) {
			frame.addSetPoint(new SetPoint(myPoint, gameUI(), FramePoint.BOTTOMLEFT,
					frameX(real(args, 2)) - gameUI().getFramePointX(FramePoint.LEFT),
					frameY(real(args, 3)) - gameUI().getFramePointY(FramePoint.BOTTOM)));
			anchorsDecideSize(frame);
			markDirty(frame);
		}
		return null;
	}

	/**
	 * Only renderable frames have this setting; others are left as they are.
	 */
	private static void anchorsDecideSize(final UIFrame frame) {
		if (frame instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) frame).anchorsDecideSize();
		}
	}

	private JassValue clearAllPoints(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Frames that are not renderable keep their anchors and are not marked dirty.
		final UIFrame frame = object(args, 0);
		if (frame instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) frame).clearFramePointAssignments();
			markDirty(frame);
		}
		return null;
	}

	/**
	 * Pins the top-left and bottom-right corners to the relative frame and zeroes the assigned
	 * size so the anchors alone give the extent. A null relative argument is a no-op here, even
	 * though ownerOrRoot would map it to the root.
	 */
	private JassValue setAllPoints(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final UIFrame relative = ownerOrRoot(args, 1);
		if (frame != null && object(args, 1) != null) {
			frame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, relative, FramePoint.TOPLEFT, 0, 0));
			frame.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, relative, FramePoint.BOTTOMRIGHT, 0, 0));
			frame.setWidth(0);
			frame.setHeight(0);
			markDirty(frame);
		}
		return null;
	}

	/**
	 * Width and height are converted separately on their own axes.
	 */
	private JassValue setSize(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame != null) {
			frame.setWidth(frameX(real(args, 1)));
			frame.setHeight(frameY(real(args, 2)));
			markDirty(frame);
		}
		return null;
	}

	private JassValue getWidth(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame == null) {
			return RealJassValue.ZERO;
		}
		// Measured from the positioned edges and converted back into script units.
		final float extent = frame.getFramePointX(FramePoint.RIGHT) - frame.getFramePointX(FramePoint.LEFT);
		// an unplaced frame measures 0; fall back to its assigned width
		return RealJassValue.of(GameUI.unconvertX(this.uiViewport, extent != 0 ? extent : frame.getAssignedWidth()));
	}

	private JassValue getHeight(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame == null) {
			return RealJassValue.ZERO;
		}
		// Same measuring rule as getWidth: the placed extent first, otherwise the assigned height.
		final float extent = frame.getFramePointY(FramePoint.TOP) - frame.getFramePointY(FramePoint.BOTTOM);
		return RealJassValue.of(GameUI.unconvertY(this.uiViewport, extent != 0 ? extent : frame.getAssignedHeight()));
	}

	/**
	 * Frames held under the moved frame are taken first and placed again after the move, each
	 * above its own parent. A null new parent means the root, and setting a frame as its own
	 * parent does nothing.
	 */
	private JassValue setParent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final UIFrame newParent = ownerOrRoot(args, 1);
		if (frame == null || frame == newParent) {
			return null;
		}
		final List<UIFrame> heldFrames = gameUI().takeHeldUnder(frame);
		final AbstractUIFrame oldHolder = gameUI().holderOf(frame);
		if (oldHolder != null) {
			// The frame is detached from whichever frame currently holds it in a child list.
			oldHolder.getChildFrames().remove(frame);
		}
		frame.setParent(newParent);
		if (newParent instanceof AbstractUIFrame) {
			((AbstractUIFrame) newParent).add(frame);
		}
		else if (oldHolder != null) {
			gameUI().addAbove(frame, newParent);
		}
		for (final UIFrame held : heldFrames) {
			gameUI().addAbove(held, held.getParent());
		}
		markDirty(frame);
		return null;
	}

	private JassValue getParent(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		return handle(globalScope, frame == null ? null : frame.getParent());
	}

	/**
	 * Counts direct children only; frames that are not containers report 0.
	 */
	private static JassValue getChildrenCount(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		return IntegerJassValue.of(frame instanceof AbstractUIFrame ? ((AbstractUIFrame) frame).getChildFrames().size() : 0);
	}

	/**
	 * An index outside 0..count-1 returns a null handle.
	 */
	private JassValue getChild(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final int index = integer(args, 1);
		if (frame instanceof AbstractUIFrame) {
			final List<UIFrame> children = ((AbstractUIFrame) frame).getChildFrames();
			if (index >= 0 && index < children.size()) {
				return handle(globalScope, children.get(index));
			}
		}
		return handle(globalScope, null);
	}

	/**
	 * After the level changes, the parent places the frame again among its children by level.
	 */
	private static JassValue setLevel(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) frame).setLevel(integer(args, 1));
			if (frame.getParent() instanceof AbstractUIFrame) {
				((AbstractUIFrame) frame.getParent()).placeByLevel(frame);
			}
		}
		return null;
	}

	private JassValue setVisible(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Script-owned frames, and frames that are not renderable, have their visibility set
		// directly.
		final UIFrame frame = object(args, 0);
		if (frame != null) {
			if (frame instanceof AbstractRenderableFrame && !isScriptOwned(frame)) {
				// engine-owned frames are hidden through the script-hidden flag
				((AbstractRenderableFrame) frame).setScriptHidden(!bool(args, 1));
			}
			else {
				frame.setVisible(bool(args, 1));
			}
		}
		return null;
	}

	private static JassValue isVisible(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		// A null frame reports false.
		return BooleanJassValue.of(frame != null && frame.isVisible());
	}

	/**
	 * The first matching type wins, checked as glue button, simple button, then simple check box.
	 */
	private static JassValue setEnable(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final boolean enabled = bool(args, 1);
		if (frame instanceof GlueButtonFrame) {
			((GlueButtonFrame) frame).setEnabled(enabled);
		}
		else if (frame instanceof SimpleButtonFrame) {
			((SimpleButtonFrame) frame).setEnabled(enabled);
		}
		else if (frame instanceof SimpleCheckBoxFrame) {
			((SimpleCheckBoxFrame) frame).setEnabled(enabled);
		}
		// other frame types are left unchanged
		return null;
	}

	/**
	 * Checked in a different order from setEnable: glue button, simple check box, then simple
	 * button.
	 */
	private static JassValue getEnable(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame instanceof GlueButtonFrame) {
			return BooleanJassValue.of(((GlueButtonFrame) frame).isEnabled());
		}
		if (frame instanceof SimpleCheckBoxFrame) {
			return BooleanJassValue.of(((SimpleCheckBoxFrame) frame).isEnabled());
		}
		if (frame instanceof SimpleButtonFrame) {
			return BooleanJassValue.of(((SimpleButtonFrame) frame).isEnabled());
		}
		// any other frame reports enabled
		return BooleanJassValue.of(frame != null);
	}

	/**
	 * The alpha is clamped to 0..255 and stored as a fraction: 128 becomes about 0.502.
	 */
	private static JassValue setAlpha(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame instanceof AbstractRenderableFrame) {
			((AbstractRenderableFrame) frame).setRenderAlpha(Math.max(0, Math.min(255, integer(args, 1))) / 255.0f);
		}
		return null;
	}

	/**
	 * Converts back by rounding, so 0.502 × 255 gives 128. Frames that are not renderable report
	 * 255.
	 */
	private static JassValue getAlpha(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		return IntegerJassValue.of(
				frame instanceof AbstractRenderableFrame ? Math.round(((AbstractRenderableFrame) frame).getRenderAlpha() * 255.0f)
						: 255);
	}

	/**
	 * Status bars take a 0..1 ratio: with a range {0, 200, _}, a value of 50 becomes 0.25. With no
	 * range, the value is used as the ratio directly. Only SimpleStatusBarFrame clamps the ratio.
	 * Scroll bars take a step: with range {0, 100, 10}, there are 10 steps and 35 maps to
	 * round(3.5) = 4.
	 */
	private JassValue setValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final float value = real(args, 1);
		final float[] range = this.ranges.get(frame);
		if (frame instanceof SimpleStatusBarFrame) {
			final float ratio = range == null ? value : (value - range[0]) / (range[1] - range[0]);
			((SimpleStatusBarFrame) frame).setValue(Math.max(0, Math.min(1, ratio)));
		}
		else if (frame instanceof StatusBarSpriteFrame) {
			final float ratio = range == null ? value : (value - range[0]) / (range[1] - range[0]);
			((StatusBarSpriteFrame) frame).setValue(ratio);
		}
		else if (frame instanceof ScrollBarFrame) {
			((ScrollBarFrame) frame).setValue(gameUI(), this.uiViewport,
					range == null ? Math.round(value) : toStep(range, value));
		}
		return null;
	}

	private JassValue getValue(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// The frame's value in script units, as computed by valueOf.
		return RealJassValue.of(valueOf((UIFrame) object(args, 0)));
	}

	/**
	 * Only frames that implement ClickableFrame react; others are ignored.
	 */
	private JassValue clickFrame(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		if (frame instanceof ClickableFrame) {
			((ClickableFrame) frame).onClick(1);
			// synthetic click on a ui-owned frame: deliver the click
			// registrations; script-owned frames deliver via handlers already
			if (!isScriptOwned(frame)) {
				click(frame);
			}
		}
		return null;
	}

	/**
	 * A null tooltip is stored as well, and mouseEnter and mouseLeave then treat the frame as
	 * having no tooltip.
	 */
	private JassValue setTooltip(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final UIFrame frame = object(args, 0);
		final UIFrame tooltipFrame = object(args, 1);
		if (frame != null) {
			this.tooltips.put(frame, tooltipFrame);
			if (tooltipFrame != null) {
				tooltipFrame.setVisible(false); // shown on mouseEnter
			}
		}
		return null;
	}

	/**
	 * Selection-only listener installed by showChosenItems: it updates the menu but sends no
	 * event, and code is not used.
	 */
	private void setPopupSelectedIndex(final PopupMenuFrame popupMenu, final int code, final int selectedIndex) {
		popupMenu.setSelectedIndex(gameUI(), selectedIndex);
	}

	/**
	 * The backing set drops duplicates, so repeated edits to one frame before a flush position it
	 * once per pass.
	 */
	private void markDirty(final UIFrame frame) {
		if (frame != null) {
			this.layoutDirty.add(frame);
		}
	}

	/**
	 * Because of erasure, the unchecked cast happens where the result is assigned, so a handle of
	 * the wrong type fails with ClassCastException in the caller. A null JassValue gives null.
	 */
	private static <T> T object(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		return value == null ? null : (T) value.visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Handler called by the simulation with a frame id. It returns early for unknown ids or ids
	 * without registrations, reading the frame under the registry lock. Every registration whose
	 * type matches queues its trigger in its own global scope, with a frame scope carrying the
	 * player, frame, type, value and text. A trigger registered twice for the same type is queued
	 * twice.
	 */
	private void onFrameEvent(final CPlayer player, final int frameId, final int eventType, final float value,
			final String text) {
		final List<Registration> list = this.registrations.get(frameId);
		UIFrame frame;
		synchronized (this.frames) {
			if (list == null || frameId < 1 || frameId > this.frames.size()) {
				return;
			}
			frame = this.frames.get(frameId - 1);
		}
		for (final Registration r : EventLists.firing(list)) {
			if (r.eventType == eventType) {
				final CommonTriggerExecutionScope eventScope = CommonTriggerExecutionScope.frameScope(r.trigger, player,
						frame, eventType, value, text);
				r.globalScope.queueTrigger(null, null, r.trigger, eventScope, eventScope);
			}
		}
	}

	private UIFrame ownerOrRoot(final List<JassValue> args, final int index) {
		final UIFrame frame = object(args, index);
		// Lets scripts pass null for "the root frame".
		return frame == null ? gameUI() : frame;
	}

	private static UIFrame popupTitleText(final PopupMenuFrame popupMenu) {
		final UIFrame title = popupMenu.getPopupTitleFrame();
		// Glue text button titles expose their text frame; any other title frame is returned as it
		// is.
		return title instanceof GlueTextButtonFrame ? ((GlueTextButtonFrame) title).getButtonText() : title;
	}

	/**
	 * Sets the z depth of every sprite in the subtree, recursing through containers.
	 */
	private static void raiseModels(final UIFrame frame) {
		if (frame instanceof SpriteFrame) {
			((SpriteFrame) frame).setZDepth(0.7f);
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				raiseModels(child);
			}
		}
	}

	/**
	 * The current value is read under the old range before the new range is stored, because
	 * valueOf depends on the stored range. The value is then clamped into the new bounds, and the
	 * scroll bar is rebuilt to run from 0 to stepsOf steps in steps of 1. For example, a bar at
	 * step 500 under {0, 100, 0} reads 50; under {0, 10, 1} it clamps to 10, the bar gets 10
	 * steps, and it sits at step 10.
	 */
	private void rangeChanged(final UIFrame frame, final float[] args) {
		if (frame instanceof ScrollBarFrame) {
			final ScrollBarFrame scrollBar = (ScrollBarFrame) frame;
			final float value = valueOf(frame);
			this.ranges.put(frame, args);
			final float clamped = Math.max(args[0], Math.min(args[1], value));
			scrollBar.setMinValue(0);
			scrollBar.setMaxValue(stepsOf(args));
			scrollBar.setStepSize(1);
			scrollBar.setRange(stepsOf(args), toStep(args, clamped));
			markDirty(frame);
		}
		else {
			this.ranges.put(frame, args); // status bars fill by ratio, no re-layout
		}
	}

	private static float real(final List<JassValue> args, final int index) {
		return args.get(index).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	/** Registers every frame native of this family into the program's registry. */
	public static void register(final JassProgram program, final War3MapViewer viewer, final Viewport uiViewport, final ZalsalixUI ui) {
		final FrameNatives h = new FrameNatives(program, viewer, uiViewport, ui);
		h.registerCreation();
		h.registerLayout();
		h.registerContent();
		h.registerState();
		h.registerEvents();
		h.registerCoordinates();
		// The simulation reports frame events back through onFrameEvent.
		h.simulation.setFrameEventHandler(h::onFrameEvent);
		if (ui != null) {
			// Without a UI, no sink callbacks arrive, so only the simulation path delivers events.
			ui.setFrameEventSink(h);
		}
		// flush batched layout at the viewer's frame flush point
		viewer.scriptUiState.setFrameFlush(h::flushLayout);
	}

	/**
	 * Setters are queued as commands; getters go through addCall so their results are returned.
	 */
	private void registerContent() {
		addCommand("BlzFrameSetText", (a, s, c) -> setFrameText(a, s, c));
		addCall("BlzFrameGetText", (a, s, c) -> getFrameText(a, s, c));
		addCommand("BlzFrameAddText", (a, s, c) -> addTextAreaItem(a, s, c));
		addCommand("BlzFrameSetTextSizeLimit", (a, s, c) -> setTextSizeLimit(a, s, c));
		addCall("BlzFrameGetTextSizeLimit", (a, s, c) -> getTextSizeLimit(a, s, c));
		addCommand("BlzFrameSetTextColor", (a, s, c) -> setTextColor(a, s, c));
		addCommand("BlzFrameSetVertexColor", (a, s, c) -> setVertexColor(a, s, c));
		addCommand("BlzFrameSetTextAlignment", (a, s, c) -> setTextAlignment(a, s, c));
		addCommand("BlzFrameSetTexture", (a, s, c) -> setTexture(a, s, c));
		addCommand("BlzFrameSetModel", (a, s, c) -> setModel(a, s, c));
		addCommand("BlzFrameSetSpriteAnimate", (a, s, c) -> setSpriteAnimate(a, s, c));
	}

	/**
	 * The pixel conversions run directly and never go through the command queue.
	 */
	private void registerCoordinates() {
		add("BlzPixelToFrameX", (a, s, c) -> pixelToFrameX(a, s, c));
		add("BlzPixelToFrameY", (a, s, c) -> pixelToFrameY(a, s, c));
		add("BlzFrameToPixelX", (a, s, c) -> frameToPixelX(a, s, c));
		add("BlzFrameToPixelY", (a, s, c) -> frameToPixelY(a, s, c));
	}

	private void registerCreation() {
		addCall("BlzLoadTOCFile", (a, s, c) -> loadToc(a, s, c));
		addCall("BlzCreateFrame", (a, s, c) -> createFrame(a, s, c));
		addCall("BlzCreateSimpleFrame", (a, s, c) -> createSimpleFrame(a, s, c));
		addCall("BlzCreateFrameByType", (a, s, c) -> createFrameByType(a, s, c));
		addCall("BlzGetFrameByName", (a, s, c) -> getFrameByName(a, s, c));
		addCall("BlzFrameGetName", (a, s, c) -> getFrameName(a, s, c));
		addCommand("BlzDestroyFrame", (a, s, c) -> destroyFrame(a, s, c));
		addCall("BlzGetOriginFrame", (a, s, c) -> getOriginFrame(a, s, c));
		addCommand("BlzEnableUIAutoPosition", (a, s, c) -> enableAutoPosition(a, s, c));
		addCommand("BlzHideOriginFrames", (a, s, c) -> hideOriginFrames(a, s, c));
	}

	/**
	 * Event registration and the trigger-scope queries run directly, and so do mouse caging and
	 * auto-scroll; the remaining setters are queued.
	 */
	private void registerEvents() {
		add("BlzTriggerRegisterFrameEvent", (a, s, c) -> registerFrameEvent(a, s, c));
		add("BlzGetTriggerFrame", (a, s, c) -> getTriggerFrame(a, s, c));
		add("BlzGetTriggerFrameEvent", (a, s, c) -> getTriggerFrameEvent(a, s, c));
		add("BlzGetTriggerFrameValue", (a, s, c) -> getTriggerFrameValue(a, s, c));
		add("BlzGetTriggerFrameText", (a, s, c) -> getTriggerFrameText(a, s, c));
		addCommand("BlzFrameSetScale", (a, s, c) -> setFrameScale(a, s, c));
		addCommand("BlzFrameSetFont", (a, s, c) -> setFrameFont(a, s, c));
		addCommand("BlzFrameSetMinMaxValue", (a, s, c) -> setMinMaxValue(a, s, c));
		addCommand("BlzFrameSetStepSize", (a, s, c) -> setStepSize(a, s, c));
		addCommand("BlzFrameSetFocus", (a, s, c) -> setFocus(a, s, c));
		add("BlzFrameCageMouse", (a, s, c) -> cageMouse(a, s, c));
		add("BlzTextAreaFrameSetAutoScroll", (a, s, c) -> setAutoScroll(a, s, c));
	}

	private void registerLayout() {
		addCommand("BlzFrameSetPoint", (a, s, c) -> setPoint(a, s, c));
		addCommand("BlzFrameSetAbsPoint", (a, s, c) -> setAbsPoint(a, s, c));
		addCommand("BlzFrameClearAllPoints", (a, s, c) -> clearAllPoints(a, s, c));
		addCommand("BlzFrameSetAllPoints", (a, s, c) -> setAllPoints(a, s, c));
		addCommand("BlzFrameSetSize", (a, s, c) -> setSize(a, s, c));
		addCall("BlzFrameGetWidth", (a, s, c) -> getWidth(a, s, c));
		addCall("BlzFrameGetHeight", (a, s, c) -> getHeight(a, s, c));
		addCommand("BlzFrameSetParent", (a, s, c) -> setParent(a, s, c));
		addCall("BlzFrameGetParent", (a, s, c) -> getParent(a, s, c));
		addCall("BlzFrameGetChildrenCount", (a, s, c) -> getChildrenCount(a, s, c));
		addCall("BlzFrameGetChild", (a, s, c) -> getChild(a, s, c));
		addCommand("BlzFrameSetLevel", (a, s, c) -> setLevel(a, s, c));
	}

	private void registerState() {
		addCommand("BlzFrameSetVisible", (a, s, c) -> setVisible(a, s, c));
		addCall("BlzFrameIsVisible", (a, s, c) -> isVisible(a, s, c));
		addCommand("BlzFrameSetEnable", (a, s, c) -> setEnable(a, s, c));
		addCall("BlzFrameGetEnable", (a, s, c) -> getEnable(a, s, c));
		addCommand("BlzFrameSetAlpha", (a, s, c) -> setAlpha(a, s, c));
		addCall("BlzFrameGetAlpha", (a, s, c) -> getAlpha(a, s, c));
		addCommand("BlzFrameSetValue", (a, s, c) -> setValue(a, s, c));
		addCall("BlzFrameGetValue", (a, s, c) -> getValue(a, s, c));
		addCommand("BlzFrameClick", (a, s, c) -> clickFrame(a, s, c));
		addCommand("BlzFrameSetTooltip", (a, s, c) -> setTooltip(a, s, c));
	}

	/**
	 * Frame events are forwarded to the UI's unit order listener. With no UI or no listener, the
	 * event is dropped.
	 */
	private void send(final int frameId, final int eventType, final float value, final String text) {
		final CPlayerUnitOrderListener listener = this.ui == null ? null : this.ui.getUnitOrderListener();
		if (listener != null) {
			listener.frameEvent(frameId, eventType, value, text);
		}
	}

	/**
	 * Recursively gives each popup menu in the subtree a selection-only listener and selects index
	 * 0. hook replaces that listener on a script-owned menu once an event is registered for it.
	 */
	private void showChosenItems(final UIFrame frame) {
		if (frame instanceof PopupMenuFrame) {
			final PopupMenuFrame popupMenu = (PopupMenuFrame) frame;
			popupMenu.setMenuClickListener((code, selectedIndex) -> setPopupSelectedIndex(popupMenu, code, selectedIndex));
			popupMenu.setSelectedIndex(gameUI(), 0);
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				showChosenItems(child);
			}
		}
	}

	private int stepsOf(final float[] range) {
		final float step = range[2];
		// Rounds the span divided by the step, with at least 1 step; a step of 0 or less gives
		// 1000 steps. Examples: {0, 10, 3} gives 3 steps, and {0, 1, 5} rounds 0.2 down to 0 and
		// is raised to 1.
		return step > 0 ? Math.max(1, Math.round((range[1] - range[0]) / step)) : 1000;
	}

	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// A null JassValue gives null rather than a string.
		return value == null ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	private static String text(final List<JassValue> args, final int index) {
		final String value = string(args, index);
		// Same as string, but null becomes "".
		return value == null ? "" : value;
	}

	/** The StringFrame carrying a frame's text, for text-bearing frame types. */
	private StringFrame textFrame(final UIFrame frame) {
		if (frame instanceof StringFrame) {
			return (StringFrame) frame;
		}
		UIFrame candidate = null;
		if (frame instanceof PopupMenuFrame) {
			candidate = popupTitleText((PopupMenuFrame) frame);
		}
		else if (frame instanceof GlueTextButtonFrame) {
			candidate = ((GlueTextButtonFrame) frame).getButtonText();
		}
		else if (frame instanceof SimpleButtonFrame) {
			candidate = ((SimpleButtonFrame) frame).getButtonText();
		}
		if (candidate instanceof StringFrame) {
			return (StringFrame) candidate;
		}
		// Falls back to the first direct StringFrame child only; deeper descendants are not
		// searched.
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				if (child instanceof StringFrame) {
					return (StringFrame) child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the frame itself if it is a TextureFrame, otherwise its first direct TextureFrame
	 * child, or null.
	 */
	private TextureFrame textureOf(final UIFrame frame) {
		if (frame instanceof TextureFrame) {
			return (TextureFrame) frame;
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				if (child instanceof TextureFrame) {
					return (TextureFrame) child;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a script value to a step position: with {0, 100, 10}, 35 gives round(0.35 × 10) = 4. No
	 * clamping is done here, so a value outside the range gives a step outside 0..stepsOf.
	 */
	private int toStep(final float[] range, final float value) {
		return Math.round(((value - range[0]) / (range[1] - range[0])) * stepsOf(range));
	}

	private float valueOf(final UIFrame frame) {
		// The range is looked up before the type checks; a frame with no entry yields null and the
		// raw reading.
		final float[] range = this.ranges.get(frame);
		if (frame instanceof PopupMenuFrame) {
			// A popup menu's value is its selected index and ignores any range.
			return ((PopupMenuFrame) frame).getSelectedIndex();
		}
		if (frame instanceof ScrollBarFrame) {
			final int current = ((ScrollBarFrame) frame).getValue();
			return range == null ? current : fromStep(range, current);
		}
		if (frame instanceof SimpleStatusBarFrame) {
			final float ratio = ((SimpleStatusBarFrame) frame).getValue();
			// The stored ratio is mapped back into the range: a ratio of 0.25 under {0, 200, _}
			// gives 50.
			return range == null ? ratio : range[0] + ratio * (range[1] - range[0]);
		}
		if (frame instanceof StatusBarSpriteFrame) {
			final float ratio = ((StatusBarSpriteFrame) frame).getValue();
			return range == null ? ratio : range[0] + ratio * (range[1] - range[0]);
		}
		// Any other frame, and null, reports 0.
		return 0;
	}

	/**
	 * Delivers a control click to the frame's registrations (unless it is
	 * script-owned), plus a double click when the same frame is clicked again
	 * within DOUBLE_CLICK_MILLIS.
	 */
	@Override
	public void click(final UIFrame frame) {
		final long now = System.currentTimeMillis();
		// Only a second click on the same frame within the window, inclusive, counts as a double
		// click.
		final boolean doubleClick = frame == this.lastClicked && now - this.lastClickMillis <= DOUBLE_CLICK_MILLIS;
		// Cleared after a double click, so a third quick click starts a new pair instead of
		// counting as another double click.
		this.lastClicked = doubleClick ? null : frame;
		this.lastClickMillis = now;
		if (!isScriptOwned(frame)) {
			deliver(frame, EVENT_CONTROL_CLICK, 0);
		}
		// The double click is delivered whether or not the frame is script-owned.
		if (doubleClick) {
			deliver(frame, EVENT_MOUSE_DOUBLECLICK, 0);
		}
	}

	@Override
	public void mouseDown(final UIFrame frame) {
		if (!isScriptOwned(frame)) {
			deliver(frame, EVENT_MOUSE_DOWN, 0);
		}
	}

	@Override
	public void mouseUp(final UIFrame frame) {
		if (!isScriptOwned(frame)) {
			deliver(frame, EVENT_MOUSE_UP, 0);
		}
	}

	@Override
	public void mouseEnter(final UIFrame frame) {
		// The tooltip is shown whether or not the frame has registrations, and the enter event is
		// delivered regardless of ownership.
		final UIFrame tooltip = this.tooltips.get(frame);
		if (tooltip != null) {
			tooltip.setVisible(true);
		}
		deliver(frame, EVENT_MOUSE_ENTER, 0);
	}

	@Override
	public void mouseLeave(final UIFrame frame) {
		// Hides the tooltip that mouseEnter showed, then delivers the leave event.
		final UIFrame tooltip = this.tooltips.get(frame);
		if (tooltip != null) {
			tooltip.setVisible(false);
		}
		deliver(frame, EVENT_MOUSE_LEAVE, 0);
	}

	@Override
	public void mouseWheel(final UIFrame frame, final float wheel) {
		// The wheel amount becomes the event value.
		deliver(frame, EVENT_MOUSE_WHEEL, wheel);
	}
	/**
	 * Window used by click(): clicks exactly 300 ms apart still count as a double click.
	 */
	private static final long DOUBLE_CLICK_MILLIS = 300;

	/**
	 * Inner class so that remove() can reach the enclosing registrations map.
	 */
	private final class Registration extends RemovableTriggerEvent {
		final GlobalScope globalScope;
		final Trigger trigger;
		final int frameId;
		final int eventType;

		public Registration(final GlobalScope globalScope, final Trigger trigger, final int frameId,
				final int eventType) {
			super(trigger);
			this.globalScope = globalScope;
			this.trigger = trigger;
			this.frameId = frameId;
			this.eventType = eventType;
		}

		@Override
		public void remove() {
			// Removes only this registration. An emptied list stays in the map, and onFrameEvent
			// then finds no match in it.
			final List<Registration> list = registrations.get(this.frameId);
			if (list != null) {
				list.remove(this);
			}
		}
	}
}
