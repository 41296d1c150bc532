/*
 * Holds an alphabet's letter count and its comma-separated letter declaration.
 */
package parser;

public class Alphabet {
    public int size = 0;
    public String declaration = "";
}
