/*
 * Tracks the release cue each living entity is playing and broadcasts it to clients. start stores
 * the cue payload with an expiry and sends it to the entity and its trackers. onStartTracking
 * replays a still-running cue to players who begin tracking later. cancel, finish and the
 * level-leave handler drop the entry, but only cancel tells clients. Entries are keyed by entity
 * UUID, so a new start for the same entity replaces the old cue.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.ResurreccionReleasePayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(
   modid = "bleachcraft"
)
public final class ResurreccionReleaseCues {

   public static final String TIBURON = "tiburon";
   public static final String PANTERA = "pantera";
   /**
    * Matches the underscore-free alias key that the move dispatcher also stores for this release.
    */
   public static final String LOS_LOBOS = "loslobos";
   public static final String TIGRE = "tigre";
   public static final String GIRALDA = "giralda";
   public static final String MURCIELAGO = "murcielago";
   /**
    * Holds one running cue per entity UUID, with the payload to replay and the game time after
    * which it is no longer replayed.
    */
   private static final Map<UUID, ResurreccionReleaseCues.Running> RUNNING = new HashMap<>();


   private ResurreccionReleaseCues() {
   }

   /**
    * Aligns body and head with the yaw that the payload also carries; for example, ticks 60 at
    * game time 1000 stores an end of 1080.
    */
   public static void start(LivingEntity player, String release, int ticks) {
      if (player != null) {
         long now = player.level().getGameTime();
         float yaw = player.getYRot();
         player.setYBodyRot(yaw);
         player.setYHeadRot(yaw);
         ResurreccionReleasePayload payload = ResurreccionReleasePayload.start(player.getId(), release, now, player.position(), yaw);
         // Keep the cue a little past its duration so late trackers still receive it
         RUNNING.put(player.getUUID(), new ResurreccionReleaseCues.Running(payload, now + ticks + 20L));
         PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload, new CustomPacketPayload[0]);
      }

   }

   /**
    * Clients are told only if a cue was running, so cancelling twice sends one packet.
    */
   public static void cancel(LivingEntity player, String release) {
      if (player != null) {
         if (RUNNING.remove(player.getUUID()) != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ResurreccionReleasePayload.cancel(player.getId(), release), new CustomPacketPayload[0]);
         }
      }
   }

   /**
    * Drops the entry without sending any packet.
    */
   public static void finish(LivingEntity player) {
      if (player != null) {
         RUNNING.remove(player.getUUID());
      }
   }

   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (event.getEntity() instanceof ServerPlayer tracker && event.getTarget() instanceof LivingEntity caster) {
         ResurreccionReleaseCues.Running running = RUNNING.get(caster.getUUID());
         if (running == null) {
            return;
         }

         // Expired entries are pruned lazily here; the two-argument remove leaves untouched any
         // newer cue stored meanwhile.
         if (caster.level().getGameTime() >= running.end()) {
            RUNNING.remove(caster.getUUID(), running);
            return;
         }

         PacketDistributor.sendToPlayer(tracker, running.payload(), new CustomPacketPayload[0]);
      }

   }

   @SubscribeEvent
   public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
      // Only the server keeps entries, so client-side leave events are ignored.
      if (!event.getLevel().isClientSide()) {
         if (event.getEntity() instanceof LivingEntity living) {
            RUNNING.remove(living.getUUID());
         }
      }
   }

   private record Running(ResurreccionReleasePayload payload, long end) {
   }
}
