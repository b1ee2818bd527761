/*
 * Holds app-wide static settings: the server host and port, retry and timeout limits, log file
 * paths under external storage, and web service names and URLs. updateServerinfo reloads host and
 * port from SharedUtil and rebuilds WebUrl.url.
 */
package com.elterio.constants;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;

import com.elterio.util.SharedUtil;

public class Global {
	private static String host = "203.0.113.26";
	private static String port = "4141";
	public static BluetoothDevice selectDevice;
	public static final int OPERATION_MAX_TIMES = 3;
	public static long MESSAGE_TIME_OUT = 300;
	public static final int MAX_TIMEOUT_COUNTS = 3;

	/**
	 * Worked out once at class load from the external storage directory.
	 */
	public static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/OBU_Files";
	public static final String LOG_PATH = FILE_PATH + "/logfile";
	public static final String MESSAGE_LOG = LOG_PATH + "/chatlog.txt";
	public static final String ERROR_LOG_PATH = LOG_PATH + "/errorlog.txt";

	public static class WebUrl {
	
		public static String nameSpace = "http://192.168.31.121";
		public static String method= "OBESAM_ACTION_CALMAC";
		public static String method_pay = "ICC_CREDITLOAD_CALMAC ";
		public static String method_hello = "HelloWorld";
		/**
		 * Built once from the default host and port when WebUrl is first loaded. Calling setHost
		 * or setPort alone leaves it unchanged.
		 */
		public static String url = "http://" + getHost() + ":" + getPort()
				+ "/Service.asmx";
		public static String action = "http://192.168.31.121/OBESAM_ACTION_CALMAC1";
		public static String action_pay = "http://192.168.31.121/ICC_CREDITLOAD_CALMAC";
		public static String action_hello = "http://192.168.31.121/HelloWorld";
	}

	/**
	 * 更新设置的参数
	 * 
	 * @param context
	 */
	public static void updateServerinfo(Context context) {
		Global.setHost(SharedUtil.getServerHost(context));
		Global.setPort(SharedUtil.getServerPort(context));
		// Must come after both setters so the URL picks up the new host and port.
		Global.WebUrl.url = "http://" + getHost() + ":" + getPort()
				+ "/Service.asmx";

	}

	
	
	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		Global.host = host;
	}

	public static String getPort() {
		return port;
	}

	public static void setPort(String port) {
		Global.port = port;
	}

}
