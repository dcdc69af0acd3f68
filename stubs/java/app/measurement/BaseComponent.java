package app.measurement;

/**
 * Stand-in for the measurement library's upload backend base (obfuscated in
 * play-services-measurement): the backend that uploads stored events implements startUpload.
 */
public abstract class BaseComponent {
    public abstract void startUpload();
}
