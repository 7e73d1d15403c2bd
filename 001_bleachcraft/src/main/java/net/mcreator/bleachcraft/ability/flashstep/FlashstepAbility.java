/*
 * Server-side teleport dash shared by Flashstep, Sonido and Hirenkyaku. start validates the
 * player, asks FlashstepBlitzPath for a clear destination, teleports, spends rei, records stats
 * and quests, and sends a payload describing the move. State lives in the player's persistent NBT,
 * so tick must run once per server tick to count the cooldown and active window down and to drop
 * the per-tick Speed Blitz keys. resetState wipes every key and restores gravity, and the logout,
 * dimension-change and respawn handlers call it.
 */
package net.mcreator.bleachcraft.ability.flashstep;

import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.deathdealing.EnhancedHirenkyaku;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class FlashstepAbility {

    private static final int COOLDOWN_TICKS = 30 * 2;
    /**
     * Checked with hasRei before any movement but spent only after a successful dash, so a
     * rejected or failed dash costs nothing.
     */
    private static final double REI_COST = 10.0;

    /**
     * Remaining ticks of the current dash; while positive, start refuses a new one.
     */
    private static final String NBT_ACTIVE_TICKS = "bc_flashstep_ticks";
    /**
     * Counts down by one per tick and is removed at zero; an absent key reads as 0, meaning ready.
     */
    public static final String NBT_COOLDOWN = "bc_flashstep_cd";

    private static final String NBT_SPEED_SCALE = "bc_flashstep_speed_scale";

    private static final String NBT_DID_END_HIT = "bc_flashstep_did_end";

    // Speed Blitz token/dash keys; cleared every tick.
    private static final String NBT_SPEED_BLITZ_TOKEN = "bc_speed_blitz_token";
    private static final String NBT_TOKEN_DASH_TICKS = "bc_speed_blitz_dash_ticks";
    private static final String NBT_TOKEN_DASH_DIR = "bc_speed_blitz_dash_dir";

    private static final String NBT_DASH_DIR = "bc_flashstep_dir";

    // Legacy Hirenkyaku keys; cleared on use and on reset.
    private static final String NBT_LEGACY_HIRENKYAKU_ACTIVE = "bc_hirenkyaku_ticks";
    private static final String NBT_LEGACY_HIRENKYAKU_CD = "bc_hirenkyaku_cd";
    private static final String NBT_LEGACY_HIRENKYAKU_DJUMP = "bc_hirenkyaku_djump";
    private static final String NBT_LEGACY_HIRENKYAKU_FLOAT = "bc_hirenkyaku_float";
    private static final String NBT_LEGACY_HIRENKYAKU_WAS_GROUND = "bc_hirenkyaku_was_ground";
    private static final String NBT_LEGACY_HIRENKYAKU_SPEED = "bc_hirenkyaku_speed";
    private static final String NBT_LEGACY_HIRENKYAKU_FLOAT_Y = "bc_hirenkyaku_float_y";
    private static final String NBT_LEGACY_HIRENKYAKU_PREV_X = "bc_hirenkyaku_prev_x";
    private static final String NBT_LEGACY_HIRENKYAKU_PREV_Z = "bc_hirenkyaku_prev_z";

    private FlashstepAbility() {
    }

    public static int getCooldownTicks(ServerPlayer player) {
        if (player == null) return 0;
        CompoundTag data = player.getPersistentData();
        return getInt(data, NBT_COOLDOWN);
    }

    public static boolean tryUse(ServerPlayer player) {
        return tryUse(player, (byte) 0);
    }

    public static boolean tryUse(ServerPlayer player, byte directionId) {
        return start(player, directionId);
    }

    /**
     * Speed Blitz keys are removed unconditionally each call. Both counters then go through
     * putOrRemoveInt, so a cooldown of 1 is deleted this tick rather than stored as 0. An absent
     * active key reads as 0, becomes -1 and stays absent.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.remove(NBT_SPEED_BLITZ_TOKEN);
        data.remove(NBT_TOKEN_DASH_TICKS);
        data.remove(NBT_TOKEN_DASH_DIR);

        int cd = getInt(data, NBT_COOLDOWN);
        if (cd > 0) {
            putOrRemoveInt(data, NBT_COOLDOWN, cd - 1);
        }

        int active = getInt(data, NBT_ACTIVE_TICKS);
        putOrRemoveInt(data, NBT_ACTIVE_TICKS, active - 1);
    }

    /**
     * Removes every dash key, legacy Hirenkyaku ones included, and always turns gravity back on
     * and zeroes fall distance, whether or not a dash was running.
     */
    public static void resetState(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.remove(NBT_ACTIVE_TICKS);
        data.remove(NBT_COOLDOWN);
        data.remove(NBT_SPEED_SCALE);
        data.remove(NBT_DID_END_HIT);
        data.remove(NBT_SPEED_BLITZ_TOKEN);
        data.remove(NBT_TOKEN_DASH_TICKS);
        data.remove(NBT_TOKEN_DASH_DIR);
        data.remove(NBT_DASH_DIR);

        clearLegacyHirenkyakuState(player);

        player.setNoGravity(false);
        player.fallDistance = 0.0D;
    }

    /**
     * Plays the shared Flashstep-family movement SFX, chosen by the player's race.
     */
    public static void playSharedFlashstepSound(ServerPlayer player, float volume) {
        if (player == null) return;
        playFlashstepSound(player, getRace(player), volume);
    }

    /**
     * Plays the shared Flashstep-family movement SFX for any living entity.
     * Non-player entities use the normal Flashstep sound.
     */
    public static void playSharedFlashstepSound(LivingEntity entity, float volume) {
        if (entity == null) return;
        // Non-players get an empty race, which is neither hollowish nor Quincy, so they hear
        // FLASHSTEP at pitch 1.0.
        String race = entity instanceof ServerPlayer sp ? getRace(sp) : "";
        playFlashstepSound(entity, race, volume);
    }

    /**
     * Clears state on logout.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetState(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetState(player);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetState(player);
        }
    }

    /**
     * Every rejection before the teleport returns false without spending rei or setting a
     * cooldown. Two success paths follow: Enhanced Hirenkyaku, which moves the player itself and
     * only gets cooldown and active ticks set here, and the plain teleport.
     */
    private static boolean start(ServerPlayer player, byte direction) {
        if (player == null || !player.isAlive() || player.isSpectator()) {
            return false;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return false;
        }
        if (!vars.BattleMode) {
            return false;
        }

        String race = getRace(vars);
        // Quincy races are checked against CombatControlService as HIRENKYAKU, every other race as
        // FLASHSTEP.
        CombatAction combatAction = isQuincy(race) ? CombatAction.HIRENKYAKU : CombatAction.FLASHSTEP;
        if (!CombatControlService.canAct(player, combatAction)) {
            return false;
        }

        CompoundTag data = player.getPersistentData();
        if (getInt(data, NBT_ACTIVE_TICKS) > 0) {
            return false;
        }
        if (getInt(data, NBT_COOLDOWN) > 0) {
            return false;
        }
        // Hollow-like users need Arrancar stage or Level >= 15.
        if (isHollowish(race) && vars.ArrancarStage < 1.0 && vars.Level < 15.0) {
            return false;
        }
        if (!AbilityUtils.hasRei(player, REI_COST)) {
            return false;
        }
        // Riding anything but a BawaBawa blocks the dash. A BawaBawa mount is suspended later by
        // leaveMountForDash.
        if (player.isPassenger() && !(player.getVehicle() instanceof BawaBawaEntity)) {
            return false;
        }

        clearLegacyHirenkyakuState(player);

        // The gear-adjusted multiplier sets the dash length; for example, 2.0 gives 28.8 blocks
        // through FlashstepBlitzPath.range.
        double effectiveSpeedMul = GearStatBonusService.getEffectiveShunpoSpeedMultiplier(player, vars);

        Vec3 before = player.position();
        // The destination is found while the player is still in place. canOccupy tests the
        // player's current bounding box shifted by the offset from before to each sampled point.
        Vec3 after = FlashstepBlitzPath.destination(before, player.getYRot(),
                FlashstepBlitzPath.range(effectiveSpeedMul), point -> canOccupy(level, player, before, point));

        // -1 when Enhanced Hirenkyaku does not apply. Any non-positive value falls through to the
        // plain teleport below.
        int enhancedHirenkyakuTicks = EnhancedHirenkyaku.applies(player)
                ? EnhancedHirenkyaku.start(player, level, before, FlashstepBlitzPath.range(effectiveSpeedMul),
                point -> canOccupy(level, player, before, point), () -> leaveMountForDash(player))
                : -1;
        if (enhancedHirenkyakuTicks > 0) {
            AbilityUtils.spendRei(player, REI_COST);
            BleachStatService.recordShunpoUse(player);
            QuestService.onShunpo(player);

            if (isQuincy(race)) {
                QuestService.onHirenkyaku(player);
            }

            // Both success paths take their cooldown from GintoLetztStil.hirenkyakuCooldown, using
            // a base of 63 ticks.
            data.putInt(NBT_COOLDOWN, GintoLetztStil.hirenkyakuCooldown(player, 63));
            data.putInt(NBT_ACTIVE_TICKS, enhancedHirenkyakuTicks);
            return true;
        }

        // Less than 0.25 blocks of clearance (0.0625 is 0.25 squared) counts as blocked: no rei,
        // no cooldown, no mount change.
        if (before.distanceToSqr(after) < 0.0625D) {
            return false;
        }

        // The mount is suspended only once the dash is certain to move the player.
        leaveMountForDash(player);

        // Velocity is saved before the teleport and restored after it, with hurtMarked flagging
        // the motion for sending, so the player keeps their momentum across the jump.
        Vec3 motion = player.getDeltaMovement();
        // An empty relative-flag set makes the coordinates absolute. Yaw and pitch stay as they
        // are, and a failed teleport returns before anything is spent.
        if (!player.teleportTo(level, after.x, after.y, after.z, Set.of(),
                player.getYRot(), player.getXRot(), false)) {
            return false;
        }

        AbilityUtils.spendRei(player, REI_COST);
        BleachStatService.recordShunpoUse(player);
        QuestService.onShunpo(player);

        if (isQuincy(race)) {
            QuestService.onHirenkyaku(player);
        }

        data.putInt(NBT_COOLDOWN, GintoLetztStil.hirenkyakuCooldown(player, 63));
        data.remove(NBT_SPEED_BLITZ_TOKEN);

        // The active window equals the presentation length. For those ticks start refuses a new
        // dash and the player is invisible, with the ambient, particle and icon flags all false.
        data.putInt(NBT_ACTIVE_TICKS, FlashstepBlitzPath.PRESENTATION_TICKS);
        player.setDeltaMovement(motion);
        player.hurtMarked = true;
        player.fallDistance = 0.0D;
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, FlashstepBlitzPath.PRESENTATION_TICKS,
                0, false, false, false), player);
        playFlashstepSound(player, race, 0.8F);
        FlashstepBlitzPayload.send(player, before, after, FlashstepBlitzPath.PRESENTATION_TICKS);

        return true;
    }

    /**
     * A point fails if the shifted box leaves the world border, overlaps any unloaded chunk
     * column, or is not clear according to level.noCollision. Block coordinates are floored and
     * shifted right by 4 to get chunk coordinates; for example, minX -0.3 floors to -1, which is
     * chunk -1.
     */
    private static boolean canOccupy(ServerLevel level, ServerPlayer subject, Vec3 origin, Vec3 point) {
        AABB box = subject.getBoundingBox().move(point.subtract(origin));
        if (!level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++) {
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return level.noCollision(subject, box);
    }

    /**
     * Only a BawaBawa mount is handled, and the reason passed to suspend is DIMENSION.
     */
    private static void leaveMountForDash(ServerPlayer player) {
        if (player.getVehicle() instanceof BawaBawaEntity) {
            BawaMountService.suspend(player, BawaMountService.Reason.DIMENSION);
        }
    }

    /**
     * Hollowish races get SONIDO and all others FLASHSTEP. The sound plays at the entity's
     * position with a null player argument, so no nearby player is excluded.
     */
    private static void playFlashstepSound(LivingEntity user, String race, float volume) {
        if (!(user.level() instanceof ServerLevel lvl)) return;

        SoundEvent sfx = isHollowish(race)
                ? BleachSounds.SONIDO.get()
                : BleachSounds.FLASHSTEP.get();

        lvl.playSound(null, user.getX(), user.getY(), user.getZ(), sfx, SoundSource.PLAYERS, volume, pitchForRace(race));
    }

    private static String getRace(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return getRace(vars);
    }

    private static String getRace(BleachcraftModVariables.PlayerVariables vars) {
        return vars == null || vars.Race == null ? "" : vars.Race;
    }

    /**
     * Substring match on the lower-cased race, so any race name containing "hollow" or "arrancar"
     * counts.
     */
    private static boolean isHollowish(String race) {
        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        return r.contains("hollow") || r.contains("arrancar");
    }

    private static boolean isQuincy(String race) {
        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        return r.contains("quincy");
    }

    private static float pitchForRace(String race) {
        // Quincy flashstep plays higher-pitched.
        return isQuincy(race) ? 1.5F : 1.0F;
    }

    private static void clearLegacyHirenkyakuState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(NBT_LEGACY_HIRENKYAKU_ACTIVE);
        data.remove(NBT_LEGACY_HIRENKYAKU_CD);
        data.remove(NBT_LEGACY_HIRENKYAKU_DJUMP);
        data.remove(NBT_LEGACY_HIRENKYAKU_FLOAT);
        data.remove(NBT_LEGACY_HIRENKYAKU_WAS_GROUND);
        data.remove(NBT_LEGACY_HIRENKYAKU_SPEED);
        data.remove(NBT_LEGACY_HIRENKYAKU_FLOAT_Y);
        data.remove(NBT_LEGACY_HIRENKYAKU_PREV_X);
        data.remove(NBT_LEGACY_HIRENKYAKU_PREV_Z);
    }

    private static int getInt(CompoundTag data, String key) {
        return data.getIntOr(key, 0);
    }

    /**
     * Zero or negative values delete the key instead of storing them, and getInt reads a missing
     * key as 0.
     */
    private static void putOrRemoveInt(CompoundTag data, String key, int value) {
        if (value > 0) {
            data.putInt(key, value);
        } else {
            data.remove(key);
        }
    }
}
