/*
 * Holds one global mutable flag, which starts false.
 */
package com.elvano.adsdk;

public class Constants {
    /**
     * Whether the user has agreed to the privacy terms; the host sets it once they do.
     */
    public static boolean isCheckPA = false;
}
