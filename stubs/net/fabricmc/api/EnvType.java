// Stand-in for Fabric Loader's EnvType: the side the game runs on. The real loader brings it in a game.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
