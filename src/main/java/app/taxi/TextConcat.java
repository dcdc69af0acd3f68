/*
 * Joins two strings, an int and a string, in argument order.
 */
package app.taxi;

public final class TextConcat {
    public static String concat(String a, String b, int c, String d) {
        return a + b + c + d;
    }
}
