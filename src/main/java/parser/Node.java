package parser;

import java.util.ArrayList;

/**
 * Tree node with its argument children in args; order counts the arguments.
 */
public class Node {
    protected String text; //name of operation, predicate, variable, or constant
    protected int order; //number of args
    protected int ID; //numerical ID for use by program
    protected String type; //types: op, pred (predicate), const, var
    protected ArrayList<Node> args;

    public Node(String text, int ID, String type) {
        this.args = new ArrayList<>();
        this.text = text;
        this.ID = ID;
        this.type = type;
    }
}
