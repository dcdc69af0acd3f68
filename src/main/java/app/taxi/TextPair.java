/*
 * Holds two strings, both starting empty rather than null.
 */
package app.taxi;

public class TextPair {
    public String first = "";
    public String second = "";
}
