/*
 * Stand-in for Firebase's DataCollectionDefaultChange event: the new "data collection on by default"
 * setting. Firebase is not served here.
 */
package com.google.firebase;

public final class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
