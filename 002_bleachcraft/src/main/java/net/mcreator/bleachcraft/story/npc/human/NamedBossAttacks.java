package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The named boss attacks: server-side land steps for stage moves, each
 * resolved against the telegraph shape the move was warned with.
 */
final class NamedBossAttacks {
    private NamedBossAttacks() {}

    /**
     * Ticks before the ice pillars are cleared.
     */
    static final int PILLAR_TICKS = 70;
    static final float SENNEN_DAMAGE = 16f;
    static final float SENKA_DAMAGE = 8f;
    static final float SLAM_DAMAGE = 13f;
    static final float NOVA_DAMAGE = 15f;

    /**
     * Ticks of hard crowd control and movement lock on each sennen victim.
     */
    static final int SENNEN_FREEZE = 50;

    static boolean known(String ability) {
        return ability.equals("boss_sennen_hyoro")
                || ability.equals("boss_senka_mark")
                || ability.equals("boss_getsuga_slam")
                || ability.equals("boss_explode_nova");
    }

    /**
     * Resolve one landed attack. Returns the number of victims caught, or
     * {@code -1} for an unknown ability or an attack that could not be made.
     */
    static int land(ServerLevel level, HumanNpcEntity boss, String ability, TelegraphShape sweep,
                    float power, int damageColor) {
        // senkaMark can also return -1 when the flash fails.
        return switch (ability) {
            case "boss_sennen_hyoro" -> sennenHyoro(level, boss, sweep, power);
            case "boss_senka_mark" -> senkaMark(level, boss, sweep, power, damageColor);
            case "boss_getsuga_slam" -> getsugaSlam(level, boss, sweep, power);
            case "boss_explode_nova" -> explodeNova(level, boss, sweep, power);
            default -> -1;
        };
    }

    private static List<LivingEntity> victims(ServerLevel level, HumanNpcEntity boss, TelegraphShape sweep) {
        // This excludes the boss itself, dead entities, and anything kendoMayHit rejects.
        return sweep.targets(level, e -> e != boss && e.isAlive() && boss.kendoMayHit(e));
    }

    /**
     * {@code boss_sennen_hyoro}: a ring of ice pillars around the shape that
     * shatters after {@link #PILLAR_TICKS}; victims inside are hurt and frozen.
     */
    private static int sennenHyoro(ServerLevel level, HumanNpcEntity boss, TelegraphShape sweep, float power) {
        Vec3 c = sweep.origin();
        double r = sweep.radius();
        // pillars stand just outside the ring at radius r, only in air blocks
        List<BlockPos> placed = new ArrayList<>();
        // Ten pillars are spaced 36° apart at r + 0.4. For example, r = 5 puts each pillar about
        // 5.4 blocks from the centre.
        int pillars = 10;
        for (int i = 0; i < pillars; i++) {
            double a = i * Math.PI * 2.0 / pillars;
            BlockPos base = BlockPos.containing(c.x + Math.cos(a) * (r + 0.4), c.y, c.z + Math.sin(a) * (r + 0.4));
            // Each pillar is 4 blocks tall: packed ice below, plain ice on top.
            for (int h = 0; h < 4; h++) {
                BlockPos at = base.above(h);
                BlockState state = level.getBlockState(at);
                // Occupied blocks are skipped and not recorded, so the cleanup never touches them.
                if (!state.isAir()) continue;
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(at, (h == 3 ? Blocks.ICE : Blocks.PACKED_ICE).defaultBlockState(), 3);
                placed.add(at);
            }
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1f, 0.5f);
        List<LivingEntity> caught = victims(level, boss, sweep);
        for (LivingEntity victim : caught) {
            // Resetting the hurt cooldown keeps this hit from being swallowed by recent damage.
            victim.invulnerableTime = 0;
            victim.hurtServer(level, boss.damageSources().mobAttack(boss), SENNEN_DAMAGE * power);
            CombatControlService.applyHardCc(victim, SENNEN_FREEZE, true, "boss_sennen_hyoro");
            CombatControlService.lockMovement(boss, victim, SENNEN_FREEZE, "boss_sennen_hyoro");
        }
        KendoScheduler.runLater(level, PILLAR_TICKS, () -> {
            for (BlockPos pos : placed) {
                BlockState state = level.getBlockState(pos);
                // only clear blocks that are still this attack's ice
                if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.ICE)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.9f, 1.2f);
        });
        return caught.size();
    }

    /**
     * {@code boss_senka_mark}: the boss flashes through the shape's centre to
     * land behind it, leaves an afterimage at its start, and cuts twice.
     */
    private static int senkaMark(ServerLevel level, HumanNpcEntity boss,
                                  TelegraphShape sweep, float power, int afterimageRgb) {
        Vec3 c = sweep.origin();
        Vec3 from = boss.position();
        float fromYaw = boss.getYRot();
        // This is the horizontal direction from the boss's start through the centre.
        Vec3 through = ShinigamiSquadBrain.flat(c.subtract(from), new Vec3(0, 0, 1));
        // The boss lands 1.6 × MoveScale past the centre along that line.
        Vec3 land = c.add(through.scale(1.6 * MoveScale.of(boss)));
        // This count is taken before the flash. Each cut re-resolves its own victims later.
        int caught = victims(level, boss, sweep).size();
        // If the flash fails, nothing else happens: no facing change, afterimage or cuts.
        if (!boss.flash(level, land, null, false)) return -1;
        // face back toward the centre from the landing point
        boss.setFacing(HumanNpcEntity.yawFrom(land, c));
        boss.afterimage(from, fromYaw, 0f, 0.32f, afterimageRgb);
        boss.play(1, KatanaMelee.SLASHES.get(1).clip(), KatanaMelee.SLASHES.get(1).durationTicks(), false);
        // each cut re-resolves its victims when it lands
        for (int cut = 0; cut < 2; cut++) {
            // The cuts land at 4 and 9 ticks.
            int delay = 4 + cut * 5;
            KendoScheduler.runLater(level, delay, () -> {
                // A cut scheduled before the boss died deals nothing.
                if (!boss.isAlive()) return;
                for (LivingEntity victim : victims(level, boss, sweep)) {
                    victim.invulnerableTime = 0;
                    victim.hurtServer(level, boss.damageSources().mobAttack(boss), SENKA_DAMAGE * power);
                    level.playSound(null, victim.getX(), victim.getY(0.6), victim.getZ(),
                            BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.HOSTILE, 0.9f, 1.15f);
                }
            });
        }
        return caught;
    }

    /**
     * {@code boss_getsuga_slam}: a greatsword slash that bursts pressure,
     * clears foreign projectiles inside the shape and knocks victims away.
     */
    private static int getsugaSlam(ServerLevel level, HumanNpcEntity boss,
                                    TelegraphShape sweep, float power) {
        Vec3 c = sweep.origin();
        boss.play(1, KatanaMelee.GREATSWORD.slashes().get(0).clip(),
                KatanaMelee.GREATSWORD.slashes().get(0).durationTicks(), false);
        ShinigamiDuelBrain.burstPressure(level, boss, sweep.radius() + 12);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1f, 0.8f);
        level.playSound(null, c.x, c.y, c.z, BleachSounds.AURA1.get(), SoundSource.HOSTILE, 1f, 0.6f);
        // The box spans the radius horizontally and ±4 blocks vertically. sweep.contains then
        // keeps only projectiles inside the real shape.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                new AABB(c, c).inflate(sweep.radius(), 4, sweep.radius()),
                p -> p.getOwner() != boss && sweep.contains(p.position()))) {
            projectile.discard(); // projectiles not owned by the boss inside the shape are wiped
        }
        List<LivingEntity> caught = victims(level, boss, sweep);
        for (LivingEntity victim : caught) {
            Vec3 away = ShinigamiSquadBrain.flat(victim.position().subtract(c), new Vec3(1, 0, 0));
            victim.invulnerableTime = 0;
            victim.hurtServer(level, boss.damageSources().mobAttack(boss), SLAM_DAMAGE * power);
            // The push goes horizontally away from the centre plus a fixed upward lift. hurtMarked
            // makes the new velocity reach the client.
            victim.push(away.x * 1.7, 0.55, away.z * 1.7);
            victim.hurtMarked = true;
        }
        return caught.size();
    }

    /**
     * Send one stationary explode impact cue at {@code at}, sized from
     * {@code aoe}.
     */
    private static void explodeBlast(HumanNpcEntity boss, Vec3 at, double aoe, boolean kick) {
        if (!boss.isAlive() && !kick) return; // only the kick is sent for a dead boss
        long now = boss.level().getGameTime();
        // The sphere size and shake are derived from aoe. The last cue value is 1 only for a kick.
        double sphere = ExplodeKitMath.blastSphere(aoe);
        double[] shake = ExplodeKitMath.impactShake(aoe, 15.0);
        BleachNetwork.sendExplodeCue(boss, ExplodeCuePayload.of(
                boss.getId(), ExplodeCuePayload.Move.KICK,
                ExplodeCuePayload.Kind.IMPACT,
                now, now, at, at, Vec3.ZERO, 0f, -1,
                (float) sphere, (float) (sphere * 2.2),
                (float) shake[0], (float) shake[1], (float) shake[2], kick ? 1f : 0f));
    }

    /**
     * {@code boss_explode_nova}: a centre blast, two staggered rings of
     * smaller blasts, and a knock-away hit on every victim in the shape.
     */
    private static int explodeNova(ServerLevel level, HumanNpcEntity boss,
                                    TelegraphShape sweep, float power) {
        Vec3 c = sweep.origin();
        double r = sweep.radius();
        // The centre blast is a kick, so its cue is sent even if the boss is already dead.
        explodeBlast(boss, c, r * 0.5, true);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.3f, 0.7f);
        // ring 1 at half the radius, ring 2 at the full radius
        for (int ring = 1; ring <= 2; ring++) {
            // Ring 1 has 8 blasts after 3 ticks and ring 2 has 11 blasts after 6 ticks. For
            // example, r = 8 puts them at 4 and 8 blocks.
            double at = r * ring / 2.0;
            int blasts = 5 + ring * 3;
            KendoScheduler.runLater(level, ring * 3, () -> {
                for (int i = 0; i < blasts; i++) {
                    double a = i * Math.PI * 2.0 / blasts;
                    // The ring blasts only send cues and are dropped if the boss has died by then.
                    explodeBlast(boss, new Vec3(c.x + Math.cos(a) * at, c.y, c.z + Math.sin(a) * at), 1.6, false);
                }
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1f, 0.9f);
            });
        }
        // All nova damage is dealt here at once. The rings deal none.
        List<LivingEntity> caught = victims(level, boss, sweep);
        for (LivingEntity victim : caught) {
            Vec3 away = ShinigamiSquadBrain.flat(victim.position().subtract(c), new Vec3(1, 0, 0));
            victim.invulnerableTime = 0;
            victim.hurtServer(level, boss.damageSources().mobAttack(boss), NOVA_DAMAGE * power);
            victim.push(away.x * 1.9, 0.7, away.z * 1.9);
            victim.hurtMarked = true;
        }
        return caught.size();
    }
}
