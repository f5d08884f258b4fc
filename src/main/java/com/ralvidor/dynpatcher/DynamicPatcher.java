package com.ralvidor.dynpatcher;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point for {@code dynpatcher}. This class implements the {@link ModInitializer} interface
 * and is responsible for general mod initialization tasks.
 *
 * <p>It also provides the shared logger named {@code dynpatcher}, which is used across the mod for
 * compilation caches, Mixin configurations, and status information.
 */
public class DynamicPatcher implements ModInitializer {

    /**
     * The mod ID, used as the logger name and to look up this mod's container.
     */
    public static final String MOD_ID = "dynpatcher";

    /**
     * Shared logger instance named {@value #MOD_ID}.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Executed once Fabric has loaded the mod as an entry point.
     * Logs that the mod has been initialized.
     */
    @Override
    public void onInitialize() {
        // Patch compilation and Mixin registration happen in DynamicMixinPlugin; this entry point
        // only logs.
        LOGGER.info("[DynPatcher] Mod initialized.");
    }

}
