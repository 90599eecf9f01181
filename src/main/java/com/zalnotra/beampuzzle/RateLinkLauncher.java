/*
 * Declares one callback, ShowRateLink, for opening a rating link.
 */
package com.zalnotra.beampuzzle;

public interface RateLinkLauncher {
    void ShowRateLink();
}
