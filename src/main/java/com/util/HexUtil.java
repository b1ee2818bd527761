/*
 * Computes an 8-bit CRC over a hex string, most significant bit first, starting from 0, with no
 * final XOR.
 */
package com.util;

public class HexUtil {

	/**
	 * CRC-8：hex串的各字节，高位在前，初值0
	 */
	public static int CalCrc8(int poly, String hex) {
		int crc = 0;
		for (int i = 0; i + 2 <= hex.length(); i += 2) {
			crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ poly) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return crc;
	}
}
