package app.measurement;

/**
 * Stand-in for the measurement library's session snapshot (obfuscated in play-services-measurement):
 * the screen current when it was taken.
 */
public final class SessionState {
    public final ScreenEventData screen;

    public SessionState(ScreenEventData screen) {
        this.screen = screen;
    }
}
