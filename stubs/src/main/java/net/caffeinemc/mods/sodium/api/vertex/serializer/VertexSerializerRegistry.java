// Stand-in for the host (net.caffeinemc.mods.sodium.api.vertex.serializer): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.vertex.serializer;

import com.mojang.blaze3d.vertex.VertexFormat;

/** The serializers between vertex formats. The stand-in host writes no vertex batches, so it has none. */
public final class VertexSerializerRegistry {
    private static final VertexSerializerRegistry INSTANCE = new VertexSerializerRegistry();

    private VertexSerializerRegistry() {
    }

    public static VertexSerializerRegistry instance() {
        return INSTANCE;
    }

    /** The serializer from one format to the other; null when there is none. */
    public VertexSerializer get(VertexFormat from, VertexFormat to) {
        // This stub always gives null, unlike Sodium, which builds a serializer for the pair.
        return null;
    }
}
