package com.solvito.tiku.info;

/**
 * An alarm time. equals and hashCode leave out state, which picks sound (true) or vibration
 * (false), so a key built from the current time finds the stored alarm whatever its state.
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm))
			return false;
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute
				&& Seconds == other.Seconds && isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode() {
		// Unique for each second of the day and isAlarm, e.g. 07:30:05 with isAlarm gives
		// ((7*60+30)*60+5)*2+1 = 54011.
		return ((Hour * 60 + Minute) * 60 + Seconds) * 2 + (isAlarm ? 1 : 0);
	}
}
