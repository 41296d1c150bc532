/*
 * A labeled edge from one node ID to another; its ID string, fixed at construction, joins source,
 * relation and destination.
 */
package parser;

public class Edge {
    protected String ID;
    protected int source;
    protected int destination;
    protected String relation;

    public Edge (int source, int destination, String relation) {
        this.source = source;
        this.destination = destination;
        this.relation = relation;
        this.ID = Integer.toString(source) + "_" + relation + "_" + Integer.toString(destination);
    }
}
