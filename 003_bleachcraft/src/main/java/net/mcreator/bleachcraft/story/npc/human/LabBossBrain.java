package net.mcreator.bleachcraft.story.npc.human;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.mcreator.bleachcraft.story.boss.BossBody;
import net.mcreator.bleachcraft.story.boss.BossData;
import net.mcreator.bleachcraft.story.boss.BossRunner;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Turns a {@link HumanNpcEntity} into a boss: the brain ticking the {@link BossRunner} and the body
 * the runner drives (clips, afterimages, Kido casts, movement).
 */
public final class LabBossBrain implements HumanNpcBrain, BossBody {
    private final HumanNpcEntity npc;
    private final BossRunner runner;

    private LabBossBrain(HumanNpcEntity npc, BossData.Stage stage, BossRunner.Listener listener) {
        this.npc = npc;
        this.runner = new BossRunner(this, stage, listener);
    }

    /** Turns {@code npc} into this boss body + its controller and returns the runner. */
    public static BossRunner attach(HumanNpcEntity npc, BossData.Stage stage, BossRunner.Listener listener,
            @Nullable NpcLook look, @Nullable UUID owner) {
        // The brain is built before becomeBoss so the runner exists by the time the NPC starts
        // ticking it as its brain.
        LabBossBrain brain = new LabBossBrain(npc, stage, listener);
        npc.becomeBoss(brain, look, owner);
        return brain.runner;
    }

    // --- spawners ---

    /** Stands a Story Human at {@code at} facing the player and gives it {@code look} as a boss, without a brain. */
    public static @Nullable HumanNpcEntity spawnHuman(ServerLevel level, Vec3 at, LivingEntity player, NpcLook look) {
        HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) return null;
        npc.setup(PocNpcs.KENJI.id());
        Vec3 ground = npc.standable(level, at);
        // When no standable ground is found, the raw point is used as given.
        if (ground == null) ground = at;
        float yaw = HumanNpcEntity.yawFrom(ground, player.position());
        npc.snapTo(ground.x, ground.y, ground.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setHome(ground);
        // Hand it to the boss layer for the look; no brain is attached here.
        npc.becomeBoss(null, look, null);
        // If the level refuses the entity, null is returned just as when creation fails.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /** Spawns Aizen as an enemy Human with his boss kit, facing the player. */
    public static @Nullable HumanNpcEntity spawnAizen(ServerLevel level, Vec3 at, LivingEntity player) {
        return RaceNpcs.spawnEnemy(level, ShinigamiKits.AIZEN_BOSS, at,
                HumanNpcEntity.yawFrom(at, player.position()), player.getUUID().getLeastSignificantBits());
    }

    /** After {@code afterTicks}, hides the NPC and makes it leave, if it is still alive. */
    public static void vanish(HumanNpcEntity npc, int afterTicks) {
        if (npc.level() instanceof ServerLevel level) {
            // Negative delays are clamped to zero so the callback runs on the next scheduler pass.
            KendoScheduler.runLater(level, Math.max(0, afterTicks), () -> {
                // The NPC may have died or been removed during the delay; hiding it then would act
                // on a dead entity.
                if (!npc.isAlive()) return;
                npc.hideFor(200);
                npc.leave(30);
            });
        }
    }

    /** The boss runner driving {@code npc}, or null when it has no boss brain. */
    public static @Nullable BossRunner runner(HumanNpcEntity npc) {
        return npc.brain() instanceof LabBossBrain brain ? brain.runner : null;
    }

    // --- body → game ---

    @Override public void tick(ServerLevel level, long time) {
        // the weapon stays drawn for the whole fight
        npc.setDrawn(true);
        LivingEntity foe = npc.target();
        // The runner follows the NPC's own target each tick, but a defeated runner keeps its last
        // target.
        if (foe != runner.target() && !runner.defeated()) runner.target(foe);
        runner.tick(level, time);
    }

    @Override public void onHurt(ServerLevel level, LivingEntity source) {
        // retarget whoever hits it, if hostile
        if (source != null && npc.hostileTo(source)) npc.setTargetEntity(source);
    }

    @Override public void onAttackDefended(boolean counter) { runner.onAttackDefended(counter, npc.level().getGameTime()); }

    @Override public boolean absorbsLethal(ServerLevel level, float amount) {
        // Float.MAX_VALUE marks the one blow the runner may absorb; any other lethal hit is
        // absorbed only once the runner is already defeated.
        return amount == Float.MAX_VALUE ? runner.absorbLethal(level, level.getGameTime()) : runner.defeated();
    }

    @Override public boolean hyperArmored() { return runner.armoured(); }

    @Override public String state() {
        BossData.Move move = runner.current();
        // Between moves the boss reports "engage"; defeat overrides any move still held.
        return runner.defeated() ? "defeated" : (move == null ? "engage" : move.id());
    }

    @Override public Mob mob() { return npc; }

    // --- runner → game ---

    /** Plays the move's clip on the body's own player model at priority 1. */
    @Override public void playClip(String clip, int ticks) { npc.play(1, clip, ticks, false); }
    @Override public void stopClip() { npc.stopAction(); }
    @Override public void hide(int ticks) { npc.hideFor(ticks); }

    /** An afterimage at the current pose. */
    @Override public void afterimage(int tint) { npc.afterimage(npc.position(), npc.getYRot(), 0.06f, 0.32f, tint); }

    /** Re-poses onto the parry reaction. */
    @Override public void staggerClip(int ticks) { npc.play(1, "katana_parried", ticks, false); }

    @Override public boolean castKido(String spell, LivingEntity target) {
        // Unknown spells report false without turning the NPC, so the runner can pick another
        // move.
        if (!NpcKidoCaster.known(spell)) return false;
        NpcKidoCaster.aimAt(npc, target);
        NpcKidoCaster.castAt(npc, spell, target);
        return true;
    }

    @Override public void approach(LivingEntity target, boolean sprint) {
        npc.turnToward(target, 20f);
        npc.setSprinting(sprint);
        // re-path when idle, and every 5 ticks to keep up with the target
        if (npc.getNavigation().isDone() || npc.level().getGameTime() % 5L == 0L) {
            npc.runTo(target, sprint ? 1.4 : 1.1);
        }
    }

    /** Sidesteps around the foe at standoff {@code range}: faces the foe and strafes, closing or backing off to hold the distance. */
    @Override public void circle(LivingEntity target, int dir, double range) {
        npc.getNavigation().stop();
        npc.setSprinting(false);
        npc.face(target);
        double d = npc.horizontalDistance(target);
        // The band is asymmetric: with range 6 the body backs off below 5, closes beyond 8.5, and
        // only strafes between them, so it does not jitter at the edge.
        float fwd = d < range - 1.0 ? -0.6f : (d > range + 2.5 ? 0.6f : 0f);
        // A positive dir strafes one way and a negative dir the other, at half speed.
        npc.getMoveControl().strafe(fwd, 0.5f * dir);
    }

    @Override public void stand() { npc.stationary(); }

    Vec3 position() { return npc.position(); }
}
