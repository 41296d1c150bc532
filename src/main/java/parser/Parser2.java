/*
 * Turns a string constraint into a graph of operation, predicate, variable and constant nodes, and
 * prints it as DOT text and JSON. fixPC first rewrites the raw input into dotted call form.
 * parseTest then peels calls off from the right with isolateRightmost and isolateArguments,
 * recursing into arguments and targets and filling the static Nodes and Edges maps through the
 * shared ID counter. main renumbers nodes so leaves come first, moves edge ends to the new IDs,
 * and builds one PrintConstraint per node from its incoming edges. Nothing resets the static maps
 * or counter, so each run handles one constraint.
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

import org.apache.commons.text.StringTokenizer;

public class Parser2 {

    static StringTokenizer dotTokenizer = new StringTokenizer(" ",".");
    static StringTokenizer openParenTokenizer = new StringTokenizer(" ","(");
    static StringTokenizer closeParenTokenizer = new StringTokenizer(" ",")");
    static StringTokenizer commaTokenizer = new StringTokenizer(" ",",");

    /**
     * Maps node ID to node text; parseTest reuses an existing ID when the same variable, constant
     * or number appears again, while a call on a target always gets its own node.
     */
    static Map<Integer, String> Nodes = new HashMap<Integer, String>();
    /**
     * Keyed by Edge.ID, so adding the same source, relation and destination again replaces the
     * entry rather than duplicating it.
     */
    static Map<String, Edge> Edges = new HashMap<String, Edge>();

    @JsonProperty("vertices")
    static List<PrintConstraint> vertices = new ArrayList<>();
    /**
     * Next free node ID; starting at 1 lets parseTest return 0 to mean no node.
     */
    static int ID = 1;

    public static void main(String[] args) throws IOException {

        String pc1 = "sym_r5.concat(sym_r5.toupper().trim()).morestuff()";
        String pc2 = "sym_r5.concat(sym_r5.toupper().trim()).predicate(con_AAaa)";
        String pc3 = "sym_r5.concat(sym_r5).predicate(con_AAaa)";
        String pc4 = "sym_r5.concat(sym_r5.toupper(), sym_r6).predicate(con_AAaa)";
        String pc5 = "sym_r5.trim().predicate(con_AAaa)";
        String pc6 = "sym_r5.concat(sym_r5.substring(3,5), sym_r6).predicate(con_AAaa)";

        // Samples in the raw form fixPC expects: a parenthesized target, predicate and argument,
        // with prefix operations written as .op(arg).
        String mpc1 = "(r5_1_SYMSTRING notcontains CONST_a)";
        String mpc2 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa)";
        String mpc3 = "(r5_1_SYMSTRING.concat(r5_1_SYMSTRING) contains CONST_AAaa)";
        String mpc4 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) notcontains CONST_AAaa) && (r5_1_SYMSTRING contains CONST_aa)";
        String mpc5 = "(.touppercase(r5_1_SYMSTRING.concat(r5_1_SYMSTRING)) notcontains CONST_AAAA)";
        String mpc6 = "(.touppercase(.trim(r5_1_SYMSTRING).concat(r5_1_SYMSTRING)) notcontains CONST_AA)";
        String mpc7 = "(.touppercase(r5_1_SYMSTRING).concat(r5_1_SYMSTRING) contains CONST_AAaa)";
        String mpc8 = "(r2_2_SYMSTRING.concat(r1_1_SYMSTRING) notcontains CONST_BAA)";
        String mpc9 = "(r2_2_SYMSTRING.concat(r1_1_SYMSTRING) contains CONST_BAA)";


        // Argument-list samples; for ar1, isolateArguments yields sym_r6 then
        // sym_r5.substring(3,5), rightmost first, and for ar2 an empty list.
        String ar1 = ".concat(sym_r5.substring(3,5), sym_r6)";
        String ar2 = ".concat()";
        String ar3 = "sym_r5.substring(3,5)";
        String ar4 = "(sym_r6)";


        // The first command-line argument, when given, replaces the built-in mpc9 sample.
        String mpc = args.length > 0 ? args[0] : mpc9;
        String pc = fixPC(mpc);
        System.out.println(pc);

        // The outermost call always takes ID 1 here, because Nodes starts empty and the counter
        // starts at 1.
        parseTest(pc);

        // newList becomes the order that defines the new IDs: variables and constants first, then
        // operations and predicates.
        List<Integer> nodeList = new ArrayList<>();
        List<Integer> newList = new ArrayList<>();
        nodeList.addAll(Nodes.keySet());
        System.out.println(nodeList.size());
        ListIterator<Integer> li = nodeList.listIterator();

        // variables and constants go to the front of the new ordering
        while(li.hasNext()) {
            int i = li.next();
            if (Nodes.get(i).endsWith("SYMSTRING") || Nodes.get(i).startsWith("CONST")) {
                li.remove();
                // Prepending puts these leaves in reverse of the map's iteration order, ahead of
                // every other node.
                newList.add(0, i);
            }
        }
        System.out.println(nodeList.size());
        // What remains are operations and predicates; parseTest numbers a call before its
        // arguments and target, so sorting ascending and appending from the highest old ID puts
        // each operation after the nodes it consumes and the outermost node last.
        nodeList.sort(null);
        System.out.println(nodeList.size());
        for (int i = nodeList.size() - 1; i >= 0; i--) {
            newList.add(nodeList.get(i));
            System.out.println(i + " " + Nodes.get(nodeList.get(i)));
        }
        Map<Integer, Integer> nodeRemap = new HashMap<>();
        Map<Integer, String> remappedNodes = new HashMap<>();
        // New IDs are 1-based positions in newList; with mpc9 the three leaves take 1 to 3, concat
        // takes 4 and contains takes 5.
        for (int i = 0; i < newList.size(); i++) {
            nodeRemap.put(newList.get(i), i+1);
            remappedNodes.put(i+1, Nodes.get(newList.get(i)));
            System.out.println("New ID: "+(i+1)+" Old ID: "+newList.get(i)+" value: "+Nodes.get(newList.get(i)) );
        }
        // From here on every lookup, including dotOut, sees the new IDs.
        Nodes = remappedNodes;

        // Edge ends must move to the new IDs too, or the incoming-edge lookup below would link the
        // wrong vertices.
        for (Edge e: Edges.values() ) {
            e.source = nodeRemap.get(e.source);
            e.destination = nodeRemap.get(e.destination);
        }

        System.out.println("\nVertices:");
        for (Integer ID : Nodes.keySet()) {
            System.out.println(ID.toString() + " " + Nodes.get(ID));
        }

        System.out.println("\nEdges:");
        // These keys are Edge.ID strings built during parsing, so they still show the old node
        // IDs.
        for (String ID : Edges.keySet()) {
            System.out.println(ID);
        }

        System.out.println("\nGraph:");
        dotOut();
        System.out.println("\nBuilding Constraints:");
        Graph graph = new Graph();
        // The alphabet is set here; size 6 matches the six letters declared.
        graph.alphabet.size = 6;
        graph.alphabet.declaration = "A,B,C,a,b,c";
        for (Integer ID : Nodes.keySet()) {
            PrintConstraint constraint = new PrintConstraint();
            constraint.id = ID;
            constraint.setValue(Nodes.get(ID));
            constraint.timeStamp = System.nanoTime();
            // Each edge ending at this node becomes one incoming entry naming its relation (t for
            // the target, sN for the Nth argument) and its source node ID.
            for (Edge edge : Edges.values()) {
                if (edge.destination == ID) {
                    constraint.sourceMap.add(new SourceMapEntry(edge.relation, edge.source));
                }
            }
            graph.vertices.add(constraint);
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        System.out.println("\nJSON: ");
        System.out.println(mapper.writeValueAsString(graph));
        // The same JSON is printed and also written to result.json in the working directory.
        mapper.writeValue(new File("result.json"), graph);

    }

    /**
     * Rewrites a raw constraint into dotted form in two passes: each prefix operation (.op(arg)
     * has its argument moved in front of it, then the outer parenthesis is dropped and the
     * predicate becomes a call. For mpc2 the result is
     * r5_1_SYMSTRING.touppercase().concat(r5_1_SYMSTRING).notcontains(CONST_AAaa), the original
     * closing parenthesis now closing the predicate call. Input needs balanced parentheses and a
     * space both before the predicate and before its argument.
     */
    public static String fixPC(String pc) {

        StringBuilder newPC = new StringBuilder(pc);
        int noArgOp;
        int insertIndex;
        int charIndex;
        int subStart;
        int parenCount;
        String newTarget;


        // move the argument of a prefix operation "(.op(arg)" in front of the operation
        noArgOp = newPC.indexOf("(.");
        while (noArgOp != -1) {
            // insertIndex is just after the opening parenthesis, where the moved argument lands in
            // front of the dot.
            insertIndex = noArgOp+1;
            charIndex = noArgOp+2;
            // Skips over the operation name to its own opening parenthesis.
            while (newPC.charAt(charIndex) != '(') {
                charIndex++;
            }
            charIndex++;
            subStart = charIndex;
            parenCount = 1;
            // Walks to the matching close parenthesis so nested calls inside the argument move as
            // a whole; charIndex ends one past it.
            while (parenCount != 0) {
                if (newPC.charAt(charIndex) == '(') {
                    parenCount++;
                }
                if (newPC.charAt(charIndex) == ')') {
                    parenCount--;
                }
                charIndex++;
            }
            newTarget = newPC.substring(subStart, charIndex-1);
            // Deleting before inserting keeps subStart valid, since the insert point lies to its
            // left.
            newPC = newPC.delete(subStart,charIndex - 1);
            newPC = newPC.insert(insertIndex, newTarget);
            // Searching again from the start handles nested prefix operations, as in mpc6 where
            // .trim sits inside .touppercase and is moved on the second pass.
            noArgOp = newPC.indexOf("(.");
        }

        // Drops the outer parenthesis; its partner at the end stays and later closes the predicate
        // call.
        if(newPC.charAt(0) == '(') {
            newPC = newPC.delete(0,1);
        }

        // turn "target pred arg" into "target.pred(arg"
        for (charIndex = newPC.length() - 1; newPC.charAt(charIndex) != ' '; charIndex--) {}
        newPC.replace(charIndex,charIndex+1,"(");
        // charIndex still points at the new (, which is not a space, so this scan continues left
        // to the space before the predicate name.
        for (; newPC.charAt(charIndex) != ' '; charIndex--) {}
        newPC.replace(charIndex,charIndex+1,".");
        return newPC.toString();

    }

    /**
     * Prints every edge as a Graphviz DOT line labeled with its relation; nodes are named by their
     * text, so nodes sharing the same text draw as one vertex.
     */
    public static void dotOut() {
        System.out.println("digraph m1 {");
        for (Edge e: Edges.values()) {
            String source = Nodes.get(e.source);
            String destination = Nodes.get(e.destination);
            System.out.println(String.format("\"%s\" -> \"%s\" [ label=\"%s\" ];",source,destination,e.relation));
        }
        System.out.println("}");
    }

    /**
     * Returns the top-level arguments of a call ending in ), trimmed and rightmost first, scanning
     * left from the final ) and tracking depth so commas inside nested calls are skipped. For
     * substring(3,5) it returns 5 then 3; for concat(), or a string not ending in ), it returns an
     * empty list.
     */
    public static List<String> isolateArguments (String ar) {
        List<String> argList = new ArrayList<>();
        int charIndex = ar.length()-1;
        if (ar.charAt(charIndex) == ')') {
            int parenCount = 1;
            int commaIndex = ar.length()-1;
            while (parenCount != 0) {
                charIndex--;
                if (ar.charAt(charIndex) == ')') {
                    parenCount++;
                }
                if (ar.charAt(charIndex) == '(') {
                    parenCount--;
                }
                if (parenCount == 1 && ar.charAt(charIndex) == ',') {
                    // charIndex = comma, we want it to indicate the left side of the comma
                    // in the range, so substring is comma index +1
                    // the end index excludes the final rightmost close parenthesis of entire call
                    argList.add(ar.substring(charIndex+1, commaIndex).trim());
                    commaIndex = charIndex;
                }
            }
            // Adds the leftmost argument unless the parentheses are empty, that is, the opening (
            // sits right before the last cut point.
            if (charIndex != commaIndex-1) {
                argList.add(ar.substring(charIndex+1, commaIndex).trim());
            } //parenCount == 0
        } //return empty list if there were no arguments (i.e. not ending in close paren)
        return argList;
    }

    //careful to avoid choosing first open paren in predicate
    public static int isolateRightmost (String pc) {

        int charIndex = pc.length()-1;
        boolean done = false;
        while (!done) {
            if (pc.charAt(charIndex) == ')') {
                int parenCount = 1;
                while (parenCount != 0) {
                    charIndex--;
                    if (pc.charAt(charIndex) == ')') {
                        parenCount++;
                    }
                    if (pc.charAt(charIndex) == '(') {
                    parenCount--;
                    }
                }
            }
            if (pc.charAt(charIndex) == '.' || charIndex == 0) {
                done = true;
            } else {
                charIndex--;
            }
            //charIndex should be at start of destination string
        }
        return charIndex;

    }

    /**
     * Makes the rightmost call this node, then parses each argument and finally the remaining
     * target, returning this node's ID, or 0 for an empty string. A call's node text keeps its
     * full argument list. With mpc9 after fixPC, contains(CONST_BAA) is node 1, CONST_BAA 2,
     * concat(r1_1_SYMSTRING) 3, r1_1_SYMSTRING 4 and r2_2_SYMSTRING 5.
     */
    public static int parseTest(String pc) {

        int thisID = 0;
        if(pc.length() == 0) {
            return thisID;
        }

        int startIndex = isolateRightmost(pc);
        String pcRight = pc.substring(startIndex);

        if (pcRight.startsWith(".")) {
            pcRight = pcRight.substring(1);
        }

        // A call on a target always gets its own node; any other value seen before is not added again.
        if (startIndex != 0 || !Nodes.containsValue(pcRight)) {
            Nodes.put(ID, pcRight);
            thisID = ID;
            ID++;
        } else {
            //might have a second node with same value
            for (Integer ID: Nodes.keySet()) {
                if (Nodes.get(ID).equals(pcRight)) {
                    thisID = ID;
                }
            }
        }
        List<String> argList = Parser2.isolateArguments(pcRight);

        // argList is rightmost first, so counting down from its size labels the leftmost argument
        // s1.
        int argIndex = argList.size();
        for (String arg : argList) {
            int argID = parseTest(arg);
            String relation = "s".concat(Integer.toString(argIndex));
            Edge e = new Edge(argID,thisID,relation);
            Edges.put(e.ID, e);
            argIndex--;
        }

        // The target is everything left of the dot; for a leaf startIndex is 0, so this parses the
        // empty string, gets 0 and adds no t edge.
        int target = parseTest(pc.substring(0,startIndex));
        if (target != 0) {
            Edge e = new Edge(target,thisID,"t");
            Edges.put(e.ID,e);
        }
        return thisID;
    }

    /**
     * Matches by prefix of the trimmed text, so toupper also matches touppercase.
     */
    public static boolean isOp (String pc) {
        String thisPC = pc.trim();
        if (!thisPC.startsWith("concat") && !thisPC.startsWith("substring")
                && !thisPC.startsWith("trim") && !thisPC.startsWith("toupper")) {
            return false;
        }
        return true;
    }

    /**
     * notcontains is tested on its own because it does not start with contains.
     */
    public static boolean isPred (String pc) {
        String thisPC = pc.trim();
        if (!thisPC.startsWith("predicate")
                && !thisPC.startsWith("contains")
                && !thisPC.startsWith("notcontains")
                && !thisPC.startsWith("equals")) {
            return false;
        }
        return true;
    }

    public static boolean isVar (String pc) {
        String thisPC = pc.trim();
        if (!thisPC.startsWith("sym")
                && !thisPC.startsWith("con")
              ) {
            return false;
        }
        return true;
    }

    /**
     * Returns the count of leading digits after trimming, not a parsed value; e.g. 35) gives 2 and
     * x1 gives 0.
     */
    public static int isInt (String pc) {
        String thisPC = pc.trim();
        int start = 0;
        while(start < thisPC.length() && Character.isDigit(thisPC.charAt(start))) {
            start++;
        }
        return start;
    }

    /**
     * Returns the text between the first ( and its matching ), e.g. 3,5 from
     * substring(3,5).trim(), and prints the index just past that ).
     */
    public static String getArgString (String pc) {
        String argString = "";
        int start = pc.indexOf('(') +1; //if this is -1 there's a problem
        int current = start;
        int parenCount = 1;
        while (parenCount != 0) {
            if(pc.charAt(current) == ')') {
                parenCount--;
            } else if (pc.charAt(current) == '(') {
                parenCount++;
            }
            current++;
        }
        System.out.println(current);
        argString = pc.substring(start,current-1);
        return argString;
    }
}
