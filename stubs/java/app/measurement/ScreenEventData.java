package app.measurement;

/**
 * Stand-in for the measurement library's screen record (obfuscated in play-services-measurement):
 * a screen's name, class and id.
 */
public final class ScreenEventData {
    public final String name;
    public final String className;
    public final long id;
    public boolean needsUpdate;

    public ScreenEventData(String name, String className, long id) {
        this.name = name;
        this.className = className;
        this.id = id;
    }
}
