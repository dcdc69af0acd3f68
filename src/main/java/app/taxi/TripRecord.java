/*
 * Plain mutable record of 22 public fields, one String and the rest int, long or double, with no
 * behaviour; unset fields stay 0 or null.
 */
package app.taxi;

public class TripRecord {
	public int code;
	public int level;
	public int rank;
	public double price;
	public double distance;
	public int seats;
	public int flag;
	public String label;
	public double latitudeDelta;
	public double longitudeDelta;
	public long startTime;
	public long endTime;
	public double rate;
	public int count;
	public int hour;
	public int minute;
	public long duration;
	public int bonus;
	public long timestamp;
	public double minFare;
	public double maxFare;
  public int mode;
}
