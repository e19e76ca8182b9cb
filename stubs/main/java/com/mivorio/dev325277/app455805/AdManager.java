/*
 * Stand-in for the ad service: a plain class that does nothing. The screens call it where ads
 * would be set up and refreshed; no ad network is part of this build.
 */
package com.mivorio.dev325277.app455805;

final class AdManager {
    private AdManager() {
    }

    static void setup() {
    }

    static void refresh() {
    }
}
