/*
 * Defines a Vasto Lorde hollow NPC that comes in a Water and a White variant, each of which fixes
 * its stat definition. It answers the KendoCaster.Npc callbacks: starting, cancelling and
 * animating arts, facing, target choice and foe checks. Arts start through VastoEvolutionAbility,
 * while interrupts and cleanup go to TiburonMovesServer for Water and to VastoEvolutionAbility
 * otherwise. Sonido picks a flank or rear spot near the target, checks footing, line of sight and
 * path, then teleports and sends the route to clients. Death and server-side removal clear any
 * running move before the entity goes away.
 */
package net.mcreator.bleachcraft.entity;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbility;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.FlashPath;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcAction;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcCombatGoal;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class HollowVastoLordeEntity extends AbstractStaticHollowEntity implements KendoCaster.Npc {
    /** Length of the sonido trail sent to clients. */
    private static final int SONIDO_TICKS = 3;

    protected HollowVastoLordeEntity(EntityType<? extends HollowVastoLordeEntity> type, Level level, StaticHollowDefinition definition) {
        super(type, level, definition);
    }

    public static class Water extends HollowVastoLordeEntity {
        public Water(EntityType<? extends Water> type, Level level) {
            super(type, level, StaticHollowDefinition.VASTO_WATER);
        }
    }

    public static class White extends HollowVastoLordeEntity {
        public White(EntityType<? extends White> type, Level level) {
            super(type, level, StaticHollowDefinition.VASTO_WHITE);
        }
    }

    /**
     * Compares the enum by identity, and the result picks the move system used by cancelArt and
     * clearMoves.
     */
    private boolean water() {
        return getDefinition() == StaticHollowDefinition.VASTO_WATER;
    }

    /**
     * On the client this returns false and logs nothing. On the server it logs "art:<id>" when the
     * ability starts and "art_refused:<id>" when it does not.
     */
    @Override public boolean startArt(HollowNpcMove move, LivingEntity target) {
        if (!(level() instanceof ServerLevel)) return false;
        boolean started = VastoEvolutionAbility.useNpc(this, move.id(), target, move.damage());
        qa(started ? "art:" + move.id() : "art_refused:" + move.id());
        return started;
    }

    /**
     * First interrupts the server-side move, then stops the triggered animation under the key of
     * the definition's registry name and the move's clip.
     */
    @Override public void cancelArt(HollowNpcMove move) {
        if (water()) TiburonMovesServer.interruptNpc(this);
        else VastoEvolutionAbility.interruptNpc(this);
        stopTriggeredAnim(getDefinition().registryName(), move.clip());
    }

    /** Plays a body clip, mapping Tiburon clip names; an empty clip stops the current move's animation. */
    @Override public void playKendoClip(String clip, int ticks) {
        // The current action is read first so that an empty or null clip can stop the clip of the
        // move in progress; if no action is running, nothing happens.
        HollowNpcAction action = currentAction();
        if (clip == null || clip.isEmpty()) {
            if (action != null) stopTriggeredAnim(getDefinition().registryName(), action.move.clip());
            return;
        }
        // For example, "tiburon_trident" plays "trident", while any other name such as "slash" is
        // passed to playClip unchanged.
        String body = switch (clip) {
            case "tiburon_lagota" -> "la_gota";
            case "tiburon_trident" -> "trident";
            default -> clip;
        };
        playClip(body);
    }

    @Override
    public @Nullable LivingEntity kendoTarget() {
        return getTarget();
    }

    /**
     * True only while the entity is alive and its current action is an ART move that has not been
     * cancelled.
     */
    @Override public boolean kendoMoveLive() {
        HollowNpcAction action = currentAction();
        return isAlive() && action != null
                && action.move.kind() == HollowNpcMove.Kind.ART && !action.cancelled();
    }

    /**
     * Sets the entity, body and head yaw to the same value, so the body and head face the new
     * direction at once instead of turning toward it.
     */
    @Override public void holdKendoFacing(float yaw, int ticks) {
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override public boolean kendoMayHit(LivingEntity target) {
        return HollowNpcAction.isFoe(this, target, getTarget());
    }

    /**
     * Sonido: blinks to a standable spot beside or behind the target that has a clear
     * line of sight to it and a clear path from here.
     */
    @Override public boolean sonido(LivingEntity target, double distance) {
        // Fails on the client and for a null or dead target, and nothing moves in that case.
        if (!(level() instanceof ServerLevel level) || target == null || !target.isAlive()) return false;
        // Candidates: either side of the target (slightly away), then behind it.
        Vec3 away = new Vec3(getX() - target.getX(), 0, getZ() - target.getZ());
        // If this entity stands within about 0.01 blocks of the target horizontally, there is no
        // direction to normalize, so it falls back to +Z.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
        // The perpendicular gets a random sign, so the first flank tried changes from call to
        // call.
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(getRandom().nextBoolean() ? 1.0 : -1.0);
        // With distance 4, the first two spots lie 4 blocks to either side and 1.2 blocks back
        // toward this entity's side, and the third lies 3.2 blocks beyond the target, opposite
        // this entity.
        Vec3[] wanted = {
                target.position().add(side.scale(distance)).add(away.scale(distance * 0.3)),
                target.position().add(side.scale(-distance)).add(away.scale(distance * 0.3)),
                target.position().subtract(away.scale(distance * 0.8))};
        // The first candidate that passes every check wins, so the flanks are preferred over the
        // spot behind the target.
        for (Vec3 want : wanted) {
            Vec3 to = standable(level, want);
            Vec3 from = position();
            if (to == null || !clearLine(level, to, target)
                    || !FlashPath.clear(level, this, from, to)) continue;
            // The sound plays at the departure point before the teleport, with no excluded player.
            level.playSound(null, from.x, from.y, from.z, BleachSounds.SONIDO.get(), SoundSource.HOSTILE, 0.8F, 1.05F);
            teleportTo(to.x, to.y, to.z);
            setDeltaMovement(Vec3.ZERO);
            // Velocity is cleared and flagged so the stop reaches clients, and navigation is
            // halted so the old path does not pull the entity back.
            hurtMarked = true;
            getNavigation().stop();
            // A 180-degree turn limit lets it face the target fully in one step.
            faceToward(target, 180.0F);
            // Send the route so clients can trail the blink.
            FlashstepBlitzPayload.send(this, from, to, SONIDO_TICKS);
            return true;
        }
        return false;
    }

    /**
     * Casts a ray from eye height at the candidate feet to the target's eyes, testing only block
     * colliders and ignoring fluids. A hit means the view is blocked.
     */
    private boolean clearLine(ServerLevel level, Vec3 feet, LivingEntity target) {
        Vec3 eye = feet.add(0, getEyeHeight(), 0);
        return level.clip(new ClipContext(eye, target.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * Returns null for an unloaded chunk, or when no offset gives a free spot with ground under
     * it.
     */
    private @Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        if (!level.hasChunkAt(BlockPos.containing(wanted))) return null;
        double plane = BossAirWalk.plane(this);
        // A non-NaN air-walk plane is tried first at exactly that height. This path checks only
        // the world border and collisions, with no ground test.
        if (!Double.isNaN(plane)) {
            Vec3 on = new Vec3(wanted.x, plane, wanted.z);
            var box = getDimensions(getPose()).makeBoundingBox(on);
            if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(this, box)) return on;
        }
        // The floored height is searched outward from the nearest offset: a wanted y of 64.7 tries
        // 64, 65, 63, 66, 62, then 67.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3}) {
            Vec3 at = new Vec3(wanted.x, Math.floor(wanted.y) + dy, wanted.z);
            var box = getDimensions(getPose()).makeBoundingBox(at);
            if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(this, box)) continue;
            // Needs ground just below and no fluid at the feet.
            if (level.noCollision(this, box.move(0, -0.25, 0))
                    || !level.getFluidState(BlockPos.containing(at)).isEmpty()) continue;
            return at;
        }
        return null;
    }

    /**
     * The combat goal hears about the attacker only if damage was applied, the entity is still
     * alive and the attacker is a living entity.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        HollowNpcCombatGoal goal = combatGoal();
        if (hurt && goal != null && isAlive() && source.getEntity() instanceof LivingEntity attacker) {
            goal.onHurt(attacker);
        }
        return hurt;
    }

    @Override public void die(DamageSource source) {
        clearMoves();
        super.die(source);
    }

    @Override public void remove(RemovalReason reason) {
        // Removal also runs on the client, but the move stores are cleared only on the server.
        if (!level().isClientSide()) clearMoves();
        super.remove(reason);
    }

    private void clearMoves() {
        // Water clears its Tiburon state, while the other variants only interrupt the evolution
        // ability.
        if (water()) TiburonMovesServer.clearNpc(this);
        else VastoEvolutionAbility.interruptNpc(this);
    }
}
