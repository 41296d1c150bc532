package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: rewriting, argument splitting, value mapping and the term helpers.
 */
class RulesTest {

	@Test
	void fixPCMovesNestedPrefixCallsIntoTheChain() {
		String pc = "(.touppercase(.trim(r5_1_SYMSTRING).concat(r5_1_SYMSTRING)) notcontains CONST_AA)";
		String chain = "r5_1_SYMSTRING.trim().concat(r5_1_SYMSTRING).touppercase().notcontains(CONST_AA)";
		assertEquals(chain, SPCToJSON.fixPC(pc));
		assertEquals(chain, Parser2.fixPC(pc));
		assertEquals(chain, StoJ.fixPC(pc));
	}

	@Test
	void isolateArgumentsSplitsTopLevelCommasOnly() {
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
		assertEquals(contains.value, notcontains.value);
		assertEquals("true", contains.actualValue);
		assertEquals("false", notcontains.actualValue);

		PrintConstraint constant = new PrintConstraint();
		constant.setValue("CONST_BAA");
		assertEquals("\"BAA\"!:!<init>", constant.value);
		assertEquals("BAA", constant.actualValue);

		PrintConstraint symbol = new PrintConstraint();
		symbol.setValue("r5_1_SYMSTRING");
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
		assertEquals(1, SPCToJSON.isInt("3,5"));
		assertEquals(0, SPCToJSON.isInt("x3"));
		assertEquals(2, SPCToJSON.isInt("35"));
		assertEquals(2, StoJ.isInt("35"));
		assertEquals(2, Parser2.isInt("35"));
		assertEquals("a.trim(),5", SPCToJSON.getArgString("substring(a.trim(),5).trim()"));
	}
}
