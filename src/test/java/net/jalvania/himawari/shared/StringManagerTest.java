/*
 * Checks two StringManager helpers that the script parser depends on. removeRowComment cuts a row
 * at a comment mark only outside quotes, and throws on a quote left open before the mark.
 * removeDoubleQuote strips one pair of enclosing quotes, trimming first only when asked.
 */
package net.jalvania.himawari.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StringManagerTest {

	@Test
	public void removeRowCommentCutsOnlyOutsideQuotes() {
		// The space before the comment is kept; only the mark and what follows are cut.
		assertEquals("msg hello ", StringManager.removeRowComment("msg hello // note", "//"));
		assertEquals("msg \"a // b\" ", StringManager.removeRowComment("msg \"a // b\" // note", "//"));
		// A row with no comment outside quotes comes back unchanged.
		assertEquals("msg \"a // b\"", StringManager.removeRowComment("msg \"a // b\"", "//"));
		assertEquals("", StringManager.removeRowComment("// only a comment", "//"));
	}

	@Test
	public void removeRowCommentRejectsAnUnclosedQuoteBeforeTheComment() {
		assertThrows(RuntimeException.class, () -> StringManager.removeRowComment("msg \"open // unclosed", "//"));
	}

	@Test
	public void removeDoubleQuoteStripsOneEnclosingPair() {
		assertEquals("a b", StringManager.removeDoubleQuote("\"a b\"", false));
		// With true, surrounding spaces and tabs are trimmed before the quotes are looked for.
		assertEquals("a b", StringManager.removeDoubleQuote(" \t\"a b\" ", true));
		// With false, a leading space means the row does not start with a quote, so nothing is
		// stripped.
		assertEquals(" \"a b\"", StringManager.removeDoubleQuote(" \"a b\"", false));
		// A lone opening quote is not a pair, so it is kept.
		assertEquals("\"a", StringManager.removeDoubleQuote("\"a", false));
		assertEquals("", StringManager.removeDoubleQuote("\"\"", false));
	}
}
