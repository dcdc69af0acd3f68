/*
 * Hands out a fresh Stopwatch on each call; nothing is shared.
 */
package app.taxi;

import app.measurement.Stopwatch;

public final class Clock {
	public static Stopwatch create(){
		return new Stopwatch();	
	}
}
