/*
 * Drives a Bluetooth LE card-reader key from an Android app. It scans for the device and connects
 * to it, then runs card operations as sequences of APDUs and device commands. Each operation hands
 * its command to the MainConnect singleton through static fields (APDULIST for card APDUs, strCmd
 * and strApdu for device commands) and starts a flow there. It then spins until another thread
 * sets the volatile connectStatus, or until the loop itself marks a timeout after TIME_OUT
 * milliseconds, and reads the reply from RecData and readCardFlag. The card and device operations
 * check hasOpera first and return a busy result instead of starting an overlapping exchange. The
 * connect methods wait on nBleConnectResult in the same way, and mContext and callBack are set
 * only by initializeObu or the public constructor.
 */
package etc.obu.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elterio.connect.MainConnect;
import com.elterio.operation.Parsing;
import com.elterio.util.BluetoothHelper;
import com.elterio.util.EncodingUtil;
import com.elterio.util.SharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 类OBUManager 的实现描述：OBUManager，蓝牙USBKEY服务类
 * 
 */
public class OBUManager {
	/**
	 * Log tag used by cardCommand and KeyDownload; the other methods log under "test".
	 */
	private static final String tag = " OBUManager ";
			
	/**
	 * Assigned only while null, by the public constructor or initializeObu, and cleared by
	 * EquipmentPowerDown. setBondDevice, getBondDevice and connectDevice() read the bonded address
	 * through it, so it must be set before they run.
	 */
	private Context mContext = null;
	private BluetoothDevice mDevice = null;
	private BluetoothGatt mGatt = null;
	
	/**
	 * Wait limit in milliseconds for every connectStatus polling loop. setTimeOutSecond clamps it
	 * to the range 5000 to 60000.
	 */
	private int TIME_OUT = 5000;
	/**
	 * Start of the current wait. It is stamped just before each polling loop, so every exchange
	 * gets the full TIME_OUT on its own.
	 */
	private long startTime = 0;

	private boolean bondDevice = false; // 是否绑定蓝牙key
	/**
	 * Outcome of the pending exchange. The wait loops reset it to 0 and set 3 on timeout; 1 means
	 * completed and 2, which cardReset and cardCommand handle, means a failure whose code is in
	 * RecData. Values 1 and 2 are written from another thread, and the spinning loops only see
	 * them because the field is volatile.
	 */
	public static volatile int connectStatus = 0;
	/**
	 * The connectDevice methods spin until this leaves 0, and their polling loops never test a
	 * clock, so the loop only ends when another thread writes it. mHandler writes 2.
	 */
	public static volatile int nBleConnectResult = 0;
	// 0：等待中；1：连接成功；2：未找到设备；其他：连接超时
	private boolean hasOpera = false;
	/**
	 * Set to 1 whenever a connectDevice call starts a new link rather than reusing a usable one.
	 */
	public static int isConnectFirst = 0; 

	/**
	 * First name prefix accepted by callbackblescan. It is public, so callers can change which
	 * device connectDevice() picks when nothing is bonded.
	 */
	public static String DeviceName = "JULI";
	/**
	 * Channel or command code for the next flow: A001 for card APDUs, A002 when transCommand gets
	 * cmd 0x02, A3 for device info, A500 to A502 for authentication and key download, and 0000 for
	 * the handshake.
	 */
	public static String strCmd = "";
	/**
	 * Payload for BleCmdFlow device commands. Card APDUs travel in MainConnect.APDULIST instead.
	 */
	public static String strApdu = "";
	/**
	 * Set just before each flow to the kind of exchange: 0 while connecting, 1 for card APDUs, 2
	 * for the handshake, 3 for device info, 5 for authentication and key commands.
	 */
	public static int isConnectFlow = 0;// 是否在连接流程中
	/**
	 * Written outside this class with each reply. When it is false, an exchange that did complete
	 * is still turned into a card-placement or operation error.
	 */
	public static boolean readCardFlag = false;
	/**
	 * Last reply as a hex string. Card replies end with the status word, so the parsers drop a
	 * 2-character prefix and the last 4 characters (for example 9000) before reading fields.
	 */
	public static String RecData = "";
	/**
	 * Copied from getScanResult. At 0 the scan callback keeps every named device; any other value
	 * keeps only names starting JL or JY.
	 */
	public int nFlagScanFilter = 0;
	/**
	 * getScanResult replaces this with the caller's list, so the scan callback adds to that list
	 * directly.
	 */
	private List<Device> deviceList = new ArrayList<Device>();

	/**
	 * Shared instance, created lazily by getinstance.
	 */
	private static OBUManager obuManager = null;
	/**
	 * Receives the results of sendObuCmd and EquipmentPowerDown. It is set only by initializeObu;
	 * if it is null, those methods throw NullPointerException when they report.
	 */
	public static BluetoothObuCallback callBack;
	
	/**
	 * Random value last sent by extAuthDev, stored as given: 8 hex characters.
	 */
	public  static String intRandom;  //随机数
	/**
	 * Set by intAuthDev from the device reply and cleared by EquipmentPowerDown. KeyDownload
	 * refuses to send while it is false.
	 */
	public static boolean authSucceed=false;      //标志认证成功
	
	/** 
     * 私有构造函数 
     */
	private OBUManager() {
		// Leaves mContext and callBack unset, so an instance from getinstance() needs
		// initializeObu before any method that uses the context or the callbacks.
		Log.d("test","JL接口OBUManager()");
	}

	/**
	 * 获取OBUManager
	 */
    public static OBUManager getinstance() {
		  // The first call creates the instance; every later call returns that same object.
		  if (obuManager == null) {
			  obuManager = new OBUManager();
			  Log.d("test","JL接口getinstance()");
		  }
		  return obuManager;
    }
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public OBUManager(Context context) {
		// Builds a separate instance, not the shared one. mContext always starts null, so the
		// branch always runs: it initializes MainConnect with the context and enables Bluetooth.
		// callBack is not set here.
		Log.e("test","JL接口OBUManager()-jar包版本V1.1.6.4");
		if (mContext == null) {
			mContext = context;
			MainConnect.getInstance().Initialize(mContext);
			BluetoothHelper.enable();
		}
	}
	
	public void initializeObu(Context context,BluetoothObuCallback callback) {
		Log.d("test","JL接口initializeObu()-jar包版本V1.1.6.4");
		// Runs the first time, or again after EquipmentPowerDown has cleared mContext. callBack is
		// replaced on every call, even when the context step is skipped.
		if (mContext == null) {
			mContext = context;
			MainConnect.getInstance().Initialize(mContext);
			BluetoothHelper.enable();
		}
		callBack = callback;
	}
	/**
	 * 发送指令接口
	 * 
	 * @param channel
	 *            通道，a3 或 d1
	 * @param command
	 *            指令内容
	 */
	public void sendObuCmd(String channel, String command) {
		// A second request while hasOpera is set is refused through callBack.onError and nothing
		// is sent.
		if (hasOpera) {
			callBack.onError("已有业务正在进行中", "");
			return;
		}
		isConnectFlow = 1;
		hasOpera = true;
		Log.d("test","JL接口sendObuCmd() channel="+channel+",command="+command);
		String strChannel = "";
		
		// For a3 the command goes into APDULIST unchanged, so the caller supplies the full
		// framing. The method returns as soon as the flow is started; it does not wait on
		// connectStatus or read RecData.
		if(channel.equalsIgnoreCase("a3")) {
			channel="b3";
			strCmd="A001";
			MainConnect.APDULIST = command;
			MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			Log.d("test","JL接口sendObuCmd()结束");
			hasOpera = false;
			return;
		}else if(channel.equalsIgnoreCase("d1")) {
			Log.d("test","onReceiveObuCmd");
			hasOpera = false;
			callBack.onReceiveObuCmd("c1", "00");
			return;
		}else {
			Log.d("test","onError channel错误");
			hasOpera = false;
			callBack.onError("channel错误","");
			return;
		}
	}

	/**
	 * 断开设备
	 */
	public void EquipmentPowerDown() { 
		// Whether close succeeds or throws, the link is then marked unusable and the context is
		// dropped, so the next initializeObu reinitializes MainConnect. Authentication must also
		// be repeated before KeyDownload will send.
		Log.e("test", "JL接口EquipmentPowerDown()");

		try {
			MainConnect.getInstance().close();
			Log.e("test","onDisconnect断开成功");
			callBack.onDisconnect();
		} catch (Exception e1) {
			Log.d("test","onError断开失败");
			callBack.onError("断开失败", "");
		}
		
		MainConnect.getInstance().canUse = false;
		mContext = null;
		authSucceed = false;
	}

	/**
	 * Used by connectDevice() when no address is bonded. The first device whose name starts with
	 * DeviceName, juli or JL becomes MainConnect's device; the scan is stopped and nStatusScan
	 * tells the waiting method a device was found. Devices without a name are ignored.
	 */
	private BluetoothAdapter.LeScanCallback callbackblescan = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strDeviceName = device.getName();
			if (strDeviceName != null) {
				Log.e("test","JL接口已找到设备， device.getName()=" + device.getName());
				// startsWith is case-sensitive, so the lower-case juli prefix needs its own
				// branch.
				if (device.getName().startsWith(DeviceName)) {
					BluetoothHelper.stopLeScan(callbackblescan);
					MainConnect.getInstance().setDevice(device);

					nStatusScan = 1;
				} else if (device.getName().startsWith("juli")) {
					BluetoothHelper.stopLeScan(callbackblescan);
					MainConnect.getInstance().setDevice(device);

					nStatusScan = 1;
				} else if (device.getName().startsWith("JL")) {
					BluetoothHelper.stopLeScan(callbackblescan);
					MainConnect.getInstance().setDevice(device);

					nStatusScan = 1;
				}
			}
		}
	};
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this object. Message 1, posted by callbackblescan1, starts the peripheral
	 * connection. Message 2 stores result 2, which ends an active connectDevice wait with "not
	 * found", and calls BleConnectFlow with step 99.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e("tag", "handleMessage");
			switch (msg.what) {
			case 1:

				Log.e("tag", "1111111111111111111111");
				MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_CONNECTPERIPHERAL);
				break;

			case 2:

				Log.e("tag", "22222222222222222222");
				nBleConnectResult = 2;
				MainConnect.getInstance().BleConnectFlow(1, 99);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Scans for the device already stored in MainConnect. When it sees that device, it stops the
	 * scan and posts message 1, so the connection step runs on mHandler's thread instead of the
	 * scan callback's thread.
	 */
	public BluetoothAdapter.LeScanCallback callbackblescan1 = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strDeviceName = device.getName();
			if (strDeviceName != null) {
				Log.e("test", "连接设备 : device.getName() = " + device.getName());
				if (device.equals(MainConnect.getInstance().device)) {
					BluetoothHelper.stopLeScan(callbackblescan1);
					MainConnect.getInstance().setDevice(device);

					nStatusScan = 1;
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				}
			}
		}
	};
	

	/**
	 * Collects results for getScanResult. A device that Device.equals matches against an existing
	 * entry only has its RSSI refreshed, so repeated advertisements never add duplicates. Unnamed
	 * devices are skipped whatever the filter setting.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strDeviceName = device.getName();
			if (strDeviceName != null) {
				Log.e("test", "JL接口已找到设备，连接 : device.getName() = " + device.getName());

				if (nFlagScanFilter == 0) {
					// 不过滤
					boolean flag = false;

					for (Device d : deviceList) {
						if (d.equals(device)) {
							flag = true;
							d.updateRssi(rssi);
							break;
						}
					}
					if (!flag) {
						deviceList.add(new Device(device, device.getName(), device.getAddress(), rssi));
					}
				}
				else {
					// 过滤JL,JY
					if(device.getName().startsWith("JL") || device.getName().startsWith("JY"))
					{
						boolean flag = false;

						for (Device d : deviceList) {
							if (d.equals(device)) {
								flag = true;
								d.updateRssi(rssi);
								break;
							}
						}
						if (!flag) {
							deviceList.add(new Device(device, device.getName(), device.getAddress(), rssi));
						}
					}
				}
			}
		}
	};

	/**
	 * 获取扫描结果
	 * 
	 * @param nFlagFilter
	 *            扫描过滤标志 0 为不过滤，其他为过滤
	 * @param resultList
	 *            返回设备列表
	 * @param timeout
	 *            扫描时间（毫秒），范围为:[1000,30000]
	 * @return
	 */
	public ServiceStatus getScanResult(int nFlagFilter, List<Device> resultList, long timeout) {
		Log.e("test", "JL接口getScanResult()");
		ServiceStatus servStatus = new ServiceStatus();
		
		// Blocks the calling thread for the whole scan window.
		nFlagScanFilter = nFlagFilter;
		// While a link is usable the scan is refused with code -1, and the message names the
		// connected device.
		if (MainConnect.getInstance().canUse) {
			servStatus.setServiceCode(-1);
			servStatus.setServiceInfo("当前已连接到:" + MainConnect.getInstance().getDeviceName() + ",要获取搜索结果请先断开连接");
		}else {
			// The caller's list is adopted and emptied first, so anything it held before is lost
			// and the results land in it directly.
			deviceList = resultList;
			deviceList.clear();
			
			MainConnect.getInstance().InitBluetoothGatt();
			
			Log.e("test", "开始搜索设备");
			BluetoothHelper.startLeScan(callback);
			
			Log.e("test", "进行搜索设备");
			long start = System.currentTimeMillis();
			Log.e("test", "当前时间       " + start);
			
			// Waits for timeout clamped to the range 1000 to 30000 ms. For example, 500 waits 1000
			// ms, 8000 waits 8000 ms and 45000 waits 30000 ms.
			while (System.currentTimeMillis() - start < (timeout < 1000 ? 1000 : (timeout > 30 * 1000 ? 30 * 1000 : timeout))) {
				
			}
			
			BluetoothHelper.stopLeScan(callback);

			// An empty list gives code -1. Otherwise the code is 0, and a list of two or more is
			// put in Device's natural order.
			if (deviceList.size() == 0) {
				servStatus.setServiceCode(-1);
				servStatus.setServiceInfo("没有搜索到设备");
			}else {
				if (deviceList.size() > 1) {
					Collections.sort(deviceList);
				}
				
				servStatus.setServiceCode(0);
				servStatus.setServiceInfo("搜索到" + deviceList.size() + "个设备");
			}
		}

		return servStatus;
	}

	/**
	 * 连接设备
	 * 
	 * @param bluetoothDevice
	 * @return 服务码0为连接成功
	 */
	public ServiceStatus connectDevice(BluetoothDevice bluetoothDevice, int delayTime) {
		// If a link is already usable it is reused: the result is set to 1 before the send step,
		// so the call reports success without reconnecting.
		Log.e("test", "JL接口connectDevice(" + bluetoothDevice.getName() + "," + bluetoothDevice.getAddress() + ")");
		startTime = System.currentTimeMillis();
		ServiceStatus servStatus = new ServiceStatus();
		boolean flag = false;
		
		isConnectFlow = 0;

		if (MainConnect.getInstance().canUse) {
			nBleConnectResult = 1;
			Log.e("test", "nBleConnectResult1  " + nBleConnectResult);

			MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_SEND);
		} else {
			 // Otherwise the given device replaces MainConnect's device and the connection flow
			 // starts. The loop below ends only when another thread writes a nonzero result, and a
			 // timeout also arrives that way.
			 isConnectFirst = 1;
			MainConnect.getInstance().clearDevice();
			MainConnect.getInstance().setDevice(bluetoothDevice);

			MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_CONNECTPERIPHERAL);
			
			nBleConnectResult = 0;
			Log.e("test", "nBleConnectResult2  " + nBleConnectResult);
			while (nBleConnectResult == 0) {//等待连接成功标志，或者超时退出
			}
		}

		Log.e("test", "while end  " + nBleConnectResult);
		Log.e("test", "nBleConnectResult3  " + nBleConnectResult);
		
		// Result 1 gives code 0; 2 gives -3 "not found"; any other nonzero value gives -1
		// "timeout". Every failure marks the link unusable.
		flag = nBleConnectResult == 1;
		if (flag) {
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("连接成功");
		}
		else {
			servStatus.setServiceCode(-1);
			
			MainConnect.getInstance().canUse = false;
			if (nBleConnectResult == 2) {
				servStatus.setServiceCode(-3);
				servStatus.setServiceInfo("未找到设备！");
				
			}
			else{
				servStatus.setServiceInfo("连接超时");
			}
		}
		
		// Cleared on every outcome, success or failure.
		Parsing.strDataLast = "";
		return servStatus;
	}

	/**
	 * 连接设备
	 * 
	 * @param name
	 * @param address
	 * @return 服务码0为连接成功
	 */
	public ServiceStatus connectDevice(String name, String address) {
		Log.e("test", "JL接口connectDevice(" + name + "," + address + ")");
		startTime = System.currentTimeMillis();
		ServiceStatus servStatus = new ServiceStatus();
		boolean flag = false;
		
		// An address the adapter rejects returns -2 before any shared state changes. Otherwise
		// this follows the BluetoothDevice overload, with the device built from the address; name
		// is used only in the log.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			servStatus.setServiceCode(-2);
			servStatus.setServiceInfo("蓝牙地址格式不正确");
			return servStatus;
		}
		
		isConnectFlow = 0;

		if (MainConnect.getInstance().canUse) {
			nBleConnectResult = 1;

			MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_SEND);
		} else {
			isConnectFirst = 1;
			MainConnect.getInstance().clearDevice();
			MainConnect.getInstance().setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));

			MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_CONNECTPERIPHERAL);
			
			nBleConnectResult = 0;
			while (nBleConnectResult == 0) {//等待连接成功标志，或者超时退出
			}
		}

		Log.e("test", "while end  " + nBleConnectResult);
		
		flag = nBleConnectResult == 1;
		if (flag) {
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("连接成功");
		}
		else {
			servStatus.setServiceCode(-1);
			
			MainConnect.getInstance().canUse = false;
			if (nBleConnectResult == 2) {
				servStatus.setServiceCode(-3);
				servStatus.setServiceInfo("未找到设备！");
				
			}
			else{
				servStatus.setServiceInfo("连接超时");
			}
		}
		
		Parsing.strDataLast = "";
		return servStatus;
	}
	
	/**
	 * Set to 1 by callbackblescan or callbackblescan1 when the wanted device is seen.
	 * connectDevice() clears it before scanning.
	 */
	int nStatusScan = 0;
	/**
	 * 连接设备（已绑定则连接绑定设备，否则扫描连接）
	 * 
	 * @return
	 */
	public ServiceStatus connectDevice() {
		// Uses the address saved by setBondDevice when there is one. Without one it scans with
		// callbackblescan and fails with -1 "not found" if nothing matched. Unlike the other
		// overloads, result 2 here keeps code -1 rather than -3.
		Log.e("test", "JL接口connectDevice()");
		startTime = System.currentTimeMillis();
		ServiceStatus servStatus = new ServiceStatus();
		boolean flag = false;
		
		isConnectFlow = 0;

		if (MainConnect.getInstance().canUse) {
			nBleConnectResult = 1;

			MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_SEND);
		} else {
			isConnectFirst = 1;
			if (getBondDevice()) {
				Log.i("test", "address=" + SharedUtil.getSaveAddress(mContext));

				MainConnect.getInstance().clearDevice();
				MainConnect.getInstance().setDevice(BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(SharedUtil.getSaveAddress(mContext)));

				MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_CONNECTPERIPHERAL);
			} else {
				nStatusScan = 0;
				
				MainConnect.getInstance().InitBluetoothGatt();
				BluetoothHelper.startLeScan(callbackblescan);	
			
				// Fixed one-second scan window; a match is noticed only after the whole second has
				// passed.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				
				if (nStatusScan == 0) {
					BluetoothHelper.stopLeScan(callbackblescan);
					
					//注意：需要输出来的提示是：未找到设备！
					servStatus.setServiceCode(-1);
					servStatus.setServiceInfo("未找到设备！");
					return servStatus;
				}
				else{
					MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_CONNECTPERIPHERAL);
				}
			}
			
			nBleConnectResult = 0;
			while (nBleConnectResult == 0) {//等待连接成功标志，或者超时退出
				
			}
		}

		Log.e("test", "while end  " + nBleConnectResult);
		
		flag = nBleConnectResult == 1;
		if (flag) {
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("连接成功");
		}
		else {
			servStatus.setServiceCode(-1);

			MainConnect.getInstance().canUse = false;
			if (nBleConnectResult == 2) {
				servStatus.setServiceInfo("未找到设备！");
			}
			else{
				servStatus.setServiceInfo("连接超时");
			}
		}

		Parsing.strDataLast = "";
		return servStatus;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeOutSecond
	 *            超时时间（单位：毫秒），范围为:[5000,60000]，默认为5000毫秒
	 */
	public void setTimeOutSecond(int timeOutSecond) {
		// The value is in milliseconds: 3000 becomes 5000, 20000 stays 20000, and 90000 becomes
		// 60000.
		Log.e("test", "setTimeOutSecond() timeout=" + timeOutSecond);

		if (timeOutSecond > 60 * 1000) {
			TIME_OUT = 60 * 1000;
		} else if (timeOutSecond < 5000) {
			TIME_OUT = 5 * 1000;
		} else {
			TIME_OUT = timeOutSecond;
		}
	}

	/**
	 * 获取卡片信息
	 * 
	 * @param cardinfo
	 *            (卡号、发行方标识、卡片类型、卡片品牌、卡内余额，签发日期、有效期)
	 */
	public ServiceStatus getCardInformation(CardInformation cardinfo) {
		// Runs three exchanges in order: select 1001, read 0015, read the balance. Each must
		// complete with status 1, have readCardFlag set and end with 9000. Any failed check throws
		// a NullPointerException with that step's message, which the outer catch turns into code
		// -1 carrying the message.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口getCardInformation()");
		ServiceStatus servStatus = new ServiceStatus();
		strCmd = "A001";
		// The loop body runs once, because every path ends in a throw or the final break; the loop
		// only gives the steps a block to leave.
		try {
			while (true) {
				//1、目录
				try {
					isConnectFlow = 1;
					// APDULIST framing is 01, then the APDU length in bytes, then the APDU. Here
					// 07 counts the seven bytes 00 A4 00 00 02 10 01.
					MainConnect.APDULIST = "010700A40000021001";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("选1001异常:" + ex.getMessage());
				}
	
				// connectStatus is cleared after the flow call and then polled. nIsCheckLast and
				// nCurrDataLen are MainConnect statics that this class only writes before each
				// wait.
				connectStatus = 0;
				MainConnect.nIsCheckLast = 0;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("选1001目录超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("选1001目录失败");
				}
				//2、0015
				String file0015 = "";
	
				try {
					isConnectFlow = 1;
					MainConnect.APDULIST = "010500B095002B";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("选0015异常:" + ex.getMessage());
				}
	
				connectStatus = 0;
				MainConnect.nCurrDataLen = 46;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				if (connectStatus != 1) {
					throw new NullPointerException("选0015文件超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("选0015文件失败");
				}
				// Drops the prefix and the trailing 9000. The field offsets below read up to
				// character 86, that is 43 bytes of file data.
				file0015 = RecData.substring(2, RecData.length() - 4);
				Log.e("test", "file0015=" + file0015);
	
				//3、读余额
				String balance = "";
				try {
					isConnectFlow = 1;
					MainConnect.APDULIST = "0105805C000204";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("读余额异常" + ex.getMessage());
				}
	
				connectStatus = 0;
				MainConnect.nCurrDataLen = 7;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}

				if (connectStatus != 1) {
					throw new NullPointerException("读余额超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("读余额失败");
				}
				// The balance is hex text parsed in base 16; for example, 000003E8 gives 1000.
				balance = RecData.substring(2, RecData.length() - 4);
				Log.e("test", "balance=" + balance);
	
				//4、 数据转化显示
				servStatus.setServiceCode(0);
				servStatus.setServiceInfo("获取卡片信息成功");
	
				// Provider and vehicle number are hex-encoded text converted by EncodingUtil; the
				// other fields stay as hex substrings, and the vehicle mode is fixed at 00.
				cardinfo.setProvider(
						EncodingUtil.HexToAsciiStringSubXXByFlag(file0015.substring(0, 16), 0, 1));
				cardinfo.setCardType(file0015.substring(16, 18));
				cardinfo.setCardVersion(file0015.substring(18, 20));
				cardinfo.setCardid(file0015.substring(20, 40));
				cardinfo.setSignedDate(file0015.substring(40, 48));
				cardinfo.setExpireddate(file0015.substring(48, 56));
				cardinfo.setVehicleNumber(
						EncodingUtil.HexToAsciiStringSubXXByFlag(file0015.substring(56, 80), 0, 1));
				cardinfo.setUserType(file0015.substring(80, 82));
				cardinfo.setPlateColor(file0015.substring(82, 86));
				cardinfo.setVehicleMode("00");
	
				int nBalance = 0;

				// A value parseInt rejects, such as one above 7FFFFFFF, is logged and leaves the
				// balance at 0.
				try {
					nBalance= Integer.parseInt(balance, 16);
					Log.e("test", "nBalance=" + nBalance);
				} catch (Exception ex) {ex.printStackTrace();}
					cardinfo.setBalance(nBalance);
					break;
				}
		
		}catch (Exception ex) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(ex.getMessage());
		}
		
		hasOpera = false;
		return servStatus;
	}

	/**
	 * 圈存初始化
	 * 
	 * @param cardId
	 *            卡号（全卡号）
	 * @param credit
	 *            金额，单位：分
	 * @param terminalNo
	 *            终端授权编号
	 * @param pinCode
	 *            PIN码
	 * @param procType
	 *            圈存方式
	 * @param keyIndex
	 *            密钥索引
	 */
	public ServiceStatus loadCreditGetMac1(String cardId, int credit, String terminalNo, String pinCode, String procType,
			String keyIndex) {
		// Runs select 1001, PIN verification and load initialization in order, with the same
		// checks as getCardInformation. On success the reply fields are returned as a query string
		// in both message and serviceInfo.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口loadCreditGetMac1() cardi=" + cardId + ", credit=" + credit + ", terminalNo=" + terminalNo
				+ ", procType=" + procType + ", keyIndex=" + keyIndex);
		ServiceStatus servStatus = new ServiceStatus();
		strCmd = "A001";
		try {
			while (true) {
				//1、目录
				try {
					isConnectFlow = 1;
					MainConnect.APDULIST = "010700A40000021001";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("选1001异常:" + ex.getMessage());
				}
	
				connectStatus = 0;
				MainConnect.nIsCheckLast = 0;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
	
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("选1001目录超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("选1001目录失败");
				}
				//2、验证Pin码
				try {
					isConnectFlow = 1;
					// This local strCmd shadows the static field, so the channel stays A001. For
					// example, pinCode 123456 is 3 bytes, so the length field encodes 3; the outer
					// framing then counts the whole PIN APDU.
					String strCmd = "00200000" + EncodingUtil.desToHex(pinCode.length() / 2, 2) + pinCode;
					MainConnect.APDULIST = "01" + EncodingUtil.desToHex(strCmd.length() / 2, 2) + strCmd;
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("验证PIN异常:" + ex.getMessage());
				}
	
				connectStatus = 0;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("验证PIN连接超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("验证PIN失败");
				}

				//3、圈存初始化
				String result = "";
				try {
					Log.e("test", "JL接口圈存初始化");
					isConnectFlow = 1;
					// Built from procType, 0B, keyIndex, the credit as an 8-character desToHex
					// value, and terminalNo. It is framed with the same byte-count prefix as the
					// PIN command.
					String strCmd = "805000" + procType + "0B" + keyIndex + EncodingUtil.desToHex(credit, 8)
							+ terminalNo;
					MainConnect.APDULIST = "01" + EncodingUtil.desToHex(strCmd.length() / 2, 2)
							+ strCmd;
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("圈存初始化异常" + ex.getMessage());
				}
	
				MainConnect.nIsCheckLast = 1;
				MainConnect.nCurrDataLen = 19;
				connectStatus = 0;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("圈存初始化连接超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (!RecData.endsWith("9000")) {
					throw new NullPointerException("圈存初始化失败！");
				}
				// Offsets into result: 0 to 8 becomes a_cbb (parsed as hex), 8 to 12 a_on, 16 to
				// 24 a_rnd and 24 to 32 a_m1. Characters 12 to 16 are not used.
				result = RecData.substring(2, RecData.length() - 4);
				Log.e("test", "result=" + result);
	
				StringBuffer message = new StringBuffer();
	
				servStatus.setServiceCode(0);
				servStatus.setServiceInfo("圈存初始化成功");
	
				// a_cid drops the first four characters of cardId; a_pt is the credit as passed,
				// in fen.
				message.append("a_cid=" + cardId.substring(4));
				message.append("&a_pt=" + credit);
				message.append("&a_rnd=" + result.substring(16, 24));
				int cbb = 0;

				try {
					// If parsing fails, a_cbb is reported as 0 instead of aborting the operation.
					cbb= Integer.parseInt(result.substring(0, 8), 16);
				} catch (Exception ex) {ex.printStackTrace();}
					message.append("&a_cbb=" + cbb);

				message.append("&a_m1=" + result.substring(24, 32));
				message.append("&a_on=" + result.substring(8, 12));
				
				servStatus.setMessage(message.toString());
				servStatus.setServiceInfo(message.toString());
				break;
			}//while
			
		} catch (Exception e) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(e.getMessage());
		}
		
		hasOpera = false;
		return servStatus;
	}
	
	/**
	 * 圈存写卡
	 * 
	 * @param mac2
	 *            MAC2
	 */
	public ServiceStatus loadCreditWriteCard(String mac2) {
		// Sends one credit-write APDU with mac2 appended. On success, serviceInfo holds the first
		// 8 hex characters of the reply data; on any failure the code is -1 with the step's
		// message.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口loadCreditWriteCard() date_mac2=" + mac2);
		ServiceStatus servStatus = new ServiceStatus();

		String result = "";
		strCmd = "A001";
		try {
			try {
				isConnectFlow = 1;
				// The local strCmd shadows the static field, so the channel set above stays A001.
				String strCmd = "805200000B" + mac2;
				MainConnect.APDULIST = "01" + EncodingUtil.desToHex(strCmd.length() / 2, 2) + strCmd;
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("写卡异常:" + ex.getMessage());
			}
		
			MainConnect.nIsCheckLast = 1;
			MainConnect.nCurrDataLen = 7;
			connectStatus = 0;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
		
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("写卡连接超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("写卡失败");
			}
	
			result = RecData.substring(2, RecData.length() - 4);
			Log.e("test", "result=" + result);
	
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo(result.substring(0, 8));
			
		} catch (Exception e1) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(e1.getMessage());
		}

		hasOpera = false;
		return servStatus;
	}

	/**
	 * 读卡交易信息
	 * 
	 * @param pinCode
	 *            PIN码
	 * @param maxNumber
	 *            最大读取记录数，最多50
	 * @param transactionList
	 *            返回交易记录列表
	 */
	public ServiceStatus readCardTransactionRecord(String pinCode, int maxNumber,
			List<CardTransactionRecord> transactionList) {
		// Selects 1001 and verifies the PIN, then reads records 1, 2, and so on. A failed check at
		// any point gives -1, and records already added to transactionList stay there.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口readCardTransactionRecord() maxNumber=" + maxNumber);
		ServiceStatus servStatus = new ServiceStatus();

		strCmd = "A001";
		try {
			// 进入目录
			try {
				isConnectFlow = 1;
				MainConnect.APDULIST = "010700A40000021001";
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("选1001异常:" + ex.getMessage());
			}

			connectStatus = 0;
			MainConnect.nIsCheckLast = 0;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
			
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("选1001目录超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("选1001目录失败");
			}
			//end 目录
	
			//交易记录需要验证pin码
			try {
				isConnectFlow = 1;
				String strCmd = "00200000" + EncodingUtil.desToHex(pinCode.length() / 2, 2) + pinCode;
				MainConnect.APDULIST = "01" + EncodingUtil.desToHex(strCmd.length() / 2, 2) + strCmd;
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("验证PIN异常:" + ex.getMessage());
			}
	
			connectStatus = 0;
			MainConnect.nIsCheckLast = 1;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
			
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("验证PIN连接超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("验证PIN失败");
			}
	
			boolean noTransFlag = false;
			int realNum = 0;
			String file0018 = "";
	
			// Values above 50 are capped at 50. Zero or a negative value skips the loop, giving
			// code 0 and no records.
			int max = maxNumber; // 最多读50次
			if (maxNumber > 50) {
				max = 50;
			}
			for (int i = 1; i <= max; i++) {
				file0018 = "";
				try {
					isConnectFlow = 1;
					// The record number i is encoded into the command by desToHex; the rest of the
					// APDU is fixed.
					MainConnect.APDULIST = "010500B2" + EncodingUtil.desToHex(i, 2) + "C417";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("读交易文件异常" + ex.getMessage());
				}
	
				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("读交易文件连接超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				
				// 6A83 ends the loop; the result code is 1 only when record 1 is missing.
				if (RecData.endsWith("6A83")) { //记录不存在
					noTransFlag = i == 1;
					break;
				} else if (!RecData.endsWith("9000")) {
					throw new NullPointerException("读交易文件失败！");
				}
				
				//先截掉前2位和最后4位
				file0018 = RecData.substring(2, RecData.length() - 4);
				Log.e("test", "file0018=" + file0018);
	
				CardTransactionRecord transRecord = new CardTransactionRecord();
				transRecord.setOnlineSn(file0018.substring(0, 4));
				if (i == 1) {
					// The first field of record 1, read as hex, sets how many records to read. A
					// value that is not hex throws and the whole call returns -1.
					realNum = Integer.parseInt(file0018.substring(0, 4), 16);
				}
	
				int b = 0;

				try {
					// The next two fields are parsed from hex and stored as decimal strings; an
					// unparsable value becomes 0.
					b= Integer.parseInt(file0018.substring(4, 10), 16);
				} catch (Exception ex) {ex.printStackTrace();}
					transRecord.setOverdrawLimit(b+"");

				b = 0;

				try {
					b = Integer.parseInt(file0018.substring(10, 18), 16);
				} catch (Exception ex) {ex.printStackTrace();}
					transRecord.setTransAmount(b+"");

				// The remaining fields stay as hex substrings, ending at character 46, that is 23
				// bytes.
				transRecord.setTransType(file0018.substring(18, 20));
				transRecord.setTerminalNo(file0018.substring(20, 32));
				transRecord.setTransDate(file0018.substring(32, 40));
				transRecord.setTransTime(file0018.substring(40, 46));
				transactionList.add(transRecord);
	
				// Stops at the count taken from record 1. For example, 0003 with maxNumber 10
				// reads records 1 to 3; with maxNumber 3 the loop bound ends it at the same point.
				if (i == realNum && i < max)
					break;
			}
	
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("读卡交易信息成功");
			if (noTransFlag) {
				servStatus.setServiceCode(1);
				servStatus.setMessage("没有交易记录");
			}
		} catch (Exception e) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(e.getMessage());
		}
		
		hasOpera = false;
		return servStatus;
	}

	/**
	 * 读卡消费信息
	 * 
	 * @param maxNumber
	 *            最大读取记录数（当前只读取一条）
	 * @param cardRecordList
	 *            返回消费记录列表
	 */
	public ServiceStatus readCardConsumeRecord(int maxNumber, List<CardConsumeRecord> cardRecordList) {
		// maxNumber is only logged; at most record 1 is read, and 6A83 for it gives code 1 with
		// nothing added to cardRecordList.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口readCardOwnerRecord() maxNumber=" + maxNumber);
		ServiceStatus servStatus = new ServiceStatus();

		strCmd = "A001";
		try {
			//1 进入目录
			try {
				isConnectFlow = 1;
				MainConnect.APDULIST = "010700A40000021001";
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("选1001异常:" + ex.getMessage());
			}

			connectStatus = 0;
			MainConnect.nIsCheckLast = 0;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
			
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("选1001目录超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("选1001目录失败");
			}
			//end 目录
	
			boolean noConsFlag = false;
			String file0019 = "";
	
			int max = 1;
	
			// 2 读取0019记录
			for (int i = 1; i <= max; i++) {
				file0019 = "";
	
				try {
					isConnectFlow = 1;
					MainConnect.APDULIST = "010500B2" + EncodingUtil.desToHex(i, 2) + "CC2B";
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("读消费文件异常" + ex.getMessage());
				}
	
				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("读消费文件连接超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("请将卡片放好");
				}
				Log.e("test", "JL接口接收到数据：" + RecData);
	
				if (RecData.endsWith("6A83")) { //记录不存在
					noConsFlag = true;
					break;
				} else if (!RecData.endsWith("9000")) {
					throw new NullPointerException("读消费文件失败！");
				}
	
				file0019 = RecData.substring(2, RecData.length() - 4);
				Log.e("test", "file0019=" + file0019);
	
				// Every field is a fixed slice of the record, ending at character 86; only the
				// vehicle number is decoded from hex to text.
				CardConsumeRecord consume = new CardConsumeRecord();
	
				consume.setApplicationId(file0019.substring(0, 2)); // [0:2]
				consume.setRecordLength(file0019.substring(2, 4));
				consume.setApplicationLockFlag(file0019.substring(4, 6));
				consume.setTollRoadNetworkId(file0019.substring(6, 10));
				consume.setTollStationId(file0019.substring(10, 14));
				consume.setTollLaneId(file0019.substring(14, 16));
				consume.setTimeUnix(file0019.substring(16, 24));
				consume.setVehicleModel(file0019.substring(24, 26));
				consume.setPassStatus(file0019.substring(26, 28));
				consume.setReserve1(file0019.substring(28, 46));
				consume.setStaffNo(file0019.substring(46, 52));
				consume.setMtcSequenceNo(file0019.substring(52, 54));
				consume.setVehicleNumber( EncodingUtil.HexToAsciiStringSubXXByFlag(file0019.substring(54, 78), 0, 1) );
				consume.setReserve2(file0019.substring(78,86));
	
				cardRecordList.add(consume);
			}
	
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("读持卡人信息成功");
			if (noConsFlag) {
				servStatus.setServiceCode(1);
				servStatus.setMessage("没有消费记录");
			}
		} catch (Exception e) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(e.getMessage());
		}
		
		hasOpera = false;
		return servStatus;
	}

	/**
	 * 读持卡人信息
	 * 
	 * @param pinCode
	 *            PIN码
	 * @param owner
	 *            持卡人信息包括:持卡人证件类型、持卡人证件号码、个人信息文件使用的字符集
	 */
	public ServiceStatus readCardOwnerRecord(String pinCode, CardOwner owner) {
		// Selects 3F00 and then reads 0016, with the usual completion, card and 9000 checks;
		// failures give -1 with the step's message.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口readCardOwnerRecord()");
		ServiceStatus servStatus = new ServiceStatus();

		strCmd = "A001";
		try {
			//1 选择主文件
			try {
				isConnectFlow = 1;
				MainConnect.APDULIST = "010700A40000023F00";
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("选3F00文件异常:" + ex.getMessage());
			}
	
			connectStatus = 0;
			MainConnect.nIsCheckLast = 1;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
			
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("选3F00文件连接超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("选3F00文件失败");
			}
	
			String file0016 = "";
			try {
				isConnectFlow = 1;
				MainConnect.APDULIST = "010500B0960037"; //读0016文件
				MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new NullPointerException("选0016文件异常:" + ex.getMessage());
			}
	
			connectStatus = 0;
			MainConnect.nIsCheckLast = 1;
			startTime = System.currentTimeMillis();
			while (connectStatus == 0) {//等待连接成功标志，或者超时退出
				if (System.currentTimeMillis() - startTime > TIME_OUT) {
					connectStatus = 3;
				}
			}
			
			Log.e("test", "while end  " + connectStatus);
			if (connectStatus != 1) {
				throw new NullPointerException("选0016文件连接超时");
			}
	
			if (!readCardFlag) {
				throw new NullPointerException("请将卡片放好");
			}
			Log.e("test", "JL接口接收到数据：" + RecData);
	
			if (!RecData.endsWith("9000")) {
				throw new NullPointerException("选0016文件失败");
			}
	
			// Offsets: 0 to 2 owner id, 2 to 4 staff id, 4 to 44 the name (20 bytes of text), 44
			// to 108 the licence number (32 bytes of text), 108 to 110 the licence type.
			file0016 = RecData.substring(2, RecData.length() - 4);
			Log.e("test", "file0016=" + file0016);
	
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("读持卡人信息成功");
	
			owner.setOwnerId(file0016.substring(0, 2));
			owner.setStaffId(file0016.substring(2, 4));
			owner.setOwnerName(EncodingUtil.HexToAsciiStringSubXXByFlag(file0016.substring(4, 44), 0, 1));
			owner.setOwnerLicenseNumber(EncodingUtil.HexToAsciiStringSubXXByFlag(file0016.substring(44, 108), 0, 1));
			owner.setOwnerLicenseType(file0016.substring(108, 110));
		} catch (Exception e) {
			servStatus.setServiceCode(-1);
			servStatus.setMessage(e.getMessage());
		}
		
		hasOpera = false;
		return servStatus;
	}

	/**
	 * 设置蓝牙key绑定
	 * 
	 * @param bondDevice
	 *            true为绑定，false为不绑定
	 * @return
	 */
	public ServiceStatus setBondDevice(boolean bondDevice) {
		// true saves the address of MainConnect's current device, and fails with -1 when there is
		// none. false saves an empty string, which getBondDevice treats as unbound. Both paths
		// need mContext.
		ServiceStatus re = new ServiceStatus();
		if (bondDevice) {
			if (MainConnect.getInstance().getDevice() != null) {
				String address = MainConnect.getInstance().getDevice().getAddress();
				SharedUtil.saveAddress(mContext, address);

				re.setServiceCode(0);
				re.setServiceInfo("已绑定 [ " + address + " ]");
				Log.e("", "Device bonded. [ " + address + " ]");
			} else {
				re.setServiceCode(-1);
				re.setServiceInfo("绑定失败，设备为");
				Log.e("", "Connection is not initialized.");
			}
		} else {
			SharedUtil.saveAddress(mContext, "");
			re.setServiceCode(0);
			re.setServiceInfo("已取消绑定");
			Log.e("", "Clear bond device.");
		}

		return re;
	}

	/**
	 * 获取上一次绑定的蓝牙key
	 * 
	 * @return
	 */
	public boolean getBondDevice() {
		// Bound means the saved address is neither null nor empty.
		if (SharedUtil.getSaveAddress(mContext) != null && !SharedUtil.getSaveAddress(mContext).isEmpty())
			return true;
		return false;
	}

	/**
	 * 透传指令
	 * 
	 * @param cmd
	 *            0x02 走A002通道，其他走A001通道
	 * @param reqData
	 *            发送数据：指令条数 + (指令长度 + 指令内容)...
	 * @param reqDataLen
	 *            发送数据长度
	 * @param resData
	 *            接收返回数据
	 */
	public ServiceStatus transCommand(boolean encode, byte cmd, byte[] reqData, int reqDataLen, byte[] resData) {
		// A malformed reqData throws NullPointerException out of the method rather than returning
		// a status; hasOpera is cleared first, so later calls are not blocked.
		if (hasOpera) {
			// 业务已经在进行中
			ServiceStatus servStatus2 = new ServiceStatus();
			servStatus2.setServiceCode(-1);
			servStatus2.setServiceInfo("已有业务正在进行中");
			return servStatus2;
		}
		
		hasOpera = true;
		
		Log.e("test", "JL接口transCommand()");
		Log.e("test", "JL接口cmd:" + cmd + "reqData:" + EncodingUtil.BytesToString(reqData, 0, reqDataLen));
		ServiceStatus servStatus = new ServiceStatus();
		String strResult;
		boolean flag = true;
		
		if (cmd == 0x02) {
			strCmd = "A002";
		} else {
			strCmd = "A001";
		}

		// reqData is a count byte followed by (length, bytes) pairs. Example: {02, 03, a, b, c,
		// 01, d} with reqDataLen 7 moves nOffset 1 to 2 to 5, then 5 to 6 to 7, which matches.
		int nCmdCount = 0;
		int nCmdNum = reqData[0] & 0xFF;
		int nCmdLen = 0;
		int nOffset = 1;
		// The reply string starts with the command count from EncodingUtil.ByteToString, and each
		// full RecData is appended in order.
		strResult = EncodingUtil.ByteToString(nCmdNum);
		List<String> cmdList = new ArrayList<String>();
		try {
			for (nCmdCount = 0; nCmdCount < nCmdNum; nCmdCount++) {
				// The count and each length are unsigned bytes.
				nCmdLen = reqData[nOffset] & 0xFF;
				nOffset++;

				cmdList.add(EncodingUtil.BytesToString(reqData, nOffset, nCmdLen));
				nOffset += nCmdLen;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A count or length that runs past the data fails the length check below.
			nOffset = -1;
		}
		
		if (nOffset != reqDataLen) {
			hasOpera = false;
			throw new NullPointerException("输入长度与指令内容不合法:");
		}

		nCmdCount = 0;
		while (nCmdCount < nCmdNum) {
			Log.e("test", "JL接口解析指令" + "nCmdCount:" + nCmdCount + "nCmdNum:" + nCmdNum + "cmd:" + cmdList.get(nCmdCount));
			
			try {
				try {
					isConnectFlow = 1;
					String  strCmd = cmdList.get(nCmdCount);
					// The local strCmd shadows the static channel chosen above. Each hex command
					// is framed as 01, then its byte count, then the command.
					MainConnect.APDULIST = "01" + EncodingUtil.desToHex(strCmd.length() / 2, 2) + strCmd;
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("异常:" + ex.getMessage());
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}

				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					throw new NullPointerException("操作超时");
				}

				if (!readCardFlag) {
					throw new NullPointerException("操作失败");
				}
				strResult += RecData;

				nCmdCount++;
			} catch (Exception ex) {
				// On the first failure the loop stops and the code becomes -1 with the message;
				// resData is then left untouched, because it is written only when every command
				// succeeded.
				strResult += "00";
				servStatus.setServiceCode(-1);
				servStatus.setMessage(ex.getMessage());
				flag = false;
				break;
			}
		}

		if (flag) {
			Log.e("test", "JL接口执行结果:" + strResult);

			// Writes into the caller's resData, which must be large enough for the count plus all
			// replies.
			EncodingUtil.StringToBytes(strResult, resData);

			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("成功");
		}
		
		hasOpera = false;
		return servStatus;
	}
	/**
	 * Only mode 0 is accepted. When another operation is running it reports success without
	 * sending anything; otherwise it sends command 0000 with payload FF and waits for completion.
	 * Any other mode returns -1.
	 */
	public ServiceStatus doShakeHands(byte mode) {
		Log.e("test", "JL接口doShakeHands() mode="+mode);
		
		ServiceStatus servStatus = new ServiceStatus();
		if(mode == 0) {
			if (hasOpera) {
				// 业务已经在进行中
				servStatus.setServiceCode(0);
				servStatus.setMessage("握手成功");
				return servStatus;
			}else {
				try {
					while (true) {
						try {
							MainConnect.currentPack = null;
							isConnectFlow = 2;
							strCmd = "0000";
							strApdu = "FF";
							MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_1);
							// Raised only for the length of the handshake wait and cleared
							// afterwards, whatever the outcome.
							MainConnect.nIsShakehand = 1;
						} catch (Exception ex) {
							ex.printStackTrace();
							throw new NullPointerException("握手异常:" + ex.getMessage());
						}

						connectStatus = 0;
						startTime = System.currentTimeMillis();
						while (connectStatus == 0) {//等待连接成功标志，或者超时退出
							if (System.currentTimeMillis() - startTime > TIME_OUT) {
								connectStatus = 3;
							}
						}
						MainConnect.nIsShakehand = 0;
		
						Log.e("test", "while end  " + connectStatus);
		
						if (connectStatus != 1) {
							throw new NullPointerException("操作3失败");
						}
						break;
					}
				} catch (Exception e) {
					servStatus.setServiceCode(-1);
					servStatus.setMessage(e.getMessage());
					return servStatus;
				}
				
				servStatus.setServiceCode(0);
				servStatus.setMessage("握手成功");
			}
		}else {
			servStatus.setServiceCode(-1);
			servStatus.setMessage("握手失败");
		}
		
		return servStatus;
	}
	/**
	 * 检查连接状态
	 * 
	 * @return 00 已连接 01 未连接
	 */
	public String checkConnectSataus() {
		// Returns the busy text while an operation runs, otherwise 00 when MainConnect's link is
		// usable and 01 when it is not.
		Log.e("test", "JL接口checkConnectSataus()");
		if (hasOpera) {
			return "已有业务进行中";
		}else if (MainConnect.getInstance().canUse) {
			return "00";
		}else {
			return "01";
		}
	}

	/**
	 * 复位卡片
	 * 
	 * @return 00-成功 01/02-设备返回的失败码
	 */
	public String cardReset() {
		// Sends the reset step through BleConnectFlow. Status 2, or a completed reply with
		// readCardFlag false, returns the device code at RecData characters 2 to 4: 01, 02, or
		// "执行失败" for anything else. Success returns 00, and a timeout returns "操作超时".
		Log.e("test", "JL接口cardReset()");
		
		if (hasOpera) {
			return "已有业务进行中";
		}
		
		String result = "";

		while (true) {
			try {
				try {
					MainConnect.getInstance().BleConnectFlow(1, MainConnect.STEP_SEND_DID);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					if (connectStatus == 2) { // 卡片连接失败
						// 注意返回值和ios兼容
						if ("01".equals(RecData.substring(2, 4))) {
							return "01";
						} else if ("02".equals(RecData.substring(2, 4))) {
							return "02";
						} else {
							return "执行失败";
						}
					}else {
						throw new NullPointerException("操作超时");
					}
				}

				if (!readCardFlag) {
					if ("01".equals(RecData.substring(2, 4))) {
						return "01";
					} else if ("02".equals(RecData.substring(2, 4))) {
						return "02";
					} else {
						return "执行失败";
					}
				}
				Log.e("test", "JL接口接收到的数据" + RecData);

				result = "00";
				break;

			} catch (Exception ex) {
				ex.printStackTrace();
				result = "操作超时";
				break;
			}
		} // while
		hasOpera = false;
		return result;
	}

	/**
	 * 卡片指令
	 * 
	 * @param command
	 *            指令内容
	 * @return 执行结果
	 */
	public String cardCommand(String command) {
		// A null command throws NullPointerException at the empty check. An empty command or one
		// of odd length is rejected without contacting the device.
		if (hasOpera) {
			return "已有业务进行中";
		}
		
		String result = null;
		if (command.isEmpty()) {
			result = "指令内容为空";
			return result;
		}

		if (command.length() % 2 != 0) {
			result = "指令长度不正确";
			return result;
		}

		strCmd = "A001";

		while (true) {
			try {
				try {
					isConnectFlow = 1;
					// The command is used as given, so the caller supplies the 01 and length
					// framing that transCommand adds itself.
					MainConnect.APDULIST = command;
					MainConnect.getInstance().BleApduFlow(1, MainConnect.STEP_APDU_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("卡片指令异常:" + ex.getMessage());
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					// On status 2 or readCardFlag false, RecData characters 2 to 4 decide between
					// 01, 02 and "执行失败", as in cardReset.
					if (connectStatus == 2) { // 卡片指令连接失败
						Log.e(tag, "数据返回       " + RecData);
						if ("01".equals(RecData.substring(2, 4))) {
							return "01";
						} else if ("02".equals(RecData.substring(2, 4))) {
							return "02";
						} else {
							return "执行失败";
						}
					}else {
						throw new NullPointerException("卡片指令超时");
					}
				}

				if (!readCardFlag) {
					if ("01".equals(RecData.substring(2, 4))) {
						return "01";
					} else if ("02".equals(RecData.substring(2, 4))) {
						return "02";
					} else {
						return "执行失败";
					}
				}
				Log.e("test", "JL接口接收到的数据" + RecData);

				// On success the last two characters of RecData are dropped and the rest is
				// returned; the trimmed value also replaces RecData.
				RecData = RecData.substring(0, RecData.length() - 2);

				result = RecData;
				break;
			} catch (Exception ex) {
				result = "执行失败: ";
				break;
			}
		}
		
		hasOpera = false;
		return result;
	}

	/**
	 * 断开连接
	 * 
	 * @return
	 */
	public ServiceStatus disconnectDevice() {
		// canUse is cleared even when close throws. Unlike EquipmentPowerDown, mContext and
		// authSucceed are kept.
		Log.e("test", "JL接口disconnectDevice()");
		ServiceStatus servStatus = new ServiceStatus();
		try {
			MainConnect.getInstance().close();
			servStatus.setServiceCode(0);
			servStatus.setServiceInfo("断开成功");
		} catch (Exception ex) {
			servStatus.setServiceCode(-1);
			servStatus.setServiceInfo("断开失败");
		}
		MainConnect.getInstance().canUse = false;
		return servStatus;
	}
	
	/**
	 * 获取设备信息（mac、表号、设备号、蓝牙名称）
	 * 
	 * @param devinfo
	 * @return 写入信息后的devinfo
	 */
	public Devinfo getDevInfo(Devinfo devinfo) {
		// While an operation is running, only the message is set and nothing is sent.
		Log.e("test", "JL接口getSerialNumber()");
		
		if (hasOpera) {
			devinfo.setMessage("握手成功");
			return devinfo;
		}
		
		strCmd = "A3";
		isConnectFlow = 3;
		strApdu = "";  //无APDU指令
		while (true) {
			try {
				try {
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;//标志执行命令成功状态
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);
				if (connectStatus != 1) {
					throw new NullPointerException("操作超时");
				}
	
				if (!readCardFlag) {
					throw new NullPointerException("获取表面号失败");
				}
				Log.e("test", "JL接口接收到的数据" + RecData);
				
				// After the 2-character prefix: a 6-byte MAC (12 hex characters), then three
				// fields that each have a length byte and ASCII hex data. For example, a length of
				// 08 at characters 12 to 14 gives off 16 and off1 30, so the meter number is
				// characters 14 to 30, and the next length byte starts at 30.
				RecData = RecData.substring(2);
				
				Log.e(" tag ", "  RecData  " + RecData);
				
				String temp = "";
	            String mac = "";
				//规则 mac[6字节]，之后每项为长度字节+数据
				mac =  RecData.substring(0,12);
				Log.e(" tag ", "  mac  " + mac);
				devinfo.setMac(mac);

				//规则 temp1 表号
				int off = Integer.parseInt(RecData.substring(12,14),16) * 2;
				int off1 = off + 14;
				temp = RecData.substring(14,off1);   
				Log.e(" tag ", "  temp1  " + temp);
				devinfo.setDevid(EncodingUtil.asciiToString2(temp));
				
				//规则 temp2 设备号
				off = Integer.parseInt(RecData.substring(off1,off1+2),16) * 2;
				int off2 = off1 + 2;
				temp = RecData.substring(off2,off2+off);
				Log.e(" tag ", "  temp2  " + temp);
				devinfo.setContractid(EncodingUtil.asciiToString2(temp));
				
				//规则 temp3 蓝牙名称
				int off3 = off2 + off;
				off = Integer.parseInt(RecData.substring(off3,off3+2),16) * 2;
				Log.e(" tag ", "  off4  " + off);
				temp = RecData.substring(off3+2,off3+2+off);
				Log.e(" tag ", "  off  " + off + " temp3 " + temp);
				devinfo.setBlteethname(EncodingUtil.asciiToString2(temp));
			} catch (Exception e) {
				e.printStackTrace();
				devinfo.setBlteethname("");
				devinfo.setContractid("");
				devinfo.setDevid("");
				devinfo.setMac("获取信息发生异常");
			}
			break;
		}
		
		hasOpera = false;
		return devinfo;
	}
	
	/**
	 * 设备认证
	 * 
	 * @param random 随机数，只能是4字节
	 * @param randomlen 随机数的长度
	 *            
	 * @return 
	 */
	public String extAuthDev(String random,int randomlen) {
		// random must be exactly 8 hex characters (4 bytes), for example 12345678; other input
		// returns an error text without sending. It is stored in intRandom before the command goes
		// out.
		Log.e("test", "JL接口extAuthDev(String random,int randomlen)");
		if (hasOpera) {
			Log.e("test", "hasOpera");
			return "已有业务进行中";
		}
		
		String result = "";
		if (random.isEmpty()) {
			Log.e("test", "isEmpty");
			result = "随机数指令内容为空";
			return result;
		}

		if (random.length() % 2 != 0) {
			Log.e("test", "length");
			result = "随机数指令长度不正确";
			return result;
		}
		
		if (random.length()/2 != 4 ) {
			Log.e("test", "length()/2)!=4");
			result = "随机数指令长度不正确";
			return result;
		}

		intRandom = random;
		while (true) {
			try {
				try {
					isConnectFlow = 5;
					strCmd = "A500";
				    strApdu = random;
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_1);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("随机数指令异常:" + ex.getMessage());
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {//等待连接成功标志，或者超时退出
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					throw new NullPointerException("指令超时");//执行成功标志未置1
				}
				
				if (readCardFlag) {
				Log.e("test", "JL接口接收到的数据" + RecData);
				}
				 
				// The reply minus its first 2 characters is returned even when readCardFlag is
				// false; only a timeout or a thrown error gives "执行失败" with the message.
				result = RecData.substring(2);
				
				break;
			} catch (Exception ex) {
				result = "执行失败: " + ex.getMessage();
				break;
			}
		}
		
		hasOpera = false;
		return result;
	}
	
	/**
	 * Sends A501 with the payload: the command's byte count, then the command, then mac. For
	 * example, command AABB gives the count for 2 bytes, followed by AABB and the mac. A reply of
	 * 00 after the prefix sets authSucceed, and any other reply clears it.
	 */
	public String intAuthDev(String command, String mac) {
		Log.e("test", "JL接口intAuthDev (String command,String mac)");
		if (hasOpera) {
			Log.e("test", "hasOpera");
			return "已有业务进行中";
		}
		
		String result = "";
		if (command.isEmpty() || mac.isEmpty()) {
			Log.e("test", "isEmpty");
			result = "原文指令内容为空或者mac为空";
			return result;
		}

		if (command.length() % 2 != 0 || mac.length() % 2 != 0) {
			Log.e("test", "length");
			result = "原文指令长度不正确或者mac长度不正确";
			return result;
		}
		
		while (true) {
			try {
				try {
					isConnectFlow = 5;
					strCmd = "A501";
				    strApdu =  EncodingUtil.desToHex(command.length()/2,2)+ command +mac; //原文长度 + 原文 + mac
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_1); 
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("原文指令异常或mac指令异常:" + ex.getMessage());
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}
				
				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					throw new NullPointerException("指令超时");
				}
				
				if (readCardFlag) {
					Log.e("test", "JL接口接收到的数据" + RecData);
				}
				 
				result = RecData.substring(2);
				if(result.equals("00")) {
					Log.e("00 ", "0120   " + RecData);
					   authSucceed =true; 
				}else {
					authSucceed =false ;
				}
				break;
			} catch (Exception ex) {
				result = "执行失败: " + ex.getMessage();
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Returns 01 without sending when intAuthDev has not succeeded since the last
	 * EquipmentPowerDown; strCmd, strApdu and isConnectFlow are already overwritten when that
	 * return happens. Otherwise it sends newkey with A502 and returns the reply minus its first 2
	 * characters.
	 */
	public String KeyDownload(String newkey) {
		Log.e("test", "JL接口KeyDownload(String newkey)");
		
		String result = "";
		if (hasOpera) {
			Log.e("test", "hasOpera");
			return "已有业务进行中";
		}
		
		if (newkey.isEmpty() ) {
			Log.e("test", "isEmpty");
			result = "指令内容为空";
			return result;
		}

		if (newkey.length() % 2 != 0) {
			Log.e("test", "length");
			result = "指令长度不正确";
			return result;
		}
		
		while (true) {
			try {
				try {
					isConnectFlow = 5;
				    strCmd = "A502";
				    strApdu = newkey;
				    if(authSucceed == false ) return "01";  //认证未通过 
					MainConnect.getInstance().BleCmdFlow(1, MainConnect.STEP_CMD_1); 
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new NullPointerException("下载密钥指令异常:" + ex.getMessage());
				}

				connectStatus = 0;
				MainConnect.nIsCheckLast = 1;
				startTime = System.currentTimeMillis();
				while (connectStatus == 0) {
					if (System.currentTimeMillis() - startTime > TIME_OUT) {
						connectStatus = 3;
					}
				}

				Log.e("test", "while end  " + connectStatus);

				if (connectStatus != 1) {
					throw new NullPointerException("指令超时");
				}
				if (readCardFlag) {
				Log.e("test", "JL接口接收到的数据" + RecData);
				 
				result = RecData.substring(2);//去掉命令字节
				}
				
				 
				result = RecData.substring(2);//去掉命令字节
				
				Log.e(tag, "RecData.substring(2) " + result);
				break;
			} catch (Exception ex) {
				result = "执行失败: " + ex.getMessage();
				break;
			}
		}
		return result;
	}
}
