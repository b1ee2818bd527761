/*
 * Drives a test screen for an OBU service. It scans for Bluetooth devices, connects to the chosen
 * one, and sends commands, device info requests, authentication and key requests through the
 * OBUManager singleton. Each button click on the UI thread starts a short worker thread that calls
 * obuMan. Each result comes back either as a return value that the thread shows, or through
 * obuCallback. Worker threads update views only through showInfo, showList, addListView, clearList
 * and toast, which post their work to the UI thread. The fields nCount, nTypeCmd, startTime and
 * consTh are shared by the click listener, obuCallback and handler, which together run a chain of
 * record reads.
 */
package com.example.obuserviceyn20160731;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elterio.connect.MainConnect;
import com.elterio.util.BluetoothHelper;

import etc.obu.service.BluetoothObuCallback;
import etc.obu.service.Device;
import etc.obu.service.Devinfo;
import etc.obu.service.OBUManager;
import etc.obu.service.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	private String tag = "MainActivity";
	private Button btnConn;
	private Button btnDisconn;
	private Button btnSendTrans;
	private Button btnGetTradeRecord;
	private Button btngetSerialNumber;
	private Button btnextAuthDev;
	private Button btnintAuthDev;
	private Button btnwriteKey;
	private TextView txtInfos;
	/**
	 * Counts taps on the info text. It goes back to zero when the third tap clears the text.
	 */
	private int txtClickTimes = 0;
	private Button btnScanResult;
	private Button btnConnectAddress;
	private ListView lvScanResult;
	/**
	 * Holds the rows of the scan-result list. The scan thread and the discovery receiver fill it,
	 * and the item click listener reads it.
	 */
	private ArrayAdapter<Device> lvAdp;
	/**
	 * One builder is reused for every connect prompt, so each use sets the title, message and both
	 * buttons again before show().
	 */
	private AlertDialog.Builder builder;
	/**
	 * This field is static, so every instance of the activity shares it. onCreate sets it from the
	 * singleton.
	 */
	private static OBUManager obuMan; // obu服务
	private InputMethodManager inputManager;
	/**
	 * Message code for toasts posted to handler. 0xa0 is 160, which differs from the 100 and 11
	 * codes and from the small record indexes that the read chain posts.
	 */
	private final int TOAST = 0xa0;

	List<Device> devices = new ArrayList<Device>();
	BluetoothAdapter btAdapt = null; // 蓝牙适配器

	/**
	 * Set by a tap on a list row. btn_Conn will not prompt until a tap has set it.
	 */
	public BluetoothDevice blueDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.initview();

		this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		obuMan = OBUManager.getinstance(); // 获得服务
		/*
		 * 此接口用于设置OBU服务初始化. 进入应用程序后，在首次使用OBU服务前，必须执行初始化
		 */
		obuMan.initializeObu(MainActivity.this, obuCallback);// 服务初始化

		this.btAdapt = BluetoothAdapter.getDefaultAdapter(); // 获得系统蓝牙适配器

		// 注册广播 等待蓝牙设备
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		// searchDevices acts only on ACTION_FOUND and just logs the other registered actions.
		// onDestroy unregisters the receiver.
		registerReceiver(this.searchDevices, intent);
	}

	private void initview() {
		this.btnConn = this.findViewById(R.id.btn_Conn);
		this.btnConn.setOnClickListener(clickListener);

		this.btnDisconn = this.findViewById(R.id.btn_DisConn);
		this.btnDisconn.setOnClickListener(clickListener);

		this.btnSendTrans = this.findViewById(R.id.btn_SendTransCmd);
		this.btnSendTrans.setOnClickListener(clickListener);

		this.btnGetTradeRecord = this.findViewById(R.id.btn_getTradeRecord);
		this.btnGetTradeRecord.setOnClickListener(clickListener);

		this.btngetSerialNumber = this.findViewById(R.id.btn_getSerialNumber);
		this.btngetSerialNumber.setOnClickListener(clickListener);

		this.btnextAuthDev = this.findViewById(R.id.btn_extAuthDev);
		this.btnextAuthDev.setOnClickListener(clickListener);

		this.btnintAuthDev = this.findViewById(R.id.btn_intAuthDev);
		this.btnintAuthDev.setOnClickListener(clickListener);

		this.btnwriteKey = this.findViewById(R.id.btn_writeKey);
		this.btnwriteKey.setOnClickListener(clickListener);

		this.txtInfos = this.findViewById(R.id.tv_info);
		this.txtInfos.setOnClickListener(clickListener);
		this.btnScanResult = this.findViewById(R.id.btn_scan);
		this.btnScanResult.setOnClickListener(clickListener);

		this.btnConnectAddress = this.findViewById(R.id.btn_connectAddress);
		this.btnConnectAddress.setOnClickListener(clickListener);

		this.lvScanResult = this.findViewById(R.id.lv_scan_result);

		// simple_list_item_1 shows each Device as the text of its toString().
		this.lvAdp = new ArrayAdapter<Device>(this,
				android.R.layout.simple_list_item_1);

		this.lvScanResult.setAdapter(this.lvAdp);
		this.lvScanResult.setOnItemClickListener(this.itemClickListener);
	}

	/*
	 * 接收回调
	 */
	private BluetoothObuCallback obuCallback = new BluetoothObuCallback() {

		/*
		 * 
		 * 接收指令返回信息
		 */
		@Override
		public void onReceiveObuCmd(String channel, String command) {
			// Runs for each reply to sendObuCmd. nCount goes up before the post, so in
			// trade-record mode (nTypeCmd 0) the message code is the index of the next record to
			// read. A single typed command instead posts 100, which stops the timer.
			Log.i("test", "onReceiveObuCmd() channel="
					+ channel + ",command=" + command);
			showInfo("第" + nCount + "条指令" + "\n返回结果=" + command);
			nCount++;
			if (nTypeCmd == 0) {
				handler.sendMessage(handler.obtainMessage(nCount));
			} else {
				handler.sendMessage(handler.obtainMessage(100)); // 结束
			}
		}

		/*
		 * 错误信息反馈
		 */
		@Override
		public void onError(String errorCode, String errorDescription) {
			Log.i("test", "onError()\n" + errorCode
					+ "," + errorDescription);

			showInfo("返回结果：" + errorCode + "," + errorDescription);
		}

		/*
		 * 
		 * 连接断开回调
		 */
		@Override
		public void onDisconnect() {
			Log.i("test", "onDisconnect()");

			showInfo("返回结果：已断开连接");
		}

		/*
		 * 连接超时处理
		 */
		@Override
		public void onConnectTimeout() {
			Log.i("test", "onConnectTimeout()");

			showInfo("返回结果：连接蓝牙设备超时");
		}

		@Override
		public void onConnectSuccess() {
			Log.i("test", "onConnectSuccess()");
			showInfo("返回结果：连接成功");

		}

		@Override
		public void onTransferTimeout() {
			Log.i("test", "onTransferTimeout()");
			showInfo("返回结果：transfer连接超时");
		}

	};

	/*
	 * 事件监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Every click hides the scan list first. It comes back only when a scan or a discovery
			// adds a device.
			showList(false);
			switch (view.getId()) {
			case R.id.btn_getTradeRecord: {
				// Starts the record-read chain. The reply to this select command leads to a read
				// of record 01, and each later reply leads to the next read, until handler sees
				// code 11.
				nTypeCmd = 0;
				txtInfos.setText("正在发送");
				// nCount starts at 0 because the first reply is to selecting 1001, not to a record.
				// That reply bumps nCount to 1, so the first record requested is 01.
				nCount = 0;
				startTime = System.currentTimeMillis();
				consTh = new SendTransCommandThread("010700A40000021001");
				consTh.start();
			}
				break;

			case R.id.btn_SendTransCmd: {
				nTypeCmd = 1;
				txtInfos.setText("");
				nCount = 1;
				startTime = System.currentTimeMillis();

				EditText et = findViewById(R.id.et_cmd);

				String strCmd = et.getText().toString().trim();
				// Empty input, or input of odd length such as five characters, is rejected with a
				// toast and nothing is sent.
				if (TextUtils.isEmpty(strCmd) || strCmd.length() % 2 != 0) {
					Toast.makeText(MainActivity.this, "指令格式不正确", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// This local variable shadows the consTh field, so the field keeps the last thread
				// started by the record chain.
				SendTransCommandThread consTh = new SendTransCommandThread(
						strCmd);
				consTh.start();
				break;
			}
			case R.id.btn_DisConn: {
				txtInfos.setText("");

				DisconnectThread disconnTh = new DisconnectThread();
				disconnTh.start();
			}
				break;
			case R.id.btn_Conn:
				if (blueDevice == null) {
					toast( "blueDevice为空");
					return;
				}

				if (builder == null) {
					builder = new AlertDialog.Builder(MainActivity.this);
				}
				builder.setTitle("提示");
				builder.setMessage("确定要与 [" + blueDevice.getName() + "] 连接");
				// The negative button carries the confirm label and starts a connection with a
				// time of 5000. The positive button only closes the dialog.
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ConnectAddressThread connAdd = new ConnectAddressThread(
										blueDevice, 5000);
								connAdd.start();
							}
						});
				builder.setPositiveButton("取消", null);
				builder.show();

				break;
			case R.id.btn_getSerialNumber: {
				nCount = 0;
				GetSerialNumberThread getThread = new GetSerialNumberThread();
				getThread.start();
				break;
			}
			case R.id.btn_scan:
				txtInfos.setText("");
				toast("正在搜索");
				showInfo("正在搜索，请稍候");
				clearList();
				new Thread(new Runnable() {

					@Override
					public void run() {
						List<Device> devices = new ArrayList<Device>();
						ServiceStatus servStatus = null;
						showInfo("正在搜索，请稍候");
						// This call fills the local list and is given 4000 as a time. A nonzero
						// service code means failure: its text is shown and the list stays empty.
						servStatus = obuMan.getScanResult(0, devices, 4000L);
						if (servStatus.getServiceCode() != 0) {
							Log.e("搜索列表", String.valueOf(servStatus.getServiceInfo()));
							showInfo(servStatus.getServiceInfo());
							return;
						}
						// Cleared again so that devices the receiver added during the wait are
						// replaced by the scan result.
						clearList();
						for (Device item : devices) {
							addListView(item);
						}
						toast("搜索完成");
					}
				}).start();

				break;

			case R.id.btn_extAuthDev:
				ExtAuthDevThread thread = new ExtAuthDevThread();
				thread.start();
				break;
			case R.id.btn_writeKey:
				WriteKeyThread wthread = new WriteKeyThread();
				wthread.start();
				break;
			case R.id.btn_intAuthDev:
				IntAuthDevThread inthread = new IntAuthDevThread();
				inthread.start();

				break;
			case R.id.tv_info:
				// Taps one and two raise the count to 1 and then 2. The third tap sees 2 > 1,
				// resets the count and blanks the text.
				if (txtClickTimes > 1) {
					txtClickTimes = 0;
					txtInfos.setText("");
				} else {
					txtClickTimes++;
				}
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Android advises cancelling discovery before connecting, because discovery slows a
			// connection.
			if (btAdapt.isDiscovering())
				btAdapt.cancelDiscovery();

			Device dev = lvAdp.getItem(position);

			// Kept so that btn_Conn can later connect to the same device without picking it again.
			blueDevice = dev.getBluetoothDevice();

			if (builder == null) {
				builder = new AlertDialog.Builder(MainActivity.this);
			}
			builder.setTitle("提示");
			builder.setMessage("确定要与 [" + dev.getDeviceName() + "] 连接");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectAddressThread connAdd = new ConnectAddressThread(
									blueDevice, 5000);
							connAdd.start();
						}
					});
			builder.setPositiveButton("取消", null);
			builder.show();

		}
	};

	/**
	 * Posts to the UI thread so that worker threads can call it. Showing the list also blanks the
	 * info text; hiding it leaves the text as it is.
	 */
	private void showList(final boolean isShow) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isShow) {
					txtInfos.setText("");
					if (lvScanResult.getVisibility() != View.VISIBLE)
						lvScanResult.setVisibility(View.VISIBLE);
				} else {
					if (lvScanResult.getVisibility() != View.GONE)
						lvScanResult.setVisibility(View.GONE);
				}
			}
		});
	}

	private void clearList() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lvAdp.clear();
			}
		});
	}

	/**
	 * Both steps post to the UI thread in call order, so the list is visible before the row
	 * appears.
	 */
	private void addListView(final Device item) {
		showList(true);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lvAdp.add(item);
			}
		});
	}

	private void showInfo(final String text) {
		showList(false);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				txtInfos.setText(text);
			}
		});
	}

	/**
	 * Appends when isContinue is true and replaces the text otherwise. Like the one-argument form,
	 * it hides the list first.
	 */
	private void showInfo(final String text, final boolean isContinue) {
		showList(false);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isContinue) {
					txtInfos.append(text);
				} else {
					txtInfos.setText(text);
				}
			}
		});
	}

	/**
	 * Written by the click listener, by onReceiveObuCmd and by handler. In the record chain it
	 * holds the index of the next record to read, and for a typed command it holds 1.
	 */
	int nCount = 1;
	/**
	 * Set when a send starts. handler subtracts it from the current time to show the elapsed
	 * milliseconds.
	 */
	long startTime = 0;
	long endTime = 0;

	/**
	 * Set by the click that started a send. onReceiveObuCmd reads it to choose between continuing
	 * the chain and stopping the timer.
	 */
	int nTypeCmd = 0;// 0--- 圈存 1---发送指令

	/**
	 * Sends one command on channel "A3". The reply does not return to this thread; it arrives
	 * through obuCallback.onReceiveObuCmd.
	 */
	private class SendTransCommandThread extends Thread {

		String cmd = "";

		public SendTransCommandThread() {

		}

		/**
		 * @param cmd
		 *            发送圈存指令
		 */
		public SendTransCommandThread(String cmd) {
			this.cmd = cmd;
		}

		@Override
		public void run() {
			super.run();
			obuMan.sendObuCmd("A3", this.cmd);
		}

	}

	private class ConnectAddressThread extends Thread {

		private BluetoothDevice mDevice = null;
		private int time = 0;

		/**
		 * @param device
		 *            设备
		 * @param time
		 *            连接时长
		 */
		public ConnectAddressThread(BluetoothDevice device, int time) {

			this.mDevice = device;
			this.time = time;
		}

		@Override
		public void run() {
			super.run();
			showInfo("正在连接" + mDevice.getName() + "...");
			// Success is code 0, yet both branches show the same service text. obuCallback may
			// also report success or timeout on its own.
			ServiceStatus status = obuMan.connectDevice(mDevice, time);
			if (status.getServiceCode() == 0) {

				showInfo(status.getServiceInfo());
			} else {

				showInfo(status.getServiceInfo());
			}

		}

	}

	private class GetSerialNumberThread extends Thread {
		public GetSerialNumberThread() {

		}

		@Override
		public void run() {

			super.run();
			// Fills the shared devinfo object in place, then shows four of its values separated by
			// spaces.
			obuMan.getDevInfo(devinfo);
			showInfo(devinfo.getMac() + "  " + devinfo.getDevid() + "   "
					+ devinfo.getContractid() + "  " + devinfo.getBlteethname());
		}

	}

	private class ExtAuthDevThread extends Thread {
		public ExtAuthDevThread() {

		}

		@Override
		public void run() {
			super.run();
			String random = "11223344";
			// len is the length of the string, so 8 for "11223344".
			int len = random.length();
			// Both values are fixed, so every press sends the same request and only the returned
			// text is shown.
			String miyao = obuMan.extAuthDev(random, len);

			showInfo("密钥是" + "   " + miyao);

		}

	}

	private class WriteKeyThread extends Thread {
		public WriteKeyThread() {

		}

		@Override
		public void run() {
			super.run();
			// A fixed 32-character command, sent the same way on every press.
			String command = "12345678901234567890123456789012";
			String result2 = obuMan.KeyDownload(command);
			showInfo("结果是" + "   " + result2);

		}

	}

	private class IntAuthDevThread extends Thread {
		public IntAuthDevThread() {

		}

		@Override
		public void run() {
			super.run();
			String random = "11223344";
			String mac = "37B439E94FA3AC44";
			// Fixed random and mac values. The returned text is shown as it comes.
			String result = obuMan.intAuthDev(random, mac);

			showInfo("结果是" + "   " + result);

		}

	}

	private Devinfo devinfo = new Devinfo();

	private class DisconnectThread extends Thread {

		@Override
		public void run() {
			super.run();
			obuMan.EquipmentPowerDown();
			// Runs on a worker thread, so the toast goes through handler.
			toast("断开连接");
		}

	}

	/**
	 * To check the bluetooth deivce state of scanning or changing.
	 */
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("test", "action=" + action);
			BluetoothDevice btDevice = null;

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// When the search for discovered devices
				btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only named devices whose name begins with one of three prefixes are listed;
				// unnamed devices are skipped.
				if (btDevice != null && btDevice.getName() != null
						&& (btDevice.getName().startsWith("JULI")
								|| btDevice.getName().startsWith("JL") || btDevice
								.getName().startsWith("juli"))) {
					// Checking the address stops a device from being added twice when discovery
					// reports it again.
					for (int i = 0; i < lvAdp.getCount(); i++) {
						if (lvAdp.getItem(i).getAddress()
								.equals(btDevice.getAddress())) {
							Log.i(tag, "action_found , " + btDevice.getName());
							return;
						}
					}
					Device item = new Device(btDevice, btDevice.getName(),
							btDevice.getAddress(), 0);
					Log.e("Device",item.toString());
					addListView(item);
				}
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the UI
	 * thread, so handleMessage can touch views and toasts.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: {
				Log.i("test", "nCount=" + nCount + ", 完成。。。");
				endTime = System.currentTimeMillis() - startTime;
				Toast.makeText(MainActivity.this, endTime + "ms",
						Toast.LENGTH_SHORT).show();
			}
				break;
			// Reached when onReceiveObuCmd raises nCount to 11, that is, after the reply to record
			// 0A. No further read starts, so the chain reads ten records, 01 to 0A.
			case 11: {

				Log.i("test", "nCount=" + nCount + ", 完成。。。");
				nCount++;
				endTime = System.currentTimeMillis() - startTime;
				Toast.makeText(MainActivity.this, endTime + "ms",
						Toast.LENGTH_SHORT).show();
			}
				break;
			case TOAST:
				if(msg.obj != null)
					Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			default:
				// Builds the record index as two upper-case hex digits. For example, nCount 10
				// gives "a", then "A", then "0A", and the command becomes "010500B20AC400".
				String hexIndex = Integer.toHexString(nCount).toUpperCase();
				if (hexIndex.length() == 1) {
					hexIndex = "0" + hexIndex;
				}
				// Each read is sent from a new thread, because sendObuCmd would otherwise run on
				// the UI thread inside handleMessage.
				consTh = new SendTransCommandThread("010500B2" + hexIndex
						+ "C400");
				consTh.start();

				break;
			}
		}

	};
	SendTransCommandThread consTh = null;
	
	
	/**
	 * Posting through handler lets worker threads show a toast. The message object carries the
	 * text.
	 */
	private void toast(final String text) {
		handler.sendMessage(handler.obtainMessage(TOAST, text));
	}

	/**
	 * 关闭键盘事件
	 */
	public void hideKey() {
		// Hides the keyboard only when the window's soft input mode is not the hidden state and a
		// view has focus, since the call needs that view's window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			// 隐藏软键盘
			if (getCurrentFocus() != null)

				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. Leaving it out would leak the receiver
		// when the activity is destroyed.
		unregisterReceiver(this.searchDevices);

		BluetoothHelper.disable();

		MainConnect.getInstance().clearDevice();
	}
}
