/*
 * Wraps one StatusInfo reference, null until assigned.
 */
package app.taxi;

public class StatusHolder {
    public StatusInfo statusInfo;
	
}
