/*
 * Turns a title and payload given as hex text into one or more framed messages, and parses
 * received hex frames back into messages. create wraps the body in frames of at most 13 data
 * bytes, each carrying a rolling sequence value from 0 to 7 and a XOR check byte, and returns them
 * in a PackageBean. parse sorts incoming frames into control frames, single replies and pieces of
 * a multi-frame reply, collecting pieces in the shared static pakBean until the last one arrives.
 * Both sides read and change static state of MainConnect, so the protocol flag set while parsing
 * decides how later frames are built.
 */
package com.elterio.message;

import android.text.TextUtils;
import android.util.Log;

import com.elterio.connect.MainConnect;
import com.elterio.connect.SendPack;
import com.elterio.ex.ComException;
import com.elterio.util.EncodingUtil;
import com.elterio.util.Lg;
import com.util.HexUtil;

import etc.obu.service.OBUManager;

public class MessageBuilder {
	private static String STX = "24";
	public static String RSCTL = "";
	/**
	 * Frame sequence number, kept in 0..7 and written as the digit after "A" in each frame's
	 * RSCTL; create reloads it from SendPack at the start of each call.
	 */
	private static int rsctl = 0;
	/**
	 * Counter placed after "F" in the title under the new protocol; only addBusinessRsctl advances
	 * it, wrapping from 7 back to 0.
	 */
	private static int businessRsctl = 0;
	/**
	 * Frame count expected next while a multi-frame reply arrives under the new protocol, as two
	 * hex characters; set back to "00" once a reply completes.
	 */
	public static String sCurPack = "00";
	public static String FRAME_COUNT = "";
	public static String FRAME_TOTAL = "";
	public static String LEN = "";
	/**
	 * Largest number of body bytes per frame; longer bodies are split across several frames.
	 */
	private static int MAX_LEN = 13;
	public static String DATA = "";
	public static String BCC = "";
	/**
	 * Collects the frames of a multi-frame reply across successive parse calls.
	 */
	private static PackageBean pakBean = new PackageBean();
	/**
	 * RSCTL of the last accepted frame; a frame repeating it is dropped as a repeat.
	 */
	public static String lastRsctl = "";
	private static String strDataLast = "";

	public static void addBusinessRsctl() {
		if (MainConnect.newProtocol) {
			businessRsctl = businessRsctl + 1;
			if (businessRsctl > 7)
				businessRsctl = 0;
		}
	}


	/**
	 * Both arguments are hex strings of even length. The body is the title (under the new protocol
	 * with "F" and businessRsctl inserted after its first byte), then a one-byte content length
	 * and the content, then a CRC8 for A0 titles; an empty content leaves only the title.
	 */
	public static PackageBean create(String title, String content)
			throws Exception {
		if (title == null || content == null) {
			throw new ComException("title or content can't be null.");
		}
		if ((title.length() % 2) != 0 || (content.length() % 2) != 0) {
			throw new ComException("Invalid length of title or content.");
		}

		// Continues numbering one past the last frame SendPack recorded, wrapping 7 to 0.
		rsctl = SendPack.getInstance().getLastRsctl();
		rsctl++;
		if (rsctl > 7)
			rsctl = 0;
		MessageBean msgBean = null;
		PackageBean pkgBean = new PackageBean();

		StringBuilder sb = new StringBuilder();
		if (title.equals("0000")) {

			sb.append(title);

		} else if (!MainConnect.newProtocol) {

			sb.append(title);


		} else {

			sb.append(title.substring(0, 2));
			sb.append("F" + businessRsctl);
			if (title.length() > 2)
				sb.append(title.substring(2));
		}
		if (!TextUtils.isEmpty(content)) {

			// The length is in bytes: 8 hex characters of content give "04".
			sb.append(addzero(Integer.toHexString(content.length() / 2), 1));
			sb.append(content);

			if ("A0".equals(title.substring(0, 2))) {
				String command = sb.toString();
				// The CRC polynomial is the XOR of the bytes of OBUManager.intRandom, or 0xff when
				// no random value is held; the CRC covers the whole body built so far.
				if (OBUManager.intRandom == null) {
					poly = 0xff;
				} else {
					poly = EncodingUtil.hexStringToInt(yihuo(OBUManager.intRandom));
				}
				Log.e("random", "poly=  " + poly + "command =" + command);
				int crc8 = HexUtil.CalCrc8(poly, command);
				Log.e("MessageBuilder", "  crc8 " + crc8);
				String CRC8 = addzero(EncodingUtil.desToHex(crc8), 1);
				Log.e("MessageBuilder", "  CRC8 " + CRC8 + "");
				sb.append(CRC8);
				Log.e("MessageBuilder", "  sb " + sb);
			}

		}

		int len = sb.length() / 2;
		if (len > MAX_LEN) {

			// Ceiling division: a 30-byte body gives 30/13 = 2, plus one for the 4 leftover bytes,
			// so three frames of 13, 13 and 4 bytes.
			int paks = len / MAX_LEN;
			paks = paks + (len % MAX_LEN > 0 ? 1 : 0);
			for (int i = 0; i < paks; i++) {
				msgBean = new MessageBean();
				msgBean.setSTX(STX);
				msgBean.setRSCTL("A" + rsctl);
				// Frame index and total each fill one byte as two hex characters.
				msgBean.setFRAME_COUNT(addzero(Integer.toHexString(i), 1));
				msgBean.setFRAME_TOTAL(addzero(Integer.toHexString(paks), 1));


				// The last frame takes whatever remains, which can be fewer than 13 bytes.
				if (i + 1 == paks) {
					msgBean.setDATA(sb.substring(i * MAX_LEN * 2));
				} else {
					msgBean.setDATA(sb.substring(i * MAX_LEN * 2, i * MAX_LEN
							* 2 + MAX_LEN * 2));
				}

				// LEN is taken from the DATA just set, so it must follow setDATA.
				msgBean.setLEN(addzero(
						Integer.toHexString(msgBean.getDATA().length() / 2), 1));

				// BCC is the XOR of the bytes returned by getBccContent, padded to two hex
				// characters.
				msgBean.setBCC(addzero(yihuo(msgBean.getBccContent()), 1));

				pkgBean.add(msgBean);
				// Each frame consumes its own sequence number.
				rsctl = rsctl + 1;
				if (rsctl > 7)
					rsctl = 0;
			}
			return pkgBean;
		} else {
			msgBean = new MessageBean();
			msgBean.setSTX(STX);
			msgBean.setRSCTL("A" + rsctl);
			msgBean.setFRAME_COUNT("00");
			// Under the new protocol a single frame whose title begins with AA gets total 00, the
			// value parse handles as a control frame.
			if (MainConnect.newProtocol && title.startsWith("AA"))
				msgBean.setFRAME_TOTAL("00");
			else
				msgBean.setFRAME_TOTAL("01");

			msgBean.setLEN(addzero(Integer.toHexString(len), 1));
			msgBean.setDATA(sb.toString());
			msgBean.setBCC(addzero(yihuo(msgBean.getBccContent()), 1));
			pkgBean.add(msgBean);
			rsctl = rsctl + 1;
			if (rsctl > 7)
				rsctl = 0;
			return pkgBean;
		}
	}

	/**
	 * Returns 0 for a short, mismatched, out-of-order or repeated frame, 1 while more frames of a
	 * reply are awaited, 2 or 3 for a control frame, the MessageBean for a one-frame reply and
	 * pakBean once every frame of a reply is in. Fields sit at fixed offsets: two hex characters
	 * each for STX, RSCTL, frame count, total and LEN, then LEN bytes of data, with BCC as the
	 * final two characters.
	 */
	public static Object parse(String strHex) throws Exception {
		MessageBean msgBean = new MessageBean();
		if (!strHex.startsWith("24") || strHex.length() < 12) {
			return 0;
		}


		msgBean.setSTX(strHex.substring(0, 2));
		msgBean.setRSCTL(strHex.substring(2, 4));

		msgBean.setFRAME_COUNT(strHex.substring(4, 6));
		msgBean.setFRAME_TOTAL(strHex.substring(6, 8));
		msgBean.setLEN(strHex.substring(8, 10));
		msgBean.setDATA(strHex.substring(10, 10 + msgBean.getLEN_INT() * 2));

		msgBean.setBCC(strHex.substring(strHex.length() - 2));
		// A total of 0 marks a control frame; it is not BCC-checked, and its LEN picks the
		// protocol: zero selects the old one, anything else the new one.
		if (msgBean.getFRAME_TOTAL_INT() == 0) {
			SendPack.getInstance().onReply(msgBean.getRSCTLBak());
			if (msgBean.getLEN_INT() == 0)
				MainConnect.newProtocol = false;
			else
				MainConnect.newProtocol = true;
			Log.e("MessageBuilder", "LEN_INT=" + msgBean.getLEN_INT()
					+ ", newProtocol=" + MainConnect.newProtocol);

			// A pending handshake is cleared and the connection marked usable; otherwise the flow
			// moves on to STEP_CMD_3.
			if (MainConnect.nIsShakehand != 0) {
				MainConnect.nIsShakehand = 0;
				MainConnect.getInstance().canUse = true;

				Lg.e("MessageBuilder", "收到握手应答了:");
				return 3;
			} else {
				MainConnect.getInstance().BleCmdFlow(0, MainConnect.STEP_CMD_3);
				return 2;
			}
		}
		else {
			// Frames carrying data must pass the check byte before any other handling.
			if (!msgBean.isRightBCC()) {
				Lg.e("校验不正确:" + msgBean.toString());
				return 0;
			}
		}
		if (!MainConnect.newProtocol) {
			Log.i("test", "旧协议");
			try {

				// The old protocol answers each data frame with a short frame built from
				// getRSCTLBak; a send failure is only logged and parsing continues.
				MainConnect.getInstance().sendQpp(
						hex2byte2("24" + msgBean.getRSCTLBak() + "000000"
								+ msgBean.getRSCTLBak()));

			} catch (Exception e) {
				System.err.println("parse() msgBean"
						+ msgBean.getRSCTLBak() + ", " + msgBean.getRSCTLBak());
				e.printStackTrace();
			}

			if (msgBean.getFRAME_TOTAL_INT() == 1) {
				if (lastRsctl.equals(msgBean.getRSCTL())) {
					return 0;
				}
				lastRsctl = msgBean.getRSCTL();
				pakBean.clear();
				return msgBean;
			}
			else if (msgBean.getFRAME_TOTAL_INT() > 1) {
				// A frame with count 0 starts a new reply, dropping any partial one and clearing
				// the repeat guard.
				if (msgBean.getFRAME_COUNT_INT() == 0) {
					pakBean.clear();
					lastRsctl = "";
				}
				if (lastRsctl.equals(msgBean.getRSCTL())) {
					return 0;
				}
				lastRsctl = msgBean.getRSCTL();
				pakBean.add(msgBean);
				// isRevDone holds when the latest frame's count is one less than the total, e.g.
				// count 02 of total 03.
				if (pakBean.isRevDone()) {
					return pakBean;
				} else {
					MainConnect.getInstance().BleCmdFlow(0, MainConnect.STEP_CMD_3);
					return 1;
				}
			} else {
				return 0;
			}
		} else {
			Log.i("test", "新协议");
			if (msgBean.getFRAME_TOTAL_INT() == 1) {
				if (lastRsctl.equals(msgBean.getRSCTL()))
					return 0;
				lastRsctl = msgBean.getRSCTL();
				pakBean.clear();
				return msgBean;
			}
			else if (msgBean.getFRAME_TOTAL_INT() > 1) {
				// Frames must arrive in order: only the count held in sCurPack is accepted, and
				// any other is discarded without changing state.
				if (!sCurPack.equals(msgBean.getFRAME_COUNT()))
				{
					Lg.e("test", "取数不正确->丢弃:" + msgBean.toString());
					return 0;
				}
				if (msgBean.getFRAME_COUNT_INT() == 0) {
					pakBean.clear();
					lastRsctl = "";
				}
				if (lastRsctl.equals(msgBean.getRSCTL()))
					return 0;
				lastRsctl = msgBean.getRSCTL();
				pakBean.add(msgBean);
				if (pakBean.isRevDone()) {
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_6);
					sCurPack = "00";
					return pakBean;
				} else {
					// After frame 01 the next expected count becomes 02.
					sCurPack = addzero(
							Integer.toHexString(msgBean.getFRAME_COUNT_INT()
									+ 1), 1);
					Log.i("test", "sCurPack=" + sCurPack);
					MainConnect.getInstance().BleCmdFlow(0, MainConnect.STEP_CMD_5);
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Drops a partially collected reply; sCurPack and lastRsctl keep their values.
	 */
	public static void resetPakBean() {
		pakBean.clear();
	}

	// Left-pads the string with zeros up to bid bytes (bid * 2 hex chars).
	private static String addzero(String strRsctl, int bid) {

		// A null input is returned as null.
		if (strRsctl != null) {
			int i = 0;
			// A string already at least bid*2 characters long comes back unchanged, never
			// truncated; "a" with bid 1 becomes "0a".
			while (i < bid * 2) {
				if (strRsctl.length() < bid * 2) {

				} else {

					return strRsctl;
				}
				strRsctl = "0" + strRsctl;
				i++;
			}

		}
		return strRsctl;

	}

	// XOR of all bytes in the hex string, returned as hex.
	private static String yihuo(String str) {
		String[] strArray = hexStr2(str);

		int len = strArray.length;
		int i = 0;
		int a = 0;
		while (i < len) {
			a ^= Integer.parseInt(strArray[i], 16);
			i++;
		}

		// The result is not padded: bytes 01 and 02 give "3", so callers pass it through addzero.
		String b = Integer.toHexString(a);
		return b;

	}

	/**
	 * Converts hex text to bytes two characters at a time; a trailing odd character is ignored and
	 * a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hex2byte2(String a) throws NumberFormatException {

		int len = a.length() / 2;
		byte b[] = new byte[len];

		for (int i = 0; i < len; i++) {
			b[i] = (byte) Integer.parseInt(a.substring(i * 2, i * 2 + 2), 16);

		}

		return b;

	}

	/**
	 * Splits hex text into two-character pieces for yihuo; an odd trailing character is dropped.
	 */
	private static String[] hexStr2(String str) {
		int len = str.length() / 2;
		String[] a = new String[len];
		for (int i = 0; i < len; i++) {
			try {
				a[i] = str.substring(i * 2, i * 2 + 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return a;
	}

	/**
	 * CRC8 polynomial chosen in create for A0 titles; it keeps its value between calls.
	 */
	public static int poly;

}
