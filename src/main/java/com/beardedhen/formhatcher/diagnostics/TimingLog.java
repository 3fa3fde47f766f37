/*
 * Logs elapsed times to logcat for independent timer slots indexed by TimerSlot ordinal. The first
 * call on a slot records its start time. Each later call prints the total time since that start
 * and the interval since the previous call. Nothing resets a slot, so its start time lasts for the
 * life of the process.
 */
package com.beardedhen.formhatcher.diagnostics;

import android.util.Log;

public class TimingLog {

	public static long[] timerSlotStartTimes = new long[TimerSlot.values().length];
	public static long[] timerSlotIntervalTimes = new long[TimerSlot.values().length];

	public static void log(String timedSegment) {
		logTimed(TimerSlot.STANDARD, timedSegment);
	}

	public static void logTimed(TimerSlot timerSlot, String timedSegment) {

		int slotIndex = timerSlot.ordinal();
		long currentNanoTime = System.nanoTime();

		// Zero marks a slot that has not started yet.
		if (timerSlotStartTimes[slotIndex] == 0) {
			timerSlotStartTimes[slotIndex] = currentNanoTime;
			timerSlotIntervalTimes[slotIndex] = timerSlotStartTimes[slotIndex];
			Log.d(LogTags.logTag, "Start logging: " + timedSegment);
		} else {
			Log.d(LogTags.logTag, timedSegment + ": total/interval - "
					+ formatDuration(currentNanoTime - timerSlotStartTimes[slotIndex]) + "/"
					+ formatDuration(currentNanoTime - timerSlotIntervalTimes[slotIndex]));
			timerSlotIntervalTimes[slotIndex] = currentNanoTime;
		}

	}

	/* Whole milliseconds for long durations, milliseconds with two decimals otherwise */
	private static String formatDuration(long nanoSeconds) {
		// Above 100 ms, whole milliseconds are shown, so 250,000,000 ns prints "250ms"; below
		// that, two decimals are kept, so 1,234,567 ns prints "1.23ms".
		if (nanoSeconds > 100000000L) {
			return String.format("%dms", nanoSeconds / 1000000L);
		} else {
			return String.format("%.2fms", nanoSeconds / 1000000.0d);
		}
	}

	public enum TimerSlot {
		STANDARD, TIMER_1, TIMER_2;
	}
}
