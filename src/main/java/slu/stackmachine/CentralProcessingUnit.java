package slu.stackmachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;

// Central Processing Unit - CPU
// The CPU fetches one instruction at a time from the program and executes it.
// The processor picks up and executes instructions by placing the index of the first instruction
// in the program counter – PC – and then increments the PC to point at the next instruction that is to be fetched.
public class CentralProcessingUnit implements ICentralProcessingUnit {

	private IMemoryMap memoryMap;
	/**
	 * Holds only Integer and Float values, plus null loaded from an unwritten cell; handlers cast
	 * on that basis.
	 */
	private Stack<Number> stack;
	private List<String> outputStream;
	private Number[] memory;
	private String[] program;
	private Map<String, Integer> labelToAddress;
	private Map<String, Integer> symbolToMemoryMap;
	public static final int MEMORY_SIZE = 1024;	// Memory size of the stack machine
	private int pc = 0;							// Program counter; points to the next instruction of the program to execute
	private String ir;							// Instruction register
	private Scanner keyboard;					// For input devices

	public CentralProcessingUnit(String[] program) {
		memory = new Number[MEMORY_SIZE];			// Main memory for the data of the user’s program
		this.program = program;					// Program instructions, one per line
		stack = new Stack<Number>();			// The stack
		outputStream = new ArrayList<String>();	// Output stream
		labelToAddress = new HashMap<String, Integer>();	// Associates a label with an instruction address
		memoryMap = new MemoryMap();						// The memory map which associates memory address spaces to variables or array variables
		symbolToMemoryMap = new HashMap<String, Integer>();	// Associates a symbol with its index in memoryMap
		keyboard = new Scanner(System.in);

		// Initialize CPU memory
		// Creates the symbolToMemory table, correlates variable to the index of the memoryMap list
		// where a particular address space is located (for arrays) or a memory address (for scalars)
		// Also creates the labels table, correlates a label to memory address (the location of label)
		initializeLabelsAndMemoryTables(this.program, labelToAddress, memoryMap, symbolToMemoryMap);
	}

	// Exceptions (messages thrown by the run-time environment)
	// Infinite program
	// Invalid memory access
	// Array index out of bounds
	// Goto to non-existing label
	@Override
	public void run() throws Exception {

		// To limit the time the program runs
		int executedInstructions = 0;

		pc = 0; 						// The fetch instruction will point to the instruction that exists at index zero of the program array
		boolean halt = false;			// The program does a halt

		while (!halt) {					// Program loop
			// pc is advanced before the instruction executes, so a jump simply overwrites it with
			// the target index.
			ir = program[pc++];			// Fetch the next instruction into the IR from where it can be executed
			// Fields are split on single spaces, so operands are positional and a doubled space
			// yields an empty field.
			String[] instruction = ir.split(" ");	// Split the instruction into its fields

			// Intermediate language(1)
			if (instruction[0].equals("addressof")) {			// addressof symbol
				// For an array this is the base of its whole space, not of one element.
				IAddressSpace symbolAddress = memoryMap.getAddressSpace(getMemoryMapOfSymbol(symbolToMemoryMap,instruction[1]));
				stack.push(symbolAddress.getBaseAddress());		// Push the address of the symbol on the stack

			// Intermediate language(2)
			} else if (instruction[0].equals("goto")) {							// goto label index
				// The key is rebuilt the way the table stores it. The target is the label line
				// itself; it matches no branch below and runs as a no-op.
				pc = getAddressOfLabel(labelToAddress, "label " + instruction[2]);	// Capture the address (location) of the label

			// Intermediate language(3)
			} else if (instruction[0].equals("gofalse")) {						// gofalse label index
				// Only 0 jumps; the condition must be an Integer, and a Float fails the cast.
				if (((Integer)stack.pop()).intValue() == 0) {					// The return value of the expression
					pc = getAddressOfLabel(labelToAddress, "label " + instruction[2]);

				}
			// Intermediate language(4)
			} else if (instruction[0].equals("gotrue")) {						// gotrue label index
				// Only exactly 1 jumps; any other value, e.g. 2, falls through.
				if (((Integer)stack.pop()).intValue() == 1) {					// The return value of the expression
					pc = getAddressOfLabel(labelToAddress, "label " + instruction[2]);
				}

			// Intermediate language(5)
			} else if (instruction[0].equals("halt")) {							// halt
				halt = true;													// Halt the processor

			// Intermediate language(6)
			} else if (instruction[0].equals("literal")) {						// literal 'literal string'
				// Captures the substring between ' ' without delimeters
				outputStream.add(ir.substring(ir.indexOf("'"), ir.length()).replace("'", ""));

			// Intermediate language(7)
			} else if (instruction[0].equals("load")) {							// load
				// The popped address must be an Integer; a Float address fails the cast.
				int address = ((Integer)stack.pop()).intValue();				// Get the address of the variable to load

				// Check if the variable was declared in the program before being used
				if (memoryMap.checkMemoryAddress(address) == -1) {
					throw new Exception("\nStack Machine CPU: Invalid memory access");
				}
				// Check if array index is out of bounds
				IAddressSpace symbolAddress = memoryMap.getAddressSpace(memoryMap.checkMemoryAddress(address));
				if (address < symbolAddress.getBaseAddress() || address > symbolAddress.getLimitAddress()) {
					throw new Exception("\nStack Machine CPU: Array index out of bounds");
				}
				// A cell never written by store or read holds null, and null is pushed as is.
				stack.push(memory[address]);										// Push the variable contents onto the stack.

			// Intermediate language(8)
			} else if (instruction[0].equals("ostream")) {						// ostream
				Number value = stack.pop();										// Pop the top value of the stack
				outputStream.add(value.toString());								// Add the string to the output stream
				
			// Intermediate language(9 and 10)
			} else if (instruction[0].equals("print") || instruction[0].equals("println")) {	// print
				String output = "";
				String newline = instruction[0].equals("println") ? "\n" : "";	// Check if the new line "\n" is to be added
				while (!outputStream.isEmpty()) {							// Print the output stream and remove the element
					output = output + outputStream.remove(0);
				}
				System.out.print(output + newline);						// Print out	

			// Intermediate language(11)
			} else if (instruction[0].equals("push")) {								// push number
				// A dot selects the type: 2 pushes Integer, 2.0 pushes Float, and that type drives
				// the arithmetic below.
				if (instruction[1].contains(".")) {
					stack.push(Float.parseFloat(instruction[1]));
				} else {
					stack.push(Integer.parseInt(instruction[1]));					// Push the constant onto the stack
				}

			// Intermediate language(12)
			} else if (instruction[0].equals("read")) {								// read
				// Input is consumed before the address is checked, so a bad address still uses up
				// a token.
				Number value = readFromStandardInput(keyboard);

				int address = ((Integer)stack.pop()).intValue();				// Take the address of the variable from the stack
				// Check if the variable was declared in the program before being used
				if (memoryMap.checkMemoryAddress(address) == -1) {
					throw new Exception("\nStack Machine CPU: Invalid memory access");
				}
				// Check if array index is out of bounds
				IAddressSpace symbolAddress = memoryMap.getAddressSpace(memoryMap.checkMemoryAddress(address));
				if (address < symbolAddress.getBaseAddress() || address > symbolAddress.getLimitAddress()) {
					throw new Exception("\nStack Machine CPU: Array index out of bounds");
				}
				 // Write the value into the memory address
				memory[address] = value;

			// Intermediate language(13)
			} else if (instruction[0].equals("store")) {				// store
				// The value is on top and the address beneath it, so the address must be pushed
				// first.
				Number value = stack.pop();								// Pop the value to store
				
				int address = ((Integer)stack.pop()).intValue();		// Get the address of the variable from the stack
				// Check if the variable was declared in the program before being used
				if (memoryMap.checkMemoryAddress(address) == -1) {
					throw new Exception("\nStack Machine CPU: Invalid memory access");
				}
				// Check if array index is out of bounds
				IAddressSpace symbolAddress = memoryMap.getAddressSpace(memoryMap.checkMemoryAddress(address));
				if (address < symbolAddress.getBaseAddress() || address > symbolAddress.getLimitAddress()) {
					throw new Exception("\nStack Machine CPU: Array index out of bounds");
				}
				memory[address] = value;									// Write the value into the memory address

			// Arithmetic and logical operations
		
			// Instructions that execute a binary operation
			} else if (instruction[0].equals("+")) {
				// op1, popped first, is the right operand and op2 the left; both must share one
				// type or the cast fails.
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				// The type of the operation, integer or real, is taken from the first operand popped
				// Push the value of the operation on the stack
				if (op1 instanceof Integer) {
					// Integer results wrap on overflow.
					stack.push(((Integer)op2).intValue() + ((Integer)op1).intValue());	// e.g. 3 + 2 the result is being pushed on the stack
				} else {
					stack.push(((Float)op2).floatValue() + ((Float)op1).floatValue());
				}

			} else if (instruction[0].equals("-")) {
				// Order matters: push 7, push 2, then - gives 7 - 2 = 5.
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					stack.push(((Integer)op2).intValue() - ((Integer)op1).intValue());
				} else {
					stack.push(((Float)op2).floatValue() - ((Float)op1).floatValue());
				}

			} else if (instruction[0].equals("*")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					stack.push(((Integer)op2).intValue() * ((Integer)op1).intValue());
				} else {
					stack.push(((Float)op2).floatValue() * ((Float)op1).floatValue());
				}

			} else if (instruction[0].equals("/")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					// Integer division truncates toward zero, so 7 / 2 gives 3, and a divisor of 0
					// throws; Float division by 0 yields infinity or NaN.
					stack.push(((Integer)op2).intValue() / ((Integer)op1).intValue());
				} else {
					stack.push(((Float)op2).floatValue() / ((Float)op1).floatValue());
				}

			} else if (instruction[0].equals("**")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				// Unlike the other operators, ** accepts mixed types; the result type follows the
				// base, op2.
				if (op1 instanceof Integer) {
					if (op2 instanceof Integer) {
						// Results above Integer.MAX_VALUE saturate: 2 ** 31 gives 2147483647.
						stack.push((int)Math.pow(((Integer)op2).intValue(), ((Integer)op1).intValue()));
					} else {
						stack.push((float)Math.pow(((Float)op2).floatValue(), ((Integer)op1).intValue()));
					}
				} else {
					if (op2 instanceof Integer) {
						// An int base with a Float exponent is cut to int: 2 ** 0.5 gives 1.
						stack.push((int)Math.pow(((Integer)op2).intValue(), ((Float)op1).floatValue()));
					} else {
						stack.push((float)Math.pow(((Float)op2).floatValue(), ((Float)op1).floatValue()));
					}
				}

			} else if (instruction[0].equals("&&")) {
				// Logical operands must be Integer; here only exactly 1 counts as true.
				int op1 = ((Integer)stack.pop()).intValue();
				int op2 = ((Integer)stack.pop()).intValue();
				if (op2 == 1 && op1 == 1) {
					stack.push(1);
				} else {
					stack.push(0);
				}

			} else if (instruction[0].equals("||")) {
				int op1 = ((Integer)stack.pop()).intValue();
				int op2 = ((Integer)stack.pop()).intValue();
				// Here any nonzero value counts as true, unlike &&.
				if (op2 == 0 && op1 == 0) {
					stack.push(0);
				} else {
					stack.push(1);
				}

			} else if (instruction[0].equals("!")) {
				int op = ((Integer)stack.pop()).intValue();
				if (op == 0) {
					stack.push(1);
				} else {
					stack.push(0);
				}

			} else if (instruction[0].equals("==")) {
				// Comparisons always push Integer 1 or 0, so the result can feed gofalse, gotrue
				// and the logical operators.
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() == (((Integer)op1).intValue())) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() == (((Float)op1).floatValue())) {
					stack.push(1);
				} else {
					stack.push(0);
				}

			} else if (instruction[0].equals("!=")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() != (((Integer)op1).intValue())) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() != (((Float)op1).floatValue())) {
					stack.push(1);
				} else {
					stack.push(0);
				}
			} else if (instruction[0].equals("<")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() < ((Integer)op1).intValue()) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() < ((Float)op1).floatValue()) {
					stack.push(1);
				} else {
					stack.push(0);
				}

			} else if (instruction[0].equals("<=")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() <= ((Integer)op1).intValue()) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() <= ((Float)op1).floatValue()) {
					stack.push(1);
				} else {
					stack.push(0);
				}

			} else if (instruction[0].equals(">")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() > ((Integer)op1).intValue()) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() > ((Float)op1).floatValue()) {
					stack.push(1);
				} else {
					stack.push(0);
				}
			} else if (instruction[0].equals(">=")) {
				Number op1 = stack.pop();
				Number op2 = stack.pop();
				if (op1 instanceof Integer) {
					if (((Integer)op2).intValue() >= ((Integer)op1).intValue()) {
						stack.push(1);
					} else {
						stack.push(0);
					}
				} else if (((Float)op2).floatValue() >= ((Float)op1).floatValue()) {
					stack.push(1);
				} else {
					stack.push(0);
				}
			}
			
			// Counts every fetched line, labels included; the 75001st instruction throws, so long
			// finite programs are stopped too.
			if (++executedInstructions > 75000) {
				throw new Exception("\nStack Machine CPU: Infinite loop");
			}
		}
	}

	// When the CPU is started this method creates the tables that store the labels and symbols table
	// The address associated with each label is stored in a table
	// The address space of each symbol is stored in an index onto the memoryMap table
	// Therefore, the variable is stored in the memoryMap table at the index found in this table
	// It makes it eays to access variable in the code segment
	private static void initializeLabelsAndMemoryTables(
		String[] program, Map<String, Integer> labelToAddress,
		IMemoryMap memoryMap, Map<String, Integer> symbolToMemoryMap) {
		// Addresses follow first appearance: scalar x, then a 3-element array, then y give x 0,
		// the array 1 to 3, and y 4.
		int address = 0, symbols = 0;				// Next free data address and next symbol index
		for (int i = 0; i < program.length; i++) {	// Go through the whole program
			// Only lines up to the first exact halt are scanned; labels or symbols after it are
			// never registered.
			if (program[i].equals("halt")) {		// If the program ends stop
				break;
			}
			String[] instruction = program[i].split(" ");
			// "label L1:" is stored under the key "label L1", without the trailing colon.
			if (instruction[0].equals("label")) {		// Check for label keyword
				// The identify is stored in the program array, delete the char ':' to get the string input
				String label = "label " + instruction[1].substring(0, instruction[1].length() - 1);
				// The labelToAddress Map stores the index, the position of the instruction
				// that contains the label.
				labelToAddress.put(label, i);			// Put the information into the table

			} else if (instruction[0].equals("array")) {	// Arrays are managed separately since they must be stored
													// in a different address space
				if (symbolToMemoryMap.get(instruction[1]) == null) {		// Check if the symbol was previously added, then add the space
					// Get the size of the array
					memoryMap.addAddressSpace(new AddressSpace(address, Integer.parseInt(instruction[3])));
					// Symbol numbers and memoryMap indices stay aligned because both grow by one
					// together.
					symbolToMemoryMap.put(instruction[1], symbols++);	// Associate the symbol with its index in the memory map
					address = address + Integer.parseInt(instruction[3]);
				}
			} else if (instruction[0].equals("addressof")) {
				// A name seen first through addressof gets one cell, so a later array line for it
				// is ignored.
				if (symbolToMemoryMap.get(instruction[1]) == null) {		// Check if the symbol was previously added, then add the space
					memoryMap.addAddressSpace(new AddressSpace(address, 1));
					symbolToMemoryMap.put(instruction[1], symbols++);
					address++;
				}
			}
		}
	}

	/**
	 * Throws when a goto target has no label line before the first halt.
	 */
	private static Integer getAddressOfLabel(Map<String, Integer> map, String label) throws Exception {		// Returns the address of the label
		if (map.get(label) == null) {
			throw new Exception("\nStack Machine CPU: Cannot find label '" + label + "' in table label to memory address");
		}
		return map.get(label);
	}
	private static Integer getMemoryMapOfSymbol(Map<String, Integer> map, String symbol) throws Exception {		// Returns the address of the symbol address space
		if (map.get(symbol) == null) {
			throw new Exception("\nStack Machine CPU: Cannot find symbol '" + symbol + "' in the symbol table");
		}
		return map.get(symbol);
	}
	private static Number readFromStandardInput(Scanner keyboard) throws Exception {
		Number number = 0;
		// Integers are tried first, so 5 reads as Integer and 5.5 as Float, narrowed from double.
		if (keyboard.hasNextInt()) {
			number = keyboard.nextInt();
		} else if (keyboard.hasNextDouble()) {
			number = (float) keyboard.nextDouble();
		} else {
			throw new Exception("\nStack Machine CPU: Input value must be a number");
		}
		return number;
	}
}
