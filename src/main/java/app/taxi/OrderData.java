/*
 * Plain holder for one order; the constructor gives each field a non-null default, with state
 * starting as "0" and price as a boxed 0.0, while token starts empty at its declaration.
 */
package app.taxi;

public class OrderData {
	public String id;
	public String state;
	public String comment;
	public int count;
	public String address;
	public String code;
	public Double price;
	public String driverName;
	public double distance;
	public int zone;
	public long timestamp;
	public String label;
	public int seats;
	public double latitude;
	public double longitude;
	// tariff name or tariff line of the receipt (OrderManager.buildReceipt), shown as its title
	public String token = "";

	public OrderData() {
		id = "";
		state = "0";
		comment = "";
		count = 0;
		address = "";
		code = "";
		price = 0.0;
		driverName = "";
		distance = 0.0;
		zone = 0;
		timestamp = 0;
		label = "";
		seats = 0;
		latitude = 0.0;
		longitude = 0.0;
	}
}
