/*
 * Mutable holder of four public address lines, each initially null.
 */
package app.taxi;

public class AddressHolder {
    public String line1;
    public String line2;
    public String line3;
    public String line4;
}
