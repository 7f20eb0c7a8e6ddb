package slu.stackmachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

// Stack Machine - intermediate pseudo-code interpreter
// This interpreter is a simulation of a machine where the memory is divided into two parts, the data area and code area
// The data area is a one-dimensional array of elements of type real or integer
public class StackMachine implements IStackMachine {
	
	// Encapsulation of CPU
	private ICentralProcessingUnit cpu;

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: java slu.stackmachine.StackMachine PROGRAM_FILE");
			System.exit(1);
		}
		try {
			new StackMachine().run(args[0]);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	@Override
	public void run(String fileName) throws Exception {
		try {
			cpu = new CentralProcessingUnit(loadProgram(fileName));
			cpu.run();
		} catch (Exception e) {
			// Only the message survives; the original exception type and stack trace are dropped.
			throw new Exception(e.getMessage());		// Rethrow only the message of the exception
		}
	}

	private static String[] loadProgram(String fileName) throws Exception {
		File inputFile = new File(fileName);

		if (!inputFile.exists()) {
			throw new Exception("\nStack Machine: '" + fileName + "' not found!");
		} 

		Scanner sourceFile = new Scanner(inputFile);
		List<String> program = new ArrayList<String>();
		// Each line is one instruction; hasNext is false once only whitespace remains, so trailing
		// blank lines are not loaded.
		while (sourceFile.hasNext()) {
			String instruction = sourceFile.nextLine();
			program.add(instruction);
		}
		sourceFile.close();
		return program.toArray(new String[0]);
	}
}
