/*
 * Plain holder pairing a nullable Integer number with a text string.
 */
package app.taxi;

public class ConfigEntry {
	
	public Integer number;
	public String text;

}
