/*
 * Holds one inclusive range of data addresses, built from a base address and a size.
 */
package slu.stackmachine;

public class AddressSpace implements IAddressSpace {
	private int baseAddress;
	private int limitAddress;

	//costructor
	public AddressSpace(int base, int size) {
		this.baseAddress = base;
		// The limit is the last usable address: base 4, size 3 gives 4..6, and size 0 gives a
		// limit below the base.
		this.limitAddress = baseAddress + size - 1;
	}

	@Override
	public int getBaseAddress() {
		return baseAddress;
	}

	@Override
	public int getLimitAddress() {
		return limitAddress;
	}

}
