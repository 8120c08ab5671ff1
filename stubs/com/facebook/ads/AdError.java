/*
 * Stand-in for the ad service's AdError, which is not to be had: what a failed load would report.
 */
package com.facebook.ads;

public class AdError {
}
