/*
 * Stand-in for Facebook Audience Network's Ad interface (com.facebook.ads). Audience Network is not
 * served here.
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
