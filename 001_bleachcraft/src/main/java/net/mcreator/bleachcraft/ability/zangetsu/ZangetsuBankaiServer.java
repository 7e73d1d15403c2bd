/*
 * Runs the server side of the Tensa Zangetsu Bankai release for players and for non-player mobs.
 * For a player, startBankaiCutscene stores the current Shikai and writes cutscene, freeze and
 * move-block flags plus a position anchor into persistent NBT. It also broadcasts the release cue
 * and dissolve, and schedules the weapon swap and completeCutscene on KendoScheduler. onPlayerTick
 * then pins the player during the cutscene and, once the active flag is set, drains the meter and
 * counts down the mode timer until clearRuntimeState ends it. Mobs follow a parallel path held in
 * the in-memory NPC_RELEASES map, advanced by tickNpcs and ending in the NPC_SPEED haste map,
 * while RELEASES keeps each player's cue so onStartTracking can replay it to late observers.
 */
package net.mcreator.bleachcraft.ability.zangetsu;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ZangetsuBankaiPayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds no instance state; all shared state lives in three static maps keyed by entity UUID, and
 * the private constructor keeps it from being instantiated.
 */
public final class ZangetsuBankaiServer {
   public static final String NBT_BANKAI_ACTIVE = "bc_zang_bankai_active";
   public static final String NBT_BLOCK_MOVES = "bc_block_all_moves";
   public static final String NBT_CUTSCENE = "bc_zang_bankai_cutscene";
   public static final String NBT_FREEZE_FLAG = "bc_zang_bankai_freeze";
   private static final String NBT_BANKAI_TICKS = "bc_zang_bankai_ticks_left";
   private static final String NBT_BANKAI_NEXT_HP = "bc_zang_bankai_next_hp_loss";
   private static final String NBT_LAST_TOGGLE_TICK = "bc_zang_last_toggle_tick";
   private static final String NBT_LAST_DRAIN_TICK = "bc_zang_bankai_last_drain_tick";
   private static final String NBT_LAST_MODE_TICK = "bc_zang_bankai_last_mode_tick";
   private static final String NBT_STORED_SHIKAI = "bc_zang_bankai_stored_shikai";
   private static final String NBT_WAS_DRAWN = "bc_zang_bankai_was_drawn";
   private static final String NBT_DRAW_SLOT = "bc_zang_bankai_draw_slot";
   private static final String NBT_ANCHOR_X = "bc_zang_bankai_anchor_x";
   private static final String NBT_ANCHOR_Y = "bc_zang_bankai_anchor_y";
   private static final String NBT_ANCHOR_Z = "bc_zang_bankai_anchor_z";
   /**
    * Compared against the rounded ModeMeter, so a meter of 499.6 rounds to 500 and passes.
    */
   private static final int REQUIRED_MODE_METER = 500;
   /**
    * Mode length in ticks: at 20 ticks per second, 12000 ticks is 600 seconds of active Bankai
    * after the cutscene ends.
    */
   private static final int MODE_TOTAL_TICKS = 12000;
   /**
    * Self-damage spacing in ticks; with the first loss set at 10800 remaining, hits land at 10800,
    * 9600 and so on down to 1200 remaining, nine hits in all.
    */
   private static final int MODE_SELF_DAMAGE_EVERY = 1200;
   private static final float MODE_SELF_DAMAGE = 5.0F;
   /**
    * Cutscene length in ticks; it is the delay before completeCutscene, the length of the freeze
    * on nearby entities and the age after which a stored cue is no longer replayed.
    */
   public static final int CUTSCENE_TOTAL_TICKS = 132;
   public static final String CLIP = "katana_zangetsu_bankai";
   /**
    * The dissolve starts at tick 54 and lasts DISSOLVE_TICKS, so it finishes at tick 62, the same
    * tick at which WEAPON_SWAP_TICK swaps the held stack.
    */
   public static final int DISSOLVE_AT_TICK = 54;
   public static final int DISSOLVE_TICKS = 8;
   public static final int WEAPON_SWAP_TICK = 62;
   /**
    * Used as an inflation of the caster's bounding box, so the freeze reaches 12 blocks past each
    * face of the box, not a sphere.
    */
   public static final int STUN_RADIUS = 12;
   /**
    * A second toggle within 5 game ticks of the last recorded one is rejected.
    */
   private static final int TOGGLE_DEBOUNCE_TICKS = 5;
   /**
    * Cue payload per player whose cutscene is running; entries go on completion, in
    * clearRuntimeState, and when onStartTracking finds them stale.
    */
   private static final Map<UUID, ZangetsuBankaiPayload> RELEASES = new HashMap<>();

   private ZangetsuBankaiServer() {
   }

   public static boolean startBankaiCutscene(
      ServerPlayer player,
      BleachcraftModVariables.PlayerVariables vars,
      ItemStack originalShikai,
      ItemStack bankaiStack,
      boolean usingKatana,
      int orig
   ) {
      // Rejects null inputs and the client side; every later step relies on having a ServerLevel.
      if (player != null && vars != null && !player.level().isClientSide() && player.level() instanceof ServerLevel level) {
         long now = level.getGameTime();
         // The toggle debounce reads its key literally; it matches NBT_LAST_TOGGLE_TICK.
         long last = player.getPersistentData().getLongOr("bc_zang_last_toggle_tick", 0L);
         if (now - last < TOGGLE_DEBOUNCE_TICKS) {
            return false;
         } else {
            // The timestamp is written before the state and meter checks, so even a rejected press
            // restarts the 5-tick window.
            player.getPersistentData().putLong("bc_zang_last_toggle_tick", now);
            // Any leftover flag or stored Shikai blocks a new start, so a release cannot stack on
            // one that is running or still being torn down.
            if (hasAnyState(player)) {
               actionBar(player, "Tensa Zangetsu is already in motion.");
               return false;
            } else {
               int meter = (int)Math.round(vars.ModeMeter);
               if (meter < REQUIRED_MODE_METER) {
                  actionBar(player, "Bankai meter too low: " + meter + "/500.");
                  return false;
               } else if (bankaiStack != null && !bankaiStack.isEmpty()) {
                  // The Shikai is stored before any flag is set, so hasAnyState sees the stored
                  // key and a later clearRuntimeState can hand it back.
                  int drawSlot = safeDrawSlot(player, orig);
                  storeShikaiWeapon(player, originalShikai, usingKatana, drawSlot);
                  CompoundTag data = player.getPersistentData();
                  data.putBoolean("bc_zang_bankai_cutscene", true);
                  data.putBoolean("bc_zang_bankai_freeze", true);
                  data.putBoolean("bc_block_all_moves", true);
                  // Leftover timer keys from an earlier mode are wiped so completeCutscene starts
                  // from fresh values.
                  data.remove("bc_zang_bankai_active");
                  data.remove("bc_zang_bankai_ticks_left");
                  data.remove("bc_zang_bankai_next_hp_loss");
                  data.remove("bc_zang_bankai_last_drain_tick");
                  data.remove("bc_zang_bankai_last_mode_tick");
                  // Anchor read by tickCutsceneFreeze every tick to snap the player back to this
                  // spot, mid-air included.
                  data.putDouble("bc_zang_bankai_anchor_x", player.getX());
                  data.putDouble("bc_zang_bankai_anchor_y", player.getY());
                  data.putDouble("bc_zang_bankai_anchor_z", player.getZ());
                  // No gravity and invulnerability are reapplied each tick by tickCutsceneFreeze
                  // and lifted by completeCutscene or clearRuntimeState.
                  player.setNoGravity(true);
                  player.setInvulnerable(true);
                  vars.BattleMode = true;
                  if (usingKatana) {
                     vars.WeaponSheathed = false;
                  }

                  vars.syncPlayerVariables(player);
                  freezeNearby(level, player, STUN_RADIUS, CUTSCENE_TOTAL_TICKS);
                  BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "katana_zangetsu_bankai", CUTSCENE_TOTAL_TICKS, false, 1.0F);
                  float yaw = player.getYRot();
                  player.setYBodyRot(yaw);
                  player.setYHeadRot(yaw);
                  // The cue carries the start tick, which onStartTracking compares against
                  // CUTSCENE_TOTAL_TICKS to decide whether a replay still makes sense.
                  ZangetsuBankaiPayload release = ZangetsuBankaiPayload.start(player.getId(), now, player.position(), yaw);
                  RELEASES.put(player.getUUID(), release);
                  PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, release, new CustomPacketPayload[0]);
                  // The dissolve starts from the Shikai just written to NBT, read back through the
                  // codec; if nothing was stored it starts from an empty stack.
                  ZanpakutoStageDissolve.broadcast(player, getStoredShikai(player), bankaiStack.copy(), DISSOLVE_AT_TICK, DISSOLVE_TICKS);
                  // Both scheduled tasks find the player again by UUID through
                  // pendingCutscenePlayer, so they do nothing if the cutscene was cleared or the
                  // player died or left the level in the meantime.
                  scheduleWeaponSwap(level, player.getUUID(), bankaiStack.copy(), usingKatana, drawSlot);
                  KendoScheduler.runLater(level, CUTSCENE_TOTAL_TICKS, () -> completeCutscene(level, player.getUUID()));
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   public static boolean isActive(ServerPlayer player) {
      // Holding the Bankai Zangetsu item counts as active even when the NBT flag is absent.
      return player != null && (player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false) || ZangetsuUtils.isHoldingBankaiZangetsu(player));
   }

   /**
    * Covers the cutscene, the freeze, the lasting mode and a Shikai still stored; a null player
    * has no state.
    */
   public static boolean hasAnyState(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         CompoundTag data = player.getPersistentData();
         return data.getBooleanOr("bc_zang_bankai_active", false)
            || data.getBooleanOr("bc_zang_bankai_cutscene", false)
            || data.getBooleanOr("bc_zang_bankai_freeze", false)
            || data.getBooleanOr("bc_block_all_moves", false)
            || data.contains("bc_zang_bankai_stored_shikai");
      }
   }

   /**
    * True writes only the flag, with no timer keys, so tickModeTimer falls back to
    * MODE_TOTAL_TICKS and starts its clock on the next tick; false clears everything but discards
    * the stored Shikai instead of giving it back.
    */
   public static void setActive(ServerPlayer player, boolean active) {
      if (player != null) {
         if (active) {
            player.getPersistentData().putBoolean("bc_zang_bankai_active", true);
         } else {
            clearRuntimeState(player, false);
         }
      }
   }

   /**
    * Unlike hasAnyState it ignores the lasting active flag, so moves are blocked only during the
    * cutscene.
    */
   public static boolean isMovesBlocked(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         CompoundTag data = player.getPersistentData();
         return data.getBooleanOr("bc_block_all_moves", false)
            || data.getBooleanOr("bc_zang_bankai_cutscene", false)
            || data.getBooleanOr("bc_zang_bankai_freeze", false);
      }
   }

   /**
    * Teardown that gives the stored Shikai back to the player.
    */
   public static void deactivate(ServerPlayer player) {
      clearRuntimeState(player, true);
   }

   /**
    * Removes the haste at once instead of waiting for the next tick, then clears the rest and
    * discards the stored Shikai.
    */
   public static void clearRuntimeState(ServerPlayer player) {
      if (player != null) {
         hyperSpeed(player, false);
      }
      clearRuntimeState(player, false);
   }

   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
      // Hyper speed follows the active flag and is removed as soon as the mode ends.
      hyperSpeed(player, player.isAlive() && player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false));
      // The cutscene branch wins, so while either cutscene flag is set the player is pinned and no
      // timer or drain runs.
      if (isCutsceneActive(player)) {
         tickCutsceneFreeze(player);
      } else if (player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false)) {
         if (!(player.level() instanceof ServerLevel level)) {
            return;
         }

         BleachcraftModVariables.PlayerVariables vars = getVars(player);
         if (vars != null && player.isAlive()) {
            // Both checks run every tick even if the first already reports a cutoff; endMode is
            // then called once.
            boolean spCutoff = TransformationModeService.drainModeMeterPerSecond(player, "bc_zang_bankai_last_drain_tick");
            boolean timeCutoff = tickModeTimer(level, player);
            if (spCutoff || timeCutoff) {
               endMode(player);
            }
         } else {
            // Missing variables or a dead player end the mode with the Shikai restored and no
            // action-bar message.
            clearRuntimeState(player, true);
         }
      }
   }

   /**
    * Logout, respawn and dimension change each end any release or mode and give the stored Shikai
    * back, so no flag carries into a new session, life or level.
    */
   public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         clearRuntimeState(player, true);
      }
   }

   public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         clearRuntimeState(player, true);
      }
   }

   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         clearRuntimeState(player, true);
      }
   }

   public static void onStartTracking(PlayerEvent.StartTracking event) {
      // Re-sends an in-progress release cue to a player who starts tracking the
      // caster mid-cutscene, so late joiners still see it.
      if (!(event.getEntity() instanceof ServerPlayer observer)) return;
      // Player subjects are looked up in RELEASES and expired here on demand; other entities are
      // looked up in NPC_RELEASES.
      if (event.getTarget() instanceof ServerPlayer subject) {
         ZangetsuBankaiPayload release = RELEASES.get(subject.getUUID());
         if (release == null) return;
         // Drops a cue whose cutscene flags are gone or whose 132 ticks have passed; the
         // two-argument remove leaves a newer cue for the same player in place.
         if (!isCutsceneActive(subject)
            || subject.level().getGameTime() - release.tick() >= CUTSCENE_TOTAL_TICKS) {
            RELEASES.remove(subject.getUUID(), release);
            return;
         }
         PacketDistributor.sendToPlayer(observer, release, new CustomPacketPayload[0]);
         return;
      }
      NpcRelease npc = NPC_RELEASES.get(event.getTarget().getUUID());
      // NPC entries are not removed here; tickNpcs ends them.
      if (npc != null && npc.level.getGameTime() - npc.start < CUTSCENE_TOTAL_TICKS) {
         PacketDistributor.sendToPlayer(observer, npc.cue, new CustomPacketPayload[0]);
      }
   }

   /**
    * Runs CUTSCENE_TOTAL_TICKS after the start and turns the cutscene into the lasting mode with
    * fresh timers.
    */
   private static void completeCutscene(ServerLevel level, UUID playerId) {
      ServerPlayer player = pendingCutscenePlayer(level, playerId);
      if (player != null) {
         BleachcraftModVariables.PlayerVariables vars = getVars(player);
         if (vars == null) {
            clearRuntimeState(player, true);
         } else {
            CompoundTag data = player.getPersistentData();
            // Dropping the cue stops further replays to new observers.
            RELEASES.remove(player.getUUID());
            data.remove("bc_zang_bankai_cutscene");
            data.remove("bc_zang_bankai_freeze");
            data.remove("bc_block_all_moves");
            data.remove("bc_zang_bankai_anchor_x");
            data.remove("bc_zang_bankai_anchor_y");
            data.remove("bc_zang_bankai_anchor_z");
            data.putBoolean("bc_zang_bankai_active", true);
            // Ticks left starts at 12000 and the first self-damage is due at 10800, that is 1200
            // ticks or one minute into the mode.
            data.putInt("bc_zang_bankai_ticks_left", MODE_TOTAL_TICKS);
            data.putInt("bc_zang_bankai_next_hp_loss", 10800);
            // Both clocks start now, so the first drain and timer step wait a full second instead
            // of charging the cutscene time.
            data.putLong("bc_zang_bankai_last_drain_tick", level.getGameTime());
            data.putLong("bc_zang_bankai_last_mode_tick", level.getGameTime());
            player.setNoGravity(false);
            player.setInvulnerable(false);
            vars.BattleMode = true;
            // Reads back the draw state recorded when the Shikai was stored.
            if (data.getBooleanOr("bc_zang_bankai_was_drawn", false)) {
               vars.WeaponSheathed = false;
            }

            vars.syncPlayerVariables(player);
            // Shared mode-activation rewards for the Bankai mode type.
            TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
         }
      }
   }

   /**
    * Returns true once mode time has run out. Time is charged in whole seconds: with last at 1000
    * and now at 1050, elapsed is 50, seconds is 2, 40 ticks come off ticks_left and last moves to
    * 1040, so the leftover 10 ticks count toward the next step.
    */
   private static boolean tickModeTimer(ServerLevel level, ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      long now = level.getGameTime();
      long last = data.getLongOr("bc_zang_bankai_last_mode_tick", 0L);
      // A zero or missing clock counts as unset; it is started now and no time is charged this
      // tick.
      if (last <= 0L) {
         data.putLong("bc_zang_bankai_last_mode_tick", now);
         return false;
      } else {
         long elapsed = now - last;
         if (elapsed < 20L) {
            return false;
         } else {
            // Elapsed is at least 20 here, so the floor of 1 second never changes the result.
            int seconds = (int)Math.max(1L, elapsed / 20L);
            int remaining = Math.max(0, data.getIntOr("bc_zang_bankai_ticks_left", MODE_TOTAL_TICKS) - seconds * 20);
            data.putInt("bc_zang_bankai_ticks_left", remaining);
            data.putLong("bc_zang_bankai_last_mode_tick", last + seconds * 20L);
            int next = data.getIntOr("bc_zang_bankai_next_hp_loss", 10800);

            // A loop rather than one check, so a large catch-up step charges every threshold it
            // passed: remaining falling from 9700 to 8300 passes 9600 and 8400, gives two hits and
            // leaves next at 7200. It stops once next reaches 0, so no hit lands at remaining 0.
            while (remaining <= next && next > 0) {
               // Magic damage from the level's own damage sources; 5.0 health is two and a half
               // hearts.
               player.hurtServer(level, level.damageSources().magic(), MODE_SELF_DAMAGE);
               next -= MODE_SELF_DAMAGE_EVERY;
            }

            data.putInt("bc_zang_bankai_next_hp_loss", Math.max(0, next));
            return remaining <= 0;
         }
      }
   }

   /**
    * Called when the meter or timer runs out: clears the mode, restores the Shikai and tells the
    * player.
    */
   private static void endMode(ServerPlayer player) {
      clearRuntimeState(player, true);
      actionBar(player, "Tensa Zangetsu faded.");
   }

   /**
    * hadState is read before any key is removed, so variables are synced only for a player that
    * had something to clear. restoreStoredWeapon chooses between giving the Shikai back and
    * discarding it; the stored keys are removed either way.
    */
   private static void clearRuntimeState(ServerPlayer player, boolean restoreStoredWeapon) {
      if (player != null) {
         CompoundTag data = player.getPersistentData();
         boolean hadState = hasAnyState(player);
         // The cancel cue and dissolve cancel go out only when a cutscene is interrupted; ending
         // the lasting mode sends neither.
         if (data.getBooleanOr("bc_zang_bankai_cutscene", false)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ZangetsuBankaiPayload.cancel(player.getId()), new CustomPacketPayload[0]);
            ZanpakutoStageDissolve.cancel(player);
         }

         RELEASES.remove(player.getUUID());
         data.remove("bc_zang_bankai_active");
         data.remove("bc_zang_bankai_ticks_left");
         data.remove("bc_zang_bankai_next_hp_loss");
         data.remove("bc_zang_bankai_cutscene");
         data.remove("bc_zang_bankai_freeze");
         data.remove("bc_block_all_moves");
         data.remove("bc_zang_bankai_last_drain_tick");
         data.remove("bc_zang_bankai_last_mode_tick");
         data.remove("bc_zang_bankai_anchor_x");
         data.remove("bc_zang_bankai_anchor_y");
         data.remove("bc_zang_bankai_anchor_z");
         player.setNoGravity(false);
         player.setInvulnerable(false);
         // Drop any mode-passive stats.
         TransformationModeService.clearModeStats(player);
         if (restoreStoredWeapon) {
            restoreStoredShikai(player);
         } else {
            clearStoredShikai(player);
         }

         BleachcraftModVariables.PlayerVariables vars = getVars(player);
         if (vars != null && hadState) {
            vars.syncPlayerVariables(player);
         }
      }
   }

   // Tensa Zangetsu haste: a transient +30% total multiplier on movement speed,
   // removed as soon as the mode ends.
   private static final Identifier HYPER_SPEED_ID = Identifier.fromNamespaceAndPath("bleachcraft", "tensa_zangetsu_hyper_speed");
   /**
    * ADD_MULTIPLIED_TOTAL multiplies the final value by 1.3 after the other modifiers, so a
    * movement speed of 0.1 becomes 0.13.
    */
   private static final AttributeModifier HYPER_SPEED = new AttributeModifier(HYPER_SPEED_ID, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

   /**
    * Checks for the id first so it can be called every tick: it adds the modifier only when it is
    * missing and removes it only when present, and an entity with no movement speed attribute is
    * left alone.
    */
   private static void hyperSpeed(LivingEntity living, boolean grant) {
      AttributeInstance attr = living.getAttribute(Attributes.MOVEMENT_SPEED);
      if (attr != null) {
         boolean has = attr.hasModifier(HYPER_SPEED_ID);
         if (grant && !has) {
            attr.addTransientModifier(HYPER_SPEED);
         } else if (!grant && has) {
            attr.removeModifier(HYPER_SPEED_ID);
         }
      }
   }

   // ── NPC release (non-player casters) ────────────────────────────────────
   // Mirrors the player path above for any non-player caster, driven off
   // in-memory state instead of persistent NBT.

   private static final double NPC_CUE_RANGE = 160.0;
   // CombatControl HARD_CC source applied to the entities an NPC release freezes.
   private static final String NPC_FREEZE_SOURCE = "zangetsu_bankai";

   // Runtime state of one NPC's in-progress release.
   private static final class NpcRelease {
      final LivingEntity caster;
      final ServerLevel level;
      final ZangetsuBankaiPayload cue;
      /**
       * Entities frozen at start; tickNpcRelease pins them each tick and an early end lifts their
       * HARD_CC.
       */
      final List<LivingEntity> frozen = new ArrayList<>();
      final Vec3 anchor;
      final long start;
      /**
       * Game tick when the HARD_CC applied in freezeNearby runs out; set there and compared
       * against each entity's control time before lifting it.
       */
      long frozenUntil;
      /**
       * Set once the weapon swap has run, so the main hand is replaced a single time.
       */
      boolean swapped;

      /**
       * The anchor comes from the caster's position at construction, and start reuses the cue's
       * tick so replay and timing agree.
       */
      NpcRelease(LivingEntity caster, ServerLevel level, ZangetsuBankaiPayload cue) {
         this.caster = caster;
         this.level = level;
         this.cue = cue;
         this.anchor = caster.position();
         this.start = cue.tick();
      }
   }
   /**
    * Release state per mob UUID; an entry lives from startNpcRelease until endNpcRelease.
    */
   private static final Map<UUID, NpcRelease> NPC_RELEASES = new HashMap<>();
   // NPCs whose Zangetsu Bankai release completed; their hyper speed is dropped
   // as soon as the Bankai weapon is gone.
   private static final Map<UUID, LivingEntity> NPC_SPEED = new HashMap<>();

   /** Plays the Bankai release cue on a mob. The weapon swap and the end of the
       cutscene are then driven by {@link #tickNpcs()}. Returns false without
       touching anything if the mob is already releasing, already holds the Bankai
       weapon, or has a move in progress. */
   public static boolean startNpcRelease(LivingEntity caster) {
      // Players are refused here; they go through startBankaiCutscene and its NBT state.
      if (caster == null || caster instanceof ServerPlayer) return false;
      if (!(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
      if (NPC_RELEASES.containsKey(caster.getUUID())) return false;
      // Refuse up front if it already wields Bankai or has a move in progress.
      if (ZangetsuUtils.isZangetsuBankaiWeapon(caster.getMainHandItem())
         || ZangetsuMovesServer.moveActive(caster)) {
         return false;
      }
      long now = level.getGameTime();
      float yaw = caster.getYRot();
      caster.setYBodyRot(yaw);
      caster.setYHeadRot(yaw);
      // Stop the caster here; tickNpcRelease keeps it pinned to this anchor.
      caster.setDeltaMovement(Vec3.ZERO);
      // hurtMarked makes the server send the zeroed velocity to clients.
      caster.hurtMarked = true;
      ZangetsuBankaiPayload cue = ZangetsuBankaiPayload.start(caster.getId(), now, caster.position(), yaw);
      NpcRelease release = new NpcRelease(caster, level, cue);
      // Registered before the clip, cue and freeze go out, so absorbNpcHit and npcReleasing see
      // the release at once.
      NPC_RELEASES.put(caster.getUUID(), release);
      KendoCaster.playClip(caster, CLIP, CUTSCENE_TOTAL_TICKS);
      // Hold the mob's facing for the whole cutscene.
      if (caster instanceof KendoCaster.Npc npcPlaybook) {
         npcPlaybook.holdKendoFacing(yaw, CUTSCENE_TOTAL_TICKS);
      }
      // Sent only to trackers; a mob has no client of its own to receive it.
      PacketDistributor.sendToPlayersTrackingEntity(caster, cue, new CustomPacketPayload[0]);
      freezeNearby(level, release);
      // The held weapon dissolves into Bankai, matching the player path.
      ZanpakutoStageDissolve.broadcast(
         caster,
         caster.getMainHandItem().copy(),
         new ItemStack((ItemLike)BleachItems.BANKAI_ZANGETSU.get()),
         DISSOLVE_AT_TICK,
         DISSOLVE_TICKS
      );
      return true;
   }

   /** Cancels incoming damage to a mob while its release is in progress, unless
       the damage bypasses invulnerability. */
   static boolean absorbNpcHit(LivingIncomingDamageEvent event) {
      // The empty check keeps the common case cheap; comparing the stored caster with the hit
      // entity makes sure the entry belongs to this exact object, not just its UUID.
      if (NPC_RELEASES.isEmpty() || event == null) return false;
      NpcRelease release = NPC_RELEASES.get(event.getEntity().getUUID());
      if (release != null && release.caster == event.getEntity()
         && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
         event.setCanceled(true);
         return true;
      }
      return false;
   }

   /** True while a bankai release is in progress for this mob. */
   public static boolean npcReleasing(LivingEntity caster) {
      return caster != null && NPC_RELEASES.containsKey(caster.getUUID());
   }

   /** Full server cleanup for an NPC — drop its release runtime and speed and END
       the client cutscene. Safe no-op for a mob with none. */
   public static void clearNpc(LivingEntity caster) {
      // Players are ignored. A release ended here counts as abandoned, so frozen entities are let
      // go and a cancel cue goes out.
      if (caster == null || caster instanceof ServerPlayer) return;
      NpcRelease release = NPC_RELEASES.get(caster.getUUID());
      if (release != null) endNpcRelease(release, false);
      NPC_SPEED.remove(caster.getUUID());
      hyperSpeed(caster, false);
   }

   /** Ticked every server tick: hold each live release's body anchor and swap the
       weapon at {@link #WEAPON_SWAP_TICK}, then expire the cutscene at
       {@link #CUTSCENE_TOTAL_TICKS}. Hyper speed is dropped once the Bankai weapon
       is gone or the mob dies / is removed. */
   static void tickNpcs() {
      if (!NPC_RELEASES.isEmpty()) {
         // Iterates a copy because tickNpcRelease can remove entries through endNpcRelease.
         for (NpcRelease r : List.copyOf(NPC_RELEASES.values())) tickNpcRelease(r);
      }
      // Drop the haste from mobs that lost the Bankai weapon, died or were removed.
      if (!NPC_SPEED.isEmpty()) {
         // removeIf on the values view also removes the map entry; the haste is stripped before
         // the entry goes.
         NPC_SPEED.values().removeIf(npc -> {
            boolean keep = npc.isAlive() && !npc.isRemoved()
               && ZangetsuUtils.isZangetsuBankaiWeapon(npc.getMainHandItem());
            if (!keep) hyperSpeed(npc, false);
            return !keep;
         });
      }
   }

   private static void tickNpcRelease(NpcRelease r) {
      LivingEntity c = r.caster;
      // A caster that changed level is treated like a dead or unloaded one and the release is
      // abandoned.
      if (!c.isAlive() || c.isRemoved() || c.level() != r.level) {
         endNpcRelease(r, false); // died / unloaded
         return;
      }
      long elapsed = r.level.getGameTime() - r.start;
      // Lock the caster in place: velocity zeroed and position snapped back to the anchor.
      c.setDeltaMovement(Vec3.ZERO);
      c.resetFallDistance();
      c.hurtMarked = true;
      // 0.01 is a squared distance, so the caster is snapped back once it drifts more than 0.1
      // blocks.
      if (c.distanceToSqr(r.anchor) > 0.01) {
         c.setPos(r.anchor.x, r.anchor.y, r.anchor.z);
      }
      // Pin each frozen entity too, so existing velocity and falling don't carry it.
      for (LivingEntity f : r.frozen) {
         if (f.isAlive() && f.level() == r.level) {
            f.setDeltaMovement(Vec3.ZERO);
            f.fallDistance = 0;
            f.hurtMarked = true;
         }
      }
      // Swap the held stack to the Bankai item at the swap tick.
      if (!r.swapped && elapsed >= WEAPON_SWAP_TICK) {
         r.swapped = true;
         c.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack((ItemLike)BleachItems.BANKAI_ZANGETSU.get()));
      }
      // Can run on the same pass as the swap when elapsed jumps past both ticks; a completed
      // release grants the lasting haste.
      if (elapsed >= CUTSCENE_TOTAL_TICKS) endNpcRelease(r, true);
   }

   /** Tear a release down. {@code completed} promotes it to the lasting hyper-
       speed haste; otherwise the client cutscene is abandoned (death / unload). */
   private static void endNpcRelease(NpcRelease r, boolean completed) {
      LivingEntity c = r.caster;
      // The two-argument remove leaves a newer release under the same UUID untouched.
      NPC_RELEASES.remove(c.getUUID(), r);
      if (completed) {
         // A completed release leaves the HARD_CC on frozen entities to run out by itself.
         hyperSpeed(c, true);
         NPC_SPEED.put(c.getUUID(), c);
      } else {
         // Lift the hard CC off frozen entities, but only where it does not
         // outlast this release's own freeze.
         for (LivingEntity f : r.frozen) {
            // With frozenUntil at 5132, a HARD_CC lasting to 5132 or earlier is lifted, while one
            // set by another source to 5200 stays.
            if (f.isAlive()
               && CombatControlService.getControlUntil(f, CombatControlType.HARD_CC) <= r.frozenUntil) {
               CombatControlService.clearType(f, CombatControlType.HARD_CC);
            }
         }
         ZangetsuBankaiPayload cancel = ZangetsuBankaiPayload.cancel(c.getId());
         // A removed caster has no trackers, so the cancel goes to every player within 160 blocks
         // of the anchor instead.
         if (c.isRemoved()) {
            PacketDistributor.sendToPlayersNear(
               r.level, null, r.anchor.x, r.anchor.y, r.anchor.z, NPC_CUE_RANGE, cancel, new CustomPacketPayload[0]
            );
         } else {
            PacketDistributor.sendToPlayersTrackingEntity(c, cancel, new CustomPacketPayload[0]);
            ZanpakutoStageDissolve.cancel(c);
            // Release the facing hold.
            if (c instanceof KendoCaster.Npc kendo) {
               // A hold of 0 ticks ends the facing lock set at start.
               kendo.holdKendoFacing(c.getYRot(), 0);
            }
         }
      }
   }

   /** Freeze other living entities the caster may hit within {@link #STUN_RADIUS}
       blocks for the full cutscene with one {@code HARD_CC} of
       {@link #CUTSCENE_TOTAL_TICKS}. Each frozen entity is also pinned every tick
       by tickNpcRelease. */
   private static void freezeNearby(ServerLevel level, NpcRelease r) {
      LivingEntity caster = r.caster;
      // Assumes each HARD_CC applied below lasts exactly CUTSCENE_TOTAL_TICKS from now.
      r.frozenUntil = level.getGameTime() + CUTSCENE_TOTAL_TICKS;
      net.minecraft.world.phys.AABB box = caster.getBoundingBox().inflate(STUN_RADIUS);
      // Only entities the caster may hit are frozen, unlike the player freeze, which takes every
      // other living non-spectator in range.
      for (LivingEntity e : CombatGeometry.livingEntities(
         level, caster, box,
         t -> t != caster && t.isAlive()
            && !t.isSpectator() && net.mcreator.bleachcraft.ability.kendo.KendoCaster.mayHit(caster, t)
      )) {
         CombatControlRequest request = CombatControlRequest.hardCc(CUTSCENE_TOTAL_TICKS)
            .source(NPC_FREEZE_SOURCE).build();
         CombatControlService.apply(caster, e, request);
         r.frozen.add(e);
      }
   }

   /**
    * Either flag counts; completeCutscene and clearRuntimeState drop both.
    */
   private static boolean isCutsceneActive(ServerPlayer player) {
      return player != null && (player.getPersistentData().getBooleanOr("bc_zang_bankai_cutscene", false) || player.getPersistentData().getBooleanOr("bc_zang_bankai_freeze", false));
   }

   private static void tickCutsceneFreeze(ServerPlayer player) {
      // Pin the caster to the exact position, including mid-air height, captured
      // at activation.
      if (player.level() instanceof ServerLevel level) {
         CompoundTag data = player.getPersistentData();
         // With no anchor stored, each coordinate falls back to the current position, so no
         // teleport happens.
         double x = data.getDoubleOr("bc_zang_bankai_anchor_x", player.getX());
         double y = data.getDoubleOr("bc_zang_bankai_anchor_y", player.getY());
         double z = data.getDoubleOr("bc_zang_bankai_anchor_z", player.getZ());
         // Reapplied every tick, so a change made elsewhere lasts at most one tick.
         player.setNoGravity(true);
         player.setInvulnerable(true);
         player.setDeltaMovement(Vec3.ZERO);
         player.fallDistance = 0.0F;
         player.hurtMarked = true;
         if (player.distanceToSqr(x, y, z) > 0.01) {
            // An empty relative set means absolute coordinates, and the current rotation is kept;
            // velocity is zeroed again after the move.
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
         }
      }
   }

   /**
    * Schedules a velocity reset every 2 ticks: with 132 ticks that is ticks 0, 2 … 130, 66 tasks
    * per entity. The entity list is taken once, so mobs that enter later are not held, and no
    * CombatControl is applied.
    */
   private static void freezeNearby(ServerLevel level, ServerPlayer source, int radius, int durationTicks) {
      // Keep other living entities in place for the cutscene so the animation
      // reads cleanly; the source player stays free.
      AABB box = source.getBoundingBox().inflate(radius);
      for (LivingEntity entity : CombatGeometry.livingEntities(level, source, box, e -> e != source && e.isAlive() && !e.isSpectator())) {
         for (int tick = 0; tick < durationTicks; tick += 2) {
            KendoScheduler.runLater(level, tick, () -> {
               if (entity.isAlive() && entity.level() == level) {
                  entity.setDeltaMovement(Vec3.ZERO);
                  entity.fallDistance = 0.0F;
                  entity.hurtMarked = true;
               }
            });
         }
      }
   }

   /**
    * Runs at WEAPON_SWAP_TICK with the stack copied by the caller; orig is the draw slot already
    * clamped by safeDrawSlot.
    */
   private static void scheduleWeaponSwap(ServerLevel level, UUID playerId, ItemStack bankaiStack, boolean usingKatana, int orig) {
      KendoScheduler.runLater(level, WEAPON_SWAP_TICK, () -> {
         ServerPlayer player = pendingCutscenePlayer(level, playerId);
         if (player != null && !bankaiStack.isEmpty()) {
            replaceWeapon(player, getVars(player), bankaiStack, usingKatana, orig);
         }
      });
   }

   /**
    * Gate for every scheduled step: returns the player only if online, in this level, alive, still
    * in the cutscene and not yet active, so tasks from a cleared or finished cutscene do nothing.
    */
   private static ServerPlayer pendingCutscenePlayer(ServerLevel level, UUID playerId) {
      if (level != null && playerId != null) {
         ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
         if (player != null && player.level() == level && player.isAlive()) {
            return isCutsceneActive(player) && !player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false) ? player : null;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Picks the stack to keep in order: the given Shikai, then the drawn weapon, then the inventory
    * weapon slot. If all are empty no stack key is written, but the draw flag and slot are still
    * recorded.
    */
   private static void storeShikaiWeapon(ServerPlayer player, ItemStack originalShikai, boolean usingKatana, int orig) {
      ItemStack stored = originalShikai == null ? ItemStack.EMPTY : originalShikai.copy();
      if (stored.isEmpty() && WeaponDrawStateManager.isDrawn(player.getUUID())) {
         stored = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
      }

      if (stored.isEmpty()) {
         stored = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
      }

      if (!stored.isEmpty()) {
         player.getPersistentData().put("bc_zang_bankai_stored_shikai", stackToTag(player.registryAccess(), stored));
      }

      player.getPersistentData().putBoolean("bc_zang_bankai_was_drawn", usingKatana);
      player.getPersistentData().putInt("bc_zang_bankai_draw_slot", safeDrawSlot(player, orig));
   }

   private static void restoreStoredShikai(ServerPlayer player) {
      ItemStack stored = getStoredShikai(player);
      boolean wasDrawn = player.getPersistentData().getBooleanOr("bc_zang_bankai_was_drawn", false);
      // The saved slot falls back to the selected slot and is clamped again.
      int drawSlot = safeDrawSlot(player, player.getPersistentData().getIntOr("bc_zang_bankai_draw_slot", player.getInventory().getSelectedSlot()));
      if (!stored.isEmpty()) {
         // Dissolve the current weapon back into the stored Shikai before swapping,
         // unless it already is the stored item.
         ItemStack currentHeld = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
         if (!currentHeld.isEmpty() && !ItemStack.isSameItemSameComponents(currentHeld, stored)) {
            ZanpakutoStageDissolve.broadcast(player, currentHeld, stored);
         }
         replaceWeapon(player, getVars(player), stored, wasDrawn, drawSlot);
      } else if (!wasDrawn && player.getPersistentData().contains("bc_zang_bankai_was_drawn")) {
         WeaponDrawStateManager.setSheathed(player.getUUID());
      }

      // The stored keys are removed whether or not anything was restored.
      clearStoredShikai(player);
   }

   private static void clearStoredShikai(ServerPlayer player) {
      if (player != null) {
         player.getPersistentData().remove("bc_zang_bankai_stored_shikai");
         player.getPersistentData().remove("bc_zang_bankai_was_drawn");
         player.getPersistentData().remove("bc_zang_bankai_draw_slot");
      }
   }

   /**
    * Returns EMPTY when the key is absent or the tag fails to decode.
    */
   private static ItemStack getStoredShikai(ServerPlayer player) {
      return player != null && player.getPersistentData().contains("bc_zang_bankai_stored_shikai")
         ? stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty("bc_zang_bankai_stored_shikai"))
         : ItemStack.EMPTY;
   }

   /**
    * Writes the stack into the mod's weapon slot and saves it, sets drawn or sheathed to match
    * usingKatana, syncs the variables when present and pushes the inventory and weapon slot to
    * clients; a null or empty stack does nothing.
    */
   private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, ItemStack stack, boolean usingKatana, int orig) {
      if (player != null && stack != null && !stack.isEmpty()) {
         BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
         data.setWeaponSlot(stack.copy());
         BleachInventoryStorage.save(player, data);
         if (usingKatana) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), stack.copy(), safeDrawSlot(player, orig));
            if (vars != null) {
               vars.WeaponSheathed = false;
            }
         } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (vars != null) {
               vars.WeaponSheathed = true;
            }
         }

         if (vars != null) {
            vars.syncPlayerVariables(player);
         }

         player.getInventory().setChanged();
         player.containerMenu.broadcastChanges();
         BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
      }
   }

   /**
    * Hotbar slots 0 to 8 pass; anything else, such as -1, falls back to the selected slot, or to 0
    * with no player.
    */
   private static int safeDrawSlot(ServerPlayer player, int orig) {
      return orig >= 0 && orig <= 8 ? orig : (player == null ? 0 : player.getInventory().getSelectedSlot());
   }

   /**
    * Encodes with the registry context so item components resolve; a failed or non-compound result
    * gives an empty tag, which stackFromTag reads back as EMPTY.
    */
   private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
      if (stack != null && !stack.isEmpty() && registries != null) {
         DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
         Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
         return encoded instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
      } else {
         return new CompoundTag();
      }
   }

   /**
    * An empty tag, missing registries or a parse error all give EMPTY.
    */
   private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
      if (tag != null && !tag.isEmpty() && registries != null) {
         DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
         return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
      } else {
         return ItemStack.EMPTY;
      }
   }

   /**
    * The true flag shows the message above the hotbar instead of in chat.
    */
   private static void actionBar(ServerPlayer player, String message) {
      if (player != null && message != null && !message.isEmpty()) {
         player.sendSystemMessage(Component.literal(message), true);
      }
   }

   private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
      return player == null ? null : BleachcraftModVariables.get(player);
   }
}
