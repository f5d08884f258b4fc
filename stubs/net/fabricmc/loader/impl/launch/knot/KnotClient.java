// Stand-in for Fabric Loader's client main class: launches the stand-in Knot on the CLIENT side.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.EnvType;

public final class KnotClient {
    public static void main(String[] args) throws Exception {
        Knot.launch(EnvType.CLIENT, args);
    }
}
