/*
 * Carries out the landing of four named boss attacks inside a TelegraphShape supplied by the
 * caller. land dispatches on the attack id, and known accepts exactly the ids land's switch
 * handles. Each attack collects its targets through victims, multiplies its base damage by scale
 * and returns how many targets it found. Timed follow-ups such as the Senka cuts, the Nova rings
 * and the ice cleanup are queued on KendoScheduler, so they run after land has returned.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The named bosses' signature attack landings. Each function receives the live
 * {@link TelegraphShape} and renders the effect inside it: damage, crowd control,
 * knockback and environment. Ice placed by an attack is removed again afterwards.
 */
final class NamedBossAttacks {
    private NamedBossAttacks() {}

    /** Ice pillar lifetime before the placed blocks are cleared. */
    static final int PILLAR_TICKS = 70;

    /**
     * Base damage before scaling: each attack deals constant × scale, so a scale of 1.5 turns
     * SLAM_DAMAGE into 19.5.
     */
    static final float SENNEN_DAMAGE = 16F;
    static final float SENKA_DAMAGE = 8F;
    static final float SLAM_DAMAGE = 13F;
    static final float NOVA_DAMAGE = 15F;
    /** Freeze duration a connecting Sennen Hyoro applies, in ticks. */
    static final int SENNEN_FREEZE = 50;

    /**
     * Must list the same four ids as land's switch; an id accepted here but missing there would
     * make land return -1.
     */
    static boolean known(String id) {
        return id.equals("boss_sennen_hyoro") || id.equals("boss_senka_mark")
                || id.equals("boss_getsuga_slam") || id.equals("boss_explode_nova");
    }

    /**
     * Land one named attack. Returns the number of targets it caught, or -1 when
     * {@code id} is not a named attack or the attack could not be carried out.
     */
    static int land(ServerLevel level, HumanNpcEntity npc, String id, TelegraphShape shape,
            float scale, int palette) {
        // -1 is shared by unknown ids and by a Senka flash that fails, so the result alone does
        // not tell the two apart.
        return switch (id) {
            case "boss_sennen_hyoro" -> sennenHyoro(level, npc, shape, scale);
            case "boss_senka_mark" -> senkaMark(level, npc, shape, scale, palette);
            case "boss_getsuga_slam" -> getsugaSlam(level, npc, shape, scale);
            case "boss_explode_nova" -> explodeNova(level, npc, shape, scale);
            default -> -1;
        };
    }

    private static List<LivingEntity> victims(ServerLevel level, HumanNpcEntity npc,
            TelegraphShape shape) {
        // Excludes the NPC itself, dead entities and anything kendoMayHit rejects; each attack
        // calls this at the moment it deals damage, so the list reflects who is inside the shape
        // at that instant.
        return shape.targets(level, e -> e != npc && e.isAlive() && npc.kendoMayHit(e));
    }

    /** Sennen Hyoro — a ring of ice pillars around the zone; everyone inside is
     *  damaged and frozen, and the pillars are cleared after {@link #PILLAR_TICKS}. */
    private static int sennenHyoro(ServerLevel level, HumanNpcEntity npc, TelegraphShape shape,
            float scale) {
        Vec3 c = shape.origin();
        double r = shape.radius();
        List<BlockPos> placed = new ArrayList<>();
        // Ten pillars at 36° steps on a circle of radius r + 0.4; with r = 4 each base sits 4.4
        // blocks from the origin, just beyond the shape's radius.
        int pillars = 10;
        for (int i = 0; i < pillars; i++) {
            double a = Math.PI * 2D * i / pillars;
            BlockPos base = BlockPos.containing(c.x + Math.cos(a) * (r + 0.4), c.y, c.z + Math.sin(a) * (r + 0.4));
            // Each column is four blocks tall, packed ice for h = 0 to 2 and plain ice on top at h
            // = 3; only air cells are filled and recorded, so existing blocks are left in place
            // and the cleanup list holds only what this call placed.
            for (int h = 0; h < 4; h++) {
                BlockPos at = base.above(h);
                BlockState state = level.getBlockState(at);
                if (state.isAir()) {
                    // Flag 3 makes setBlock both notify neighbours and send the change to clients.
                    level.setBlock(at, (h == 3 ? Blocks.ICE : Blocks.PACKED_ICE).defaultBlockState(), 3);
                    placed.add(at);
                }
            }
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 1.2, c.z, 120, r * 0.6, 1.2, r * 0.6, 0.05);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y + 0.6, c.z, 40, r * 0.5, 0.4, r * 0.5, 0.1);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.0F, 0.5F);
        List<LivingEntity> caught = victims(level, npc, shape);
        for (LivingEntity victim : caught) {
            // Zeroing invulnerableTime lets this hit land even when the victim was hurt moments
            // earlier; the other attacks do the same before each hit.
            victim.invulnerableTime = 0;
            victim.hurtServer(level, npc.damageSources().mobAttack(npc), SENNEN_DAMAGE * scale);
            // Freeze and movement lock both last SENNEN_FREEZE ticks and are tagged with the
            // attack id; lockMovement also receives the NPC as its first argument.
            CombatControlService.applyHardCc(victim, SENNEN_FREEZE, true, "boss_sennen_hyoro");
            CombatControlService.lockMovement(npc, victim, SENNEN_FREEZE, "boss_sennen_hyoro");
            level.sendParticles(ParticleTypes.SNOWFLAKE, victim.getX(), victim.getY(0.5), victim.getZ(),
                    30, 0.4, 0.8, 0.4, 0.02);
        }
        // Cleanup runs PILLAR_TICKS later whether or not the NPC is still alive, and clears a
        // recorded cell only if it still holds ice or packed ice, leaving any block that replaced
        // it in the meantime.
        KendoScheduler.runLater(level, PILLAR_TICKS, () -> {
            for (BlockPos at : placed) {
                BlockState state = level.getBlockState(at);
                if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.ICE)) {
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.9F, 1.2F);
            level.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y + 1.5, c.z, 60, r * 0.7, 1.4, r * 0.7, 0.12);
        });
        return caught.size();
    }

    /** Senka — flash through the zone centre, then two delayed cuts on everyone
     *  inside the shape. */
    private static int senkaMark(ServerLevel level, HumanNpcEntity npc, TelegraphShape shape,
            float scale, int palette) {
        Vec3 c = shape.origin();
        // Start position and yaw are read before flash moves the NPC, because the afterimage is
        // drawn where the NPC stood.
        Vec3 from = npc.position();
        float fromYaw = npc.getYRot();
        Vec3 through = ShinigamiSquadBrain.flat(c.subtract(from), new Vec3(0, 0, 1));
        // The landing point lies on the line from the NPC through the zone centre, 1.6 × the
        // flattened direction beyond it, so the NPC ends on the far side of the centre.
        Vec3 land = c.add(through.scale(1.6)); // just past the zone centre
        // Counted before the flash, so the returned number is who stood in the shape then; the
        // delayed cuts query victims again and may hit a different set.
        int caught = victims(level, npc, shape).size();
        if (!npc.flash(level, land, null, false)) { // the flash failed: nothing lands
            return -1;
        }
        // After landing, the NPC is turned to face back toward the zone centre it just crossed.
        npc.setFacing(HumanNpcEntity.yawFrom(land, c));
        npc.afterimage(from, fromYaw, 0F, 0.32F, palette);
        npc.play(2, KatanaMelee.SLASHES.get(1).clip(), KatanaMelee.SLASHES.get(1).durationTicks(), false);
        for (int cut = 0; cut < 2; cut++) {
            // Cuts fire at 4 and 9 ticks (4 + cut × 5); each checks the NPC is alive first, so
            // killing it in between cancels the remaining cuts.
            int delay = 4 + cut * 5;
            KendoScheduler.runLater(level, delay, () -> {
                if (!npc.isAlive()) return;
                for (LivingEntity victim : victims(level, npc, shape)) {
                    victim.invulnerableTime = 0;
                    victim.hurtServer(level, npc.damageSources().mobAttack(npc), SENKA_DAMAGE * scale);
                    level.playSound(null, victim.getX(), victim.getY(0.6), victim.getZ(),
                            BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.HOSTILE, 0.9F, 1.15F);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, victim.getX(), victim.getY(0.6), victim.getZ(),
                            1, 0, 0, 0, 0);
                }
            });
        }
        return caught;
    }

    /** Getsuga slam — a blast at the zone centre that destroys foreign projectiles
     *  inside the shape, damages everyone caught and knocks them away. */
    private static int getsugaSlam(ServerLevel level, HumanNpcEntity npc, TelegraphShape shape,
            float scale) {
        Vec3 c = shape.origin();
        // Plays the first greatsword slash clip in slot 2, the same slot senkaMark uses for its
        // clip.
        npc.play(2, KatanaMelee.GREATSWORD.slashes().get(0).clip(),
                KatanaMelee.GREATSWORD.slashes().get(0).durationTicks(), false);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.3, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.8, c.z, 140, shape.radius() * 0.5, 0.6,
                shape.radius() * 0.5, 0.35);
        level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y + 1.0, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1F, 0.8F);
        level.playSound(null, c.x, c.y, c.z, BleachSounds.AURA1.get(), SoundSource.HOSTILE, 1.0F, 0.6F);
        // Projectiles not fired by the NPC are removed inside the shape.
        for (Projectile projectile
                : level.getEntitiesOfClass(Projectile.class,
                new AABB(c, c).inflate(shape.radius(), 4, shape.radius()),
                p -> p.getOwner() != npc && shape.contains(p.position()))) {
            // The search box is the origin inflated by the radius sideways and 4 vertically, and
            // shape.contains trims it to the shape; a projectile with no owner also passes the
            // owner test and is discarded.
            projectile.discard();
        }
        List<LivingEntity> caught = victims(level, npc, shape);
        for (LivingEntity victim : caught) {
            // Knockback runs horizontally from the zone centre to the victim: 1.7 × that direction
            // sideways plus 0.55 upward, and hurtMarked makes the server send the new velocity to
            // the client.
            Vec3 away = ShinigamiSquadBrain.flat(victim.position().subtract(c), new Vec3(1, 0, 0));
            victim.invulnerableTime = 0;
            victim.hurtServer(level, npc.damageSources().mobAttack(npc), SLAM_DAMAGE * scale);
            victim.push(away.x * 1.7D, 0.55D, away.z * 1.7D);
            victim.hurtMarked = true;
        }
        return caught.size();
    }

    /** Explode — damage and knockback away from the zone centre, followed by two
     *  delayed rings of blast effects. */
    private static int explodeNova(ServerLevel level, HumanNpcEntity npc, TelegraphShape shape,
            float scale) {
        Vec3 c = shape.origin();
        double r = shape.radius();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.4, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.3F, 0.7F);
        // Two purely visual rings: ring 1 at r/2 with 8 blasts after 3 ticks, ring 2 at r with 11
        // blasts after 6 ticks, so with r = 6 they sit 3 and 6 blocks out. at and blasts are fresh
        // per iteration, so each queued task keeps its own ring's values.
        for (int ring = 1; ring <= 2; ring++) {
            final double at = r * ring / 2D;
            final int blasts = 5 + ring * 3;
            KendoScheduler.runLater(level, ring * 3, () -> {
                for (int i = 0; i < blasts; i++) {
                    double a = Math.PI * 2D * i / blasts;
                    level.sendParticles(ParticleTypes.EXPLOSION, c.x + Math.cos(a) * at, c.y + 0.6,
                            c.z + Math.sin(a) * at, 2, 0.3, 0.3, 0.3, 0);
                    level.sendParticles(ParticleTypes.FLAME, c.x + Math.cos(a) * at, c.y + 0.5,
                            c.z + Math.sin(a) * at, 6, 0.4, 0.4, 0.4, 0.05);
                }
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.0F, 0.9F);
            });
        }
        // Damage and knockback happen at once, before either ring plays; the push is stronger than
        // the slam's, at 1.9 sideways and 0.7 up.
        List<LivingEntity> caught = victims(level, npc, shape);
        for (LivingEntity victim : caught) {
            Vec3 away = ShinigamiSquadBrain.flat(victim.position().subtract(c), new Vec3(1, 0, 0));
            victim.invulnerableTime = 0;
            victim.hurtServer(level, npc.damageSources().mobAttack(npc), NOVA_DAMAGE * scale);
            victim.push(away.x * 1.9D, 0.7D, away.z * 1.9D);
            victim.hurtMarked = true;
        }
        return caught.size();
    }
}
