/*
 * Contract for a processor whose single run step may throw any Exception.
 */
package slu.stackmachine;

public interface ICentralProcessingUnit {
	void run() throws Exception;
}
