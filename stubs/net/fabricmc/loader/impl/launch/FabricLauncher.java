// Stand-in for Fabric Loader's FabricLauncher: the launcher's class path, which mods may extend.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public interface FabricLauncher {
    void addToClassPath(Path path, String... allowedPrefixes);

    /** The class loader that the launcher extends and from which Mixin reads its resources. */
    ClassLoader getTargetClassLoader();
}
