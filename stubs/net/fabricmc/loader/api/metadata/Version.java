// Stand-in for Fabric Loader's Version: a mod's version as read from its fabric.mod.json.
package net.fabricmc.loader.api.metadata;

public interface Version {
    String getFriendlyString();
}
