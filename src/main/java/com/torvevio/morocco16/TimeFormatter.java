/*
 * Turns a millisecond count into a "m:ss" label; part seconds are dropped.
 */
package com.torvevio.morocco16;

/**
 * Formats a playback position or duration given in milliseconds as minutes and seconds, "m:ss".
 * Minutes are not wrapped into hours, so 3723000 gives "62:03". A negative time gives "0:00".
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}


	static String format(int millis)
	{
		// Integer division drops the fraction, so 59999 gives 59 seconds, "0:59", and 0 gives
		// "0:00".
		int totalSeconds = millis > 0 ? millis / 1000 : 0;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;

		StringBuilder text = new StringBuilder();
		text.append(minutes).append(':');
		// Pads the seconds to two digits, so 65000 gives "1:05" and not "1:5".
		if (seconds < 10)
			text.append('0');
		text.append(seconds);

		return text.toString();
	}
}
