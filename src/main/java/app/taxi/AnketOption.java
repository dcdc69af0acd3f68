package app.taxi;

/**
 * Plain data holder; every field starts as an empty string, not null.
 */
public class AnketOption {
    public String title = "";
    public String subtitle = "";
    public String note = "";
}
