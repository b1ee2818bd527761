/*
 * Converts between hex text, byte arrays and decoded strings. Parsing goes through hex2byte2 and
 * formatting through desToHex and addzero, so output is upper case with two characters per byte.
 * Input may be in either case. hexStringToInt is the exception: it parses the whole string as one
 * number.
 */
package com.elterio.util;

import java.nio.charset.Charset;

/**
 * Hex conversions for frames and card files: two characters a byte, upper case.
 */
public class EncodingUtil {

	/**
	 * Reads two characters per byte, so an odd trailing character is dropped. Values over 0x7F
	 * wrap to negative bytes: "0aFF" gives {0x0A, -1}. Non-hex text throws NumberFormatException.
	 */
	public static byte[] hex2byte2(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static byte[] StringToBytes(String hex) {
		return hex2byte2(hex);
	}

	/**
	 * 把hex写入out，多余的丢弃
	 */
	public static void StringToBytes(String hex, byte[] out) {
		byte[] b = hex2byte2(hex);
		// Bytes of out past the copied length keep their old values; for example, "0102" written
		// into a 3-byte array leaves the third byte as it was.
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
	}

	public static String bytesToHexString(byte[] bytes) {
		return BytesToString(bytes, 0, bytes.length);
	}

	public static String BytesToString(byte[] bytes, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		// offset + len must not pass the end of the array, or indexing throws.
		for (int i = offset; i < offset + len; i++) {
			sb.append(ByteToString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * 低字节的两位hex，如 -1 得 "FF"
	 */
	public static String ByteToString(int b) {
		return desToHex(b & 0xFF, 2);
	}

	public static String desToHex(int value) {
		return Integer.toHexString(value).toUpperCase();
	}

	/**
	 * 左补0到width个字符
	 */
	public static String desToHex(int value, int width) {
		// width counts characters and is halved for addzero, which counts bytes; desToHex(100, 8)
		// turns "64" into "00000064".
		return addzero(desToHex(value), width / 2);
	}

	public static int hexStringToInt(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/**
	 * 左补0到bytes个字节（bytes*2个字符），更长的不截断
	 */
	public static String addzero(String value, int bytes) {
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < bytes * 2) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String asciiToString2(String hex) {
		return new String(hex2byte2(hex), Charset.forName("US-ASCII"));
	}

	/**
	 * 去掉值为xx的填充字节后转成文本；flag为1按GBK（汉字），否则按ASCII
	 */
	public static String HexToAsciiStringSubXXByFlag(String hex, int xx, int flag) {
		byte[] b = hex2byte2(hex);
		int len = 0;
		// Drops every byte equal to xx, not only trailing ones, and compacts the array in place.
		// xx is compared against the unsigned byte value, so it ranges from 0 to 255.
		for (int i = 0; i < b.length; i++) {
			if ((b[i] & 0xFF) != xx) {
				b[len++] = b[i];
			}
		}
		return new String(b, 0, len, Charset.forName(flag == 1 ? "GBK" : "US-ASCII"));
	}
}
