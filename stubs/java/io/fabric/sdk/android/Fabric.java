// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric core, served by no registry). Plain
// stand-in for a crash-reporting service: with() starts nothing and reaches no server; like the real
// one it keeps a single instance and ignores later calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
