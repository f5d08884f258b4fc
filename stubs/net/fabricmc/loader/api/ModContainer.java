// Stand-in for Fabric Loader's ModContainer: a mod the launcher found, with the folder or jar that holds it.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();
}
