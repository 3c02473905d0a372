// Stand-in for the game client and Forge's loader: start() loads it with the woven game, where it
// starts the mod; each tick (get) prints what changed.
// Run: java -Dskinloaderf.skinUrl=URL stubhost.StubClient GAME_DIR NAME...
package stubhost;

import java.io.File;
import java.util.*;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.belmedor.skinloaderf.SkinLoaderF;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class StubClient implements Supplier<Map<String, String>> {
    private final Minecraft minecraft;
    private final Map<String, AbstractClientPlayer> players = new LinkedHashMap<>();
    private final Map<String, String> shown = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Supplier<Map<String, String>> client = start(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        while (true) {
            client.get();
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    public static Supplier<Map<String, String>> start(File gameDirectory, String... names) throws Exception {
        return (Supplier<Map<String, String>>) StubMixinService.gameLoader("skinloaderf.mixins.json")
                .loadClass(StubClient.class.getName()).getConstructor(File.class, String[].class).newInstance(gameDirectory, names);
    }

    public StubClient(File gameDirectory, String[] names) {
        minecraft = new Minecraft(gameDirectory);
        new SkinLoaderF();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        for (String name : names) players.put(name, new AbstractClientPlayer(new GameProfile(name)));
    }

    /** One tick; returns what each player's skin shows. */
    public Map<String, String> get() {
        minecraft.runAllTasks();
        players.forEach((name, player) -> {
            String now = describe(minecraft, player.getSkinTextureLocation());
            if (!now.equals(shown.put(name, now))) System.out.println(name + " " + now);
        });
        return shown;
    }

    /** A skin as shown: its location and the size of the image registered under it. */
    public static String describe(Minecraft minecraft, ResourceLocation location) {
        String shown = location.toString();
        if (minecraft.m_91097_().getTexture(location) instanceof DynamicTexture texture) {
            shown += " " + texture.getPixels().getWidth() + "x" + texture.getPixels().getHeight();
        }
        return shown;
    }
}
