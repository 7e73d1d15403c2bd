package net.mcreator.bleachcraft.client.elementroll;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The bag icon for a race's element roll. It is painted in code (no assets) and registered as a
 * dynamic texture, cached by race key.
 */
public final class ElementBagIcon {

    /**
     * Shares the reroll icon size, so the bag and item icons line up at 18 by 18.
     */
    public static final int SIZE = ElementRerollIcon.SIZE;

    private static final Map<String, Identifier> ICONS = new HashMap<>();

    private ElementBagIcon() {}

    private static String key(String race) {
        return "quincy".equals(race) ? "quincy"
                : "hollow".equals(race) || "arrancar".equals(race) ? "hollow" : "shinigami";
    }

    /** The bag icon for a race -- generated once, then cached for the session. */
    public static Identifier icon(String race) {
        // Races fold to three keys first, so "arrancar" and "hollow" share one cached texture and
        // any unknown race shares the shinigami one.
        String key = key(race);
        Identifier id = ICONS.get(key);
        // A hit skips painting and registering again; the texture manager keeps the first one
        // under this id.
        if (id != null) return id;
        try {
            Texels texels = ElementRerollIcon.paintBag(key);
            NativeImage image = new NativeImage(texels.cols, texels.rows, true);
            for (int y = 0; y < texels.rows; y++) {
                for (int x = 0; x < texels.cols; x++) image.setPixel(x, y, texels.get(x, y));
            }
            id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/menu/element_bag_" + key);
            String name = "BleachCraft element bag " + key;
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> name, image));
            // Caching only after a successful register means a failure is retried on the next call
            // rather than remembered.
            ICONS.put(key, id);
            return id;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not make the Element Bag icon.", exception);
            // Callers get null when painting or registering throws, and must handle an icon that
            // does not exist.
            return null;
        }
    }
}
