/*
 * Builds a minimal game folder holding a unit SLK, a unit strings TXT, and the World Editor data
 * and string files, then reads it through StandardObjectData over a FolderDataSource. The unit's
 * name comes from the TXT and its legacy name from the SLK's name column, both under hfoo. The
 * World Editor value is a WESTRING key that getLocalizedString resolves through WorldEditStrings.
 */
package com.normerel.zalsalix.units;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.FolderDataSource;

public class StandardObjectDataTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mergesSlkAndTxtByIdAndLocalizesWorldEditData() throws Exception {
		final Path dir = this.folder.getRoot().toPath();
		Files.createDirectories(dir.resolve("Units"));
		Files.createDirectories(dir.resolve("UI"));
		Files.writeString(dir.resolve("Units/UnitUI.slk"),
				"ID;P\nC;X1;Y1;K\"unitUIID\"\nC;X2;K\"name\"\nC;X1;Y2;K\"hfoo\"\nC;X2;K\"footman\"\nE\n");
		Files.writeString(dir.resolve("Units/HumanUnitStrings.txt"), "[hfoo]\nName=Footman\n");
		// Only the first comma-separated value, index 0, is the string key, and the trailing x
		// stays a separate value.
		Files.writeString(dir.resolve("UI/WorldEditData.txt"), "[TileSets]\nA=WESTRING_LOCALE_ASHENVALE,x\n");
		Files.writeString(dir.resolve("UI/WorldEditStrings.txt"), "[WorldEditStrings]\nWESTRING_LOCALE_ASHENVALE=Ashenvale\n");
		final StandardObjectData standard = new StandardObjectData(new FolderDataSource(dir));
		final GameObject footman = standard.getStandardUnits().get("hfoo");
		assertEquals("Footman", footman.getName());
		assertEquals("footman", footman.getLegacyName());
		final DataTable worldEdit = standard.getWorldEditData();
		assertEquals("Ashenvale", worldEdit.getLocalizedString(worldEdit.get("TileSets").getField("A", 0)));
	}
}
