/*
 * Four independent integer counters, all starting at zero.
 */
package app.taxi;

public class OrderCounters {
	public int first;
	public int second;
	public int third;
	public int fourth;
	public OrderCounters()
	{
			
	}
}
