/*
 * Runs a ground zone ability with one ZoneState per caster, kept in a shared map. A cast spends
 * Reiryoku, stores the state and plays a cast animation. After a layout-driven delay it spawns a
 * visual zone entity and starts a loop that reschedules itself one tick at a time through
 * KendoScheduler. Within the active window, every 20 ticks the loop slows and damages enemies in
 * range and adds a LethalDosageHelper stack to each. Each scheduled step first checks that its
 * state is still active and is still the map entry for its owner, so clearing or recasting stops
 * older loops. Players and NPC casters share the begin and tick path, and a cooldown starts only
 * for an online player whose zone ran its full length.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.GiftBadZoneEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GiftBadAbility {
   public static final int COOLDOWN = 960;
   private static final double REI_COST = 16.0;
   private static final float ZONE_RADIUS = 16.0F;
   private static final int EXPAND_TICKS = 40;
   /**
    * The timeline in zone ages: 0 to 40 the radius expands, 40 to 460 pulses fire, and 460 to 500
    * is the fade window. The zone is cleaned up once the age passes 500.
    */
   private static final int TOTAL_DURATION = 500;
   private static final int FADE_TICKS = 40;
   private static final int ACTIVE_START = 40;
   /**
    * Equals TOTAL_DURATION minus FADE_TICKS, and pulses stop here. That gives ages 40, 60, …, 440,
    * which is 21 pulses.
    */
   private static final int FADE_START = 460;
   private static final int EFFECT_INTERVAL = 20;
   /**
    * Applied once per pulse, and pulses are 20 ticks apart, so 21 pulses deal up to 33.6 if every
    * hit lands.
    */
   private static final float DAMAGE_PER_SECOND = 1.6F;
   private static final int SLOWNESS_AMPLIFIER = 1;
   /**
    * Thirty ticks outlast the 20-tick pulse gap, so the slow stays unbroken while a target remains
    * inside. Amplifier 1 is Slowness II.
    */
   private static final int SLOWNESS_DURATION = 30;
   /**
    * This is the half-height of the search box above and below the origin. Unlike the horizontal
    * check, it is not narrowed to a circle.
    */
   private static final double VERTICAL_RANGE = 3.0;
   private static final String CAST_CLIP = "deathdealing_gift_bad_cast";
   private static final int CAST_CLIP_TICKS = 42;
   /**
    * Takes the first number from the layout entry, read as seconds, and converts it to ticks at 20
    * per second.
    */
   private static final int SPREAD_DELAY_TICKS = Math.round(DeathdealingLayout.nums("GIFT_BAD", "spread", 0.55F, 2.55F)[0] * 20.0F);
   /**
    * Holds at most one zone per owner UUID, and its presence is what blocks a second cast. It is
    * read from scheduled tasks, hence the concurrent map.
    */
   private static final Map<UUID, GiftBadAbility.ZoneState> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
   private static final String NPC_KEY = "dd_gift_bad";

   private GiftBadAbility() {
   }

   public static boolean tryUse(ServerPlayer player, int slot1to9) {
      if (player != null && player.level() instanceof ServerLevel level && !player.level().isClientSide()) {
         if (!GiftBallAbility.hasDeathdealing(player)) {
            sendActionBar(player, "Deathdealing Schrift required.");
            return false;
         } else if (LethalOverdrive.isActive(player)) {
            return GiftBadOverdrive.tryUse(player, slot1to9);
         } else if (ACTIVE_BY_OWNER.containsKey(player.getUUID())) {
            sendActionBar(player, "Gift Bad is already active.");
            return false;
         } else if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Gift Bad.");
            return false;
         } else {
            begin(level, player, slot1to9);
            return true;
         }
      } else {
         return false;
      }
   }

   private static void begin(ServerLevel level, LivingEntity player, int slot1to9) {
      // The origin is captured at cast time, so the zone stays where it was placed and does not
      // follow the caster.
      final GiftBadAbility.ZoneState state = new GiftBadAbility.ZoneState(player.getUUID(), slot1to9, player.position(), level);
      ACTIVE_BY_OWNER.put(player.getUUID(), state);
      BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "deathdealing_gift_bad_cast", CAST_CLIP_TICKS, false, 1.0F);
      KendoScheduler.runLater(level, SPREAD_DELAY_TICKS, () -> {
         // Skips the spread if the zone was cleared, or replaced by a newer cast, during the
         // delay.
         if (state.active && ACTIVE_BY_OWNER.get(state.ownerId) == state) {
            playCastSound(level, state.origin);
            GiftBadZoneEntity visualZone = GiftBadZoneEntity.spawn(level, state.origin, state.ownerId, ZONE_RADIUS);
            if (visualZone != null) {
               state.visualEntityId = visualZone.getUUID();
            }

            // Age 0 runs with no extra delay, so the expansion starts on the same tick the visual
            // zone appears.
            tickZone(level, state, 0);
         }
      });
   }

   public static boolean isActive(ServerPlayer player) {
      return player != null && ACTIVE_BY_OWNER.containsKey(player.getUUID());
   }

   public static int npcCastTicks() {
      return CAST_CLIP_TICKS;
   }

   /**
    * These are ticks from cast to first damage pulse: the spread delay, then 40 ticks of
    * expansion. For example, a 20-tick delay gives 60.
    */
   public static int npcFirstPulseTicks() {
      return SPREAD_DELAY_TICKS + ACTIVE_START;
   }

   public static boolean useNpc(LivingEntity caster) {
      if (GintoServer.npcCaster(caster) && !ACTIVE_BY_OWNER.containsKey(caster.getUUID()) && !LethalOverdrive.isActive(caster)) {
         ServerLevel level = (ServerLevel)caster.level();
         begin(level, caster, 0);
         // Marks the NPC busy only for the cast clip, not for the whole zone. npcPool reports the
         // zone itself.
         GintoServer.npcBusy(caster, "dd_gift_bad", level.getGameTime() + CAST_CLIP_TICKS);
         return true;
      } else {
         return false;
      }
   }

   public static boolean npcActive(LivingEntity caster) {
      return caster != null && GintoServer.npcBusy(caster, "dd_gift_bad");
   }

   public static boolean npcPool(LivingEntity caster) {
      return caster != null && ACTIVE_BY_OWNER.containsKey(caster.getUUID());
   }

   public static void npcClear(LivingEntity caster) {
      if (caster != null && !(caster instanceof ServerPlayer)) {
         GintoServer.npcFree(caster, "dd_gift_bad");
         GiftBadOverdrive.npcClear(caster);
         GiftBadAbility.ZoneState state = ACTIVE_BY_OWNER.remove(caster.getUUID());
         if (state != null) {
            state.active = false;
            discardVisualZone(state);
         }
      }
   }

   /**
    * Marking the state inactive makes the next scheduled step exit at once, with no cleanup pass
    * and no cooldown.
    */
   public static void clearRuntimeState(ServerPlayer player) {
      if (player != null) {
         GiftBadOverdrive.clearRuntimeState(player);
         GiftBadAbility.ZoneState state = ACTIVE_BY_OWNER.remove(player.getUUID());
         if (state != null) {
            state.active = false;
         }
      }
   }

   private static void tickZone(ServerLevel level, GiftBadAbility.ZoneState state, int age) {
      KendoScheduler.runLater(level, age == 0 ? 0 : 1, () -> {
         if (state.active && ACTIVE_BY_OWNER.get(state.ownerId) == state) {
            LivingEntity owner = GintoServer.caster(level.getServer(), level, state.ownerId);
            // A missing, dead or relocated owner ends the zone without a cooldown.
            if (owner == null || !owner.isAlive() || owner.level() != level) {
               cleanup(state, false);
            } else if (age > TOTAL_DURATION) {
               cleanup(state, true);
            } else {
               float radius = currentRadius(age);
               if (age < FADE_START && age >= ACTIVE_START && age % EFFECT_INTERVAL == 0) {
                  applyZoneEffects(level, owner, state, radius);
               }

               tickZone(level, state, age + 1);
            }
         }
      });
   }

   private static void applyZoneEffects(ServerLevel level, LivingEntity owner, GiftBadAbility.ZoneState state, float radius) {
      // Because ACTIVE_START equals EXPAND_TICKS, the radius is already the full 16 at every
      // pulse.
      if (!(radius < 0.5F)) {
         AABB box = new AABB(
            state.origin.x - radius, state.origin.y - VERTICAL_RANGE, state.origin.z - radius, state.origin.x + radius, state.origin.y + VERTICAL_RANGE, state.origin.z + radius
         );

         // The box is a coarse square prefilter, and the predicate narrows it to a horizontal
         // circle and to valid targets.
         for (LivingEntity target : CombatGeometry.livingEntities(
            level, owner, box, entity -> isValidTarget(owner, entity) && isWithinHorizontalRadius(entity, state.origin, radius)
         )) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER, false, false, true), owner);
            // Clearing the hurt cooldown first keeps a recent hit from another source from
            // absorbing this pulse.
            target.invulnerableTime = 0;
            boolean damaged = QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(owner), DAMAGE_PER_SECOND);
            if (damaged) {
               // The cooldown is cleared again after a landed hit so this pulse does not shield
               // the target from other damage. hurtMarked flags its motion for sending to clients.
               target.invulnerableTime = 0;
               target.hurtMarked = true;
            }

            // The stack and particles are applied even when the damage call reports no hit.
            LethalDosageHelper.addStack(target, owner);
            spawnTargetSizzle(level, target);
         }
      }
   }

   private static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
      // NPC casters use the shared NPC targeting rule. A null caster falls through and is rejected
      // by the null check below.
      if (caster != null && !(caster instanceof ServerPlayer)) {
         return NpcQuincySupport.isValidTarget(caster, target);
      } else {
         ServerPlayer owner;
         if ((owner = (ServerPlayer)caster) != null && target != null && target.isAlive() && !target.isSpectator()) {
            // Excludes the caster itself, its party members and allies, and players in creative
            // mode.
            return owner != target && !PartyRelations.isSameParty(owner, target) && !owner.isAlliedTo(target)
               ? !(target instanceof ServerPlayer player) || !player.isCreative()
               : false;
         } else {
            return false;
         }
      }
   }

   private static boolean isWithinHorizontalRadius(LivingEntity target, Vec3 center, double radius) {
      // A multipart target counts if any one of its regions is within range horizontally.
      if (CombatGeometry.multipart(target)) {
         return CombatGeometry.regions(target).stream().anyMatch(region -> region.horizontalDistanceToSqr(center) <= radius * radius);
      } else {
         AABB box = target.getBoundingBox();
         // Clamping the centre into the box gives the box's nearest point. For example, with the
         // centre at x 0 and a box spanning x 15.5 to 16.1, closestX is 15.5, and 15.5² = 240.25 ≤
         // 256 puts the target inside.
         double closestX = Mth.clamp(center.x, box.minX, box.maxX);
         double closestZ = Mth.clamp(center.z, box.minZ, box.maxZ);
         double dx = closestX - center.x;
         double dz = closestZ - center.z;
         return dx * dx + dz * dz <= radius * radius;
      }
   }

   private static float currentRadius(int age) {
      if (age <= 0) {
         return 0.0F;
      } else if (age >= EXPAND_TICKS) {
         return ZONE_RADIUS;
      } else {
         // The divisor 40 matches EXPAND_TICKS, and the curve eases out. At age 20, t = 0.5 and
         // 0.5^2.4 ≈ 0.19, so the radius is 16 × 0.81 ≈ 12.97.
         float t = age / 40.0F;
         return ZONE_RADIUS * (1.0F - (float)Math.pow(1.0F - t, 2.4));
      }
   }

   private static void cleanup(GiftBadAbility.ZoneState state, boolean startCooldown) {
      // The two-argument remove deletes the entry only if it still maps to this state, so a newer
      // zone for the same owner survives.
      ACTIVE_BY_OWNER.remove(state.ownerId, state);
      state.active = false;
      discardVisualZone(state);
      if (startCooldown) {
         // Only an online player is found here, so NPC owners never receive a cooldown.
         ServerPlayer owner = state.level.getServer().getPlayerList().getPlayer(state.ownerId);
         if (owner != null) {
            QuincyKidoAbilityDispatcher.startCooldownExternal(owner, state.slot1to9, COOLDOWN);
         }
      }
   }

   private static void discardVisualZone(GiftBadAbility.ZoneState state) {
      if (state != null && state.visualEntityId != null) {
         Entity entity = state.level.getEntity(state.visualEntityId);
         // The type check keeps an unrelated entity that reuses the stored UUID from being
         // discarded.
         if (entity instanceof GiftBadZoneEntity) {
            entity.discard();
         }

         state.visualEntityId = null;
      }
   }

   private static void spawnTargetSizzle(ServerLevel level, LivingEntity target) {
      level.sendParticles(
         ParticleTypes.WITCH, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 4, 0.25, 0.25, 0.25, 0.02
      );
   }

   private static void playCastSound(ServerLevel level, Vec3 origin) {
      // Falls back to a vanilla sound when the mod sound is not registered.
      if (BleachSounds.GIFT_BAD_CAST.isBound()) {
         level.playSound(null, origin.x, origin.y, origin.z, BleachSounds.GIFT_BAD_CAST.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
      } else {
         level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.PLAYERS, 1.5F, 1.0F);
      }

      // A bubble pop follows two ticks after the cast sound, at the same spot.
      KendoScheduler.runLater(
         level,
         2,
         () -> level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.8F, 1.0F)
      );
   }

   private static void sendActionBar(ServerPlayer player, String message) {
      if (player != null && message != null && !message.isEmpty()) {
         // Passing true shows the text on the action bar rather than in chat.
         player.sendSystemMessage(Component.literal(message), true);
      }
   }

   private static final class ZoneState {
      private final UUID ownerId;
      private final int slot1to9;
      private final Vec3 origin;
      private final ServerLevel level;
      /**
       * This is set only once the spread spawns the visual entity, and it is cleared when that
       * entity is discarded.
       */
      private UUID visualEntityId;
      /**
       * Scheduled tasks read this flag, and clearing it is what stops the tick loop.
       */
      private volatile boolean active = true;

      private ZoneState(UUID ownerId, int slot1to9, Vec3 origin, ServerLevel level) {
         this.ownerId = ownerId;
         this.slot1to9 = slot1to9;
         this.origin = origin;
         this.level = level;
      }
   }
}
