package core;

/**
 * Stand-in for the measurement library's component base (obfuscated in play-services-measurement):
 * anything the measurement manager owns; the manager only checks that one exists.
 */
public abstract class ComponentBase {
}
