/*
 * Checks the helper rules the jobs share: rewriting prefix calls into a dotted chain, numbering
 * call nodes, splitting arguments, mapping terms to vertex values and classifying terms. Where
 * SPCToJSON, Parser2 and StoJ each have a helper, the same input must give the same result in all
 * three. parseTest fills the static Nodes map from the current ID, so both are reset before each
 * call.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: rewriting, argument splitting, value mapping and the term helpers.
 */
class RulesTest {

	@Test
	void fixPCMovesNestedPrefixCallsIntoTheChain() {
		String pc = "(.touppercase(.trim(r5_1_SYMSTRING).concat(r5_1_SYMSTRING)) notcontains CONST_AA)";
		String chain = "r5_1_SYMSTRING.trim().concat(r5_1_SYMSTRING).touppercase().notcontains(CONST_AA)";
		// Inner calls come first: r5.trim(), then concat, then the outer touppercase, with the
		// predicate appended last as notcontains(CONST_AA).
		assertEquals(chain, SPCToJSON.fixPC(pc));
		assertEquals(chain, Parser2.fixPC(pc));
		assertEquals(chain, StoJ.fixPC(pc));
	}

	@Test
	void parseTestGivesTheSameCallOnTwoTargetsTwoNodes() {
		String pc = "r1_1_SYMSTRING.trim().concat(r2_2_SYMSTRING.trim())";
		// The two trim() calls have equal text but different ids; because Nodes is keyed by id,
		// neither replaces the other.
		Map<Integer, String> expected = Map.of(1, "concat(r2_2_SYMSTRING.trim())", 2, "trim()", 3, "r2_2_SYMSTRING",
				4, "trim()", 5, "r1_1_SYMSTRING");
		SPCToJSON.Nodes = new HashMap<>();
		SPCToJSON.ID = 1;
		SPCToJSON.parseTest(pc);
		assertEquals(expected, SPCToJSON.Nodes);
		Parser2.Nodes = new HashMap<>();
		Parser2.ID = 1;
		Parser2.parseTest(pc);
		assertEquals(expected, Parser2.Nodes);
		StoJ.Nodes = new HashMap<>();
		StoJ.ID = 1;
		StoJ.parseTest(pc);
		assertEquals(expected, StoJ.Nodes);
	}

	@Test
	void isolateArgumentsSplitsTopLevelCommasOnly() {
		// The comma in substring(3,5) is inside parentheses and stays; the two top-level arguments
		// come back last first.
		assertEquals(List.of("sym_r6", "sym_r5.substring(3,5)"),
				SPCToJSON.isolateArguments("concat(sym_r5.substring(3,5), sym_r6)"));
		assertEquals(List.of(), SPCToJSON.isolateArguments("concat()"));
		assertEquals(List.of(), SPCToJSON.isolateArguments("CONST_a"));
	}

	@Test
	void setValueMapsPredicatesConstantsAndSymbols() {
		PrintConstraint contains = new PrintConstraint();
		contains.setValue("contains(CONST_a)");
		PrintConstraint notcontains = new PrintConstraint();
		notcontains.setValue("notcontains(CONST_a)");
		assertEquals("contains!!Ljava/lang/CharSequence;!:!0", contains.value);
		// notcontains shares contains' value and differs only in actualValue, true against false.
		assertEquals(contains.value, notcontains.value);
		assertEquals("true", contains.actualValue);
		assertEquals("false", notcontains.actualValue);

		PrintConstraint constant = new PrintConstraint();
		constant.setValue("CONST_BAA");
		// The CONST_ prefix is dropped; value quotes the text and actualValue keeps it bare.
		assertEquals("\"BAA\"!:!<init>", constant.value);
		assertEquals("BAA", constant.actualValue);

		PrintConstraint symbol = new PrintConstraint();
		symbol.setValue("r5_1_SYMSTRING");
		// value keeps only the part before the first underscore; SPFsym keeps the whole name.
		assertEquals("r5!:!getStringValue!!", symbol.value);
		assertEquals("r5_1_SYMSTRING", symbol.SPFsym);
	}

	@Test
	void termHelpersClassifyTerms() {
		assertTrue(SPCToJSON.isOp(" concat(x)"));
		assertFalse(SPCToJSON.isOp("contains(x)"));
		assertTrue(SPCToJSON.isPred("notcontains(x)"));
		assertFalse(SPCToJSON.isPred("concat(x)"));
		assertTrue(SPCToJSON.isVar("sym_r5"));
		assertFalse(SPCToJSON.isVar("r5"));
		// isInt has three results: 1 for "3,5", 0 for "x3" and 2 for "35".
		assertEquals(1, SPCToJSON.isInt("3,5"));
		assertEquals(0, SPCToJSON.isInt("x3"));
		assertEquals(2, SPCToJSON.isInt("35"));
		assertEquals(2, StoJ.isInt("35"));
		assertEquals(2, Parser2.isInt("35"));
		// Returns the text inside the first call's outer parentheses, nested calls included, and
		// drops the trailing .trim().
		assertEquals("a.trim(),5", SPCToJSON.getArgString("substring(a.trim(),5).trim()"));
	}
}
