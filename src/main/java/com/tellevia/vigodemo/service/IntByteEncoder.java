/*
 * Scales a sample to 13 bits, finds its segment and four mantissa bits, and applies a sign mask.
 */
package com.tellevia.vigodemo.service;

/**
 * G.711 A-law: one 16-bit PCM sample to one byte.
 */
public class IntByteEncoder {

	/**
	 * Upper bounds of the eight segments, for the sample shifted down to 13 bits.
	 */
	private static final int[] SEGMENT_ENDS = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	public static byte encode(int sample) {
		int value = sample >> 3;
		int mask;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			// Maps -1 to 0 and -4096 to 4095, so negative samples use the same segments as
			// positive ones.
			value = -value - 1;
		}
		int segment = 0;
		while (segment < SEGMENT_ENDS.length && value > SEGMENT_ENDS[segment]) {
			segment++;
		}
		if (segment == SEGMENT_ENDS.length) {
			// Reached only by values above 12 bits, which a 16-bit sample never gives; it returns
			// the top code for the sign.
			return (byte) (0x7F ^ mask);
		}
		int mantissa = (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
		// For example, a sample of 1000 gives value 125, which is above 0x3F but not above 0x7F,
		// so segment 2; the mantissa is (125>>2)&0xF = 15, and the byte is 0x2F^0xD5 = 0xFA.
		return (byte) (((segment << 4) | mantissa) ^ mask);
	}
}
