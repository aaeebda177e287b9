/*
 * Stand-in for Firebase's DataCollectionDefaultChange event: the new "data collection on by default"
 * setting. Firebase is not served here.
 */
package i6;

public final class DataCollectionEvent {
    public final boolean enabled;

    public DataCollectionEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
