// Stand-in for Fabric's Kit (io.fabric.sdk.android): a service that Fabric.with starts. Fabric and
// its crash reporting are an online service that is not here.
package io.fabric.sdk.android;

public abstract class Kit {
}
