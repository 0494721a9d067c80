package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit type: something Fabric.with accepts.
 */
public abstract class Kit {
}
