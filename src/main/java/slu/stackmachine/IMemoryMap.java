/*
 * Contract for an indexed list of address ranges, searchable by address and fetched by index.
 */
package slu.stackmachine;

public interface IMemoryMap {
	void addAddressSpace(IAddressSpace addressSpace);
	int checkMemoryAddress(int address) throws Exception;
	IAddressSpace getAddressSpace(int index) throws Exception;
}
