/*
 * Handles each hex-text reply frame from the device link and keeps one card session's values in a
 * shared singleton. receive() reads the status at characters 2–3. On "00" it strips the header,
 * drops repeated frames and frames of the wrong length, checks a CRC8 on frames starting "0A",
 * puts the payload in OBUManager.RecData and advances MainConnect's command flow. Other statuses
 * close the link, store the raw frame or report an error step. clear() resets the session fields
 * between uses.
 */
package com.elterio.operation;

import android.util.Log;

import com.elterio.connect.MainConnect;
import com.elterio.message.MessageBuilder;
import com.elterio.util.EncodingUtil;
import com.elterio.util.Lg;
import com.util.HexUtil;

import etc.obu.service.CardInformation;
import etc.obu.service.OBUManager;

public class Parsing {
	private boolean isSuccess = false;
	private String re = "";

	private static final String TAG = Parsing.class.getSimpleName();

	public String systemInfo = "";
	public String obu_active_state = "";
	public int dis_counts = -1;

	public String obuNum = "";
	public String obuRandom = "";

	public static String strDataLast = "";

	public final String terminal_num = "010203040506";
	
	// 充值金额
	public String load_money = "00000001";
	public String old_money = "00000001";
	public String online_trade_num = "0000";
	public String pay_random = "00000000";
	public String mac_1 = "00000000";
	
	public CardInformation cardInfo = null;
	
	public String cardNum="";  //卡号
	public String cardBaLance="";

	/**
	 * A frame shorter than four characters makes substring throw, and the exception reaches the
	 * caller.
	 */
	public void receive(final String msg) throws Exception {
		Log.e(TAG, "实际数据---> " + msg);
		
		isSuccess = false;
		if (msg.substring(2, 4).equals("00")) {
			MainConnect.getInstance().canUse = true;
			if (MainConnect.nIsCheckLast != 0) {
				MainConnect.nIsCheckLast = 0;
				// Duplicate filtering is one-shot: the flag is cleared first, so only the next
				// frame is compared with the previous payload, and the header is six characters
				// under newProtocol, else four.
				if (strDataLast.equals(msg.substring(MainConnect.newProtocol ? 6 : 4))) {
					Lg.e("test", "JL接口：和上次一重复数据丢弃:" + strDataLast);
					return;
				}
			}
			if (!(MainConnect.newProtocol)) {
				// The payload is remembered before the length and CRC checks, so a frame they
				// reject still becomes the reference for the next duplicate test.
				strDataLast = msg.substring(4);
			} else {
				strDataLast = msg.substring(6);
			}
			
			OBUManager.RecData = strDataLast;
			
			if (MainConnect.nCurrDataLen != 0) {
				// nCurrDataLen counts bytes and the payload is hex text, so "1122AB" is 3 bytes;
				// an expected length applies to one frame and is then reset.
				if (MainConnect.nCurrDataLen != strDataLast.length() / 2) {
					MainConnect.nCurrDataLen = 0;
					Lg.e("test", "JL接口：不是需要的长度丢掉吧:" + strDataLast);
					return;
				}
				MainConnect.nCurrDataLen = 0;
			}
			if ("0A".equals(msg.substring(0, 2))) {
				String CRC8 = "";
				String orderShuju = msg.substring(0, msg.length() - 2);
				int crc8 = HexUtil.CalCrc8(MessageBuilder.poly, orderShuju);
				CRC8 = EncodingUtil
						.desToHex(crc8);
				// Pads the computed CRC to two characters, so a one-digit result such as "A"
				// compares as "0A" with the frame's last two characters.
				CRC8 = addzero(CRC8, 1);
				if (!CRC8.equals(msg.substring(msg.length() - 2))) {
					Lg.e("test", "CRC8校验后数据不正确");
					return;
				}
				Lg.e("test", "CRC8校验后数据正确");
			}
			if (!(MainConnect.newProtocol)) {					
				OBUManager.RecData = msg.substring(4);
			} else {
				OBUManager.RecData = msg.substring(6);
			}
			Log.i("test", msg.substring(0, 4) + " 接收成功");
			MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_4);
		} else {
			if ("FFFFFFFFFFFF".equalsIgnoreCase(msg)) {
				MainConnect.getInstance().close();
				return;
			} else {
				// Status "02" only stores the whole frame; it neither advances the flow nor sets
				// canUse.
				if (msg.substring(2, 4).equals("02")) {
					OBUManager.RecData = msg;
				} else {
					Log.i("test", "非" + msg.substring(0, 2)
						+ "00  操作失败");
					
					OBUManager.RecData = msg;
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_ERROR);
					MainConnect.getInstance().canUse = true;
					re = "执行失败:" + msg;
					isSuccess = false;
				}
			}
		}
	}
	public void clear(){
		 re = "";
		 systemInfo = "";
		 obuNum = "";
		 obuRandom = "";
		 obu_active_state = "";
		 dis_counts = -1;
		 // Money and trade fields become empty strings here, not the eight- and four-digit
		 // defaults they start with.
		 load_money = "";
		 old_money = "";
		 online_trade_num = "";
		 pay_random = "";
		 mac_1 = "";
		 cardInfo = null;
		 cardNum="";
		 cardBaLance="";
	}

	private static Parsing me;

	public static Parsing getInstance() {
		if (me == null)
			me = new Parsing();
		return me;
	}

	/**
	 * Left-pads with '0' until the string is zeroCount*2 characters long; longer strings and null
	 * come back unchanged.
	 */
	private static String addzero(String strValue, int zeroCount) {
		if (strValue != null) {
			for (int i = 0; (i < zeroCount * 2)
					&& (strValue.length() < zeroCount * 2); i++) {
				strValue = "0" + strValue;
			}
		}
		return strValue;
	}
}
