/*
 * Pairs a text label with an integer value.
 */
package app.taxi;

public class KeyValue {
    public String label;
    public int value;
}
