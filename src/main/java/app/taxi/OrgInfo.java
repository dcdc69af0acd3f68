/*
 * Plain holder of an organisation's name, uuid and city, each defaulting to an empty string.
 */
package app.taxi;

public class OrgInfo {
	public String name = "";
	public String uuid = "";
	public String city = "";
}
