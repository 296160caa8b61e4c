/*
 * Checks how HgeStatic splits one script row into a header, the raw data source and the unquoted
 * data. assertRow asks all three getters about the same row, so each case pins them together. The
 * cases cover splitting on whitespace, trailing comments, quoted groups, and quotes that make a
 * getter return null.
 */
package net.jalvania.himawari.ndx_nanoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The header/data syntax of a script row (game-format.md section 1.5). */
public class HgeStaticRowScriptTest {

	private static void assertRow(String row, String header, String dataSource, String data) {
		assertEquals(header, HgeStatic.getRowScriptHeader(row));
		assertEquals(dataSource, HgeStatic.getRowScriptDataSource(row));
		assertEquals(data, HgeStatic.getRowScriptData(row));
	}

	@Test
	public void headerAndDataAreSplitAtTheFirstSpaceOrTab() {
		// The trailing comment and the spaces before it are cut off, so the source and the data
		// are both just my_game.
		assertRow("game_reference_key  my_game   // c", "game_reference_key", "my_game", "my_game");
		// A tab also splits the row, and the double space inside the data is kept as written.
		assertRow("touch\t(*)  goto *menu", "touch", "(*)  goto *menu", "(*)  goto *menu");
		assertRow("quit", "quit", "", "");
		assertRow("// comment", "", "", "");
	}

	@Test
	public void quotesGroupAHeaderOrTheDataAndKeepCommentsInside() {
		// The source keeps its quotes and the data loses them, while a quoted header is returned
		// bare.
		assertRow("\"my key\" \"a b c\"", "my key", "\"a b c\"", "a b c");
		assertRow("msg \"x // y\" // note", "msg", "\"x // y\"", "x // y");
	}

	@Test
	public void quotesLeftInsideAreErrors() {
		// A quote in the middle of unquoted data makes only the data null; the header and the raw
		// source are still returned.
		assertRow("msg say \"hi\" now", "msg", "say \"hi\" now", null);
		assertNull(HgeStatic.getRowScriptHeader("key\"x\" y"));
		assertNull(HgeStatic.getRowScriptHeader("\"my key\"x y"));
		// An unclosed quote fails the whole row, so all three getters return null.
		assertRow("msg \"open // unclosed", null, null, null);
	}
}
