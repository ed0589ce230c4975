/*
 * Feeds one DataTable a TXT text and an SLK text, then reads both back through the Element and
 * GameObject views. It checks that a TXT section and an SLK row with the same id merge into one
 * entry.
 */
package com.normerel.zalsalix.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.zalsalix.util.StringBundle;

public class DataTableTest {
	private static ByteArrayInputStream text(final String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsTxtSectionsAndSlkRowsIntoOneTable() throws IOException {
		final DataTable table = new DataTable(StringBundle.EMPTY);
		// The quoted Tip value keeps its comma, so Tip has two values, "Gold, lumber" and x, and
		// the // line is skipped.
		table.readTXT(text("// comment\n[Misc]\nUpkeepGoldTax=0.00,0.30\nTip=\"Gold, lumber\",x\n[hfoo]\nName=Footman\n"),
				true);
		// The SLK's first row names the columns unitID, HP and abilList, and each later row keys
		// its entry by its unitID cell. A C record without Y stays on the row set before it, and
		// the hkni row, written Y before X, has no abilList cell.
		table.readSLK(text("ID;PWXL;N;E\nB;X3;Y3;D0\nC;X1;Y1;K\"unitID\"\nC;X2;K\"HP\"\nC;X3;K\"abilList\"\n"
				+ "C;X1;Y2;K\"hfoo\"\nC;X2;K420\nC;X3;K\"Adef,Aihn\"\nC;Y3;X1;K\"hkni\"\nC;X2;K800\nE\n"));

		final Element misc = table.get("Misc");
		assertEquals(0.3f, misc.getFieldFloatValue("UpkeepGoldTax", 1), 0);
		assertEquals("Gold, lumber", misc.getField("Tip", 0));
		// Index 5 is past Tip's two values, and the test expects the last value, x.
		assertEquals("x", misc.getField("Tip", 5));
		assertEquals("", misc.getField("Missing"));

		final GameObject footman = table.get("hfoo");
		assertEquals("Footman", footman.getName());
		assertEquals(420, footman.getFieldAsInteger("HP", 0));
		assertEquals("Aihn", footman.getFieldAsString("abilList", 1));
		assertEquals(800f, table.get("hkni").readSLKTagFloat("HP"), 0);
		// abilList splits on its comma into Adef and Aihn, which is why index 1 above is Aihn.
		assertEquals(2, footman.getFieldAsList("abilList").size());
		assertFalse(table.get("hkni").hasFieldValue("abilList"));
	}

}
