/*
 * Splits a dotted constraint on '.' and prints one line per segment with a running ID, the name
 * before '(' and the text up to ')'. Segments without '(' print None for both, and a Node is built
 * for each segment.
 */
package parser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringTokenizer;

public class parser_2 {
	public static void main(String[] args) {
		Map<Integer, Node> nodeDict = new HashMap<>();
		Map<Integer, Edge> edgeDict = new HashMap<>();
		String pc = args.length > 0 ? args[0] : "r5_1_SYMSTRING.trim().concat(r5_1_SYMSTRING).notcontains(CONST_AAaa)";
		StringTokenizer pcTokenizer = new StringTokenizer(pc, ".");
		// These tokenizers start on placeholder text and are reset for each segment; nextToken
		// returns null when no token remains.
		StringTokenizer openParenTokenizer = new StringTokenizer(" ", "(");
		StringTokenizer closeParenTokenizer = new StringTokenizer(" ", ")");
		StringTokenizer commaTokenizer = new StringTokenizer(" ", ",");
		int ID = 1;
		while (pcTokenizer.hasNext()) {
			String type = "None";
			String arguments = "None";
			String nodeText = pcTokenizer.nextToken();
			
			if (nodeText.contains("(")) {
				// Found parenthesis
				openParenTokenizer.reset(nodeText);
				type = openParenTokenizer.nextToken();
				closeParenTokenizer.reset(openParenTokenizer.nextToken());
				arguments = closeParenTokenizer.nextToken();
				// For trim() the text after '(' is just ')', which yields no token, so arguments
				// falls back to None.
				if (arguments == null) {
					arguments = "None";
				}
			}
			Node nextNode = new Node(nodeText, ID, type);
			
			System.out.printf("[NODE]: %d, %s, %s, %s\n", ID, type, arguments, nodeText);
			ID++;
		}
	}
}
