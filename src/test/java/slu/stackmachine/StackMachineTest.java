/*
 * Tests the stack machine end to end: each program is written to a temporary file, run with
 * redirected standard input and output, and judged by what it printed or by the message of the
 * exception it threw.
 */
package slu.stackmachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class StackMachineTest {
	/**
	 * Collects everything printed across all runs in one test, and keeps the output of a run that
	 * throws, since run then never returns it.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	// Runs the program lines through StackMachine with the given standard input; returns what it printed
	private String run(String input, String... lines) throws Exception {
		Path file = Files.createTempFile("program", ".sm");
		Files.writeString(file, String.join("\n", lines) + "\n");
		InputStream in = System.in;
		PrintStream out = System.out;
		// The original streams are saved first and restored in finally, so a failing program
		// cannot leave later tests reading or printing through these buffers.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(output, true));
		try {
			new StackMachine().run(file.toString());
		} finally {
			System.setIn(in);
			System.setOut(out);
			Files.delete(file);
		}
		return output.toString();
	}

	/**
	 * Fails the test unless the program throws, then returns the exception's message.
	 */
	private String error(String input, String... lines) {
		return assertThrows(Exception.class, () -> run(input, lines)).getMessage();
	}

	@Test
	public void computesAndPrints() throws Exception {
		// Expected values: 7-2 is 5, 7/2 prints 3 rather than 3.5, 1.5*2.0+0.5 is 3.5, and 2**3 is
		// 8.
		assertEquals("5 3 3.5 8\n", run("",
				"push 7", "push 2", "-", "ostream", "literal ' '",
				"push 7", "push 2", "/", "ostream", "literal ' '",
				"push 1.5", "push 2.0", "*", "push 0.5", "+", "ostream", "print",
				"literal ' '", "push 2", "push 3", "**", "ostream", "println", "halt"));
	}

	@Test
	public void storesAndLoadsVariablesAndArrays() throws Exception {
		// The first value printed is the address of y, expected to be 4; then a[2] holds x's 5,
		// and y holds 9.
		assertEquals("4 5 9\n", run("",
				"addressof x", "push 5", "store",
				"array a x 3",
				"addressof y", "addressof y", "ostream", "push 9", "store",
				"addressof a", "push 2", "+", "addressof x", "load", "store",
				"literal ' '", "addressof a", "push 2", "+", "load", "ostream",
				"literal ' '", "addressof y", "load", "ostream", "println", "halt"));
	}

	@Test
	public void loopsAndBranches() throws Exception {
		// The loop prints i for 0, 1 and 2; then 1 && !0 || 0 is true, so the jump skips 'no'.
		assertEquals("012 yes\n", run("",
				"addressof i", "push 0", "store",
				"label top:", "addressof i", "load", "push 3", "<", "gofalse label end",
				"addressof i", "load", "ostream",
				"addressof i", "addressof i", "load", "push 1", "+", "store", "goto label top",
				"label end:", "push 1", "push 0", "!", "&&", "push 0", "||", "gotrue label yes",
				"literal 'no'", "label yes:", "literal ' yes'", "println", "halt"));
	}

	@Test
	public void readsIntegersAndFloats() throws Exception {
		assertEquals("5 2.5\n", run("5 2.5",
				"addressof n", "read", "addressof f", "read",
				"addressof n", "load", "ostream", "literal ' '", "addressof f", "load", "ostream", "println", "halt"));
	}

	@Test
	public void reportsMissingFileAndLabel() {
		assertEquals("\nStack Machine: 'no/such.sm' not found!",
				assertThrows(Exception.class, () -> new StackMachine().run("no/such.sm")).getMessage());
		assertEquals("\nStack Machine CPU: Cannot find label 'label nowhere' in table label to memory address",
				error("", "goto label nowhere", "halt"));
	}

	@Test
	public void stopsAfter75000Instructions() {
		// Four instructions a turn, the label included: 18750 turns print before the stop
		assertEquals("\nStack Machine CPU: Infinite loop",
				error("", "label top:", "literal 'x'", "print", "goto label top", "halt"));
		// Each of the 18750 turns printed one 'x', one byte each.
		assertEquals(18750, output.size());
	}

	@Test
	public void reportsBadMemoryAccessAndInput() {
		assertEquals("\nStack Machine CPU: Invalid memory access", error("", "push 50", "load", "halt"));
		assertEquals("\nStack Machine CPU: Input value must be a number", error("abc", "addressof n", "read", "halt"));
	}
}
