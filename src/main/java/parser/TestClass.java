/*
 * Holds a protected value of 10 and a check that always returns true.
 */
package parser;

public class TestClass {

	protected int v1 = 10;
	
	protected boolean runTest() {
		return true;
	}
}
