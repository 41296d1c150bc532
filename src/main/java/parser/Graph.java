/*
 * Root object written as JSON: input length, alphabet and the constraint vertices.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

public class Graph {
    public int inputLength = 3;
    public Alphabet alphabet = new Alphabet();
    public List<PrintConstraint> vertices = new ArrayList<>();
}
