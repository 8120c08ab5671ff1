/*
 * Stand-in for Fabric's Kit, which is not to be had: a part that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
