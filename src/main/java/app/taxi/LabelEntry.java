/*
 * Plain holder that pairs an integer code with a text label.
 */
package app.taxi;

public class LabelEntry {
    public int code;
    public String label;
}
