/*
 * Carries a Gift Bad beam event from server to client. A CAST packet holds only the entity id,
 * while a RELEASE packet adds the beam start, aim direction and length. The codec writes and reads
 * the nine fields in one fixed order. Handling passes the payload to a client class on the main
 * thread.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GiftBadBeamPayload(int entityId, int flags, double x, double y, double z, float ax, float ay, float az, float length)
   implements CustomPacketPayload {
   /**
    * These are the values of the flags field, which tells the receiver which fields are
    * meaningful.
    */
   public static final int CAST = 0;
   public static final int RELEASE = 1;
   public static final Type<GiftBadBeamPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_gift_bad_beam"));
   public static final StreamCodec<RegistryFriendlyByteBuf, GiftBadBeamPayload> STREAM_CODEC = CustomPacketPayload.codec(
      (payload, buffer) -> payload.write(buffer), GiftBadBeamPayload::read
   );

   public static GiftBadBeamPayload cast(int entityId) {
      // Position, aim and length are zeros here, since only RELEASE fills them.
      return new GiftBadBeamPayload(entityId, 0, 0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F, 0.0F);
   }

   public static GiftBadBeamPayload release(int entityId, Vec3 from, Vec3 aim, double length) {
      // The start point stays double, while aim and length are narrowed to float for the wire.
      return new GiftBadBeamPayload(entityId, 1, from.x, from.y, from.z, (float)aim.x, (float)aim.y, (float)aim.z, (float)length);
   }

   public Vec3 from() {
      return new Vec3(this.x, this.y, this.z);
   }

   public Vec3 aim() {
      return new Vec3(this.ax, this.ay, this.az);
   }

   /**
    * The read order must mirror write field for field, or every later value decodes as the wrong
    * field.
    */
   private static GiftBadBeamPayload read(RegistryFriendlyByteBuf buffer) {
      return new GiftBadBeamPayload(
         buffer.readVarInt(),
         buffer.readVarInt(),
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readDouble(),
         buffer.readFloat(),
         buffer.readFloat(),
         buffer.readFloat(),
         buffer.readFloat()
      );
   }

   private void write(RegistryFriendlyByteBuf buffer) {
      buffer.writeVarInt(this.entityId);
      buffer.writeVarInt(this.flags);
      buffer.writeDouble(this.x);
      buffer.writeDouble(this.y);
      buffer.writeDouble(this.z);
      buffer.writeFloat(this.ax);
      buffer.writeFloat(this.ay);
      buffer.writeFloat(this.az);
      buffer.writeFloat(this.length);
   }

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   public static void handle(GiftBadBeamPayload payload, IPayloadContext context) {
      // Work is queued onto the main thread. A missing client class or a failing handler is logged
      // as a warning and the packet is dropped.
      context.enqueueWork(() -> {
         // The client handler is looked up reflectively so this class stays loadable on dedicated servers.
         try {
            Class.forName("net.mcreator.bleachcraft.client.deathdealing.GiftBadBeamClient")
               .getMethod("accept", GiftBadBeamPayload.class)
               .invoke(null, payload);
         } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            BleachcraftMod.LOGGER.warn("Failed to deliver the Gift Bad beam", exception);
         }
      });
   }
}
