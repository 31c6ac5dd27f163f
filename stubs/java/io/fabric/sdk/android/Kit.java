// Stand-in for the Fabric SDK (not served here): a kit does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
