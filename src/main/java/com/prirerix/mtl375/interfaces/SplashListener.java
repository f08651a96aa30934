/*
 * Callback with one method, asking its implementer to open the onboarding activity.
 */
package com.prirerix.mtl375.interfaces;

public interface SplashListener {

    void startOnboardingActivity();
}
