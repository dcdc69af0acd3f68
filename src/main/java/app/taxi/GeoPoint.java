/*
 * Plain holder of a latitude and longitude pair, both starting at 0.
 */
package app.taxi;

public class GeoPoint {
  public double latitude=0;
  public double longitude=0;
}
