/*
 * Makes the Modrinth catalog screen the mod's config screen and holds the logger the catalog
 * client writes to.
 */
package n01.aerosync;

import n01.aerosync.gui.AeroContentCatalogScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start. The mod list's Config button opens the Modrinth catalog, whose Back button
 * returns to the mod list.
 */
@Mod("aerosync")
public class AeroSyncMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("aerosync");

    public AeroSyncMod(ModContainer container) {
        // A new screen is built on each click, with the mod list as its parent.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new AeroContentCatalogScreen(parent));
    }
}
