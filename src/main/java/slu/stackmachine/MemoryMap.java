/*
 * Keeps address ranges in insertion order, so a range's position in the list is its index; a
 * lookup scans the list in order and returns the first range that holds the address.
 */
package slu.stackmachine;

import java.util.ArrayList;
import java.util.List;

public class MemoryMap implements IMemoryMap {
	// Address spaces of the declared scalars and arrays, indexed by symbol number
	private List<IAddressSpace> memoryMap = new ArrayList<IAddressSpace>();
	@Override
	public void addAddressSpace(IAddressSpace addressSpace) {
		this.memoryMap.add(addressSpace);
	}
	@Override
	public int checkMemoryAddress(int address) throws Exception {
		for (int i = 0; i < memoryMap.size(); i++) {
			if (memoryMap.get(i) == null) {
				throw new Exception("\nStack Machine CPU: Core dump, invalid memory access");
			}
			// Both ends are inclusive: with ranges 0..0 and 1..5, address 3 returns index 1.
			if (address >= memoryMap.get(i).getBaseAddress() &&
                address <= memoryMap.get(i).getLimitAddress())
 			{
				return i;
			}
		}
		// -1 means no range holds the address; passing it on to getAddressSpace would make
		// List.get throw.
		return -1;
	}
	@Override
	public IAddressSpace getAddressSpace(int index) throws Exception {
		if (memoryMap.get(index) == null) {
			throw new Exception("\nStack Machine CPU: Core dump, invalid memory access");
		}
		return memoryMap.get(index);
	}
}
