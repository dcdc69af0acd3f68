/*
 * Plain order record; state starts at 0 and note starts empty, not null.
 */
package app.taxi;

public class OrderRecord {
    public String address;
    public String title;
    public int kind;
    public int count;
    public int limit;
    public int state = 0;
    public String note = "";

}
