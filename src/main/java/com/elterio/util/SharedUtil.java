/*
 * Reads and writes three string settings in a private SharedPreferences file named obu_settings.
 * Host and port fall back to Global's current values, which are read at each call. Until a value
 * is saved, these getters follow Global.
 */
package com.elterio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elterio.constants.Global;

/**
 * 保存的设置：绑定设备地址，服务器地址和端口
 */
public class SharedUtil {
	private static final String NAME = "obu_settings";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_HOST = "host";
	private static final String KEY_PORT = "port";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getSaveAddress(Context context) {
		return get(context).getString(KEY_ADDRESS, "");
	}

	/**
	 * commit writes synchronously before returning.
	 */
	public static void saveAddress(Context context, String address) {
		get(context).edit().putString(KEY_ADDRESS, address).commit();
	}

	/**
	 * 未保存时为Global当前的值
	 */
	public static String getServerHost(Context context) {
		return get(context).getString(KEY_HOST, Global.getHost());
	}

	public static String getServerPort(Context context) {
		return get(context).getString(KEY_PORT, Global.getPort());
	}
}
