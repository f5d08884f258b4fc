// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint type. The real loader brings it in a game.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
