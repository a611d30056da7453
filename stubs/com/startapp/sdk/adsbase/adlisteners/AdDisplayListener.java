/*
 * Stand-in for the display listener of the StartApp ad SDK, which no registry here serves.
 */
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {

    void adDisplayed(Ad ad);

    void adNotDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adHidden(Ad ad);
}
