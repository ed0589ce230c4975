/*
 * Builds a GameUI from frame definition files written into a temporary folder, lays it out on an
 * 800 by 600 viewport, and checks bounds, text, hit testing, clicks and visibility. Most tests
 * write a skin file and a TOC listing one FDF file, read the TOC into a template environment, and
 * then create frames by template name. They call positionBounds before any bounds are read or any
 * press is made. Design units map to viewport units at 1000 to one, so an offset of 0.1 lands at
 * 100 and the top edge is at y 600. The model test also swaps the Gdx globals for a call-counting
 * stub GL and puts them back afterwards.
 */
package com.normerel.zalsalix.parsers.fdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleCheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.util.ListItemStringProperty;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxHandler;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxViewer;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

public class GameUITest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text under the temporary root, creating parent folders first. Paths on disk use
	 * forward slashes, while the game's own references inside the files use backslashes.
	 */
	private void write(final String path, final String text) throws Exception {
		final Path file = this.folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	public void createsLaysOutAndHidesAFrameTreeFromATemplate() throws Exception {
		write("UI/war3skins.txt", "[Default]\nMasterFont=Fonts\\Test.ttf\n");
		write("UI/FrameDef/FrameDef.toc", "UI\\FrameDef\\Test.fdf\n");
		write("UI/FrameDef/Test.fdf", "StringList {\n  GREETING \"Hello there\",\n}\n"
				+ "Frame \"SIMPLEFRAME\" \"Panel\" {\n  Width 0.4,\n  Height 0.3,\n  Anchor TOPLEFT, 0.1, -0.05,\n"
				+ "  Frame \"TEXT\" \"PanelText\" {\n    SetPoint TOPLEFT, \"Panel\", TOPLEFT, 0.01, -0.02,\n"
				+ "    SetPoint BOTTOMRIGHT, \"Panel\", BOTTOMRIGHT, -0.01, 0.02,\n    Text \"GREETING\",\n  }\n}\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
		// Registers every template from the files the TOC lists before a GameUI is built from the
		// environment.
		GameUI.readTOCFile(dataSource, templates, "UI\\FrameDef\\FrameDef.toc");
		// The design screen of 0.8 by 0.6 shows as 800 by 600 viewport units.
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport, templates, null);

		final UIFrame panel = ui.createFrame("Panel", ui, 0, 0);
		// Lays out the whole tree from the root before any bounds are read.
		ui.positionBounds(ui, viewport);
		// Width 0.4 and height 0.3 give 400 by 300. The top-left anchor at 0.1, -0.05 puts the
		// left edge at 100 and the top at 600 - 50 = 550, so the bottom is at 550 - 300 = 250.
		assertEquals(new Rectangle(100, 250, 400, 300), panel.getRenderBounds());
		final StringFrame text = (StringFrame) ui.getFrameByName("PanelText", 0);
		// The text is inset 0.01 left and right and 0.02 top and bottom: x = 110, width = 400 - 20
		// = 380, y = 250 + 20 = 270, height = 300 - 40 = 260.
		assertEquals(new Rectangle(110, 270, 380, 260), text.getRenderBounds());
		assertEquals("Hello there", text.getText());
		// The point 200, 400 lies inside the text, the deepest frame there, so the text is
		// returned rather than the panel.
		assertSame(text, ui.getFrameChildUnderMouse(200, 400));

		panel.setVisible(false);
		// Hiding the parent hides the child on screen, while the child's own visible flag stays
		// set.
		assertFalse(text.isVisibleOnScreen());
		assertTrue(text.isVisible());
		assertNull(ui.getFrameChildUnderMouse(200, 400));
		// A frame that a script hides while the game shows it is hit no more than a hidden one.
		panel.setVisible(true);
		((AbstractRenderableFrame) panel).setScriptHidden(true);
		assertNull(ui.getFrameChildUnderMouse(200, 400));
	}

	@Test
	public void anUnknownTemplateMakesNoFrame() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), new ExtendViewport(800, 600),
				new FrameTemplateEnvironment(), null);
		// With an empty environment the template lookup fails, so createFrame returns null and
		// adds nothing to the root.
		assertNull(ui.createFrame("NoSuchTemplate", ui, 0, 0));
		assertTrue(ui.getChildFrames().isEmpty());
	}

	/** A named frame made under a frame that holds none is drawn above it and keeps its name. */
	@Test
	public void aFrameMadeUnderATextInTheRootKeepsItsName() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), new ExtendViewport(800, 600),
				new FrameTemplateEnvironment(), null);
		// Label is a TEXT frame made in the root, and Panel then names it as its parent.
		final UIFrame label = ui.createFrameByType("TEXT", "Label", ui, "", 0);
		final UIFrame panel = ui.createFrameByType("SIMPLEFRAME", "Panel", label, "", 0);
		// Both end up as children of the root in creation order, with the panel after the label it
		// was asked to go under.
		assertEquals(List.of(label, panel), ui.getChildFrames());
		assertSame(panel, ui.getFrameByName("Panel", 0));
		// The name lookup must still find the panel after takeHeldUnder is applied to the label.
		ui.takeHeldUnder(label);
		assertSame(panel, ui.getFrameByName("Panel", 0));
	}

	@Test
	public void aPopupMenuOpensFromItsTitleAndClosesOnAChoice() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		write("UI/FrameDef/Popup.fdf", "Frame \"POPUPMENU\" \"Pick\" {\n  Width 0.2,\n  Height 0.03,\n"
				+ "  Anchor TOPLEFT, 0.0, 0.0,\n  PopupTitleFrame \"PickTitle\",\n  PopupMenuFrame \"PickMenu\",\n"
				+ "  Frame \"GLUETEXTBUTTON\" \"PickTitle\" {\n    SetAllPoints,\n    ButtonText \"PickTitleText\",\n"
				+ "    Frame \"TEXT\" \"PickTitleText\" {\n      SetAllPoints,\n    }\n  }\n"
				+ "  Frame \"MENU\" \"PickMenu\" {\n    Width 0.2,\n    MenuItemHeight 0.02,\n    MenuBorder 0.005,\n"
				+ "    MenuItem \"Low\", -2,\n    MenuItem \"High\", -2,\n"
				+ "    SetPoint TOPLEFT, \"Pick\", BOTTOMLEFT, 0.0, 0.0,\n  }\n}\n");
		write("UI/FrameDef/FrameDef.toc", "UI\\FrameDef\\Popup.fdf\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
		GameUI.readTOCFile(dataSource, templates, "UI\\FrameDef\\FrameDef.toc");
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport, templates, null);
		final PopupMenuFrame popup = (PopupMenuFrame) ui.createFrame("Pick", ui, 0, 0);
		final List<Integer> chosen = new ArrayList<>();
		// Records each menu index the listener reports.
		popup.setMenuClickListener((button, index) -> chosen.add(index));
		ui.positionBounds(ui, viewport);
		// The menu starts hidden and only opens when the title is clicked.
		assertFalse(popup.getPopupMenuFrame().isVisible());

		// The title covers the popup at the top left, 200 by 30; the menu hangs under it.
		((ClickableFrame) ui.touchDown(100, 585, 0)).onClick(0);
		assertTrue(popup.getPopupMenuFrame().isVisible());
		// Lines of 20 under a border of 5: the second line spans 525 to 545.
		((ClickableFrame) ui.touchDown(100, 535, 0)).onClick(0);
		// The menu's top is the popup's bottom, at 600 - 30 = 570. Below the border, the first
		// line spans 545 to 565, so a press at y 535 hits index 1.
		assertEquals(List.of(1), chosen);
		assertEquals(1, popup.getSelectedIndex());
		// The title text takes the chosen item's label, "High", and the menu closes again.
		assertEquals("High",
				((StringFrame) ((GlueTextButtonFrame) popup.getPopupTitleFrame()).getButtonText()).getText());
		assertFalse(popup.getPopupMenuFrame().isVisible());
	}

	/** A simple check box's mark lies over the box once laid out, and a click checks the box. */
	@Test
	public void aSimpleCheckBoxLaysItsMarkOverItselfAndAClickChecksIt() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		write("UI/FrameDef/Box.fdf", "Frame \"SIMPLECHECKBOX\" \"Box\" {\n  Width 0.02,\n  Height 0.02,\n"
				+ "  Anchor TOPLEFT, 0.1, -0.05,\n  CheckedTexture \"BoxCheck\",\n"
				+ "  Texture \"BoxCheck\" {\n    SetAllPoints,\n  }\n}\n");
		write("UI/FrameDef/FrameDef.toc", "UI\\FrameDef\\Box.fdf\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
		GameUI.readTOCFile(dataSource, templates, "UI\\FrameDef\\FrameDef.toc");
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport, templates, null);
		final SimpleCheckBoxFrame box = (SimpleCheckBoxFrame) ui.createFrame("Box", ui, 0, 0);
		ui.positionBounds(ui, viewport);

		// The box covers 100 to 120 by 530 to 550.
		((ClickableFrame) ui.touchDown(110, 540, 0)).onClick(0);
		// A single click on the box sets it checked.
		assertTrue(box.isChecked());
		// The checked texture uses SetAllPoints, so once laid out its bounds equal the box's
		// bounds.
		assertEquals(box.getRenderBounds(), ui.getFrameByName("BoxCheck", 0).getRenderBounds());
	}

	@Test
	public void aListBoxSelectsOnlySelectableRowsAndKeepsTheSelectionOnItsEntry() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport,
				new FrameTemplateEnvironment(), null);
		// Rows of 20 under a border of 5, in a box at 0..200 by 400..600.
		final ListBoxFrame list = new ListBoxFrame("Files", ui, null, 20, 5);
		// 200 by 200 anchored at the top-left corner spans y 400 to 600.
		list.setWidth(200);
		list.setHeight(200);
		list.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT, 0, 0));
		ui.add(list);
		final List<String> selected = new ArrayList<>();
		// Joins index and value into one string, so selecting entry 2, "b", records "2b".
		list.setSelectionListener((index, value) -> selected.add(index + value));
		// Row 0 is a heading and can't be selected; rows 1 and 2 hold "a" and "b".
		list.setItems(List.of(ListItemStringProperty.heading("Saves", null), new ListItemStringProperty("a"),
				new ListItemStringProperty("b")), ui, viewport);
		ui.positionBounds(ui, viewport);

		((ClickableFrame) ui.touchDown(100, 590, 0)).onClick(0);
		// y 590 falls in the heading row, 575 to 595 below the top border, so nothing is selected.
		assertEquals(-1, list.getSelectedIndex());
		((ClickableFrame) ui.touchDown(100, 550, 0)).onClick(0);
		// y 550 falls in the third row, 535 to 555, which selects entry 2.
		assertEquals(List.of("2b"), selected);
		list.removeItem(1, ui, viewport);
		// Removing "a" moves "b" up a row, and the selection follows the entry rather than the old
		// index.
		assertEquals("b", list.getSelectedItem());
		// Nine rows fit: a press under them, over the tenth entry, selects nothing.
		list.setItems(new ArrayList<>(Collections.nCopies(10, new ListItemStringProperty("c"))), ui, viewport);
		((ClickableFrame) ui.touchDown(100, 405, 0)).onClick(0);
		// (200 - 2 * 5) / 20 = 9.5, so nine rows fit. A tenth row would span 395 to 415, and a
		// press at 405 there leaves the recorded selections unchanged.
		assertEquals(List.of("2b"), selected);
	}

	/** A press on a slider sets its value where it is pressed, with no drag after it. */
	@Test
	public void aPressOnASliderSetsItsValue() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport,
				new FrameTemplateEnvironment(), null);
		final ScrollBarFrame bar = new ScrollBarFrame("Volume", ui, false);
		bar.setWidth(200);
		bar.setHeight(20);
		bar.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT, 0, 0));
		ui.add(bar);
		ui.positionBounds(ui, viewport);

		((ClickableFrame) ui.touchDown(150, 590, 0)).mouseDown(ui, viewport);
		// The bar spans x 0 to 200, so a press at 150 is three quarters of the way along and gives
		// 75.
		assertEquals(75, bar.getValue());
	}

	/** A model frame's model stands at the frame in the interface's scene, drawn while the frame is. */
	@Test
	public void aModelFrameIsDrawnAtItsPlaceWhileItShows() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		write("UI/FrameDef/Logo.fdf", "Frame \"SPRITE\" \"Logo\" {\n  Width 0.2,\n  Height 0.1,\n"
				+ "  Anchor BOTTOMLEFT, 0.1, 0.05,\n  BackgroundArt \"UI\\Logo.mdx\",\n}\n");
		write("UI/FrameDef/FrameDef.toc", "UI\\FrameDef\\Logo.fdf\n");
		// A minimal model: one material with one layer, and one geoset holding a single triangle,
		// saved as MDX bytes at the path the sprite's BackgroundArt names.
		final MdlxModel model = new MdlxModel();
		final MdlxLayer layer = new MdlxLayer();
		final MdlxMaterial material = new MdlxMaterial();
		material.layers.add(layer);
		model.materials.add(material);
		final MdlxGeoset geoset = new MdlxGeoset();
		geoset.vertices = new float[] { 0, 0, 0, 0.1f, 0, 0, 0, 0.1f, 0 };
		geoset.faces = new int[] { 0, 1, 2 };
		model.geosets.add(geoset);
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		Files.write(this.folder.getRoot().toPath().resolve("UI/Logo.mdx"), bytes);
		// The current Gdx globals are saved so the finally block can restore them; the stub GL
		// counts calls by name.
		final NullGL nullGL = new NullGL();
		final GL20 gl = Gdx.gl;
		final GL30 gl30 = Gdx.gl30;
		final Application app = Gdx.app;
		final Graphics graphics = Gdx.graphics;
		// Every GL entry point goes to the stub for the rest of the test.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = nullGL.gl;
		Gdx.graphics = new MockGraphics();
		Gdx.app = NullGL.application();
		try {
			final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
			final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
			GameUI.readTOCFile(dataSource, templates, "UI\\FrameDef\\FrameDef.toc");
			final ExtendViewport viewport = new ExtendViewport(800, 600);
			// As a screen of 800 by 600 lays it out.
			viewport.setWorldSize(800, 600);
			viewport.setScreenBounds(0, 0, 800, 600);
			viewport.getCamera().position.set(400, 300, 0);
			// The canvas reports the same 800 by 600 as the viewport.
			final MdxViewer viewer = new MdxViewer(dataSource, new CanvasProvider() {
				@Override
				public float getWidth() {
					return 800;
				}

				@Override
				public float getHeight() {
					return 600;
				}
			});
			viewer.addHandler(new MdxHandler());
			final Scene uiScene = viewer.addSimpleScene();
			final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport, templates, null);
			// The sprite frames' model instances go into this scene, and releaseSprites empties it
			// again.
			ui.setUiScene(uiScene);
			final SpriteFrame logo = (SpriteFrame) ui.createFrame("Logo", ui, 0, 0);
			ui.positionBounds(ui, viewport);
			ui.render(null, null, null);
			viewer.updateAndRender();
			// The model stands at the frame's bottom-left corner in design units, 0.1 and 0.05,
			// not in viewport units.
			assertTrue(logo.getInstance().worldLocation.epsilonEquals(new Vector3(0.1f, 0.05f, 0), 1e-5f));
			// The single-triangle geoset produces exactly one glDrawElements call.
			assertEquals(1, nullGL.count("glDrawElements"));
			// The scene sees the design screen: the frame's corner lies a tenth in from the left.
			final Vector3 corner = new Vector3(0.1f, 0.05f, 0).prj(uiScene.camera.viewProjectionMatrix);
			// Across a design width of 0.8, x 0.1 maps to -1 + 2 * 0.1 / 0.8 = -0.75 in clip
			// space.
			assertEquals(-0.75f, corner.x, 1e-5f);

			logo.setVisible(false);
			ui.render(null, null, null);
			viewer.updateAndRender();
			// The count is cumulative, so staying at 1 means the hidden frame's model was not
			// drawn again.
			assertEquals(1, nullGL.count("glDrawElements"));
			ui.releaseSprites(ui);
			// Releasing sprites from the root removes their instances from the scene.
			assertTrue(uiScene.instances.isEmpty());
			viewer.dispose();
		}
		finally {
			// Restored even when an assertion fails, so later tests see the original globals.
			Gdx.gl = Gdx.gl20 = gl;
			Gdx.gl30 = gl30;
			Gdx.app = app;
			Gdx.graphics = graphics;
		}
	}
}
