/*
 * Runs each job on a path condition and checks the graph it emits. The JSON is read back with
 * Jackson and flattened by vertices; DOT edges and token lines are read from captured standard
 * output. SPCToJSON and Parser2 keep Nodes, Edges and ID in static fields that persist between
 * calls in one JVM, so each test resets them before calling main to get vertex ids starting at 1.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job: each program started with an argument, and the library call.
 */
class JobsTest {
	/**
	 * A prefix touppercase call wraps a concat, under a notcontains predicate on a constant; both
	 * graph jobs expect five nodes from it: the symbol, the constant, touppercase, concat and the
	 * predicate.
	 */
	static final String PC = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa)";

	/**
	 * JUnit supplies a fresh directory per test, so written JSON files never collide.
	 */
	@TempDir
	Path dir;

	/**
	 * Unlike Runnable, this lets the lambdas passed to capture throw checked exceptions.
	 */
	interface Run { void run() throws Exception; }

	/**
	 * Swaps System.out or System.err for an auto-flushing buffer while run executes; if run
	 * throws, the exception propagates and nothing is returned.
	 */
	static String capture(boolean err, Run run) throws Exception {
		PrintStream saved = err ? System.err : System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (err) System.setErr(new PrintStream(out, true)); else System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			// Restoring in finally keeps a failing run from leaving the stream redirected for
			// later tests.
			if (err) System.setErr(saved); else System.setOut(saved);
		}
		return out.toString();
	}

	/** Each vertex as "id value actualValue SPFsym [incoming edges]", edges sorted. */
	static List<String> vertices(JsonNode graph) {
		List<String> out = new ArrayList<>();
		for (JsonNode v : graph.get("vertices")) {
			List<String> edges = new ArrayList<>();
			// Each edge becomes "type<source", e.g. "s1<2" for an s1 edge from vertex 2.
			for (JsonNode e : v.get("incomingEdges"))
				edges.add(e.get("type").asText() + "<" + e.get("source").asInt());
			// Sorting makes the comparison independent of the edge order in the JSON.
			Collections.sort(edges);
			// Empty fields leave adjacent spaces, e.g. "3 toUpperCase!!!:!0   [t<1]" has empty
			// actualValue and SPFsym.
			out.add(v.get("id").asInt() + " " + v.get("value").asText() + " " + v.get("actualValue").asText()
					+ " " + v.get("SPFsym").asText() + " " + edges);
		}
		return out;
	}

	@Test
	void spcToJsonWritesRenumberedGraphOfItsArgument() throws Exception {
		SPCToJSON.Nodes = new HashMap<>();
		SPCToJSON.Edges = new HashMap<>();
		SPCToJSON.ID = 1;
		// outputFile is a static field read by main, so it must be set before the call.
		SPCToJSON.outputFile = dir.resolve("result.json").toString();
		capture(false, () -> SPCToJSON.main(new String[] { PC }));
		// Vertex 4, concat, takes its target from vertex 3 (t<3) and its argument from vertex 1
		// (s1<1); notcontains appears as contains with actualValue false.
		assertEquals(List.of(
				"1 r5!:!getStringValue!!  r5_1_SYMSTRING []",
				"2 \"AAaa\"!:!<init> AAaa  []",
				"3 toUpperCase!!!:!0   [t<1]",
				"4 concat!!Ljava/lang/String;!:!0   [s1<1, t<3]",
				"5 contains!!Ljava/lang/CharSequence;!:!0 false  [s1<2, t<4]"),
				vertices(new ObjectMapper().readTree(new File(SPCToJSON.outputFile))));
	}

	@Test
	void parser2PrintsDotGraphOfItsArgument() throws Exception {
		Parser2.Nodes = new HashMap<>();
		Parser2.Edges = new HashMap<>();
		Parser2.ID = 1;
		String out = capture(false, () -> Parser2.main(new String[] { PC }));
		// 13 is the length of "digraph m1 {\n"; the slice runs to the first "}\n" after that
		// header.
		String dot = out.substring(out.indexOf("digraph m1 {\n") + 13, out.indexOf("}\n", out.indexOf("digraph m1 {")));
		// Comparing as TreeSets ignores the order in which edges are printed.
		assertEquals(new TreeSet<>(List.of(
				"\"CONST_AAaa\" -> \"notcontains(CONST_AAaa)\" [ label=\"s1\" ];",
				"\"r5_1_SYMSTRING\" -> \"concat(r5_1_SYMSTRING)\" [ label=\"s1\" ];",
				"\"r5_1_SYMSTRING\" -> \"touppercase()\" [ label=\"t\" ];",
				"\"touppercase()\" -> \"concat(r5_1_SYMSTRING)\" [ label=\"t\" ];",
				"\"concat(r5_1_SYMSTRING)\" -> \"notcontains(CONST_AAaa)\" [ label=\"t\" ];")),
				new TreeSet<>(List.of(dot.split("\n"))));
	}

	@Test
	void parser2_PrintsCallTokensOfItsArgument() throws Exception {
		// Each token line gives the id, the method name, the argument text and the whole term,
		// with None where a part is absent.
		String out = capture(false, () -> parser_2.main(new String[] { "r5_1_SYMSTRING.trim().concat(r5_1_SYMSTRING)" }));
		assertEquals("[NODE]: 1, None, None, r5_1_SYMSTRING\n"
				+ "[NODE]: 2, trim, None, trim()\n"
				+ "[NODE]: 3, concat, r5_1_SYMSTRING, concat(r5_1_SYMSTRING)\n", out);
	}

	@Test
	void stoJWritesAlphabetLengthAndGraphOrReportsAFailedWrite() throws Exception {
		Alphabet alphabet = new Alphabet();
		alphabet.size = 2;
		alphabet.declaration = "a,b";
		File file = dir.resolve("out.json").toFile();
		// toJSONFile returns true once the file is written, and the JSON carries the input length
		// and alphabet next to the graph.
		assertTrue(new StoJ().toJSONFile("(r5_1_SYMSTRING notcontains CONST_a)", 4, alphabet, file.getPath()));
		JsonNode graph = new ObjectMapper().readTree(file);
		assertEquals(4, graph.get("inputLength").asInt());
		assertEquals(2, graph.get("alphabet").get("size").asInt());
		assertEquals("a,b", graph.get("alphabet").get("declaration").asText());
		assertEquals(List.of(
				"1 r5!:!getStringValue!!  r5_1_SYMSTRING []",
				"2 \"a\"!:!<init> a  []",
				"3 contains!!Ljava/lang/CharSequence;!:!0 false  [s1<2, t<1]"), vertices(graph));

		// Its parent folders do not exist, so the write cannot succeed.
		String missing = dir.resolve("no/such/folder/out.json").toString();
		// The error message goes to stderr, so stderr is captured while asserting the false
		// return.
		String err = capture(true, () -> assertFalse(new StoJ().toJSONFile("(r5_1_SYMSTRING contains CONST_a)", 4, alphabet, missing)));
		assertTrue(err.contains("[SPCToJSON] Error Writing JSON File ..."), err);
	}
}
