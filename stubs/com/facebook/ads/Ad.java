/*
 * Stand-in for the ad service's Ad, which is not to be had: what the listener's callbacks name.
 */
package com.facebook.ads;

public interface Ad {
}
