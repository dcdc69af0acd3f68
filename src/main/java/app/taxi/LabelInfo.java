/*
 * Plain holder of a label, its value and a hint, all empty.
 */
package app.taxi;

public class LabelInfo {
    public String label = "";
    public String value = "";
    public String hint = "";
}
