/*
 * Turns a string path constraint into a dependency graph and writes it as indented JSON. main
 * first rewrites the input with fixPC into a left-to-right call chain. parseTest then walks that
 * chain from its right end, filling the static Nodes and Edges maps and drawing new IDs from the
 * static counter ID. Nodes are renumbered so symbols and constants come first and the outermost
 * call comes last. Each node becomes a PrintConstraint listing its incoming edges, and Jackson
 * prints the Graph and saves it to outputFile, with isolateRightmost and isolateArguments doing
 * the paren-aware splitting parseTest needs.
 */
package parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SPCToJSON {
	/**
	 * Node ID to node text; parseTest fills it, and main later replaces it with the renumbered
	 * map.
	 */
	static Map<Integer, String> Nodes = new HashMap<Integer, String>();
	/**
	 * Edges keyed by their own ID field; parseTest adds argument edges labelled sN and target
	 * edges labelled t.
	 */
	static Map<String, Edge> Edges = new HashMap<String, Edge>();
	@JsonProperty("vertices")
	static List<PrintConstraint> vertices = new ArrayList<PrintConstraint>();
	/**
	 * Next node ID to hand out; it starts at 1 because parseTest uses 0 to mean no node.
	 */
	static int ID = 1;
	static String outputFile = "result.json";
	
	public static void main(String[] args) throws IOException {
		String pc1 = "sym_r5.concat(sym_r5.toupper().trim()).morestuff()";
		String pc2 = "sym_r5.concat(sym_r5.toupper().trim()).predicate(con_AAaa)";
		String pc3 = "sym_r5.concat(sym_r5).predicate(con_AAaa)";
		String pc4 = "sym_r5.concat(sym_r5.toupper(), sym_r6).predicate(con_AAaa)";
		String pc5 = "sym_r5.trim().predicate(con_AAaa)";
		String pc6 = "sym_r5.concat(sym_r5.substring(3,5), sym_r6).predicate(con_AAaa)";
		String mpc1 = "(r5_1_SYMSTRING notcontains CONST_a)";
		String mpc2 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa)";
		String mpc3 = "(r5_1_SYMSTRING.concat(r5_1_SYMSTRING) contains CONST_AAaa)";
		String mpc4 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa) && (r5_1_SYMSTRING contains CONST_aa)";
		String mpc5 = "(.touppercase(r5_1_SYMSTRING.concat(r5_1_SYMSTRING)) notcontains CONST_AAAA)";
		String mpc6 = "(.touppercase(.trim(r5_1_SYMSTRING).concat(r5_1_SYMSTRING)) notcontains CONST_AA)";
		String mpc7 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) contains CONST_AAaa)";
		String mpc8 = "(r2_2_SYMSTRING.concat(r1_1_SYMSTRING) notcontains CONST_BAA)";
		String mpc9 = "(r2_2_SYMSTRING.concat(r1_1_SYMSTRING) contains CONST_BAA)";

		String ar1 = ".concat(sym_r5.substring(3,5), sym_r6)";
		String ar2 = ".concat()";
		String ar3 = "sym_r5.substring(3,5)";
		String ar4 = "(sym_r6)";
		
		// The first command-line argument, if given, is the constraint; otherwise mpc9 is used.
		String pc = args.length > 0 ? args[0] : mpc9;
		
		// fixPC must run first, because parseTest expects target.op(args) chains with the
		// predicate as the final call.
		pc = fixPC(pc);
		System.out.println("[SPCToJSON] SPC........: "+pc);
		
		parseTest(pc);
		
		List<Integer> nodeList = new ArrayList<Integer>();
		List<Integer> newList = new ArrayList<Integer>();
		nodeList.addAll(Nodes.keySet());
		ListIterator<Integer> li = nodeList.listIterator();
		// Leaf nodes, whose text ends in SYMSTRING or starts with CONST, leave nodeList and are
		// each prepended to newList, so they end up in reverse of the key iteration order.
		while (li.hasNext()) {
			int i = li.next();
			if (Nodes.get(i).endsWith("SYMSTRING") || Nodes.get(i).startsWith("CONST")) 
			{
			li.remove();
			newList.add(0, i);
			}
		}
		// The remaining call nodes are appended highest ID first; parseTest numbers an outer call
		// before its arguments and target, so the outermost predicate, ID 1, lands last.
		nodeList.sort(null);
		for (int i=nodeList.size()-1;i>=0;i--)
			newList.add(nodeList.get(i));

		// renumber
		Map<Integer, Integer> nodeRemap = new HashMap<Integer, Integer>();
		Map<Integer, String> remappedNodes = new HashMap<Integer, String>();
		// Worked example for r5_1_SYMSTRING.concat(r5_1_SYMSTRING).contains(CONST_AAaa): parseTest
		// yields 1 contains, 2 CONST_AAaa, 3 concat, 4 r5_1_SYMSTRING; with keys visited 1 to 4,
		// newList is [4,2,3,1], so 4 becomes 1, 2 and 3 keep their numbers, and 1 becomes 4.
		for (int i=0; i<newList.size(); i++) {
			nodeRemap.put(newList.get(i), i+1);
			remappedNodes.put(i+1, Nodes.get(newList.get(i)));
		}
		Nodes = remappedNodes;
		
		// Edge endpoints are rewritten in place so they match the renumbered Nodes; every endpoint
		// has to be a key of nodeRemap.
		for(Edge e: Edges.values()) {
			e.source = nodeRemap.get(e.source);
			e.destination = nodeRemap.get(e.destination);
		}
		
		//here initialize the graph
		Graph graph = new Graph();
		// The alphabet is fixed at six letters in this entry point.
		graph.alphabet.size = 6;
		graph.alphabet.declaration = "A,B,C,a,b,c";
		
		System.out.println("[SPCToJSON] Alphabet...: "+graph.alphabet.declaration);
		
		// The loop variable ID hides the static counter here. Each vertex collects a source-map
		// entry for every edge that ends at it, so its inputs are listed by relation and source
		// ID.
		for (Integer ID: Nodes.keySet()) {
			PrintConstraint constraint = new PrintConstraint() ;
			constraint.id = ID;
			constraint.setValue(Nodes.get(ID));
			//assign timeStamp - currently arbitrary
			constraint.timeStamp = System.nanoTime();
			for (Edge edge: Edges.values()) {
				if (edge.destination == ID){
					constraint.sourceMap.add(new SourceMapEntry(edge.relation, edge.source));
				}
			}
			graph.vertices.add(constraint);	
		}
				
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		
		System.out.println("[SPCToJSON] Output File: "+outputFile);
		System.out.println("[SPCToJSON] JSON.......: ");
		System.out.println(mapper.writeValueAsString(graph));
		

		// The same graph is printed above and then written to outputFile; a write failure
		// propagates out of main as an IOException.
		mapper.writeValue(new File(outputFile), graph);
	}
	
	/**
	 * Rewrites prefix calls written as (.op(arg) into arg.op() and turns the final infix predicate
	 * into a call. Each pass moves the text inside the first argument parentheses to just after
	 * the '(' and rescans from the start, so nested prefix calls unwind outward. Example:
	 * (.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa) becomes
	 * r5_1_SYMSTRING.touppercase().concat(r5_1_SYMSTRING).notcontains(CONST_AAaa). The input needs
	 * at least two spaces, and only the last two are rewritten.
	 */
	public static String fixPC(String pc) {
		//Change (.op(arg1) ...) to (arg1.op() ...) repeatedly
		StringBuilder newPC = new StringBuilder(pc);
		int charIndex;
		
		int noArgOp = newPC.indexOf("(.");
		while(noArgOp != -1) {
			int insertIndex = noArgOp+1;
			charIndex = noArgOp+2;
			// Skips the op name up to its opening parenthesis; charIndex then steps past it to the
			// argument's first character.
			while(newPC.charAt(charIndex) != '(') {
				charIndex++;
			}
			charIndex++;
			int subStart = charIndex;
			int parenCount = 1;
			// Balances parentheses to find the matching close; charIndex ends one past it, so the
			// argument runs from subStart to charIndex-1.
			while(parenCount != 0) {
				if(newPC.charAt(charIndex) == '(') {
					parenCount++;
				}
				if(newPC.charAt(charIndex) == ')') {
					parenCount--;
				}
				charIndex++;
			}
			String newTarget = newPC.substring(subStart, charIndex-1);
			// Deleting before inserting keeps both indexes valid, since insertIndex lies left of
			// subStart.
			newPC = newPC.delete(subStart, charIndex-1);
			newPC = newPC.insert(insertIndex, newTarget);
			
			//Search for more
			noArgOp = newPC.indexOf("(.");
		}
		
		//Remove enclosing parentheses		
		if(newPC.charAt(0) == '(') {
			// Only the enclosing '(' is dropped; its ')' stays and later closes the predicate's
			// new argument list.
			newPC = newPC.delete(0, 1);			
		}

		//Change the two spaces around the predicate to dot and paren
		charIndex = newPC.length()-1;
		// The last space, just before the predicate's operand, becomes '('; the scan then
		// continues left from there to the space before the predicate name, which becomes '.'.
		while(newPC.charAt(charIndex) != ' ') {
			charIndex--;
		}
		newPC.replace(charIndex, charIndex+1, "(");
		while(newPC.charAt(charIndex) != ' ') {
			charIndex--;
		}
		newPC.replace(charIndex, charIndex+1, ".");

		return newPC.toString();
	}
		
	/**
	 * Prints the edges as a Graphviz digraph labelled with relations; node texts, not IDs, are
	 * used as DOT node names, so nodes with equal text merge in the drawing.
	 */
	public static void dotOut() {
		System.out.println("digraph m1 {");
		for(Edge e: Edges.values()) {
			String source = Nodes.get(e.source);
			String destination = Nodes.get(e.destination);
			System.out.println(String.format("\"%s\" -> \"%s\" [ label=\"%s\" ];", source, destination, e.relation));
		}
		System.out.println("}");
	}
		
	/**
	 * Splits the top-level argument list of a segment ending in ')', scanning right to left, so
	 * arguments come back last first. Commas split only at depth 1, so nested calls stay whole.
	 * Example: concat(sym_r5.substring(3,5), sym_r6) gives [sym_r6, sym_r5.substring(3,5)];
	 * concat() and text not ending in ')' give an empty list.
	 */
	public static List<String> isolateArguments(String ar){
		List<String> argList = new ArrayList<String>();
		int charIndex = ar.length()-1;
		if(ar.charAt(charIndex) != ')') {
			return argList;
		}
		int parenCount = 1;
		int commaIndex = ar.length()-1;
		while(parenCount != 0) {
			charIndex--;
			//Balance parens
			if(ar.charAt(charIndex) == ')') {
				parenCount++;
			}
			if(ar.charAt(charIndex) == '(') {
				parenCount--;
			}
			//Extract top level arguments
			if(parenCount == 1) {
				if(ar.charAt(charIndex) == ',') {
					argList.add(ar.substring(charIndex+1, commaIndex).trim());
					commaIndex = charIndex;
				}
			}
		}
		// Adds the leftmost argument unless the parentheses are empty.
		if(charIndex != commaIndex-1) {
			argList.add(ar.substring(charIndex + 1, commaIndex).trim());
		}
		return argList;
	}
	
	/**
	 * Returns the index of the dot that starts the last top-level call, jumping over each
	 * parenthesized group whole, or 0 when no such dot exists. Example: for
	 * a.trim().concat(b.trim()) it skips (b.trim()) and stops at the dot before concat. The input
	 * has to be non-empty.
	 */
	public static int isolateRightmost(String pc) {
		int charIndex = pc.length()-1;
		boolean done = false;
		while(!done) {
			if(pc.charAt(charIndex) == ')') {
				int parenCount = 1;
				while(parenCount != 0) {
					charIndex--;
					//Balance parens
					if(pc.charAt(charIndex) == ')') {
						parenCount++;
					}
					if(pc.charAt(charIndex) == '(') {
						parenCount--;
					}
				}
			}
			if(pc.charAt(charIndex) == '.' || charIndex == 0) {
				done = true;
			}
			else{
				charIndex--;
			}
		}
		return charIndex;
	}
	
	/**
	 * Recursively builds the graph for pc and returns its node ID, or 0 for empty text. The
	 * rightmost call gets its ID before its arguments and target are parsed, so its ID is smaller
	 * than those of the new nodes made beneath it.
	 */
	public static int parseTest(String pc) {
		int thisID = 0;
		if(pc.length() == 0) {
			return thisID;
		}
		
		int startIndex = isolateRightmost(pc);
		String pcRight = pc.substring(startIndex);
		if(pcRight.startsWith(".")) {
			pcRight = pcRight.substring(1);
		}
		
		//Search to add node; a call on a target always gets its own node
		if(startIndex != 0 || !Nodes.containsValue(pcRight)) {
			Nodes.put(ID, pcRight);
			thisID = ID;
			ID++;
		}
		else {
			for(Integer ID: Nodes.keySet())
				if(Nodes.get(ID).equals(pcRight))
					thisID = ID;
		}
		
		//parse and attach arguments
		List<String> argList = isolateArguments(pcRight);
		// Relations are 1-based argument positions; the list runs last argument first, so argIndex
		// counts down from its size, and for concat(a, b), b gets s2 and a gets s1.
		int argIndex = argList.size();
		for(String arg : argList) {
			int argID = parseTest(arg);
			String relation = "s".concat(Integer.toString(argIndex));
			Edge e = new Edge(argID,thisID,relation);
			Edges.put(e.ID, e);
			argIndex--;
		}
		
		//Chain the non-final part of the PC
		int target = parseTest(pc.substring(0,startIndex));
		// A result of 0 means nothing precedes the final call, as for a bare symbol or a
		// leading-dot call, so no t edge is made.
		if(target != 0) {
			Edge e = new Edge(target,thisID,"t");
			Edges.put(e.ID, e);
		}
		
		return thisID;
	}
	
	/**
	 * Case-sensitive prefix tests on trimmed text classify a segment as an operation, a predicate
	 * or a variable.
	 */
	public static boolean isOp(String pc) {
		String thisPC = pc.trim();
		if(thisPC.startsWith("concat")) {
			return true;
		}
		if(thisPC.startsWith("substring")) {
			return true;
		}
		if(thisPC.startsWith("trim")) {
			return true;
		}
		if(thisPC.startsWith("toupper")) {
			return true;
		}
		return false;
	}
	
	/**
	 * notcontains needs its own test because it does not start with contains.
	 */
	public static boolean isPred(String pc) {
		String thisPC = pc.trim();
		if(thisPC.startsWith("predicate")) {
			return true;
		}
		if(thisPC.startsWith("contains")) {
			return true;
		}
		if(thisPC.startsWith("notcontains")) {
			return true;
		}
		if(thisPC.startsWith("equals")) {
			return true;
		}
		return false;
	}
	
	public static boolean isVar(String pc) {
		String thisPC = pc.trim();
		if(thisPC.startsWith("sym")) {
			return true;
		}
		if(thisPC.startsWith("con")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the count of leading digits in the trimmed text: 35) gives 2, and x gives 0.
	 */
	public static int isInt(String pc) {
		String thisPC = pc.trim();
		int start = 0;
		while(start < thisPC.length() && Character.isDigit(thisPC.charAt(start))) {
			start++;
		}
		return start;
	}
	
	/**
	 * Returns the text inside the first balanced parenthesis pair and prints the index just past
	 * its close: substring(3,5).trim() prints 14 and returns 3,5.
	 */
	public static String getArgString(String pc) {
		String argString = "";
		int start = pc.indexOf('(')+1;
		int current = start;
		int parenCount = 1;
		while(parenCount != 0) {
			if(pc.charAt(current) == ')') {
				parenCount--;
			}
			else if(pc.charAt(current) == '(') {
				parenCount++;
			}
			current++;
		}
		System.out.println(current);
		argString = pc.substring(start, current-1);
		return argString;
	}
}
