/*
 * Runs a Bluetooth LE link to one chosen device and exchanges command frames over it through three
 * step-driven state machines: BleConnectFlow scans, connects, discovers the service and sends a
 * handshake; BleCmdFlow builds a package and resends its frames on a timer until a reply or a
 * timeout; BleApduFlow splits an APDU list and sends each entry through BleCmdFlow. One Timer,
 * whose behaviour is picked by nTypeTimer, supplies every timeout and resend tick. GATT and scan
 * callbacks move the machines on by calling them with nFlagSet 0 and the step they report.
 * Outcomes reach callers through callbackResult, which writes OBUManager's static status fields
 * and callback object, and through state codes posted to registered UI handlers.
 */
package com.elterio.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elterio.constants.Global;
import com.elterio.message.MessageBean;
import com.elterio.message.MessageBuilder;
import com.elterio.message.PackageBean;
import com.elterio.operation.Parsing;
import com.elterio.util.BluetoothHelper;
import com.elterio.util.EncodingUtil;
import com.elterio.util.Lg;

import etc.obu.service.OBUManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BLE连接
 *
 */
public class MainConnect {
	private static final String tag = MainConnect.class.getSimpleName();
	/**
	 * Created lazily by getInstance. The static step counters, currentPack and time stamps below
	 * are shared through this one instance.
	 */
	private static MainConnect instance ;
	private Context context;

	private SendPack sendPak;

	/**
	 * GATT handle from the latest connectGatt call. Each new connectGatt in the connect flow
	 * closes the previous handle first, the disconnect callback closes it, and send2Bt writes
	 * through it.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	public BluetoothDevice device = null;

	/**
	 * Set true by onServicesDiscovered only when service 0xFEE9 has at least one notify
	 * characteristic. STEP_CHARACTERISTIC reads it to choose between going on and reconnecting,
	 * sendQpp(byte[]) drops data while it is false, and close() clears it.
	 */
	private boolean isQppInitialize = false;
	private boolean isConnecting = false;
	
	/**
	 * True from STEP_SEND until STEP_SEND_DID or step 99, that is, during the handshake.
	 * StartTimer then spaces send ticks 500 ms then every 800 ms instead of using the caller's
	 * period.
	 */
	public boolean isConnectTy = false;


	/**
	 * Only read and cleared here. A false value makes STEP_APDU_1 report a disconnect instead of
	 * sending, and a true value makes the disconnect callback notify OBUManager.callBack.
	 */
	public boolean canUse = false;
	
	private String rev = "";

	/**
	 * Sent as Message.what to every registered UI handler by notifyUiHandler.
	 */
	public static final int STATE_CONNECTED = 0x101;
	public static final int STATE_CONNECTING = 0x102;
	public static final int STATE_DISCONNECT = 0x103;
	public static final int OPERATION_TIMEOUT = 0x104;
	public static final int UNKNOWN_EXCEPTION = 0x105;

	/**
	 * 计时器
	 */
	private Timer timerConnect = null;
	private TimerTask taskConnect = null;
	/**
	 * 是否握手状态
	 */
	public static int nIsShakehand = 0;
	/**
	 * 重发时上一条信息是否完成
	 */
	public static int nIsCheckLast = 0;
	/**
	 * 当前数据载数
	 */
	public static int nCurrDataLen = 0;

	/**
	 * The connect machine issues an asynchronous operation at an even step, then parks at the
	 * following _DID step until a callback passes that _DID value back in.
	 */
	public static final int STEP_SCANBLE = 0;
	public static final int STEP_SCANBLE_DID = 1;
	public static final int STEP_CONNECTPERIPHERAL = 2;
	public static final int STEP_CONNECTPERIPHERAL_DID = 3;
	public static final int STEP_SERVICE = 4;
	public static final int STEP_SERVICE_DID = 5;
	public static final int STEP_CHARACTERISTIC = 6;
	public static final int STEP_CHARACTERISTIC_DID = 7;
	public static final int STEP_SEND = 8;
	public static final int STEP_SEND_DID = 9;

	public final int TIMEOUT_BLESCAN = 3000;

	public static int TIMEOUT_CONNECT = 5000;

	public static long time_send_start = 0;
	public static long time_send_suces = 0;
	public static long time_recv_resp = 0;
	public static long time_recv_data = 0;

	/**
	 * Each timing log prints currTime minus lastTime and then moves lastTime forward, so every log
	 * shows the interval since the previous stamped event.
	 */
	public static long lastTime = 0;
	public static long currTime = 0;

	/**
	 * Chooses between two exchange styles: after the handshake, and at STEP_CMD_1 and STEP_CMD_3
	 * of the command flow.
	 */
	public static  boolean newProtocol = false;


	/**
	 * Deduplicated by equals on registration. notifyUiHandler drops null entries as it iterates.
	 */
	private List<Handler> UIhandlers = new ArrayList<Handler>();

	private MainConnect() {
	}


	/**
	 * 单例
	 *
	 * @return
	 */
	public static MainConnect getInstance(){
		if(instance==null){
			instance = new MainConnect();
		}
		return instance;
	}

	/**
	 * 初始化
	 *
	 * @param cxt
	 */
	public void Initialize(Context cxt) {
		// Only the first non-null context is kept; later calls leave the stored one in place.
		if (getInstance().context == null) {
			getInstance().context = cxt;

		}
	}

	/**
	 * Counts connect timeouts. Each timeout below 3 increments it and retries, so with
	 * TIMEOUT_CONNECT 5000 the sequence is attempt, 3 retries, then give-up on the fourth expiry,
	 * roughly 20 s. It is reset on scan start, after a scan hit, on the first connectGatt and in
	 * InitBluetoothGatt.
	 */
	private int nCountRerecv = 0;
	private final int MAXNUMRERECV = 3;
	private int nCountReConnect = 0;
	private final int MAXNUMRECONNECT = 3;

	/**
	 * nTypeTimer holds one of these and decides what MyBleConnectTask.run does on each tick.
	 */
	private final int TYPE_TIMER_CONNECT = 0;
	private final int TYPE_TIMER_SCAN = 1;
	private final int TYPE_TIMER_SEND = 2;
	private final int TYPE_TIMER_RECV = 3;

	private int nTypeTimer = 0;


	/**
	 * Written to OBUManager.nBleConnectResult to report how the connect flow ended.
	 */
	private final int CONNECT_RESULT_SCAN_TIMEOUT = 2;
	private final int CONNECT_RESULT_SUCCESS = 1;
	private final int CONNECT_RESULT_INIT = 0;
	private final int CONNECT_RESULT_FAIL = 3;

	/**
	 * Runs on the Timer's own thread. Only one instance is live at a time, because StartTimer
	 * always ends the previous one.
	 */
	private class MyBleConnectTask extends TimerTask {

		@Override
		public void run() {
			// Scan expiry: the scan is stopped and the flow is forced to the failure step 99 with
			// a scan-timeout result.
			if (nTypeTimer == TYPE_TIMER_SCAN) {
				BluetoothHelper.stopLeScan(callbackblescan);
				EndTimer();
				
				OBUManager.nBleConnectResult = CONNECT_RESULT_SCAN_TIMEOUT;
				
				BleConnectFlow(1, 99);
			} else if (nTypeTimer == TYPE_TIMER_CONNECT) {
				if (nCountReConnect >= MAXNUMRECONNECT) {
					Lg.e(tag, "连接超时，重试结束！ ");

					EndTimer();
					
					isConnectTy = false;
					
					// isConnectFirst is still 2 only when no connection has succeeded yet, since
					// STEP_CONNECTPERIPHERAL_DID sets it to 3. In that case giving up is reported
					// as a scan timeout rather than a plain failure.
					if(s_nStepConnect == STEP_CONNECTPERIPHERAL_DID && OBUManager.isConnectFirst == 2){
						OBUManager.nBleConnectResult = CONNECT_RESULT_SCAN_TIMEOUT;
					}
					else {
						OBUManager.nBleConnectResult = CONNECT_RESULT_FAIL;
					}
					
					BleConnectFlow(1, 99);
					return;
				}

				Lg.e(tag, "连接超时，重试！ ");

				nCountReConnect++;
				// A retry re-enters STEP_CONNECTPERIPHERAL, whose StartTimer replaces this timer
				// with a fresh connect timeout.
				BleConnectFlow(1, STEP_CONNECTPERIPHERAL);
			} else if (nTypeTimer == TYPE_TIMER_SEND) {
				if(currentPack.isMAX()) {
					Log.e(tag,"重发结束");

					EndTimer();
					BleCmdFlow(1, STEP_CMD_SEND_TIMEOUT);
				}else {
					Log.e(tag, "开始发送---"+"第"+(currentPack.getTimes())+"次" );
					// The current sub-package's hex frame is converted to bytes and written. Its
					// RSCTL is recorded in SendPack both as the current and the last value.
					sendQpp(EncodingUtil.hex2byte2(currentPack.getMessage(currentPack.getCurrentPak())));
					SendPack.getInstance().setRsctl(currentPack.getItem(currentPack.getCurrentPak()).getRSCTL());
					SendPack.getInstance().setLastRsctl(currentPack.getItem(currentPack.getCurrentPak()).getRSCTL());
					currentPack.addCount();
					currentPack.isFinish();
				}
			} else if (nTypeTimer == TYPE_TIMER_RECV) {
			
				// The receive timer only fires if nothing ended it within its period, so this is
				// treated as no reply.
				EndTimer();
				BleCmdFlow(1, STEP_CMD_RECV_TIMEOUT);
			}
		}
	}

	/**
	 * 开始计时器
	 *
	 * @param nTimeOut
	 * @return
	 */
	public int StartTimer(int nTimeOut, int nType) {
		// Ending the old timer first keeps a single task and type active, so a new step's timeout
		// can never be confused with a stale one.
		EndTimer();

		taskConnect = new MyBleConnectTask();
		timerConnect = new Timer();
		nTypeTimer = nType;

		if (taskConnect.scheduledExecutionTime() < 1) {
			if (nType == TYPE_TIMER_SEND) {
				// During the handshake, the first frame goes after 500 ms and resends follow every
				// 800 ms. Otherwise the first frame goes at once and resends follow every
				// nTimeOut, which is 300 ms from the command flow.
				if(MainConnect.getInstance().isConnectTy){
					timerConnect.schedule(taskConnect, 500, 800);
				}
				else {
					timerConnect.schedule(taskConnect, 0, nTimeOut);
				}
			} else {
				// Scan, connect and receive timers first fire after nTimeOut. Scan and receive
				// ticks end the timer themselves, and connect ticks either restart it or end it.
				timerConnect.schedule(taskConnect, nTimeOut, nTimeOut);
			}
		} else {
			return (1);
		}
		return (0);
	}

	/**
	 * 结束计时器
	 *
	 * @return
	 */
	private int EndTimer() {
		// Cancels and drops both task and timer. With nothing running it only returns 0.
		if (taskConnect != null) {
			taskConnect.cancel();
		}
		taskConnect = null;
		if (timerConnect != null) {
			timerConnect.cancel();
			timerConnect.purge();
		}
		timerConnect = null;
		return (0);
	}

	/**
	 * 初始化参数
	 */
	public void InitBluetoothGatt() {
		// Closes the handle but keeps the reference. STEP_CONNECTPERIPHERAL's later branches close
		// it again before reconnecting.
		nCountReConnect = 0;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the singleton. The
	 * scan callback posts what=1 here, so the connect step runs on that thread rather than inside
	 * the scan callback.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.e("tag", "handleMessage");
			switch (msg.what) {
			case 1:
				Log.e("tag", "1111111111111111111111");

				BleConnectFlow(0, STEP_SCANBLE_DID);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public int s_nStepConnect;
	/**
	 * 蓝牙连接
	 *
	 * @param nFlagSet
	 * @param nStep
	 */
	public void BleConnectFlow(int nFlagSet, int nStep) {
		// A nonzero nFlagSet forces the machine to nStep. A zero value is a completion report that
		// only acts when the machine is parked at exactly that step, so late callbacks are
		// ignored. Inside the loop, steps that set nGoon chain straight into the next step. For
		// example, a connected callback passes (0, 3): step 3 moves to 4, and step 4 calls
		// discoverServices, parks at 5 and returns.
		int nGoon = 1;

		if (nFlagSet != 0) {
			s_nStepConnect = nStep;
		}
		if (nStep != s_nStepConnect) {
			return;
		}

		while (nGoon != 0) {
			nGoon = 0;
			switch (s_nStepConnect) {
			// Scanning needs device set by setDevice, because the scan callback matches against it
			// and later steps dereference it.
			case STEP_SCANBLE:
				nCountReConnect = 0;

				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
				}

		//开始扫描列表
		BluetoothHelper.startLeScan(callbackblescan);
		
		// The scan hit and the 3000 ms expiry race. After a hit, this scan timer keeps running
		// until STEP_CONNECTPERIPHERAL replaces it.
		StartTimer(TIMEOUT_BLESCAN, TYPE_TIMER_SCAN);
		s_nStepConnect = STEP_SCANBLE_DID;

		break;
	case STEP_SCANBLE_DID:
		// 搜索成功后，进入连接状态
		nGoon = 1;
		s_nStepConnect = STEP_CONNECTPERIPHERAL;
		nCountReConnect = 0;

		break;
	case STEP_CONNECTPERIPHERAL:
		// This timeout stays live through connection, service discovery and characteristic setup.
		// It is only replaced when the handshake's send timer starts or the flow reaches step 99.
		StartTimer(TIMEOUT_CONNECT, TYPE_TIMER_CONNECT);
		notifyUiHandler(STATE_CONNECTING);

		Lg.e(tag, "正在连接 " + device.getName() + " [" + device.toString() + "]");
		// isConnectFirst 1 makes the first connectGatt and moves it to 2. Value 3, set at step 3
		// after a successful connection, reconnects after that link; the disconnect callback may
		// have closed mBluetoothGatt by then, so each retry closes the old object and opens a new one.
		if (OBUManager.isConnectFirst == 1) {
			nCountReConnect = 0;
			OBUManager.isConnectFirst = 2;
			mBluetoothGatt = device.connectGatt(context, false, blueGattCB);
			Lg.e(tag, "第一次连接connectGatt ");
		} else if (OBUManager.isConnectFirst == 3) {
			mBluetoothGatt.close();
			mBluetoothGatt = device.connectGatt(context, false, blueGattCB);
			Lg.e(tag, "连接connect()");
		} else {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			mBluetoothGatt = device.connectGatt(context, false, blueGattCB);
			Lg.e(tag, "连接connectGatt() ");
		}
		s_nStepConnect = STEP_CONNECTPERIPHERAL_DID;
		break;
	case STEP_CONNECTPERIPHERAL_DID:

		// Each new link starts with an empty MessageBuilder.lastRsctl.
		MessageBuilder.lastRsctl = "";
		// 连接成功后，进入发现service
		OBUManager.isConnectFirst = 3;
		s_nStepConnect = STEP_SERVICE;
		nGoon = 1;
		break;
	case STEP_SERVICE:
		// Completion arrives in onServicesDiscovered. If the service is missing, the flow never
		// advances and the connect timer's retry takes over.
		mBluetoothGatt.discoverServices();
		
		s_nStepConnect = STEP_SERVICE_DID;
	
		
		break;
	case STEP_SERVICE_DID:
		// 发现service成功后，进入发现特征值
		s_nStepConnect = STEP_CHARACTERISTIC;
		nGoon = 1;
		break;
	case STEP_CHARACTERISTIC:
		// onServicesDiscovered sets the flag before it advances the flow. A false value loops back
		// to connectGatt within this same call and does not count as a retry.
		if (isQppInitialize == true) {
			s_nStepConnect = STEP_SEND;
			nGoon = 1;
			
			Lg.e(tag, "Qpp 初始化成功");
		} else {
			// 初始化失败，重新连接
			s_nStepConnect = STEP_CONNECTPERIPHERAL;
			nGoon = 1;
			Lg.e(tag, "Qpp 初始化失败");
		}
			
	
		
		break;
	// The handshake sends command "0000" with APDU "FF" through the command flow. The machine then
	// parks at STEP_SEND_DID until a call passes that step.
	case STEP_SEND:
		// 发现特征值成功后，进入初始化完成状态
		try {
			MainConnect.getInstance().isConnectTy = true;
			// 握手测试
			nIsShakehand = 1;
			OBUManager.strCmd = "0000";
			OBUManager.strApdu = "FF";
			BleCmdFlow(1, STEP_CMD_1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		s_nStepConnect = STEP_SEND_DID;
		break;
	// After the handshake, the old style sends the fixed APDULIST through BleApduFlow under
	// command "A001". The new style sends one APDU straight through BleCmdFlow.
	case STEP_SEND_DID:
		// 发送成功后，进入发送成功完成状态
		// 最终连接发送测试成功
		MainConnect.getInstance().isConnectTy = false;
		nIsShakehand = 0;
		OBUManager.strCmd = "A001";

		if(!newProtocol){
			APDULIST = "020700A400000210010700A40000023F00";
			BleApduFlow(1, STEP_APDU_1);
		}else{
			Log.e(tag," 6.0 strApdu ");
			OBUManager.strApdu = "0012000000";
			BleCmdFlow(1, STEP_CMD_1);
		}
		
		
		break;

	// Failure step reached from a scan timeout or exhausted connect retries. It always reports
	// BACK_CONN_TIMEOUT with conFlag 0, which reaches OBUManager.callBack.onConnectTimeout.
	case 99:
		EndTimer();
			
		MainConnect.getInstance().isConnectTy = false;
		nIsShakehand = 0;
		
		if(OBUManager.nBleConnectResult == CONNECT_RESULT_SCAN_TIMEOUT){
			Log.i(tag, "找不到设备" + device.getName() + "[" + device.getAddress() + "]");
		}

		callbackResult(0, BACK_CONN_TIMEOUT, "", "");
		
		
		break;
	}
}
	}

	private BluetoothAdapter.LeScanCallback callbackblescan= new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice foundDevice, int rssi, byte[] scanRecord) {

			String strDeviceName = foundDevice.getName();
			if (strDeviceName != null) {
				 Log.e("test","连接设备 : foundDevice.getName() = " + foundDevice.getName());

				// BluetoothDevice equality compares hardware addresses. Unnamed advertisers are
				// skipped before this check.
				if (foundDevice.equals(device)) {
					BluetoothHelper.stopLeScan(callbackblescan);

					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				}
			}
		}
	};

	/**
	 * Package currently being sent. Timer ticks read its current sub-package, and STEP_CMD_3
	 * advances it.
	 */
	public static PackageBean currentPack = null;

	public static int s_nStepCmd;
	
	public static final int STEP_CMD_1 = 0;
	public static final int STEP_CMD_2 = 1;
	public static final int STEP_CMD_3 = 2;
	public static final int STEP_CMD_4 = 3;
	public static final int STEP_CMD_5 = 4;
	public static final int STEP_CMD_6 = 5;

	public static final int STEP_CMD_ERROR = 8;
	public static final int STEP_CMD2_ERROR = 11;
	public static final int STEP_CMD_SEND_TIMEOUT = 9;
	public static final int STEP_CMD_RECV_TIMEOUT = 10;

	/**
	 * 指令流程
	 *
	 * @param nFlagSet
	 * @param nStep
	 */
	public void BleCmdFlow(int nFlagSet, int nStep) {
		// Gating and chaining work as in BleConnectFlow. Steps without nGoon start a timer and
		// wait for a later call.
		int nGoon = 1;

		if (nFlagSet != 0) {
			s_nStepCmd = nStep;
		}
		if (nStep != s_nStepCmd) {
			return;
		}

		while (nGoon != 0) {
			nGoon = 0;
			switch (s_nStepCmd) {
				// Stamps the start time, then builds the package from OBUManager.strCmd and
				// strApdu. If the build throws, it returns with no timer started and the step left
				// at STEP_CMD_1.
				case STEP_CMD_1:
					currTime = System.currentTimeMillis();
					Log.i(tag, "业务开始时间" + currTime);
					lastTime = currTime;
					try {
						if(newProtocol){
							// 6.0 增加业务标识
							MessageBuilder.addBusinessRsctl();
						}
						currentPack = MessageBuilder.create(OBUManager.strCmd, OBUManager.strApdu);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					s_nStepCmd = STEP_CMD_2;
					nGoon = 1;
					break;
				// Starts the 300 ms send timer and parks at STEP_CMD_3 for a later report.
				case STEP_CMD_2:
					StartTimer(300, TYPE_TIMER_SEND);
					s_nStepCmd = STEP_CMD_3;
					break;
				// While more sub-packages remain, each report moves to the next one and restarts
				// sending. After the last one, the old style waits up to 1000 ms for a reply, and
				// the new style finishes at STEP_CMD_4 in this same call. In both of those
				// branches the step stays at STEP_CMD_3.
				case STEP_CMD_3:
					if(currentPack.hasNext()){
						currentPack.next();
						EndTimer();
						StartTimer(300, TYPE_TIMER_SEND);
					}else {
						if(!newProtocol){
							EndTimer();
							StartTimer(1000, TYPE_TIMER_RECV);
						}else {
							// 6.0
							nGoon = 1;
							s_nStepCmd = STEP_CMD_4;
						}
					}
					break;
				// Ends timing and delivers strCmd and RecData with the current isConnectFlow,
				// which picks the recipient in callbackResult.
				case STEP_CMD_4:
					Log.i(tag,"STEP_CMD_4");
					currTime = System.currentTimeMillis();
					Log.i(tag, "业务结束时间"+(currTime-lastTime));
					lastTime = currTime;
					EndTimer();
					callbackResult(OBUManager.isConnectFlow,BACK_RECV_OBU_CMD,OBUManager.strCmd,OBUManager.RecData);
					break;
				// Rebuilds the package from "AA" plus MessageBuilder.sCurPack with an empty APDU
				// and resends it. If the build throws, the previous currentPack is sent instead.
				case STEP_CMD_5:
					Log.i(tag,"STEP_CMD_5");
					EndTimer();
					try {
						currentPack = MessageBuilder.create("AA" + MessageBuilder.sCurPack, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					StartTimer(300, TYPE_TIMER_SEND);
					break;
				case STEP_CMD_6:
					Log.i(tag,"STEP_CMD_6");
					EndTimer();
					break;
				case STEP_CMD_ERROR:
					Log.i(tag,"STEP_CMD_ERROR");
					EndTimer();
					callbackResult(OBUManager.isConnectFlow,BACK_ERROR,"读卡失败","");
					break;
				// Send and receive timeouts are reported to callers identically.
				case STEP_CMD_SEND_TIMEOUT:
					Log.i(tag,"STEP_CMD_9");
					EndTimer();
					notifyUiHandler(OPERATION_TIMEOUT);
					callbackResult(OBUManager.isConnectFlow,BACK_TRANS_TIMEOUT, "", "");
					break;
				case STEP_CMD_RECV_TIMEOUT:
					Log.i(tag,"STEP_CMD_10");
					EndTimer();
					notifyUiHandler(OPERATION_TIMEOUT);
					callbackResult(OBUManager.isConnectFlow,BACK_TRANS_TIMEOUT,"","");
					break;
				case STEP_CMD2_ERROR:
					Log.i(tag,"STEP_CMD_ERROR");
					EndTimer();
					callbackResult(OBUManager.isConnectFlow,BACK2_ERROR,"读卡失败","");
					break;
			}
		}
	}



	/**
	 * Outcome of the last command for STEP_APDU_3: 0 for a reply and 1 for a transfer timeout. It
	 * is set by callbackResult just before re-entering that step.
	 */
	private int apdu_result = 0;

	public int s_nStepMuchApdu;
	public static final int STEP_APDU_1 = 0;
	public static final int STEP_APDU_2 = 1;
	public static final int STEP_APDU_3 = 2;
	public static final int bb = 2;
	
	private final int BACK_RECV_OBU_CMD = 1;
	private final int BACK_CONN_SUCCESS = 2;
	private final int BACK_TRANS_TIMEOUT = 3;
	private final int BACK_CONN_TIMEOUT = 4;
	private final int BACK_DISCONNECT = 5;
	private final int BACK_ERROR = 6;
	private final int BACK2_ERROR = 7;
	
	/**
	 * conFlag selects the recipient. 0 updates only OBUManager's status fields during connection,
	 * 1 feeds the APDU machine, and 2 calls OBUManager.callBack. For reply and timeout types, any
	 * other value updates status without a callback.
	 */
	public void callbackResult(int conFlag, int type, String s1,String s2) {
		Log.i("test", "conFlag=" + conFlag + ",type=" + type);

		switch (type) {
			case BACK_RECV_OBU_CMD:
				if(conFlag == 0){
					OBUManager.readCardFlag = true;
					OBUManager.connectStatus = 1;
					OBUManager.nBleConnectResult = CONNECT_RESULT_SUCCESS;
				} else if(conFlag == 1){
					apdu_result = 0;
					BleApduFlow(1, STEP_APDU_3);
				} else {
					// 其他
					OBUManager.readCardFlag = true;
					OBUManager.connectStatus = 1;
					if (conFlag == 2) {
						OBUManager.callBack.onReceiveObuCmd(s1, s2);
					}
				}
				break;
			// Raised by onBleReceiveData when the parsed reply reads "3".
			case BACK_CONN_SUCCESS:	
				OBUManager.readCardFlag = true;
				OBUManager.connectStatus = 1;
				OBUManager.nBleConnectResult = CONNECT_RESULT_SUCCESS;
				OBUManager.callBack.onConnectSuccess();
				break;
				
			case BACK_TRANS_TIMEOUT:
				if(conFlag == 0){
					OBUManager.readCardFlag = false;
					OBUManager.connectStatus = 2;
					OBUManager.nBleConnectResult = CONNECT_RESULT_FAIL;
				}else if(conFlag == 1){
					apdu_result = 1;
					BleApduFlow(1, STEP_APDU_3);
				} else {
					// 其他
					OBUManager.readCardFlag = false;
					OBUManager.connectStatus = 2;
					if (conFlag == 2) {
						OBUManager.callBack.onTransferTimeout();
					}
				}
				break;
				
			case BACK_CONN_TIMEOUT:
				OBUManager.readCardFlag = false;
				OBUManager.connectStatus = 2;
				notifyUiHandler(OPERATION_TIMEOUT);
				OBUManager.callBack.onConnectTimeout();
				break;
				
			case BACK_DISCONNECT:
				OBUManager.readCardFlag = false;
				OBUManager.connectStatus = 2;
				OBUManager.callBack.onDisconnect();
				break;
				
			case BACK_ERROR:
				if(conFlag == 0){
					OBUManager.readCardFlag = true;
					OBUManager.connectStatus = 1;
					OBUManager.nBleConnectResult = CONNECT_RESULT_SUCCESS;
				} else {
					// 其他
					OBUManager.readCardFlag = false;
					OBUManager.connectStatus = 2;
				}
				OBUManager.callBack.onError(s1, s2);
				break;
				
			case BACK2_ERROR:
				if(conFlag == 0){
					// Characters 2 to 4 hold the second byte of the reply in hex, so RecData needs
					// at least 4 characters. For example, "0A02" gives "02", and readCardFlag
					// becomes false.
					String recData = OBUManager.RecData;
					if ("01".equals(recData.substring(2, 4))) {
						// 表示参数有误，返回false
						OBUManager.readCardFlag = false;
					} else if ("02".equals(recData.substring(2, 4))) {
						OBUManager.readCardFlag = false;
					} else {
						OBUManager.readCardFlag = true;
					}
					OBUManager.connectStatus = 1;
					OBUManager.nBleConnectResult = CONNECT_RESULT_SUCCESS;
				} else {
					// 其他
					OBUManager.readCardFlag = false;
					OBUManager.connectStatus = 2;
				}
				OBUManager.callBack.onError(s1, s2);
				break;
				
		}
		

	}

	/**
	 * 蓝牙连接
	 */
	public void connect() {
		// Connects outside the state machine, with no timers or steps. It needs Initialize and
		// setDevice first. The result arrives later in blueGattCB, so the log after connectGatt
		// only marks the request.
		if (context != null) {
			if (device != null) {
				Lg.e(tag, "正在连接 " + device.getName() + " [" + device.toString() + "]");
				isConnecting = true;
				mBluetoothGatt = device.connectGatt(context, false, blueGattCB);

				Lg.e(tag, "连接完成");

			} else {
				Lg.e(tag, "连接失败：设备为空");
			}
		} else {
			Lg.e(tag, "连接失败：未进行初始化");
		}
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		// Only disconnects; the handle is closed in the disconnect callback. The finally block
		// clears both flags even when disconnect throws.
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
			}
			Lg.e(tag, "Connnect closed.");
		} catch (Exception e) {
			Lg.e(tag, "Close failed -> " + e.getMessage());
		} finally {
			isQppInitialize = false;
			isConnecting = false;
		}
	}

	public void clearDevice() {
		device = null;
	}

	/**
	 * Hands a whole package to SendPack with Global.MESSAGE_TIME_OUT, separate from the
	 * timer-driven sending in this class.
	 */
	public void sendQpp(PackageBean pak) throws Exception {
		SendPack.getInstance().startPak(pak, Global.MESSAGE_TIME_OUT);
	}

	/**
	 * 发送到蓝牙
	 *
	 * @param bytes
	 */
	public void sendQpp(byte[] bytes) {
		// Bytes are dropped without notice until service discovery has set isQppInitialize.
		if (isQppInitialize && bytes != null){
			send2Bt(bytes);
		}

	}

	/**
	 * 发送到蓝牙
	 *
	 * @param bytes
	 */
	private static void send2Bt(byte[] bytes) {
		// Writes through the write characteristic found in the latest discovery and the
		// singleton's GATT handle. Completion is reported in onCharacteristicWrite.
		if (bytes != null) {
			Log.e(tag, "发送 ---> " + EncodingUtil.bytesToHexString(bytes));
			currTime = System.currentTimeMillis();
			Log.i(tag, "发送时间t1="+(currTime - lastTime));
			lastTime = currTime;
			writeChara.setValue(bytes);
			MainConnect.getInstance().mBluetoothGatt.writeCharacteristic(writeChara);
		} else {
			Log.e(tag, "Send failed. The content is null.");

		}
	}

	/**
	 * 获取QPP初始化状态
	 *
	 * @return
	 */
	public boolean isQppInitialized() {
		return isQppInitialize;
	}

	/**
	 * 获取连接状态
	 *
	 * @return
	 */
	public boolean isConnecting() {
		// True only between connect() and a successful service discovery or close(). The
		// state-machine connect path does not set it.
		if (isConnecting) {
			Lg.e(tag, "连接中 ");

		} else {
			Lg.e(tag, "连接断了 ");
		}
		return isConnecting;
	}

	/**
	 * 设置设备
	 *
	 * @param dev
	 */
	public void setDevice(BluetoothDevice dev) {
		device = dev;
	}

	/**
	 * 获取设备
	 *
	 * @return
	 */
	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * 获取设备名
	 *
	 * @return
	 */
	public String getDeviceName() {
		// Can still return null when the device reports no name.
		return device == null ? "unknown" : device.getName();
	}

	/**
	 * 注册UI handler
	 *
	 * @return
	 */
	public static void registUiHandler(Handler hand) {
		// Duplicates are detected with equals, so registering the same handler twice keeps one
		// entry.
		boolean found = false;
		for (Handler h : getInstance().UIhandlers) {
			if (h.equals(hand)) {
				found = true;
				break;
			}
		}
		if (!found) {
			getInstance().UIhandlers.add(hand);
		}
	}

	/**
	 * 反注册UI handler
	 *
	 * @return
	 */
	public static void unregistUiHandler(Handler hand) {
		getInstance().UIhandlers.remove(hand);
	}

	/**
	 * 内部调用：发消息
	 */
	void notifyUiHandler(int state) {
		// Removing a null entry and stepping i back keeps the next entry from being skipped. For
		// example, with [h1, null, h2], i=1 removes null and returns to 0, then the loop
		// increments to 1 and h2 is sent.
		if (!UIhandlers.isEmpty()) {
			for (int i = 0; i < UIhandlers.size(); i++) {
				if (UIhandlers.get(i) != null) {
					UIhandlers.get(i).sendEmptyMessage(state);// 向Handler发送消息，更新UI
				} else {
					UIhandlers.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Hex string: a count byte, then for each command a length byte followed by that many bytes.
	 */
	public static String APDULIST = "";
	/** 命令列表 */
	public List<String> cmdList;
	public int nCmdCount = 0;
	public int nCmdNum = 0;
	public int nCmdCountRecv = 0;
	public StringBuilder strResult;

	/**
	 * APDU交互
	 *
	 * @param nFlagSet
	 * @param nStep
	 */
	public void BleApduFlow(int nFlagSet, int nStep) {
		// Gating matches the other flows. A command's reply or timeout re-enters at STEP_APDU_3
		// through callbackResult with conFlag 1.
		int nGoon = 1;

		if (nFlagSet != 0) {
			s_nStepMuchApdu = nStep;
		}
		if (nStep != s_nStepMuchApdu) {
			return;
		}

		while (nGoon != 0) {
			nGoon = 0;
			switch (s_nStepMuchApdu) {
			case STEP_APDU_1:
				Log.i(tag, "STEP_APDU_1");
				// Without canUse, nothing is sent, and the disconnect result goes to whoever the
				// current isConnectFlow selects.
				if (canUse == false) {
					callbackResult(OBUManager.isConnectFlow, BACK_DISCONNECT, "", "");
					return;
				}

				// 以下是解析参数APDULIST
				// 根据规则，第一个字节是APDU条数，之后每条命令以一个长度字节开头
				// 最后的多余数据略去
				byte[] reqData = EncodingUtil.StringToBytes(APDULIST);

				// For "020700A400000210010700A40000023F00", the count byte is 02. Entry one is
				// length 07 plus 7 bytes, and entry two is length 07 plus 7 more, giving 17 bytes
				// in all and two hex strings in cmdList.
				nCmdCount = 0;
				// The count and each length are unsigned bytes. The list must hold as many bytes as
				// those values claim.
				nCmdNum = reqData[0] & 0xFF;
				int nCmdLen = 0;
				int nOffset = 1;
				nCmdCountRecv = 0;

				strResult = new StringBuilder();

				cmdList = new ArrayList<String>();
				nCmdCount = 0;
				// Each pass reads one length byte, copies that many bytes as hex, and skips past
				// them. Bytes after the last entry are ignored.
				while (nCmdCount < nCmdNum) {
					nCmdLen = reqData[nOffset++] & 0xFF;
					cmdList.add(EncodingUtil.BytesToString(reqData, nOffset, nCmdLen));
					nOffset = nOffset + nCmdLen;
					nCmdCount++;
				}

				// 解析完成，进入发送
				s_nStepMuchApdu = STEP_APDU_2;

				nGoon = 1;
				break;

			case STEP_APDU_2:
				if (cmdList.isEmpty()) {
					Log.i(tag, "STEP_APDU_2 发送结束");
					// 列表空，则说明全部发送完毕，去接收
					s_nStepMuchApdu = STEP_APDU_3;

					nGoon = 1;
				} else {
					Log.i(tag, "STEP_APDU_2 继续发送");
					// 列表非空，则取一条，发送，并删除
					s_nStepMuchApdu = STEP_APDU_3;

					// The step is set to STEP_APDU_3 before sending, so the command's result lands
					// there. The head entry is removed after it is handed off, so the list shrinks
					// by one per round.
					OBUManager.strApdu = cmdList.get(0);

					BleCmdFlow(1, STEP_CMD_1);

					cmdList.remove(0);
				}
				break;

			case STEP_APDU_3:
				// Each reply appends RecData. When the list is empty, the result is the hex reply
				// count followed by the concatenated replies; two replies give
				// Integer.toHexString(2) = "2" before the data. isConnectFlow is then set to 2, so
				// the result goes to onReceiveObuCmd.
				if (apdu_result == 0) {
					nCmdCountRecv++;
					strResult.append(OBUManager.RecData);

					Log.e(tag, "strResult=" + strResult.toString());

					if (cmdList.isEmpty()) {
						// 列表空，则说明最后一个接收完毕
						String rlt = EncodingUtil.addzero(Integer.toHexString(nCmdCountRecv), 1) + strResult.toString();

						OBUManager.isConnectFlow = 2;

						Log.i(tag, "STEP_APDU_3 接收结束 nGoon=" + nGoon);

						OBUManager.RecData = strResult.toString();

						callbackResult(OBUManager.isConnectFlow, BACK_RECV_OBU_CMD, OBUManager.strCmd, rlt);

					} else {
						// 列表非空，则回到发送下一条
						Log.i(tag, "STEP_APDU_3 继续接收");

						s_nStepMuchApdu = STEP_APDU_2;
						nGoon = 1;
					}
				} else {
					// 接收异常 超时等
					OBUManager.isConnectFlow = 2;
					// Any failed command ends the whole list and reports a transfer timeout to
					// OBUManager.callBack.
					Log.i(tag, "STEP_APDU_3 结果不正确");
					callbackResult(OBUManager.isConnectFlow, BACK_TRANS_TIMEOUT, "", "");
				}
				break;
			}
		}
	}


	/**
	 * 支持Notify的特征列表
	 */
	private static ArrayList<BluetoothGattCharacteristic> arrayNtfCharList = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Index of the next notify characteristic to enable. Enabling is chained: discovery enables
	 * entry 0, and each onDescriptorWrite enables the next. With three entries, the index goes 1,
	 * 2, 3, and then the chain stops.
	 */
	private static byte notifyCharaIndex = 0;
	/**
	 * Standard Client Characteristic Configuration descriptor, whose value turns notifications on.
	 */
	private static final String UUIDDes = "00002902-0000-1000-8000-00805f9b34fb";
	/** 用于发送数据的特征值 */
	private static BluetoothGattCharacteristic writeChara;
	/** QPP协议的服务UUID: 0xFEE9 */
	public static final String uuidService = "0000fee9-0000-1000-8000-00805f9b34fb";

	/**
	 * Connection, discovery, notification and write results all arrive here and drive the connect
	 * flow and reply parsing.
	 */
	private BluetoothGattCallback blueGattCB = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Lg.d(tag, "onConnectionStateChange : " + status + "  newState : " + newState);
			// newState代表连接或断开的状态，2是连接成功，0是断开连接
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				// Only advances the flow when it is parked at STEP_CONNECTPERIPHERAL_DID. A
				// connection made through connect() leaves the flow alone.
				BleConnectFlow(0, STEP_CONNECTPERIPHERAL_DID);
				Lg.e(tag, "onConnectionStateChange: STATE_CONNECTED");
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				Lg.e(tag, "onConnectionStateChange: STATE_DISCONNECTED");
				notifyUiHandler(STATE_DISCONNECT);

				// The user is told of a disconnect only while canUse is true. Clearing canUse
				// afterwards keeps a repeated disconnect event from calling back again.
				if(canUse){
					callbackResult(2, BACK_DISCONNECT, "", "");
				}

				mBluetoothGatt.close();

				canUse = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Lg.e(tag, "onServicesDiscovered");

			// 遍历获取Qpp所有的Notify特征，允许Notify，对于接收数据，都在回调中处理
			List<BluetoothGattService> gattServices = gatt.getServices();
			BluetoothGattService bleService = gatt.getService(UUID.fromString(uuidService));
			// When the 0xFEE9 service is absent, nothing advances. The connect timer retries or
			// gives up.
			if (gattServices == null || bleService == null) {
				Log.e(tag, "Qpp service not found");
				isQppInitialize = false;
				return;
			}
			List<BluetoothGattCharacteristic> gattCharacteristics = bleService.getCharacteristics();
			arrayNtfCharList.clear();
			notifyCharaIndex = 0;
			int charaProp = 0;
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charaProp = gattCharacteristic.getProperties();
				if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
					Log.e(tag, "通知开启UUID：" + gattCharacteristic.getUuid());
					arrayNtfCharList.add(gattCharacteristic);
				}

				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					// A characteristic may be both notify and write. When several can be written,
					// the last one iterated is used.
					MainConnect.writeChara = gattCharacteristic;
					Log.e(tag, "记录写UUID:" + gattCharacteristic.getUuid());
				}
			}

			// 没有获取到任何一个Notify特征，则是初始化失败
			if (arrayNtfCharList.size() < 1) {
				// Without any notify characteristic, the flow stays parked and the connect timer
				// decides what happens.
				isQppInitialize = false;
				return;
			}
			// 至少有一个支持Notify的特征，则设置状态为已初始化
			isQppInitialize = true;
			// 设置第一个支持Notify特征为允许状态
			setCharacteristicNotification(gatt, arrayNtfCharList.get(notifyCharaIndex++), true);

			// 发现service成功后，进入发现特征值
			BleConnectFlow(0, STEP_SERVICE_DID);

			// The flow has already moved on through STEP_CHARACTERISTIC to the handshake by this
			// point.
			isConnecting = false;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Lg.d(tag, "onCharacteristicChanged");

			byte[] value = characteristic.getValue();

			onBleReceiveData(gatt, value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Lg.d(tag, "onDescriptorWrite");
			// Each completed descriptor write starts the next one, so only one write is
			// outstanding at a time.
			setQppNextNotify(gatt, true);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Lg.d(tag, "onCharacteristicWrite");
			currTime = System.currentTimeMillis();
			Log.i(tag, "发送成功时间t1="+(currTime - lastTime));
			lastTime = currTime;
			// A failed write is only logged. Resending depends on the send timer.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Lg.d(tag, "Send failed!!!!");
			}
		}
	};

	/**
	 * Enables the notification locally, then writes the descriptor. It returns writeDescriptor's
	 * result, false when the descriptor or gatt is missing, and true after a caught exception. A
	 * false result produces no onDescriptorWrite, which stops the chain.
	 */
	private static boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothGatt == null) {
			Log.w(tag, "BluetoothAdapter not initialized");
			return false;
		}

		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		try {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUIDDes));
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				return bluetoothGatt.writeDescriptor(descriptor);
			} else {
				Log.e(tag, "descriptor is null");
				return false;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 开启下一个Notify特征
	 *
	 * @param bluetoothGatt
	 * @param EnableNotifyChara
	 * @return
	 */
	public static boolean setQppNextNotify(BluetoothGatt bluetoothGatt, boolean EnableNotifyChara) {
		// Once the index reaches the list size, every notify characteristic has been handled and
		// nothing more is written.
		if (notifyCharaIndex == arrayNtfCharList.size()) {
			return true;
		}

		return setCharacteristicNotification(bluetoothGatt, arrayNtfCharList.get(notifyCharaIndex++),
				EnableNotifyChara);
	}

	/**
	 * 接收到蓝牙数据
	 *
	 * @param qppData
	 */
	public void onBleReceiveData(BluetoothGatt mBluetoothGatt, byte[] qppData) {
		// Replies are converted to hex and parsed by MessageBuilder. A parse exception sends
		// UNKNOWN_EXCEPTION to the UI handlers, and a null result is ignored.
		rev = EncodingUtil.bytesToHexString(qppData);
		Log.e(tag, "接收  <--- " + rev);
		currTime = System.currentTimeMillis();
		Lg.i("MessageBuilder", "应答时间t1="+(currTime-lastTime));
		lastTime = currTime;
		Object obj = null;
		try {
			obj = MessageBuilder.parse(rev);
		} catch (Exception e) {
			Log.e(tag, "解析异常，收到的数据不正确" + rev);
			e.printStackTrace();
			notifyUiHandler(UNKNOWN_EXCEPTION);
			return;
		}

		if (obj == null) {
			Log.e(tag, "parse failed. result == null");
			return;
		}

		// A result whose text is "3" ends the current timer and reports a successful connection.
		// Processing then continues with the type checks below.
		Log.e(tag, "obj=" + obj);
		// 退出等待
		if ("3".equals(String.valueOf(obj))) {
			Log.e(tag, "  EndTimer();  " + obj);
			EndTimer();
			notifyUiHandler(STATE_CONNECTED);
			callbackResult(0, BACK_CONN_SUCCESS, "", "");
		}

		// MessageBean results pass their DATA to Parsing. PackageBean results pass getReal() to
		// Parsing, and the builder's package state is reset afterwards.
		if (obj instanceof MessageBean) {
			// 6.0
			try {
				Parsing.getInstance().receive(((MessageBean) obj).getDATA());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (obj instanceof PackageBean) {
			// 5.0
			try {
				Parsing.getInstance().receive(((PackageBean) obj).getReal());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset even if Parsing throws, so the next reply starts a new package.
			MessageBuilder.resetPakBean();
		}
	}

}
