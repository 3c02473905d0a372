/*
 * Forge entry class: the constructor only registers onClientSetup with the mod event bus, and the
 * skin cache is initialised when that bus later posts the client-setup event.
 */
package net.belmedor.skinloaderf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.belmedor.skinloaderf.client.SkinCache;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("skinloaderf")
public class SkinLoaderF {
    public static final Logger LOGGER = LoggerFactory.getLogger("skinloaderf");

    public SkinLoaderF() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        SkinCache.init();
    }
}
