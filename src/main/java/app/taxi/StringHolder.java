/*
 * Mutable box for a single string that callers can read and replace.
 */
package app.taxi;

public class StringHolder {
    public String value;
}
