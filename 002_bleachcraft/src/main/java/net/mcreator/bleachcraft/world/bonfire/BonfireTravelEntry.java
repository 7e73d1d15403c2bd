package net.mcreator.bleachcraft.world.bonfire;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * One destination row of the travel menu.
 *
 * <p>{@code current} is true for the row of the bonfire the request came from.
 */
public record BonfireTravelEntry(
        String id,
        String name,
        /** {@link BonfireSites.Group} id — the zone header this row is listed under. */
        String group,
        String shortTag,
        BonfireNetwork.Kind kind,
        int x,
        int y,
        int z,
        boolean current,
        /** False = an authored site the player has not found yet: no name or tag, not reachable. */
        boolean found) {

    /**
     * Nulls become "" and NATURAL so write never sees a null field.
     */
    public BonfireTravelEntry {
        id = id == null ? "" : id;
        name = name == null ? "" : name;
        group = group == null ? "" : group;
        shortTag = shortTag == null ? "" : shortTag;
        kind = kind == null ? BonfireNetwork.Kind.NATURAL : kind;
    }

    /** Visited rows are found by construction. */
    public BonfireTravelEntry(String id, String name, String group, String shortTag,
            BonfireNetwork.Kind kind, int x, int y, int z, boolean current) {
        // Rows built through this constructor are always found, because only visited bonfires use
        // it.
        this(id, name, group, shortTag, kind, x, y, z, current, true);
    }

    static BonfireTravelEntry read(RegistryFriendlyByteBuf buffer) {
        // Field order and length caps must match write exactly, or every later field is misread.
        String id = buffer.readUtf(96);
        String name = buffer.readUtf(64);
        String group = buffer.readUtf(32);
        String shortTag = buffer.readUtf(8);
        // kind travels as its enum ordinal, so reordering Kind changes what existing values mean;
        // out-of-range bytes read as NATURAL.
        int kind = buffer.readByte();
        BonfireNetwork.Kind[] kinds = BonfireNetwork.Kind.values();
        return new BonfireTravelEntry(id, name, group, shortTag,
                kind >= 0 && kind < kinds.length ? kinds[kind] : BonfireNetwork.Kind.NATURAL,
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readBoolean(), buffer.readBoolean());
    }

    void write(RegistryFriendlyByteBuf buffer) {
        // These caps mirror read's; change both together.
        buffer.writeUtf(id, 96);
        buffer.writeUtf(name, 64);
        buffer.writeUtf(group, 32);
        buffer.writeUtf(shortTag, 8);
        buffer.writeByte(kind.ordinal());
        buffer.writeVarInt(x);
        buffer.writeVarInt(y);
        buffer.writeVarInt(z);
        buffer.writeBoolean(current);
        buffer.writeBoolean(found);
    }
}
