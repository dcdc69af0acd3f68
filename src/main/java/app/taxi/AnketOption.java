/*
 * Plain holder of a name and two identifiers, each defaulting to an empty string.
 */
package app.taxi;

public class AnketOption {
    public String name = "";
    public String id = "";
    public String id2 = "";
}
