/*
 * Holds the ordered frames of one message together with a cursor for sending them and counters for
 * retries. A sender walks the frames with next, hasNext and isFinish, counting attempts on the
 * current frame with addCount and isMAX and whole operations with countOpera and isOperationMax. A
 * receiver adds frames, asks isRevDone or isContinue, then joins their data with getReal.
 */
package com.elterio.message;

import java.util.ArrayList;

public class PackageBean {
	private ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
	/**
	 * Counts whole operations; neither clear nor reset sets it back, so isOperationMax stays true
	 * for this instance once reached.
	 */
	private int operation_times = 0;
	/**
	 * Index of the frame being sent; equals getCounts once every frame has been passed.
	 */
	private int currentPak = 0;
	private int currentTimes = 0;
	private int MAX_TIMES = 3;
	private int MAX_OPERATION_TIMES = 3;

	/**
	 * Moves to the next frame and clears its attempt count; returns false once the cursor passes
	 * the last frame, e.g. moving from index 2 of 3 frames.
	 */
	public boolean next() {
		currentPak++;
		currentTimes = 0;
		if (currentPak >= getCounts())
			return false;
		return true;
	}

	public void addCount() {
		currentTimes++;
	}

	public void countOpera() {
		operation_times++;
	}

	public int getTimes() {
		return currentTimes;
	}

	public boolean isMAX() {
		if (currentTimes >= MAX_TIMES)
			return true;
		return false;
	}

	public boolean isOperationMax() {
		if (operation_times >= MAX_OPERATION_TIMES)
			return true;
		return false;
	}

	public boolean hasNext() {
		if (currentPak < getCounts() - 1)
			return true;
		return false;
	}

	/**
	 * Reports completion only when the cursor sits exactly past the last frame, and then rewinds
	 * it so the frames can be sent again.
	 */
	public boolean isFinish() {
		if (currentPak == getCounts()) {
			currentPak = 0;
			currentTimes = 0;
			return true;
		}
		return false;
	}

	public int getCounts() {
		return messages.size();
	}

	public boolean isMultiple() {
		if (hasFeatrue()) {
			if (getCounts() > 1)
				return true;
			return false;
		}
		return false;
	}

	public boolean hasFeatrue() {
		if (getCounts() > 0)
			return true;
		return false;
	}

	/**
	 * True when the frames share one total and their counts rise by one each, e.g. 00, 01, 02; a
	 * lone frame must have count 0.
	 */
	public boolean isContinue() {
		if (hasFeatrue()) {
			if (isMultiple()) {
				for (int i = 0; i < getCounts() - 1; i++) {
					if (messages.get(i).getFRAME_TOTAL_INT() != messages
							.get(i + 1).getFRAME_TOTAL_INT()
							|| messages.get(i).getFRAME_COUNT_INT() + 1 != messages
									.get(i + 1).getFRAME_COUNT_INT())
						return false;
				}
				return true;
			} else if (messages.get(0).getFRAME_COUNT_INT() == 0)
				return true;
			return false;
		}
		return false;
	}

	public String getReal() {
		String real = "";
		for (int i = 0; i < getCounts(); i++) {
			real += messages.get(i).getDATA();
		}
		return real;
	}

	/**
	 * Reads the first frame, so callers must know the list is not empty; isRevDone checks
	 * hasFeatrue first.
	 */
	public int getFrame_total_INT() {
		return Integer.parseInt(messages.get(0).getFRAME_TOTAL(), 16);
	}

	public int getLastFrame_count_INT() {
		return Integer.parseInt(messages.get(getCounts() - 1).getFRAME_COUNT(),
				16);
	}

	public String getLastRsctl() {
		return messages.get(getCounts() - 1).getRSCTL();
	}

	public void clear() {
		currentPak = 0;
		currentTimes = 0;
		messages.clear();
	}

	/**
	 * Unlike clear, keeps the frames and only rewinds the cursor.
	 */
	public void reset() {
		currentPak = 0;
		currentTimes = 0;
	}

	public boolean isRevDone() {
		if (hasFeatrue()) {
			if (getFrame_total_INT() - 1 == getLastFrame_count_INT())
				return true;
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (MessageBean item : messages) {
			sb.append("[" + item + "] ");
		}
		return sb.toString();
	}

	public void add(MessageBean msg) {
		messages.add(msg);
	}

	public String getMessage(int position) {
		return messages.get(position).toString();
	}

	public MessageBean getItem(int position) {
		return messages.get(position);
	}

	public int getCurrentPak() {
		return currentPak;
	}
}
