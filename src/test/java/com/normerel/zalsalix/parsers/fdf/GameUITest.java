package com.normerel.zalsalix.parsers.fdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.ListItemStringProperty;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

public class GameUITest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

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
		GameUI.readTOCFile(dataSource, templates, "UI\\FrameDef\\FrameDef.toc");
		// The design screen of 0.8 by 0.6 shows as 800 by 600 viewport units.
		final ExtendViewport viewport = new ExtendViewport(800, 600);
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), viewport, templates, null);

		final UIFrame panel = ui.createFrame("Panel", ui, 0, 0);
		ui.positionBounds(ui, viewport);
		assertEquals(new Rectangle(100, 250, 400, 300), panel.getRenderBounds());
		final StringFrame text = (StringFrame) ui.getFrameByName("PanelText", 0);
		assertEquals(new Rectangle(110, 270, 380, 260), text.getRenderBounds());
		assertEquals("Hello there", text.getText());
		assertSame(text, ui.getFrameChildUnderMouse(200, 400));

		panel.setVisible(false);
		assertFalse(text.isVisibleOnScreen());
		assertTrue(text.isVisible());
		assertNull(ui.getFrameChildUnderMouse(200, 400));
	}

	@Test
	public void anUnknownTemplateMakesNoFrame() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		final FolderDataSource dataSource = new FolderDataSource(this.folder.getRoot().toPath());
		final GameUI ui = new GameUI(dataSource, GameUI.loadSkin(dataSource, 1), new ExtendViewport(800, 600),
				new FrameTemplateEnvironment(), null);
		assertNull(ui.createFrame("NoSuchTemplate", ui, 0, 0));
		assertTrue(ui.getChildFrames().isEmpty());
	}

	@Test
	public void aPopupMenuOpensFromItsTitleAndClosesOnAChoice() throws Exception {
		write("UI/war3skins.txt", "[Default]\n");
		write("UI/FrameDef/Popup.fdf", "Frame \"POPUPMENU\" \"Pick\" {\n  Width 0.2,\n  Height 0.03,\n"
				+ "  Anchor TOPLEFT, 0.0, 0.0,\n  PopupTitleFrame \"PickTitle\",\n  PopupMenuFrame \"PickMenu\",\n"
				+ "  Frame \"GLUETEXTBUTTON\" \"PickTitle\" {\n    SetAllPoints,\n  }\n"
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
		popup.setMenuClickListener((button, index) -> chosen.add(index));
		ui.positionBounds(ui, viewport);
		assertFalse(popup.getPopupMenuFrame().isVisible());

		// The title covers the popup at the top left, 200 by 30; the menu hangs under it.
		((ClickableFrame) ui.touchDown(100, 585, 0)).onClick(0);
		assertTrue(popup.getPopupMenuFrame().isVisible());
		// Lines of 20 under a border of 5: the second line spans 525 to 545.
		((ClickableFrame) ui.touchDown(100, 535, 0)).onClick(0);
		assertEquals(List.of(1), chosen);
		assertEquals(1, popup.getSelectedIndex());
		assertFalse(popup.getPopupMenuFrame().isVisible());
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
		list.setWidth(200);
		list.setHeight(200);
		list.addAnchor(new AnchorDefinition(FramePoint.TOPLEFT, 0, 0));
		ui.add(list);
		final List<String> selected = new ArrayList<>();
		list.setSelectionListener((index, value) -> selected.add(index + value));
		list.setItems(List.of(ListItemStringProperty.heading("Saves", null), new ListItemStringProperty("a"),
				new ListItemStringProperty("b")), ui, viewport);
		ui.positionBounds(ui, viewport);

		((ClickableFrame) ui.touchDown(100, 590, 0)).onClick(0);
		assertEquals(-1, list.getSelectedIndex());
		((ClickableFrame) ui.touchDown(100, 550, 0)).onClick(0);
		assertEquals(List.of("2b"), selected);
		list.removeItem(1, ui, viewport);
		assertEquals("b", list.getSelectedItem());
	}
}
