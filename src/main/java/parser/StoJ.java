/*
 * Converts a string path constraint into a JSON graph file through toJSONFile, using the same
 * steps as SPCToJSON. fixPC normalizes the text, and parseTest fills the static Nodes, Edges and
 * ID. Nodes are then renumbered leaves first and outermost call last, and each becomes a
 * PrintConstraint with its incoming edges. The caller supplies the input length bound, the
 * alphabet and the output path, and the boolean result reports whether the file was written.
 */
package parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class StoJ {
	/**
	 * Static parse state is shared by every StoJ instance and every call; toJSONFile resets it
	 * before use.
	 */
	static Map<Integer, String> Nodes = new HashMap<Integer, String>();
	static Map<String, Edge> Edges = new HashMap<String, Edge>();
	@JsonProperty("vertices")
	static List<PrintConstraint> vertices = new ArrayList<PrintConstraint>();
	static int ID = 1;
	static String outputFile = "result.json";
	
	/**
	 * Prints a message and returns false if Jackson cannot generate, map or write the file; the
	 * graph is saved but not printed.
	 */
	public boolean toJSONFile(String SPC, int initialBound, Alphabet alpha, String filePathName) {
		//Re-initialize
		Nodes = new HashMap<Integer, String>();
		Edges = new HashMap<String, Edge>();
		vertices = new ArrayList<PrintConstraint>();
		// IDs restart at 1 because 0 marks no node.
		ID = 1;
		outputFile = filePathName;
		
		String pc = fixPC(SPC);
		System.out.println("[SPCToJSON] SPC........: "+pc);
		
		parseTest(pc);
		
		List<Integer> nodeList = new ArrayList<Integer>();
		List<Integer> newList = new ArrayList<Integer>();
		nodeList.addAll(Nodes.keySet());
		ListIterator<Integer> li = nodeList.listIterator();
		// Symbols and constants move to the front of newList, each one prepended in turn.
		while (li.hasNext()) {
			int i = li.next();
			if (Nodes.get(i).endsWith("SYMSTRING") || Nodes.get(i).startsWith("CONST")) 
			{
			li.remove();
			newList.add(0, i);
			}
		}
		// Call nodes follow, highest original ID first; for contains 1, CONST 2, concat 3, r5 4
		// with keys visited 1 to 4, the order [4,2,3,1] renumbers r5 to 1 and contains to 4.
		nodeList.sort(null);
		for (int i=nodeList.size()-1;i>=0;i--)
			newList.add(nodeList.get(i));

		// renumber
		Map<Integer, Integer> nodeRemap = new HashMap<Integer, Integer>();
		Map<Integer, String> remappedNodes = new HashMap<Integer, String>();
		for (int i=0; i<newList.size(); i++) {
			nodeRemap.put(newList.get(i), i+1);
			remappedNodes.put(i+1, Nodes.get(newList.get(i)));
		}
		Nodes = remappedNodes;
		
		// Edge endpoints get the new numbers so the source maps match vertex IDs.
		for(Edge e: Edges.values()) {
			e.source = nodeRemap.get(e.source);
			e.destination = nodeRemap.get(e.destination);
		}
		
		//here initialize the graph
		Graph graph = new Graph();
		// The alphabet and the input length come from the caller.
		graph.alphabet.size = alpha.size;
		graph.alphabet.declaration = alpha.declaration;
		graph.inputLength = initialBound;		
		
		System.out.println("[SPCToJSON] Inp Length.: "+graph.inputLength);
		System.out.println("[SPCToJSON] Alphabet...: "+graph.alphabet.declaration);
		
		// ID here is the loop variable, not the static counter; each vertex lists every edge whose
		// destination it is.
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
		
		// JsonGenerationException and JsonMappingException are IOException subclasses, so they
		// must be caught before IOException to get their own messages.
		try {
			mapper.writeValue(new File(outputFile), graph);
		} catch (JsonGenerationException e) {
			System.err.println("[SPCToJSON] Error Generating JSON ...");
			return false;
		} catch (JsonMappingException e) {
			System.err.println("[SPCToJSON] Error Mapping JSON ...");
			return false;
		} catch (IOException e) {
			System.err.println("[SPCToJSON] Error Writing JSON File ...");
			return false;
		}
		return true;
	}
		
	/**
	 * Turns (.op(arg) prefix calls into arg.op() by moving the argument text, rescanning from the
	 * start so nested calls unwind. It then drops the opening '(' and turns the last two spaces
	 * into '.' and '(', so A notcontains B) becomes A.notcontains(B). The text needs at least two
	 * spaces.
	 */
	public static String fixPC(String pc) {
		//Change (.op(arg1) ...) to (arg1.op() ...) repeatedly
		StringBuilder newPC = new StringBuilder(pc);
		int charIndex;
		
		int noArgOp = newPC.indexOf("(.");
		while(noArgOp != -1) {
			int insertIndex = noArgOp+1;
			charIndex = noArgOp+2;
			while(newPC.charAt(charIndex) != '(') {
				charIndex++;
			}
			charIndex++;
			int subStart = charIndex;
			int parenCount = 1;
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
			// Deleting first keeps insertIndex, which lies left of subStart, pointing at the right
			// place.
			newPC = newPC.delete(subStart, charIndex-1);
			newPC = newPC.insert(insertIndex, newTarget);
			
			//Search for more
			noArgOp = newPC.indexOf("(.");
		}
		
		//Remove enclosing parentheses		
		if(newPC.charAt(0) == '(') {
			newPC = newPC.delete(0, 1);			
		}

		//Change the two spaces around the predicate to dot and paren
		charIndex = newPC.length()-1;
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
	 * Prints the edges in Graphviz DOT form, using node texts as the node names.
	 */
	public static void dotOut() {
		System.out.println("[SPCToJSON] digraph m1 {");
		for(Edge e: Edges.values()) {
			String source = Nodes.get(e.source);
			String destination = Nodes.get(e.destination);
			System.out.println(String.format("\"%s\" -> \"%s\" [ label=\"%s\" ];", source, destination, e.relation));
		}
		System.out.println("}");
	}
		
	/**
	 * Collects top-level arguments right to left, splitting only on depth-1 commas; concat(a, b)
	 * gives [b, a], and concat() gives none.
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
		if(charIndex != commaIndex-1) {
			argList.add(ar.substring(charIndex + 1, commaIndex).trim());
		}
		return argList;
	}
	
	/**
	 * Walks left from the end, jumping over whole parenthesized groups, and stops at the first
	 * top-level dot or at index 0; the result marks where the final call begins.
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
	 * A call on a target always takes the next ID; other text that repeats reuses its existing node.
	 * A return value of 0 means an empty input.
	 */
	public static int parseTest(String pc) {
		int thisID = 0;
		if(pc.length() == 0) {
			return thisID;
		}
		
		// Everything from this index on is the final call; everything before it is the target
		// parsed below.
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
		// Argument edges are numbered from the right, since isolateArguments lists the last
		// argument first, so the leftmost argument gets s1.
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
		// No t edge is made when nothing precedes the final call.
		if(target != 0) {
			Edge e = new Edge(target,thisID,"t");
			Edges.put(e.ID, e);
		}
		
		return thisID;
	}
	
	/**
	 * The prefix classifiers below compare trimmed, case-sensitive text.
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
	 * Counts leading digits after trimming; 12ab gives 2.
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
	 * Returns the contents of the first balanced parentheses and prints the index one past the
	 * closing one.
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
