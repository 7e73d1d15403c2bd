package net.mcreator.bleachcraft.client.deathdissolve;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Maps render types to the texture they bind, so the dissolve effect can look up the texture of submitted geometry.
 * The first texture recorded for a render type is kept.
 */
public final class RenderTypeTextures {
    /**
     * Synchronized because record and of may be called from different threads.
     */
    private static final Map<RenderType, Identifier> TEXTURES =
            Collections.synchronizedMap(new WeakHashMap<>()); // weak keys let discarded render types be collected

    private RenderTypeTextures() {
    }

    public static void record(RenderType type, Identifier texture) {
        // Keeps the first texture; later records for the same type are ignored.
        if (type != null && texture != null && !TEXTURES.containsKey(type)) TEXTURES.put(type, texture);
    }

    /** Texture recorded for {@code type}, or null when unknown. */
    public static Identifier of(RenderType type) {
        // Null type yields null, which callers treat as an unknown texture.
        return type == null ? null : TEXTURES.get(type);
    }
}
