/*
 * Formats hardware and IPv4 addresses as text and clears object arrays.
 */
package com.misavo.bellator.engine;

import java.util.Arrays;

final class Utilities {

	/**
	 * Writes the low 48 bits as six colon-separated lowercase hex pairs, filling from the end;
	 * 0x0a0b0c0d0e0f gives 0a:0b:0c:0d:0e:0f.
	 */
	static String toEthAddr(long val) {
		final char[] buf = new char[12 + 5];
		int i = buf.length;
		for (;;) {
			buf[--i] = Character.forDigit((int)(val & 0xf), 16);
			val >>>= 4;
			buf[--i] = Character.forDigit((int)(val & 0xf), 16);
			if (--i < 0)
				break;
			buf[i] = ':';
			val >>>= 4;
		}
		return new String(buf);
	}


	static String toHex(int val) {
		return Integer.toHexString(val);
	}


	/**
	 * Dotted quad, most significant byte first, appended to buf.
	 */
	static StringBuilder toAddr(int val, StringBuilder buf) {
		return buf.append((val >> 24) & 0xff)
				.append('.').append((val >> 16) & 0xff)
				.append('.').append((val >>  8) & 0xff)
				.append('.').append((val      ) & 0xff);
	}

	static String toAddr(int val) {
		return toAddr(val, new StringBuilder()).toString();
	}


	static void clear(Object[] objs) {
		Arrays.fill(objs, null);
	}

}
