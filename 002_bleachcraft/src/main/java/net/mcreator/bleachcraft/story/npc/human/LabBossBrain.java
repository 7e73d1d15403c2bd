package net.mcreator.bleachcraft.story.npc.human;

import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsNpc;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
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
 * Binds a {@link BossRunner} to a story human NPC: this is both the NPC's
 * brain and the runner's boss body.
 */
public final class LabBossBrain implements HumanNpcBrain, BossBody {
    /**
     * Share of the target's max health a hollow art cast by the boss deals
     * (before the runner's power scale).
     */
    static final float ART_HIT_SHARE = 0.025f;

    /** Server ticks the sword stays drawn after a sword move. */
    static final int DRAW_LINGER = 10;

    /**
     * The NPC is both the brain's body and the runner's body, because the runner is built with
     * this brain as its BossBody.
     */
    private final HumanNpcEntity npc;
    private final BossRunner runner;

    /** The move a hollow art was cast for; cleared once the runner moves on. */
    private BossData.@Nullable Move artMove;

    /** Damage scale of the current hollow art cast. */
    private float artScale = 1f;

    /** Server game tick the drawn look lingers until (see {@link #DRAW_LINGER}). */
    private long drawnUntil;

    /** Afterimage tint used when a cast passes no palette of its own. */
    private int afterimageRgb;

    /** Afterimage hold time (seconds). */
    private float afterimageHold = 0.06f;

    /**
     * The runner is created last so it sees a brain whose npc is already set.
     */
    private LabBossBrain(HumanNpcEntity npc, BossData.Stage stage, BossRunner.Listener listener) {
        this.npc = npc;
        this.runner = new BossRunner(this, stage, listener);
    }

    /**
     * Make {@code npc} into the stage's boss: the brain is bound and the look
     * pinned under {@code ownerNameId}.
     */
    public static BossRunner attach(HumanNpcEntity npc, BossData.Stage stage, BossRunner.Listener listener,
            @Nullable NpcLook look, @Nullable UUID ownerNameId) {
        // An afterimageRgb below zero on the stage leaves the fallback tint at 0. Otherwise only
        // the low 24 RGB bits are kept.
        LabBossBrain brain = new LabBossBrain(npc, stage, listener);
        if (stage.afterimageRgb() >= 0) brain.afterimageRgb = stage.afterimageRgb() & 0xFFFFFF;
        npc.becomeBoss(brain, look, ownerNameId);
        return brain.runner;
    }

    public static void returning(HumanNpcEntity npc) {
        npc.bossReturns();
    }

    /** Strip the boss state from {@code npc}: target dropped, art window closed, boss ended. */
    public static void detach(HumanNpcEntity npc) {
        // This is a no-op unless the NPC is currently driven by a LabBossBrain.
        if (!(npc.brain() instanceof LabBossBrain brain)) return;
        brain.runner.target(null);
        npc.kendoLive = false;
        brain.artMove = null;
        npc.endBoss();
    }

    /** Spawn the human boss body facing {@code player}, with the given look. */
    public static @Nullable HumanNpcEntity spawnHuman(ServerLevel level, Vec3 at, LivingEntity player, NpcLook look) {
        // create may give null. The caller then gets null and nothing is spawned.
        HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) return null;
        npc.setup(PocNpcs.KENJI.id());
        Vec3 stand = npc.standable(level, at);
        // If no standable spot is found, the raw point is used as is.
        if (stand == null) stand = at;
        float yaw = HumanNpcEntity.yawFrom(stand, player.position());
        npc.snapTo(stand.x, stand.y, stand.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setHome(stand);
        // A null brain applies only the look: no runner is bound here.
        npc.becomeBoss(null, look, null);
        // Returns null when the level refuses the entity.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /** Spawn the Aizen boss enemy facing {@code player}. */
    public static @Nullable HumanNpcEntity spawnAizen(ServerLevel level, Vec3 at, LivingEntity player) {
        return RaceNpcs.spawnEnemy(level, ShinigamiKits.AIZEN_BOSS, at,
                HumanNpcEntity.yawFrom(at, player.position()), player.getUUID().getLeastSignificantBits());
    }

    /** After {@code afterTicks}, hide the NPC and make it leave, if it is still alive. */
    public static void vanish(HumanNpcEntity npc, int afterTicks) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // A negative delay is clamped to run on the next scheduled pass. The body is skipped if
        // the NPC died in the meantime.
        KendoScheduler.runLater(level, Math.max(0, afterTicks), () -> {
            if (!npc.isAlive()) return;
            npc.hideFor(200);
            npc.leave(30);
        });
    }

    /** The runner, if {@code npc} is a story boss. */
    public static @Nullable BossRunner runner(HumanNpcEntity npc) {
        return npc.brain() instanceof LabBossBrain brain ? brain.runner : null;
    }

    /** Retune an attached boss's afterimage tint and hold time. */
    public static void afterimages(HumanNpcEntity npc, int rgb, float holdSec) {
        if (!(npc.brain() instanceof LabBossBrain brain)) return;
        // The alpha and higher bits are dropped so the tint stays plain RGB.
        brain.afterimageRgb = rgb & 0x00FFFFFF;
        brain.afterimageHold = Math.max(0f, holdSec);
    }

    // ───── HumanNpcBrain ─────
    @Override
    public void tick(ServerLevel level, long now) {
        // a stage without sword moves stays drawn; otherwise each sword move
        // keeps the blade drawn for DRAW_LINGER ticks
        Set<String> sword = runner.stage().swordMoves();
        if (sword.isEmpty()) {
            npc.setDrawn(true);
        } else {
            BossData.Move m = runner.current();
            // Each tick spent on a sword move pushes the deadline forward. For example, a sword
            // move seen at tick 100 keeps the blade drawn through tick 109.
            if (m != null && sword.contains(m.id())) drawnUntil = now + DRAW_LINGER;
            npc.setDrawn(now < drawnUntil);
        }
        // follow the NPC's own target, unless the boss is defeated
        LivingEntity foe = npc.target();
        // Once the boss is defeated the runner keeps its last target and no longer follows the
        // NPC's target.
        if (foe != runner.target() && !runner.defeated()) runner.target(foe);
        runner.tick(level, now);
        // the hollow art's window ends once the runner moves on
        if (artMove != null && runner.current() != artMove) {
            npc.kendoLive = false;
            artMove = null;
        }
    }

    @Override
    public void onDeath(ServerLevel level) {
        runner.target(null);
        npc.kendoLive = false;
        artMove = null;
    }

    @Override
    public boolean mortal() {
        return runner.stage().mortal();
    }

    @Override
    public float abilityDamageScale() {
        return artScale;
    }

    @Override
    public void onHurt(ServerLevel level, LivingEntity attacker) {
        // a hostile attacker becomes the NPC's target
        if (attacker == null || !npc.hostileTo(attacker)) return;
        npc.setTargetEntity(attacker);
    }

    @Override
    public void onAttackDefended(boolean parried) {
        runner.onAttackDefended(parried, npc.level().getGameTime());
    }

    @Override
    public boolean absorbsLethal(ServerLevel level, float amount) {
        // Only an amount of exactly Float.MAX_VALUE reaches the runner's absorb step. Any other
        // lethal hit is absorbed only once the boss is defeated.
        if (amount != Float.MAX_VALUE) return runner.defeated();
        return runner.absorbLethal(level, level.getGameTime());
    }

    @Override
    public boolean hyperArmored() {
        return runner.armoured();
    }

    @Override
    public String state() {
        BossData.Move m = runner.current();
        return runner.defeated() ? "defeated" : m == null ? "engage" : m.id();
    }

    // ───── BossBody ─────
    @Override
    public Mob mob() {
        return npc;
    }

    @Override
    public void playClip(String clip, int ticks) {
        npc.play(1, clip, ticks, false);
    }

    @Override
    public void playClip(String clip, int ticks, float speedScale) {
        npc.play(1, clip, ticks, false, speedScale);
    }

    @Override
    public void stopClip() {
        npc.stopAction();
    }

    @Override
    public void hide(int clearTicks) {
        npc.hideFor(clearTicks);
    }

    @Override
    public void afterimage(int rgb) {
        // An rgb of 0 counts as "no tint given", so pure black falls back to afterimageRgb.
        npc.afterimage(npc.position(), npc.getYRot(), afterimageHold, 0.32f,
                rgb != 0 ? rgb : afterimageRgb);
    }

    @Override
    public void afterimage(int rgb, float lifeSec, float holdSec) {
        // Hold is floored at 0 and life at 0.05 seconds.
        npc.afterimage(npc.position(), npc.getYRot(), Math.max(0f, holdSec), Math.max(0.05f, lifeSec),
                rgb != 0 ? rgb : afterimageRgb);
    }

    @Override
    public void staggerClip(int ticks) {
        // With an empty main hand the unarmed parry clip is used.
        npc.play(1,
                npc.getMainHandItem().isEmpty() ? "combat_parried" : "katana_parried",
                ticks, false);
    }

    @Override
    public boolean castKido(String spell, LivingEntity target) {
        // Hollow arts are tried before kido. A spell that is in neither set returns false and
        // casts nothing.
        if (HollowArtsNpc.IDS.contains(spell)) return castHollowArt(spell, target);
        if (!NpcKidoCaster.known(spell)) return false;
        NpcKidoCaster.aimAt(npc, target);
        NpcKidoCaster.castAt(npc, spell, target);
        return true;
    }

    private boolean castHollowArt(String spell, LivingEntity target) {
        // the art's base damage, so the cast deals ART_HIT_SHARE of the target's max health
        float base = switch (spell) {
            case "cero" -> 6f;
            case "bala" -> 2f;
            default -> 0f;
        };
        // For example, cero (base 6) against a 20-health target at power 1 gives 0.025 × 20 × 1 /
        // 6 ≈ 0.083, so the hit deals 0.5, which is 2.5% of 20. An unlisted art or a null target
        // keeps a scale of 1.
        artScale = base > 0f && target != null ? ART_HIT_SHARE * target.getMaxHealth() * runner.power / base : 1f;
        // kendoLive is raised before the art fires so the cast runs inside the window. Both it and
        // the scale are restored if use fails.
        npc.kendoLive = true;
        if (!HollowArtsNpc.use(npc, spell, null)) {
            npc.kendoLive = false;
            artScale = 1f;
            return false;
        }
        // The window stays open until tick sees the runner on a different move.
        artMove = runner.current();
        return true;
    }

    @Override
    public void approach(LivingEntity target, boolean run) {
        npc.turnToward(target, 20f);
        npc.setSprinting(run);
        if (BossAirWalk.airborne(npc)) {
            BossAirWalk.steer(npc, target.position(), run ? 0.34 : 0.22);
            return;
        }
        // re-path when idle, and every 5 ticks regardless
        if (npc.getNavigation().isDone() || npc.level().getGameTime() % 5L == 0L) {
            npc.runTo(target, run ? 1.4 : 1.1);
        }
    }

    @Override
    public void circle(LivingEntity target, int side, double distance) {
        npc.getNavigation().stop();
        npc.setSprinting(false);
        npc.face(target);
        double d = npc.horizontalDistance(target);
        // back off when too close, close in when too far
        float back = d < distance - 1.0 ? -0.6f : d > distance + 2.5 ? 0.6f : 0f;
        // The sign of side picks the strafe direction.
        npc.getMoveControl().strafe(back, 0.5f * side);
    }

    @Override
    public void stand() {
        npc.stationary();
    }

    Vec3 position() {
        return npc.position();
    }
}
