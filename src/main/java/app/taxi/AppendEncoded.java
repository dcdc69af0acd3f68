/*
 * Appends the escaped value then the suffix, returning the builder's whole accumulated text.
 */
package app.taxi;

public final class AppendEncoded {
    public static String appendEncoded(String value, StringBuilder builder, String suffix) {
        builder.append(AppConfig.escapeForFormat(value));
        builder.append(suffix);
        return builder.toString();
    }
}
