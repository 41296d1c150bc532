/*
 * JUnit 5 unit tests that check, on a fresh TestClass subclass for each test, that the inherited
 * runTest returns true and that the inherited field v1 holds 10.
 */
package test.java;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import parser.TestClass;

@Tag("unit")
class flow2Test {
	/**
	 * Subclass that exposes the inherited v1 through a public getter.
	 */
	class B extends TestClass {

		@Override
		public boolean runTest() {
			return super.runTest();

		}

		public int getV1() {
			return v1;
		}

	}

	B instance;

	@BeforeAll
	static void setUpBeforeClass() throws Exception {
	}

	@AfterAll
	static void tearDownAfterClass() throws Exception {
	}

	@BeforeEach
	void setUp() throws Exception {
		// A new instance for each test keeps any state that runTest changes out of test_getValue.
		instance = new B();
	}

	@AfterEach
	void tearDown() throws Exception {
	}

	@Test
	final void test_executeMethod() {
		Assertions.assertTrue(instance.runTest(), "[TEST] [flowTest2] runTest true ... ");
	}

	@Test
	final void test_getValue() {
		Assertions.assertTrue(instance.getV1() == 10, "[TEST] [flowTest2] v1 correct ... ");
	}

}
