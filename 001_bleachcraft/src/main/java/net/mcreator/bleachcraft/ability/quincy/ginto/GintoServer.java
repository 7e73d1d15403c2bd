/*
 * Wraps the server systems that Ginto spells call into: Reiryoku spending, refunding and draining
 * with a sync to the player, animation and cue packets, self-rooting and source-checked release of
 * control effects, target selection, block ray and ground probes, ability damage and motion. The
 * only mutable state is a static busy map for non-player casters, keyed "spell|uuid": npcBusy with
 * a time fills it, the query form and npcFree remove single keys, and sweepNpcBusy prunes by game
 * time. Both damage overloads and damageInPlace end in one method that runs the hit through the
 * invincibility-frame bypass, and damageInPlace and dashStep reuse push to set velocity.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adapters onto the server systems the Ginto spells share.
 */
public final class GintoServer {
    private GintoServer() {}

    /* -------------------------------------------------------------------------------- */
    /* Reiryoku                                                                          */
    /* -------------------------------------------------------------------------------- */

    /**
     * Game time until which an NPC caster is busy with a spell, keyed by spell and UUID.
     */
    private static final Map<String, Long> NPC_BUSY = new ConcurrentHashMap<>();
    /**
     * Downward component that dashStep adds to a non-player's horizontal move while it is on the
     * ground; the move is otherwise flat.
     */
    private static final double NPC_GROUND_PROBE = 0.001;

    /**
     * Spends Reiryoku for a cast, telling the player on the action bar when there isn't enough.
     */
    public static boolean spend(ServerPlayer p, double cost, String name) {
        // Fails with no charge and no message when there is no player or the call is not on a
        // server level; Rei is charged only past this check.
        if (p == null || !(p.level() instanceof ServerLevel) || p.level().isClientSide())
            return false;
        // spendRei reports a shortfall as false, and the player gets an action-bar line naming the
        // spell, for example "Not enough Reiryoku for Seele Schneider.", while the caller gets
        // false.
        if (!AbilityUtils.spendRei(p, cost)) {
            actionBar(p, "Not enough Reiryoku for " + name + ".");
            return false;
        }
        return true;
    }

    public static void refund(ServerPlayer p, double amount) {
        var vars = BleachcraftModVariables.get(p);
        if (vars == null)
            return;
        // Clamps to the gear-adjusted maximum, so with a maximum of 100 and 95 current, a refund
        // of 15 lands at 100 rather than 110; a player without variables is skipped silently.
        vars.CurrentReiryoku = Math.min(GearStatBonusService.getEffectiveMaxReiryoku(p, vars),
                vars.CurrentReiryoku + amount);
        vars.syncPlayerVariables(p);
    }

    /** Takes up to amount of Reiryoku from a player and returns how much was taken. */
    public static double drainRei(ServerPlayer target, double amount) {
        var vars = BleachcraftModVariables.get(target);
        if (vars == null || amount <= 0)
            return 0;
        // Never takes more than the player holds, treating a negative pool as empty: asking 15
        // from a player at 6 takes 6 and leaves 0, and a pool at or below 0 returns 0 with no
        // sync.
        double taken = Math.min(amount, Math.max(0, vars.CurrentReiryoku));
        if (taken <= 0)
            return 0;
        vars.CurrentReiryoku = Math.max(0, vars.CurrentReiryoku - taken);
        vars.syncPlayerVariables(target);
        return taken;
    }

    /**
     * The true flag sends the text to the action bar instead of chat; null or empty text sends
     * nothing.
     */
    public static void actionBar(ServerPlayer p, String text) {
        if (p == null || text == null || text.isEmpty())
            return;
        p.sendSystemMessage(Component.literal(text), true);
    }

    /* -------------------------------------------------------------------------------- */
    /* animation                                                                         */
    /* -------------------------------------------------------------------------------- */

    /**
     * Plays an animation clip on the caster for the caster and everyone tracking it.
     */
    public static void animate(LivingEntity caster, String clip, int durationTicks) {
        // The duration is raised to at least one tick, so 0 or a negative count still sends a
        // one-tick clip.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip,
                Math.max(1, durationTicks), false, 1.0F);
    }

    public static void stopAnimation(LivingEntity caster) {
        // Sends an empty clip name with zero duration to the same audience as animate; this is the
        // form this class uses to end a clip.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
    }

    /**
     * Sends a Ginto presentation cue for the caster.
     */
    public static void cue(LivingEntity caster, GintoCuePayload payload) {
        BleachNetwork.sendGintoCue(caster, payload);
    }

    /* -------------------------------------------------------------------------------- */
    /* locomotion                                                                        */
    /* -------------------------------------------------------------------------------- */

    /** Locks the caster's movement and abilities for the given number of ticks. */
    public static void rootSelf(LivingEntity caster, int ticks, String source) {
        // Resolves the caster to a player where possible; for a player, the running basic Quincy
        // combat is cancelled for the lockout before the control is applied.
        ServerPlayer player = NpcQuincySupport.player(caster);
        if (player != null)
            QuincyBasicCombatService.cancelForLockout(player);
        caster.stopUsingItem();
        // Soft CC of at least one tick that locks abilities and movement, zeroes motion and
        // forbids evasion; the source string is what releaseControl matches later, so callers must
        // pass the same source to both.
        CombatControlService.apply(caster, caster,
                CombatControlRequest.softCc(Math.max(1, ticks)).lockAbilities(true)
                        .lockMovement(true).zeroMotion(true).evasiveAllowed(false)
                        .source(source)
                        .build());
    }

    public static void releaseSelf(LivingEntity caster, String source) {
        releaseControl(caster, source);
    }

    /** Clears control effects, but only if the last one applied came from this source. */
    public static void releaseControl(LivingEntity target, String source) {
        if (target == null)
            return;
        // Compares against the last-source tag in persistent data, read as empty when absent; if
        // any other effect was applied after this one, the tags differ and nothing is cleared,
        // leaving that later effect in place. source must be non-null, because equals is called on
        // it.
        boolean owns = source
                .equals(target.getPersistentData().getStringOr("bc_cc_last_source", ""));
        if (owns) {
            // Once ownership matches, both soft and hard CC and both locks are cleared, so a hard
            // CC from the same source is removed too.
            CombatControlService.clearType(target, CombatControlType.SOFT_CC);
            CombatControlService.clearType(target, CombatControlType.HARD_CC);
            CombatControlService.clearMovementLock(target);
            CombatControlService.clearAbilityLock(target);
        }
    }

    /**
     * Checks the server-wide player list first, so a player is found in any dimension; otherwise
     * only a living entity in the given level counts, and a null level or a missing entity gives
     * null.
     */
    public static LivingEntity caster(MinecraftServer server, ServerLevel level, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null)
            return player;
        return level != null && level.getEntity(id) instanceof LivingEntity e ? e : null;
    }

    /* -------------------------------------------------------------------------------- */
    /* NPC adapters                                                                      */
    /* -------------------------------------------------------------------------------- */

    public static boolean npcCaster(LivingEntity id) {
        // True only for a live non-player entity on a server level.
        return id != null && !(id instanceof ServerPlayer) && id.level() instanceof ServerLevel
                && id.isAlive();
    }

    /**
     * Returns the requested target if it is a valid target within range and, when required, visible; otherwise null.
     */
    public static LivingEntity npcTarget(LivingEntity caster, LivingEntity requested, double range,
            boolean requireSight) {
        // The target must share the caster's level, be alive and pass the shared target filter
        // before range is measured.
        if (requested == null || requested.level() != caster.level() || !requested.isAlive()
                || !isValidTarget(caster, requested))
            return null;
        Vec3 eye = caster.getEyePosition(1);
        // Multipart entities are measured from the eye to their nearest part; any other entity is
        // measured to the point at half its height above its feet.
        double d = CombatGeometry.multipart(requested)
                ? Math.sqrt(CombatGeometry.distanceToSqr(requested, eye))
                : eye.distanceTo(centreOf(requested));
        if (d > range)
            return null;
        // Line of sight is tested only when requested, from the eye to the aim point that
        // CombatGeometry picks for the target.
        if (requireSight
                && !CombatGeometry.visible(caster.level(), caster, eye,
                CombatGeometry.aimPoint(requested, eye)))
            return null;
        return requested;
    }

    /**
     * Marks a non-player caster as busy with a spell until the given game time; players are ignored.
     */
    public static void npcBusy(LivingEntity caster, String spell, long untilGameTime) {
        // Players are never recorded, so the query form always reports them free.
        if (caster != null && !(caster instanceof ServerPlayer))
            NPC_BUSY.put(spell + '|' + caster.getUUID(), untilGameTime);
    }

    public static boolean npcBusy(LivingEntity caster, String spell) {
        // An empty map answers at once without building the key string.
        if (caster == null || NPC_BUSY.isEmpty())
            return false;
        String key = spell + '|' + caster.getUUID();
        Long until = NPC_BUSY.get(key);
        if (until == null)
            return false;
        // Busy while game time is strictly below the stored time, so at exactly that tick the
        // caster is free.
        if (caster.level().getGameTime() < until)
            return true;
        // The two-argument remove deletes the entry only if it still holds the value just read, so
        // an npcBusy call that extended it in the meantime is kept.
        NPC_BUSY.remove(key, until);
        return false;
    }

    public static void npcFree(LivingEntity caster, String spell) {
        if (caster != null && !NPC_BUSY.isEmpty())
            NPC_BUSY.remove(spell + '|' + caster.getUUID());
    }

    public static void sweepNpcBusy(long gameTime) {
        // Drops every entry whose end time is at or before gameTime, the same point at which the
        // query reports free, so entries for NPCs that are never queried again are not kept.
        if (!NPC_BUSY.isEmpty())
            NPC_BUSY.values().removeIf(until -> until <= gameTime);
    }

    /**
     * Delegates to NpcQuincySupport's target filter.
     */
    public static boolean isValidTarget(LivingEntity caster, LivingEntity entity) {
        return NpcQuincySupport.isValidTarget(caster, entity);
    }

    /**
     * The nearest valid, visible target whose hitbox the look ray crosses within range; null if none.
     */
    public static LivingEntity findTarget(LivingEntity caster, double range, double scanPadding) {
        // The cast requires the caster to be on a server level.
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 eye = caster.getEyePosition(1f);
        Vec3 look = look(caster);
        Vec3 end = eye.add(look.scale(range));
        // Candidates come from the caster's box grown by range on all sides; each must then have
        // its hitbox, padded by scanPadding, crossed by the eye-to-end segment.
        AABB scan = caster.getBoundingBox().inflate(range);
        LivingEntity best = null;
        // Starts one past range, so any candidate the look segment reaches can become the first
        // best.
        double bestDistance = range + 1;
        for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, scan,
                target -> isValidTarget(caster, target))) {
            if (CombatGeometry.clip(entity, eye, end, scanPadding).isEmpty())
                continue;
            Vec3 centre = centreOf(entity);
            double distance = CombatGeometry.multipart(entity)
                    ? Math.sqrt(CombatGeometry.distanceToSqr(entity, eye))
                    : eye.distanceTo(centre);
            // Keeps only a strictly nearer candidate, so on a tie the first one found stays; sight
            // is checked only for candidates that would replace the current best.
            if (!(distance >= bestDistance) && CombatGeometry
                    .visible(level, caster, eye, CombatGeometry.aimPoint(entity, eye))) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    public static Vec3 look(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        // A null or near-zero look vector falls back to +Z, so callers always get a unit
        // direction.
        return look == null || look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1)
                : look.normalize();
    }

    public static Vec3 centreOf(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * .5, 0);
    }

    public static BlockHitResult blockHit(LivingEntity caster, double range) {
        Vec3 eye = caster.getEyePosition(1f);
        // Ray from the eye along the look for range blocks, against block colliders only, ignoring
        // fluids and stopping at the world border.
        BlockHitResult hit = caster.level().clipIncludingBorder(new ClipContext(eye,
                eye.add(look(caster).scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A miss returns null instead of a MISS result.
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    public static Vec3 normalOf(BlockHitResult hit) {
        Direction dir = hit.getDirection();
        // The face normal as a unit axis vector; a hit on a block's top face gives (0, 1, 0).
        return new Vec3(dir.getStepX(), dir.getStepY(), dir.getStepZ());
    }

    /**
     * Top of the first collision shape found scanning down the column from fromY over depth blocks;
     * NaN if there is none or the column isn't loaded.
     */
    public static double groundAt(Level level, double x, double z, double fromY, double depth) {
        int col = (int) Math.floor(x), row = (int) Math.floor(z);
        // Scans whole blocks from the floored start down to the floored bottom, inclusive: fromY
        // 64.7 with depth 3 checks y 64, 63, 62 and 61.
        int high = (int) Math.floor(fromY), low = (int) Math.floor(fromY - depth);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = high; y >= low; y--) {
            at.set(col, y, row);
            // An unloaded block ends the scan with NaN, even when a lower block would have had a
            // shape.
            if (!level.isLoaded(at))
                return Double.NaN;
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            // Returns the block's y plus its shape top: a bottom slab at y 63 gives 63.5, a full
            // block 64.0.
            if (!shape.isEmpty())
                return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /* -------------------------------------------------------------------------------- */
    /* the world                                                                         */
    /* -------------------------------------------------------------------------------- */

    /** Living entities in the box that are valid targets and pass the extra filter. */
    public static List<LivingEntity> enemies(ServerLevel level, LivingEntity caster,
            AABB box,
            Predicate<LivingEntity> also) {
        // The extra predicate runs only for entities that already passed the target filter.
        return CombatGeometry.livingEntities(level, caster, box, e -> isValidTarget(caster, e) && also.test(e));
    }

    /* -------------------------------------------------------------------------------- */
    /* damage                                                                            */
    /* -------------------------------------------------------------------------------- */

    /**
     * Ability damage that ignores invincibility frames, returning whether it landed.
     */
    public static boolean damage(ServerLevel level, LivingEntity caster, LivingEntity target,
            double amount) {
        // Non-positive amounts return false at once, and the caster is not recorded as having hurt
        // anything.
        if (amount <= 0)
            return false;
        // The frame-ignoring attack runs inside QuincyAbilityDamage.within, and the boolean it
        // returns is the result of this method.
        boolean marker = QuincyAbilityDamage.within(() -> InvincibilityFrameService
                .attackIgnoringIFrames(level, target, NpcQuincySupport.attackSource(caster),
                        (float) amount));
        // The caster's last hurt mob is set only when the hit landed.
        if (marker)
            caster.setLastHurtMob(target);
        return marker;
    }

    /** {@link #damage(ServerLevel, LivingEntity, LivingEntity, double)} for a release move {@code kit/move}, scaled as one. */
    public static boolean damage(ServerLevel level, LivingEntity caster, LivingEntity target, double amount,
            String kit, String move) {
        // The amount is scaled by ReleaseDamage for the kit and move first; a scaled result at or
        // below zero is then dropped by the base method.
        return damage(level, caster, target, ReleaseDamage.scale(caster, kit, move, (float) amount));
    }

    /** Damage without knockback: the target's velocity from before the hit is restored. */
    public static boolean damageInPlace(ServerLevel level, LivingEntity caster,
            LivingEntity target, double amount) {
        // The velocity from before the hit is put back only if the hit landed and the target is
        // still alive, undoing the knockback the hit gave.
        Vec3 before = target.getDeltaMovement();
        boolean applied = damage(level, caster, target, amount);
        if (applied && target.isAlive())
            push(target, before);
        return applied;
    }

    /* -------------------------------------------------------------------------------- */
    /* motion                                                                            */
    /* -------------------------------------------------------------------------------- */

    /** Sets the velocity and marks it to be sent to the client. */
    public static void push(LivingEntity target, Vec3 motion) {
        target.setDeltaMovement(motion);
        target.hurtMarked = true;
    }

    /** Players get the step as velocity; other casters are moved directly, nudged down while on the ground. */
    public static void dashStep(LivingEntity caster, double dx, double dz) {
        Vec3 vel = caster.getDeltaMovement();
        if (caster instanceof ServerPlayer) {
            // For players the step becomes horizontal velocity, keeping their current vertical
            // velocity.
            push(caster, new Vec3(dx, vel.y, dz));
        } else {
            // Other casters are moved this tick through move with collision, and their horizontal
            // velocity is then zeroed, vertical kept, so they do not keep sliding after the step.
            caster.move(MoverType.SELF, new Vec3(dx, caster.onGround() ? -NPC_GROUND_PROBE : 0, dz));
            caster.setDeltaMovement(0, vel.y, 0);
        }
    }
}
