package app.taxi;

import app.measurement.Stopwatch;

public final class Clock {
	public static Stopwatch create(){
		System.currentTimeMillis();
		return new Stopwatch();	
	}
}
