package com.renlerex.machineutils;

/**
 * Units of memory size, in binary multiples.
 */
public enum MemoryUnit {
	BYTE(1L),
	KILOBYTE(1L << 10),
	MEGABYTE(1L << 20),
	GIGABYTE(1L << 30);

	private final long bytes;

	MemoryUnit(long bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the number of bytes in one unit
	 */
	public long getBytes() {
		return bytes;
	}
}
