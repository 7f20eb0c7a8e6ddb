/*
 * Contract for an address range known by its first and last address.
 */
package slu.stackmachine;

public interface IAddressSpace {
	int getBaseAddress();
	int getLimitAddress();
}
