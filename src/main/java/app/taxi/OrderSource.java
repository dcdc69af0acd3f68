package app.taxi;

/**
 * One order source of the auto-accept robots: its id (teo), whether it is on (is_enable) and
 * whether the driver may switch it (aed).
 */
public class OrderSource {
    public int id;
    public int enabled;
    public int changeable;
    public String name = "";
}
