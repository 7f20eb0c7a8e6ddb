/*
 * Contract for running a program named by a file name, reporting failures as exceptions.
 */
package slu.stackmachine;

public interface IStackMachine {
	void run(String fileName) throws Exception;
}
