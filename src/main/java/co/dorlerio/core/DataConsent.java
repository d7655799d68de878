/*
 * Consent states; UNKNOWN, no choice stored yet, is when the launcher asks.
 */
package co.dorlerio.core;

public class DataConsent {
    public enum Status {
        UNKNOWN,
        OPTED_IN,
        OPTED_OUT
    }
}
