// Stand-in for Fabric Loader's FabricLoader API. It answers from the state of the running stand-in launcher
// (net.fabricmc.loader.impl.launch.knot.Knot): its game directory, the mods it found and its side.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

public interface FabricLoader {
    /** In this stand-in the running launcher is the loader too. */
    static FabricLoader getInstance() {
        return (FabricLoader) FabricLauncherBase.getLauncher();
    }

    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    EnvType getEnvironmentType();
}
