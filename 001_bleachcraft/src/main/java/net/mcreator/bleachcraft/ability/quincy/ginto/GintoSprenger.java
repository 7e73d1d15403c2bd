/*
 * Runs a timed ground-seal spell for players and NPC casters, with at most one live cast per
 * caster UUID kept in a shared map. A press or an NPC order resolves the seal centre, roots the
 * caster and records a Cast. The server tick then moves each cast through three stages: the spear
 * hold, the seal forming (enemies inside the pentagon are stunned) and the blast (they take damage
 * and a crater is submitted). A heavy hit before formation, a lost or dead caster, or an explicit
 * clear ends the cast early and lifts the root and any stuns. Each stage change is also sent to
 * clients as a cue carrying the start tick, stand point, yaw and centre.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Sprenger.
 *
 * <p>The caster stabs a spear into the ground and a pentagram seal is laid ahead
 * of him. Once the seal forms, enemies inside it are stunned; at the blast a
 * pillar of light damages everyone in the zone and carves a crater. Heavy damage
 * taken before the seal forms fizzles the cast.
 *
 * <p>Every phase is driven off elapsed game time, checked once per server tick.
 */
public final class GintoSprenger {
    /**
     * SKILL names the NPC busy slot and the hit event. COST is only spent on a player press; the
     * NPC path never calls spend.
     */
    static final String SKILL = "sprenger";
    static final double COST = 24;

    static final String STAB_CLIP = "ginto_sprenger_stab";
    static final String HOLD_CLIP = "ginto_sprenger_hold";
    static final String RELEASE_CLIP = "ginto_sprenger_release";
    /**
     * These source tags pair each root or stun applied here with the release call that lifts only
     * that control.
     */
    static final String ROOT_SOURCE = "quincy_sprenger";
    static final String STUN_SOURCE = "quincy_sprenger_stun";

    /**
     * Holds one entry per caster UUID, and a second cast is refused while an entry exists. Entries
     * leave through tick's iterator, a fizzling hit or clear.
     */
    private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();

    private GintoSprenger() {
    }

    /** Player press. Points the pentagram under the crosshair by default. */
    public static boolean tryUse(ServerPlayer player) {
        // These checks come before spend, so a refused press costs nothing. The target search uses
        // the same RANGE that resolveCentre applies to block hits and the ray end.
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        if (ACTIVE.containsKey(player.getUUID())) return false;
        if (!GintoServer.spend(player, COST, "Sprenger")) return false;
        begin(level, player, GintoServer.findTarget(player, GintoSprengerMath.RANGE, 0.5));
        return true;
    }

    /** NPC drive. A caster steers the pentagram on its own target, else aims it. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (!GintoServer.npcCaster(caster)) return false;
        if (ACTIVE.containsKey(caster.getUUID())) return false;
        // With an explicit target, the NPC aim helper must accept it, and a null answer aborts the
        // cast before anything starts. Without a target, the NPC aims the way a player does.
        LivingEntity aimed = target != null
                ? GintoServer.npcTarget(caster, target, GintoSprengerMath.RANGE, true)
                : GintoServer.findTarget(caster, GintoSprengerMath.RANGE, 0.5);
        if (target != null && aimed == null) return false;
        Cast cast = begin((ServerLevel) caster.level(), caster, aimed);
        // Busy until 3.15 s after the start, which is the 2.25 s BLAST plus the 0.9 s RELEASE_LEN
        // clip.
        GintoServer.npcBusy(caster, SKILL, cast.startTick + GintoKitMath.ticks(3.15));
        return true;
    }

    public static boolean npcActive(LivingEntity caster) {
        // The busy flag can outlast the map entry, for example during the release clip after a
        // fizzle, so both are checked.
        return caster != null && (ACTIVE.containsKey(caster.getUUID())
                || GintoServer.npcBusy(caster, SKILL));
    }

    public static void npcClear(LivingEntity caster) {
        if (caster == null) return;
        // Frees the busy slot first; clear then ends any live cast and sends the CLEAR cue.
        GintoServer.npcFree(caster, SKILL);
        clear(caster);
    }

    private static Cast begin(ServerLevel level, LivingEntity caster, @Nullable LivingEntity target) {
        float yaw = (float) GintoKitMath.wrapDeg(caster.getYRot());
        Vec3 feet = caster.position();
        Vec3 fwd = GintoKitMath.lookFlat(yaw);

        Vec3 eye = caster.getEyePosition(1f);
        Vec3 look = GintoServer.look(caster);
        // A block ray is cast only when there is no target. Without a hit the distance stays NaN,
        // and resolveCentre reads that as no block, falling back to the ray end at RANGE dropped
        // onto ground found by the lambda.
        BlockHitResult hit = target == null ? GintoServer.blockHit(caster, GintoSprengerMath.RANGE) : null;
        double hitDistance = hit == null ? Double.NaN : eye.distanceTo(hit.getLocation());
        // Example: a block hit 3 blocks ahead gives a centre 3 blocks out, which resolveCentre
        // pushes forward along the flat look to MIN_RANGE, 6.
        GintoSprengerMath.Centre centre = GintoSprengerMath.resolveCentre(eye, look, feet,
                target == null ? null : target.position(), hitDistance,
                p -> GintoServer.groundAt(level, p.x, p.z, p.y, GintoSprengerMath.DROP));

        // startTick anchors every later stage; step, the fizzle check and every cue measure from
        // it.
        long start = level.getGameTime();
        Cast cast = new Cast(level, start, feet, yaw, fwd, centre.centre());
        ACTIVE.put(caster.getUUID(), cast);

        // Rooted until the blast.
        GintoServer.rootSelf(caster, GintoKitMath.ticks(GintoSprengerMath.BLAST), ROOT_SOURCE);
        // The stab clip runs STAB_LEN plus two ticks, so it is still playing when step switches to
        // the hold clip at STAB_LEN.
        GintoServer.animate(caster, STAB_CLIP, GintoKitMath.ticks(GintoSprengerMath.STAB_LEN) + 2);
        // The START cue names the target, or passes -1 when there is none; every later cue passes
        // -1.
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.SPRENGER,
                GintoCuePayload.Phase.START, start, start, feet, yaw, centre.centre(),
                target == null ? -1 : target.getId()));
        return cast;
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Cast>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Cast> entry = it.next();
            // step treats a null caster as gone.
            LivingEntity caster = GintoServer.caster(server, entry.getValue().level, entry.getKey());
            // Removing through the iterator is how a finished or failed cast leaves the map.
            if (entry.getValue().step(caster)) it.remove();
        }
    }

    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // The damaged entity is looked up as a possible caster; an entity with no cast, or with a
        // cast in another level, is ignored.
        LivingEntity caster = event.getEntity();
        Cast cast = ACTIVE.get(caster.getUUID());
        if (cast == null || cast.level != caster.level()) return;
        // Example: 15 damage at an age of 20 ticks is 1.0 s, before FORM at 1.34 s and at least
        // FIZZLE_DAMAGE of 12, so the cast fizzles. The same hit at 27 ticks (1.35 s) does not.
        double s = (cast.level.getGameTime() - cast.startTick) / 20.0;
        if (!GintoSprengerMath.fizzles(s, event.getInflictedDamage())) return;
        // The entry is removed before fizzle so the next tick does not step a cast that has
        // already ended.
        ACTIVE.remove(caster.getUUID());
        cast.fizzle(caster);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    private static void clear(LivingEntity caster) {
        if (caster == null) return;
        // Removing first means a second clear finds nothing and returns.
        Cast cast = ACTIVE.remove(caster.getUUID());
        if (cast == null) return;
        cast.freeStunned();
        GintoServer.releaseSelf(caster, ROOT_SOURCE);
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.SPRENGER,
                GintoCuePayload.Phase.CLEAR, cast.startTick, caster.level().getGameTime(),
                cast.feet, cast.yaw, cast.centre, -1));
    }

    /**
     * Per-cast state: the fixed geometry from begin, a seal frame built once so form and blast
     * test the same pentagon, the targets stunned at formation, and two one-shot flags.
     */
    private static final class Cast {
        final ServerLevel level;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        final Vec3 fwd;
        final Vec3 centre;
        final GintoSprengerMath.Frame frame;
        final List<LivingEntity> stunned = new ArrayList<>();
        boolean holding;
        boolean formed;

        Cast(ServerLevel level, long startTick, Vec3 feet, float yaw, Vec3 fwd, Vec3 centre) {
            this.level = level;
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.fwd = fwd;
            this.centre = centre;
            this.frame = GintoSprengerMath.sealFrame(centre, fwd);
        }

        boolean step(LivingEntity caster) {
            long age = level.getGameTime() - startTick;
            boolean gone = caster == null || caster.level() != level || !caster.isAlive();
            // A negative age or one beyond DURATION (5 s) also ends the cast. With a caster
            // present this runs the full fizzle; with none, only the stuns can be released, since
            // there is no one left to animate or cue.
            if (gone || age < 0 || age > GintoKitMath.ticks(GintoSprengerMath.DURATION)) {
                if (caster != null) this.fizzle(caster);
                else this.freeStunned();
                return true;
            }
            // The stages use >= checks guarded by flags. If ticks are skipped, several stages fire
            // in one step, in order: hold, form, blast.
            if (!holding && age >= GintoKitMath.ticks(GintoSprengerMath.STAB_LEN)) {
                holding = true;
                GintoServer.animate(caster, HOLD_CLIP, GintoKitMath.ticks(1.35) + 2);
            }
            if (!formed && age >= GintoKitMath.ticks(GintoSprengerMath.FORM)) {
                formed = true;
                form(caster);
            }
            // Returning true after the blast removes the entry, so the blast runs once.
            if (age >= GintoKitMath.ticks(GintoSprengerMath.BLAST)) {
                blast(caster);
                return true;
            }
            return false;
        }

        /**
         * Everyone inside the pentagram cylinder. A broad box query is narrowed by
         * the pentagon test, so the corners and gaps of the seal matter: it is not
         * a ring.
         */
        List<LivingEntity> inZone(LivingEntity caster) {
            // With RADIUS 4.5 the broad box reaches 6.5 blocks out on each side and spans from 4
            // below to 13 above the centre. That encloses the exact test's band of 1 below to 12
            // above.
            double r = GintoSprengerMath.RADIUS + 2.0;
            AABB box = new AABB(centre.x - r, centre.y - GintoSprengerMath.BELOW - 3,
                    centre.z - r, centre.x + r, centre.y + GintoSprengerMath.PILLAR_HEIGHT + 1,
                    centre.z + r);
            return GintoServer.enemies(level, caster, box, e -> GintoSprengerMath.inZone(
                    frame, e.position(), e.getBbWidth() / 2.0, e.getBbHeight()));
        }

        void form(LivingEntity caster) {
            // Length is ticks(3.25) minus ticks(FORM), so a stun placed at formation runs out at
            // the 3.25 s mark of the cast.
            int ticks = GintoSprengerMath.stunTicks();
            List<Integer> ids = new ArrayList<>();
            for (LivingEntity target : inZone(caster)) {
                CombatControlService.applyHardCc(caster, target, ticks, true, STUN_SOURCE);
                // Only targets actually left under hard control are recorded and credited. A
                // target the apply did not hold is still damaged at the blast if it stands inside.
                if (!CombatControlService.isHardCc(target)) continue;
                stunned.add(target);
                NpcQuincySupport.landed(caster, "sprenger", target);
                // At most 48 ids go into the cue, but every stunned target is still kept in the
                // list.
                if (ids.size() < 48) ids.add(target.getId());
            }
            GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.SPRENGER,
                    GintoCuePayload.Phase.LAND, startTick, level.getGameTime(), feet, yaw, centre,
                    -1, ids, List.of(), List.of()));
        }

        void blast(LivingEntity caster) {
            List<Integer> ids = new ArrayList<>();
            for (LivingEntity target : inZone(caster)) {
                // Targets the damage call refuses are skipped entirely: no hit event, no credit
                // and no cue id.
                if (!GintoServer.damageInPlace(level, caster, target, GintoSprengerMath.DAMAGE)) continue;
                GintoHitEvent.post(caster, target, SKILL);
                // Targets already credited at formation are not credited a second time.
                if (!stunned.contains(target)) {
                    NpcQuincySupport.landed(caster, "sprenger", target);
                }
                if (ids.size() < 48) ids.add(target.getId());
            }
            // Smoke burst at the seal centre.
            CombatImpactService.impact(level, caster, "ginto_sprenger_smoke",
                    startTick, centre, 5.0, GintoSmoke.SPRENGER_BLAST);
            // The seed depends only on the caster's UUID low bits and the start tick, so separate
            // casts get separate crater seeds.
            long castSeed = DestructionProfile.mix(
                    caster.getUUID().getLeastSignificantBits() ^ (startTick * 31L));
            // Pentagon-shaped crater under the seal.
            CombatTerrainDestructionService.submit(level, new CombatTerrainDestructionService.Request(
                    caster, new CombatTerrainDestructionService.AttackId(
                    caster.getUUID(), "ginto_sprenger", startTick), centre,
                    GintoSprengerMath.craterSeed(castSeed), GintoSprengerMath.craterProfile(fwd)));
            // Blast does not call freeStunned, so stunned targets keep the control set at
            // formation until its tick count ends; only the caster's root is lifted here.
            GintoServer.releaseSelf(caster, ROOT_SOURCE);
            GintoServer.animate(caster, RELEASE_CLIP, GintoKitMath.ticks(GintoSprengerMath.RELEASE_LEN));
            GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.SPRENGER,
                    GintoCuePayload.Phase.BLAST, startTick, level.getGameTime(), feet, yaw, centre,
                    -1, ids, List.of(), List.of()));
        }

        void fizzle(LivingEntity caster) {
            // Also reached from step when the caster has left the level or died, which is why the
            // animation below is guarded.
            this.freeStunned();
            GintoServer.releaseSelf(caster, ROOT_SOURCE);
            // Only a live caster still in this level plays the release.
            boolean rises = caster.isAlive() && caster.level() == level;
            if (rises) GintoServer.animate(caster, RELEASE_CLIP, GintoKitMath.ticks(GintoSprengerMath.RELEASE_LEN));
            // A caster who rises stays NPC-busy through the release clip; otherwise the slot is
            // freed at once.
            if (rises) {
                GintoServer.npcBusy(caster, SKILL, level.getGameTime()
                        + GintoKitMath.ticks(GintoSprengerMath.RELEASE_LEN));
            } else {
                GintoServer.npcFree(caster, SKILL);
            }
            GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.SPRENGER,
                    GintoCuePayload.Phase.FIZZLE, startTick, level.getGameTime(), feet, yaw, centre, -1));
        }

        void freeStunned() {
            for (Entity e : stunned) {
                // Dead targets are skipped; only living ones have the stun source released.
                if (e instanceof LivingEntity living && living.isAlive()) {
                    GintoServer.releaseControl(living, STUN_SOURCE);
                }
            }
            // Emptying the list makes a second call release nothing.
            stunned.clear();
        }
    }
}
