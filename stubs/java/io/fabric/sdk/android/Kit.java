// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric core, served by no registry): the base
// type of the kits handed to Fabric.with. The callers only construct kits, so it has no members.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
