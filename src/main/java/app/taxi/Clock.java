package app.taxi;

public final class Clock {
	public static Stopwatch create(){
		System.currentTimeMillis();
		return new Stopwatch();	
	}
}
