/* Stand-in for Fabric's Kit base class (see Fabric). */
package io.fabric.sdk.android;

public abstract class Kit {
}
