/*
 * Holds one frame as uppercase hex-string fields. toString joins them in wire order, and the XOR
 * check runs over RSCTL through DATA. It also counts how many times the frame has been sent,
 * against a limit of three.
 */
package com.elterio.message;

import java.util.Locale;

public class MessageBean {
	private int currentTimes = 0;
	private int MAX_TIMES = 3;

	public static final String TYPE_OBU = "type_obu";
	public static final String TYPE_MOBILE = "type_mobile";
	private String STX = "";
	private String RSCTL = ""; // 请求回应序号
	private String type = ""; // 指令发送类型
	private String FRAME_COUNT = ""; // 帧序号
	private String FRAME_TOTAL = ""; // 帧总数
	private String LEN = ""; // 长度
	private String DATA = ""; // 数据
	private String BCC = ""; // 异或校验

	/**
	 * Swaps the two RSCTL characters, so "A3" becomes "3A". It needs at least two characters.
	 */
	public String getRSCTLBak() {
		char[] rsctls = RSCTL.toCharArray();
		char[] rsctlst = new char[2];
		rsctlst[0] = rsctls[1];
		rsctlst[1] = rsctls[0];
		return new String(rsctlst);
	}

	public void addCount() {
		currentTimes++;
	}

	/**
	 * Turns true after addCount has been called three times.
	 */
	public boolean isMAX() {
		if (currentTimes < MAX_TIMES)
			return false;
		return true;
	}

	public int getTimes() {
		return currentTimes;
	}

	public String getSTX() {
		return STX;
	}

	public void setSTX(String sTX) {
		STX = sTX.toUpperCase(Locale.ENGLISH);
	}

	public String getRSCTL() {
		return RSCTL;
	}

	/**
	 * A first character 'A' sets the mobile type, and a second character 'B' then overrides it, so
	 * "AB" ends as TYPE_OBU. "C1" leaves type as it was. It needs at least two characters.
	 */
	public void setRSCTL(String rSCTL) {
		RSCTL = rSCTL.toUpperCase(Locale.ENGLISH);
		char[] rsctlchar = RSCTL.toCharArray();
		if ('A' == rsctlchar[0] || 'a' == rsctlchar[0]) {
			type = TYPE_MOBILE;
		}
		if ('B' == rsctlchar[1] || 'b' == rsctlchar[1]) {
			type = TYPE_OBU;
		}
	}

	public String getFRAME_COUNT() {
		return FRAME_COUNT;
	}

	public int getFRAME_COUNT_INT() {
		// Parses as hex, so "0A" gives 10.
		return Integer.parseInt(FRAME_COUNT, 16);
	}

	public void setFRAME_COUNT(String fRAME_COUNT) {
		FRAME_COUNT = fRAME_COUNT.toUpperCase(Locale.ENGLISH);
	}

	public String getFRAME_TOTAL() {
		return FRAME_TOTAL;
	}
	
	public int getFRAME_TOTAL_INT() {
		return Integer.parseInt(FRAME_TOTAL, 16);
	}

	public void setFRAME_TOTAL(String fRAME_TOTAL) {
		FRAME_TOTAL = fRAME_TOTAL.toUpperCase(Locale.ENGLISH);
	}

	public String getLEN() {
		return LEN;
	}
	
	public int getLEN_INT() {
		return Integer.parseInt(LEN, 16);
	}

	public void setLEN(String lEN) {
		LEN = lEN.toUpperCase(Locale.ENGLISH);
	}

	public String getDATA() {
		return DATA;
	}

	public void setDATA(String dATA) {
		DATA = dATA.toUpperCase(Locale.ENGLISH);
	}

	public String getBCC() {
		return BCC;
	}

	private int getBCC_INT() {
		return Integer.parseInt(BCC, 16);
	}

	public void setBCC(String bCC) {
		BCC = bCC.toUpperCase(Locale.ENGLISH);
	}
	
	public boolean isRightBCC() {
		// XORs every byte of the content and compares it with BCC. For example, content "1234"
		// gives 0x12 ^ 0x34 = 0x26, which must equal BCC "26".
		if (yihuo(getBccContent()) == getBCC_INT()) {
			return true;
		}
		return false;
	}

	public String getBccContent() {
		return new StringBuilder(getRSCTL()).append(getFRAME_COUNT())
				.append(getFRAME_TOTAL()).append(getLEN()).append(getDATA())
				.toString();
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		// SendPack hex-decodes this string and sends it. The stored BCC is used as it is, not
		// recomputed.
		StringBuffer sb = new StringBuffer();

		sb.append(STX);
		sb.append(RSCTL);
		sb.append(FRAME_COUNT);
		sb.append(FRAME_TOTAL);
		sb.append(LEN);
		sb.append(DATA);
		sb.append(BCC);

		return sb.toString();
	}
	
	private static int yihuo(String str) {
		String[] hex = hexStr2(str);
		// An empty string gives 0.
		int result = 0;
		for(int i = 0; i < hex.length; i++) {
			result = result ^ Integer.parseInt(hex[i], 16);
		}
		return result;
	}
	
	private static String[] hexStr2(String str) {
		// Integer division drops an odd last character, so "ABC" splits into just "AB".
		int length = str.length()/2;
		String[] hexstr = new String[length];
		for(int i = 0; i < length; i++) {
			try {
				hexstr[i] = str.substring(i*2, i*2+2);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return hexstr;
	}
}
