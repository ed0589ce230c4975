/*
 * Runs the FDF frame-definition reader over small files written to a temporary folder and checks
 * the templates it builds. The checks cover string tables, IncludeFile, field parsing, and
 * INHERITS with and without WITHCHILDREN. A second test checks that a syntax error is logged with
 * its file, line and column while the rest of the file is still read. The read helper is the
 * single entry point: it writes the files, then parses the named one through a folder-backed
 * parser builder that the visitor is also given, which is how the included template file gets
 * read.
 */
package com.normerel.zalsalix.fdfparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.fdf.DataSourceFDFParserBuilder;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.SetPointDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FloatFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FontFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.TextJustifyFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.Vector4FrameDefinitionField;

public class FrameDefinitionVisitorTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private FrameTemplateEnvironment read(final String path, final String... files) throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		// Arguments alternate between relative path and content; parent folders are made first
		// because Files.writeString fails without them.
		for (int i = 0; i < files.length; i += 2) {
			Files.createDirectories(dir.resolve(files[i]).getParent());
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
		final DataSourceFDFParserBuilder builder = new DataSourceFDFParserBuilder(new FolderDataSource(dir));
		final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
		// The environment is filled as a side effect of the visit; the visitor's return value is
		// not used.
		new FrameDefinitionVisitor(templates, builder).visit(builder.buildProgram(path));
		return templates;
	}

	@Test
	public void readsIncludedTemplatesInheritedWithChildren() throws Exception {
		final FrameTemplateEnvironment templates = read("UI\\FrameDef\\Menu.fdf",
				"UI/FrameDef/Templates.fdf", "// templates\n"
						+ "StringList {\n  COLON_GOLD \"Gold:\",\n  OK \"Okay\",\n}\n"
						+ "Frame \"GLUETEXTBUTTON\" \"ButtonTemplate\" {\n  Width 0.1,\n  Height .03,\n"
						+ "  DecorateFileNames,\n  Frame \"TEXT\" \"ButtonTemplateText\" {\n"
						+ "    Anchor CENTER, 0.0, -0.001,\n    FontJustificationH JUSTIFYLEFT,\n"
						+ "    FrameFont \"MasterFont\", 0.012, \"\",\n  }\n}\n",
				"UI/FrameDef/Menu.fdf", "IncludeFile \"UI\\FrameDef\\Templates.fdf\",\n/* the menu */\n"
						+ "Frame \"GLUETEXTBUTTON\" \"QuitButton\" INHERITS WITHCHILDREN \"ButtonTemplate\" {\n"
						+ "  Height 0.04,\n  SetPoint TOPLEFT, \"MainPanel\", BOTTOMLEFT, 0.0, -0.002,\n"
						+ "  BackdropBackgroundInsets 0.01 0.02 0.03 0.04,\n}\n"
						+ "Frame \"TEXT\" \"Plain\" INHERITS \"ButtonTemplate\" {\n}\n");
		assertEquals("Gold:", templates.getDecoratedString("COLON_GOLD"));
		// An unknown key comes back as the key itself rather than as null.
		assertEquals("NO_SUCH_KEY", templates.getDecoratedString("NO_SUCH_KEY"));
		final FrameDefinition quit = templates.getFrame("QuitButton");
		assertEquals("GLUETEXTBUTTON", quit.getFrameType());
		// QuitButton sets no Width, so 0.1 comes from ButtonTemplate, while its own Height of 0.04
		// overrides the template's value; the next check shows the template keeps 0.03, so the
		// override is not written back.
		assertEquals(0.1f, ((FloatFrameDefinitionField) quit.get("Width")).getValue(), 0f);
		assertEquals(0.04f, ((FloatFrameDefinitionField) quit.get("Height")).getValue(), 0f);
		assertEquals(0.03f, ((FloatFrameDefinitionField) templates.getFrame("ButtonTemplate").get("Height")).getValue(),
				0f);
		assertTrue(quit.has("DecorateFileNames"));
		// The four space-separated numbers form one vector, and W is the fourth of them.
		assertEquals(0.04f, ((Vector4FrameDefinitionField) quit.get("BackdropBackgroundInsets")).getValue().getW(), 0f);
		final SetPointDefinition setPoint = quit.getSetPoints().get(0);
		assertEquals(FramePoint.TOPLEFT, setPoint.getMyPoint());
		assertEquals("MainPanel", setPoint.getOther());
		assertEquals(FramePoint.BOTTOMLEFT, setPoint.getOtherPoint());
		assertEquals(-0.002f, setPoint.getY(), 0f);
		// This child frame reaches QuitButton only because it inherits WITHCHILDREN.
		final FrameDefinition text = quit.getInnerFrames().get(0);
		assertEquals("ButtonTemplateText", text.getName());
		assertEquals(FramePoint.CENTER, text.getAnchors().get(0).getMyPoint());
		assertEquals(TextJustify.LEFT, ((TextJustifyFrameDefinitionField) text.get("FontJustificationH")).getValue());
		assertEquals("MasterFont", ((FontFrameDefinitionField) text.get("FrameFont")).getValue().getFontName());
		// Without WITHCHILDREN only the fields are inherited.
		assertTrue(templates.getFrame("Plain").getInnerFrames().isEmpty());
		assertEquals(0.1f, ((FloatFrameDefinitionField) templates.getFrame("Plain").get("Width")).getValue(), 0f);
	}

	@Test
	public void syntaxErrorIsLoggedWithItsPlaceAndReadingGoesOn() throws Exception {
		// Standard error is captured because the reader logs syntax errors there instead of
		// throwing; the finally block restores it even if reading fails.
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		final FrameTemplateEnvironment templates;
		try {
			// The First frame's SetPoint lacks the comma after TOP, so the parser meets the quoted
			// name where it expects a comma.
			templates = read("Broken.fdf", "Broken.fdf", "Frame \"TEXT\" \"First\" {\n"
					+ "  SetPoint TOP \"Other\", BOTTOM, 0.0, 0.0,\n}\n"
					+ "Frame \"TEXT\" \"Second\" {\n  Width 0.2,\n}\n");
		}
		finally {
			System.setErr(err);
		}
		// Column 15 counts from zero: two spaces, SetPoint, a space, TOP and another space come
		// before the stray quote; the text after the place is the parser's own message.
		assertTrue(log.toString(), log.toString().contains("Broken.fdf:2:15: line 2:15 extraneous input '\"Other\"'"));
		// The broken SetPoint is left out; the rest of the file is read.
		assertTrue(templates.getFrame("First").getSetPoints().isEmpty());
		assertEquals(0.2f, ((FloatFrameDefinitionField) templates.getFrame("Second").get("Width")).getValue(), 0f);
	}
}
