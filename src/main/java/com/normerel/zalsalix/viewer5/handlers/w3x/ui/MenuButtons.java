package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameClass;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FloatFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * Builds stock {@code EscMenuButtonTemplate} buttons and applies common menu
 * styling. Centralises the opacity test used to decide whether a button backdrop
 * needs an opaque backing.
 */
final class MenuButtons {

	/** Texture opacities at or above this are treated as solid backing art. */
	static final float SOLID = 0.99F;

	private MenuButtons() {
	}

	/**
	 * Gives a backdrop an opaque backing unless its background texture is already
	 * solid.
	 */
	private static void back(GameUI ui, final UIFrame backdrop) {
		// A null or non-backdrop frame fails the instanceof test and is left alone.
		if (!(backdrop instanceof BackdropFrame)) {
			return;
		}
		final BackdropFrame frame = (BackdropFrame) backdrop;
		// With no background texture there is no opacity to test, so any existing backing is left
		// as it is.
		if (frame.getBackground() == null) {
			return;
		}
		// Also sets false, so a solid texture clears an earlier backing; opacity 0.5 gets a
		// backing, 0.99 does not.
		frame.setOpaqueBacking(!isSolid(ui.textureOpacity(frame.getBackground())));
	}

	/**
	 * Whether an inherited texture opacity counts as a solid piece of button art;
	 * anything at or above {@value #SOLID} is treated as solid.
	 */
	public static boolean isSolid(final float textureOpacity) {
		return textureOpacity >= 0.99F;
	}

	/**
	 * Builds a standard {@code EscMenuButtonTemplate} button through the template
	 * machinery so it inherits the shared backdrops/styling. Text is set via a
	 * {@code EscMenuButtonTextTemplate} child referenced by {@code ButtonText}.
	 */
	public static GlueTextButtonFrame make(final GameUI rootFrame, final String controlName, final String text,
			final UIFrame parent, final float width, final float height) {
		return make(rootFrame, controlName, text, parent, width, height, false);
	}

	/**
	 * As {@link #make(GameUI, String, String, UIFrame, float, float)}; when
	 * {@code solidBacking} is set, the normal, pushed and disabled backdrops get an
	 * opaque backing unless their texture is already solid.
	 */
	public static GlueTextButtonFrame make(final GameUI rootFrame, final String controlName, final String text,
			final UIFrame parent, final float width, final float height, final boolean solidBacking) {
		final FrameDefinition buttonTemplate = rootFrame.getTemplates().getFrame("EscMenuButtonTemplate");
		final FrameDefinition textTemplate = rootFrame.getTemplates().getFrame("EscMenuButtonTextTemplate");
		// If either template is missing the build gives up with null, so callers must check the
		// result.
		if ((buttonTemplate == null) || (textTemplate == null)) {
			return null;
		}

		// The child's name, e.g. "QuitText" for control "Quit", must equal the ButtonText value
		// set below or the button cannot find its label.
		final FrameDefinition textDef = new FrameDefinition(FrameClass.Frame, "TEXT", controlName + "Text");
		textDef.inheritFrom(textTemplate, false);
		textDef.set("Text", new StringFrameDefinitionField(text));

		final FrameDefinition def = new FrameDefinition(FrameClass.Frame, "GLUETEXTBUTTON", controlName);
		def.inheritFrom(buttonTemplate, true);
		def.set("ButtonText", new StringFrameDefinitionField(controlName + "Text"));
		def.set("Width", new FloatFrameDefinitionField(width));
		def.set("Height", new FloatFrameDefinitionField(height));
		// The text child is nested in the definition so it is inflated together with the button.
		def.add(textDef);

		final UIFrame inflated = rootFrame.inflate(def, parent, null, true);
		// A null result or any other frame class from inflation also yields null.
		if (!(inflated instanceof GlueTextButtonFrame)) {
			return null;
		}
		final GlueTextButtonFrame button = (GlueTextButtonFrame) inflated;
		button.setEnabled(true);

		// The backdrops exist only after inflation, so the backing is applied here.
		if (solidBacking) {
			back(rootFrame, button.getControlBackdrop());
			back(rootFrame, button.getControlPushedBackdrop());
			back(rootFrame, button.getControlDisabledBackdrop());
		}
		return button;
	}
}
