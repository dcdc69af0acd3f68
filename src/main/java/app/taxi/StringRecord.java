/*
 * Code, name and comment strings; code defaults to "0", the others to empty.
 */
package app.taxi;

public class StringRecord {
    public String code = "0";
    public String name = "";
    public String comment = "";
}
