// Stand-in for Fabric Loader's server main class: launches the stand-in Knot on the SERVER side.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.EnvType;

public final class KnotServer {
    public static void main(String[] args) throws Exception {
        Knot.launch(EnvType.SERVER, args);
    }
}
