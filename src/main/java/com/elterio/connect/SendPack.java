/*
 * Sends a MessageBean or PackageBean again and again on a java.util.Timer until a reply with the
 * same RSCTL arrives or a retry limit is reached. startPak stops any running send, keeps the
 * object in currentPack and schedules a TimerTask picked by its type. Each tick sends the current
 * frame through MainConnect.sendQpp and stores its RSCTL in the static rsctl. onReply, called from
 * elsewhere, sets the shared volatile isReply flag, and the next tick either stops or, for a
 * PackageBean, moves to the next item. stop() clears both flags and cancels the task and timer.
 */
package com.elterio.connect;

import android.util.Log;

import com.elterio.message.MessageBean;
import com.elterio.message.PackageBean;
import com.elterio.util.EncodingUtil;
import com.elterio.util.Lg;

import etc.obu.service.OBUManager;

import java.util.Timer;
import java.util.TimerTask;

public class SendPack {

	private final String TAG = SendPack.class.getSimpleName();

	// 单例
	private static SendPack instance;

	// Timer
	private Timer timer;
	private TimerTask task;

	// 当前待发送对象
	private Object currentPack;

	// 间隔
	private long period;

	// 延迟
	private long delayed;

	// 当前发送的命令类型
	private static volatile String rsctl = "";

	// 指令是否已回复
	private static volatile boolean isReply = false;

	/**
	 * Starts as "A0" and tracks the last RSCTL sent; getLastRsctl parses it.
	 */
	private String lastRsctl;

	/**
	 * Creates the one shared instance lazily on the first call.
	 */
	public static SendPack getInstance() {
		if (instance == null) {
			instance = new SendPack();
		}
		return instance;
	}

	private SendPack() {
		timer = null;
		task = null;
		currentPack = null;
		period = 1000;
		delayed = 0;
		lastRsctl = "A0";
	}

	/**
	 * 开始发送指定的对象
	 * 
	 * @param messageObject
	 *            要发送的对象
	 * @param interval
	 *            频率
	 */
	public void startPak(Object messageObject, long interval) throws Exception {
		// Returns before stop(), so when the connection is not initialized any send already
		// running keeps going.
		if (!MainConnect.getInstance().isQppInitialized()) {
			Lg.e(TAG, "The Connection not started.");
			return;
		}

		if (messageObject == null) {
			throw new NullPointerException("This message is null.");
		}

		// Stopping first makes sure the old task can't tick with the new currentPack, and resets
		// isReply so a reply to the old send is not counted.
		stop();
		// Zero or negative intervals fall back to 500 ms, so startPak(msg, 0) sends every 500 ms.
		if (interval < 1) {
			period = 500;
		} else {
			period = interval;
		}
		currentPack = messageObject;

		if (currentPack instanceof MessageBean) {
			task = new MyMessageTask();
		} else if (currentPack instanceof PackageBean) {
			task = new MyPackTask();
		} else {
			throw new Exception(
					"Invalid message type."
							+ "The message must one of MessageBean or PackageBean");
		}
		timer = new Timer();
		if (task.scheduledExecutionTime() < 1) {
			// With isConnectTy set, the interval is ignored: the first send comes after 500 ms,
			// then every 800 ms. The stored period is still used by restart().
			if (MainConnect.getInstance().isConnectTy) {
				timer.schedule(task, 500, 800);
			} else {
				timer.schedule(task, 0, period);
			}
		}

	}

	/**
	 * 重新启动
	 */
	private void restart() {
		// 重新指定任务
		if (currentPack instanceof MessageBean) {
			task = new MyMessageTask();
		} else if (currentPack instanceof PackageBean) {
			task = new MyPackTask();
		}

		// task is null here only if currentPack is neither type, since stop() nulled it.
		if (task != null) {
			// 重新初始化Timer
			timer = new Timer();

			// 后台重启Timer线程
			if (task.scheduledExecutionTime() < 1) {
				timer.schedule(task, 0, period);
			}
		} else {
			Lg.e(TAG, "The currentpak maybe invalid.");
		}
	}

	/**
	 * 停止任务
	 */
	public void stop() {
		clear();
		if (task != null) {
			task.cancel();
		}
		task = null;
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = null;
	}

	/**
	 * 清除所有标识
	 */
	private void clear() {
		rsctl = "";
		isReply = false;
	}

	/**
	 * 用于单个完整数据包的发送任务
	 */
	private class MyMessageTask extends TimerTask {
		@Override
		public void run() {
			MessageBean mb = (MessageBean) currentPack;
			if (isReply) {
				currentPack = null;
				stop();
			} else {
				if (mb.isMAX()) {
					currentPack = null;
					stop();
				} else {
					MainConnect.getInstance().sendQpp(
							EncodingUtil.hex2byte2(mb.toString()));
					// Sets the value the next onReply must match.
					rsctl = mb.getRSCTL();
					lastRsctl = mb.getRSCTL();
					mb.addCount();
					Log.i(TAG, "共一包,发送" + mb.getTimes() + "次");
				}
			}
		}
	}

	private class MyPackTask extends TimerTask {
		@Override
		public void run() {

			PackageBean pb = (PackageBean) currentPack;
			// After a matching reply, moves to the next item, which then waits for its own reply.
			// The send stops when there is none or when next() fails.
			if (isReply) {
				if (pb.hasNext()) {
					if (!pb.next()) {
						currentPack = null;
						stop();
						return;
					}
					isReply = false;
				} else {
					currentPack = null;
					stop();
					return;
				}
			} else {
				// The current item has used all its sends without a reply.
				if (pb.isMAX()) {
					if (pb.isOperationMax()) {
						currentPack = null;
						stop();
						OBUManager.connectStatus = 2;
						Log.i(TAG, "重发超时" + OBUManager.connectStatus);
					} else {
						// stop() leaves currentPack in place, which restart() needs in order to
						// choose the task type.
						stop();
						pb.reset();
						pb.countOpera();
						restart();
					}

					return;
				}
			}

			// Reached for the first send of a newly advanced item and for each resend. Any
			// exception here ends the whole send.
			try {
				MainConnect.getInstance().sendQpp(
						EncodingUtil
								.hex2byte2(pb.getMessage(pb
										.getCurrentPak())));
				rsctl = pb.getItem(pb.getCurrentPak()).getRSCTL();
				lastRsctl = pb.getItem(pb.getCurrentPak()).getRSCTL();
				pb.addCount();
				Log.i(TAG, "发送　　---> " + pb.getMessage(pb.getCurrentPak())
						+ " 当前第" + (pb.getCurrentPak() + 1) + "包,共"
						+ pb.getCounts() + "包,发送" + pb.getTimes() + "次");
			} catch (Exception e) {
				e.printStackTrace();
				Lg.e(TAG, "业务发送异常,已停止");
				currentPack = null;
				stop();
			}
		}
	}

	/**
	 * Same as the no-reply path of MyPackTask, but it never checks isReply.
	 */
	private class ResendTask extends TimerTask {
		@Override
		public void run() {

			PackageBean pb = (PackageBean) currentPack;
			if (pb.isMAX()) {
				if (pb.isOperationMax()) {
					currentPack = null;
					stop();
					OBUManager.connectStatus = 2;
					Log.i(TAG, "重发超时" + OBUManager.connectStatus);
				} else {
					stop();
					pb.reset();
					pb.countOpera();
					restart();
				}

				return;
			}

			
			try {
				MainConnect.getInstance().sendQpp(
						EncodingUtil.hex2byte2(pb.getMessage(pb
								.getCurrentPak())));
				rsctl = pb.getItem(pb.getCurrentPak()).getRSCTL();
				lastRsctl = pb.getItem(pb.getCurrentPak()).getRSCTL();
				pb.addCount();
				Log.i(TAG, "发送　　---> " + pb.getMessage(pb.getCurrentPak())
						+ " 当前第" + (pb.getCurrentPak() + 1) + "包,共"
						+ pb.getCounts() + "包,发送" + pb.getTimes() + "次");
			} catch (Exception e) {
				e.printStackTrace();
				Lg.e(TAG, "业务发送异常,已停止");
				currentPack = null;
				stop();
			}
		}
	}

	/**
	 * 收到回复后标识
	 * 
	 * @param _rsctl
	 *            回复的命令类型
	 */
	public void onReply(String _rsctl) {
		// Case is ignored, so sending "A3" and getting "a3" sets true. Any other value, null
		// included, sets false.
		isReply = rsctl.equalsIgnoreCase(_rsctl);

	}

	public int getLastRsctl() {
		// Drops the first character and parses the rest as decimal: "A0" gives 0 and "A5" gives 5.
		return Integer.parseInt(lastRsctl.substring(1));
	}

	public void setLastRsctl(String lastRsctl) {
		this.lastRsctl = lastRsctl;
	}

	public static String getRsctl() {
		return rsctl;
	}

	public static void setRsctl(String rsctl) {
		SendPack.rsctl = rsctl;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getDelayed() {
		return delayed;
	}

	public void setDelayed(long delayed) {
		this.delayed = delayed;
	}

}
