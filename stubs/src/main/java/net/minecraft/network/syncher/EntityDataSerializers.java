// Stand-in for the host (net.minecraft.network.syncher): the members the mods call; not the real library.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The serializers of the synced value kinds the mods define. */
public final class EntityDataSerializers {
    /**
     * Unlike the game's class, these serializers are not entered in an id registry here, so none
     * of them gets a network id.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(
            StreamCodec.of((FriendlyByteBuf buf, Byte v) -> buf.writeByte(v), FriendlyByteBuf::readByte));
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(
            StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt));
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong));
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(
            StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat));
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(
            StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf));
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = EntityDataSerializer.forValueType(
            StreamCodec.of((FriendlyByteBuf buf, Vector3fc v) -> {
                buf.writeFloat(v.x());
                buf.writeFloat(v.y());
                buf.writeFloat(v.z());
            }, buf -> (Vector3fc) new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat())));

    private EntityDataSerializers() {
    }
}
