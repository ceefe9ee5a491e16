/*
 * Static helpers that read and write big-endian integers of 16, 32 and 48 bits in byte arrays;
 * each put method returns the offset just past the bytes it wrote, so calls can be chained.
 */
package com.misavo.bellator.engine;

final class Packet {

	static int getUShort(byte[] buf, int off) {
		return (buf[off] & 0xff) << 8 | (buf[off + 1] & 0xff);
	}
	
	/**
	 * Sign-extends through the first byte: 0xFF 0xFE reads as -2, where getUShort gives 65534.
	 */
	static int getShort(byte[] buf, int off) {
		return buf[off] << 8 | (buf[off + 1] & 0xff);
	}
	
	static int putShort(byte[] buf, int off, int val) {
		buf[off++] = (byte) (val >> 8);
		buf[off++] = (byte) val;
		return off;
	}
	
	/**
	 * The first byte is left unmasked because shifting it by 24 already places its sign in bit 31.
	 */
	static int getInt(byte[] buf, int off) {
		return (buf[off] << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}
	
	static int putInt(byte[] buf, int off, int val) {
		buf[off++] = (byte) (val >> 24);
		buf[off++] = (byte) (val >> 16);
		buf[off++] = (byte) (val >> 8);
		buf[off++] = (byte) val;
		return off;
	}
	
	/**
	 * Both halves are non-negative 24-bit values, so the result fills only the low 48 bits and is
	 * never negative.
	 */
	static long getMAC48(byte[] buf, int off) {
		int hi = (buf[off] & 0xff) << 16 | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff);
		int lo = (buf[off + 3] & 0xff) << 16 | (buf[off + 4] & 0xff) << 8 | (buf[off + 5] & 0xff);
		return ((long) hi) << 24 | lo;
	}
	
	/**
	 * Writes bits 47 down to 0, high byte first, and returns off + 6.
	 */
	static int putMAC48(byte[] buf, int off, long val) {
		buf[off++] = (byte) (val >> 40);
		buf[off++] = (byte) (val >> 32);
		buf[off++] = (byte) (val >> 24);
		buf[off++] = (byte) (val >> 16);
		buf[off++] = (byte) (val >> 8);
		buf[off++] = (byte) val;
		return off;
	}
}
