/*
 * Runs the Qual Kreis art on the server for players and NPCs. It locks onto a living target in
 * sight and anchors on where that target stands. It then plans either an eight-arrow volley or a
 * crush that tears terrain slabs, roots the caster, holds the target and ticks the cast until it
 * finishes or is cleared. All casts live in ACTIVE, keyed by caster UUID. tryUse or useNpc calls
 * begin, which stores the state; onPlayerTick drives player casts and onServerTick drives NPC
 * casts. Early damage, death and clearRuntimeState take the entry out again, and clients follow
 * along through START, CANCEL and CLEAR payloads.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.QualKreisPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

public final class QuincyQualKreis {

    /**
     * Length of the aiming ray and the distance cap for any target, in blocks.
     */
    static final double MAX_RANGE = 24.0;

    /**
     * Lateral tolerance used both for the ray clip against candidates and as extra slack in the
     * reach check.
     */
    private static final double ENTITY_LATERAL = 1.5;
    /**
     * Spent only on the player path; useNpc casts without spending anything.
     */
    private static final double REI_COST = 20.0;
    /**
     * Damage below this, taken from the larger of original and current amount, never interrupts
     * the cast.
     */
    private static final float CANCEL_DAMAGE_THRESHOLD = 0.01f;

    private static final String ANIM_CAST = "heilig_qual_kreis_cast";
    private static final String ANIM_RELEASE = "heilig_qual_kreis_release";

    private static final String CAST_SOURCE = "quincy_qual_kreis_cast";
    private static final String BIND_SOURCE = "quincy_qual_kreis_bind";

    private static final String SKILL_ID = "qual_kreis";

    /**
     * Holds at most one cast per caster. The map is concurrent because the server tick loop may
     * remove entries, directly or through clear, while iterating.
     */
    private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();

    private QuincyQualKreis() {
    }

    /** Player path: aim, spend, begin. */
    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        // The checks are ordered so that the Reiryoku cost is paid last, only once a target is
        // known and no cast is running.
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) return false;
        if (ACTIVE.containsKey(player.getUUID())) {
            sendActionBar(player, "Qual Kreis is already active.");
            return false;
        }
        LivingEntity target = findTargetInSight(level, player);
        if (target == null) {
            sendActionBar(player, "Qual Kreis needs a target in sight.");
            return false;
        }
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Qual Kreis.");
            return false;
        }
        begin(level, player, target);
        return true;
    }

    /** NPC path: cast onto {@code target} if it is in sight; with no target,
     * pick one in sight. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || caster instanceof Player || !(caster.level() instanceof ServerLevel level)) return false;
        if (!caster.isAlive() || ACTIVE.containsKey(caster.getUUID())) return false;
        // An explicit target must pass inSight, which needs range and line of sight but no aim.
        // Without one, the same look-ray search the player uses picks the target.
        LivingEntity aimed = target != null
                ? (inSight(level, caster, target) ? target : null)
                : findTargetInSight(level, caster);
        if (aimed == null) return false;
        begin(level, caster, aimed);
        return true;
    }

    /** Is the NPC still rooted in its cast? */
    public static boolean npcActive(LivingEntity caster) {
        CastState state = caster == null ? null : ACTIVE.get(caster.getUUID());
        // True only inside the rooted window counted from startTick. A crush that keeps running
        // after the root ends still has a state here, but reports false.
        return state != null && (state.level.getGameTime() - state.startTick) < rootedTicks();
    }

    /** Drops the NPC's cast. */
    public static void npcClear(LivingEntity caster) {
        // Same idempotent cleanup as every other exit, so calling it with no cast is harmless.
        clear(caster);
    }

    /** Anchors, plans, paints the field and starts the cast clip. */
    private static void begin(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // Foot and strike heights are measured relative to where the target stands now.
        AABB box = QuincyPfeilSturm.fullHitbox(target);
        // The Hitbox is built from the X size, Z size and then Y size of the target's full hitbox;
        // later code reads these back as width, depth and height.
        QualKreisMath.Hitbox hitbox = new QualKreisMath.Hitbox(box.getXsize(), box.getZsize(), box.getYsize());
        Vec3 anchor = target.position();
        // Bearing from the anchor toward the caster; every foot, slab and shot position is laid
        // out relative to it.
        double bearing0 = QualKreisMath.bearingTo(anchor, caster.position());

        // For each of the eight positions k, the surface top is searched from four blocks above
        // the anchor's block downward and stored as an offset from anchor.y. With anchor.y 64.0
        // and a top block at 65, the offset is 65+1-64 = 2.0. No surface or fluid gives 0.0, the
        // anchor's own height.
        double[] footY = new double[8];
        for (int k = 0; k < 8; k++) {
            Vec3 foot = anchor.add(QualKreisMath.footOffset(hitbox, k, bearing0));
            int top = surfaceY(level, (int) Math.floor(foot.x), (int) Math.floor(foot.z),
                    (int) Math.floor(anchor.y) + 4);
            footY[k] = top == Integer.MIN_VALUE ? 0.0 : top + 1 - anchor.y;
        }
        // The crush or volley choice and the slab layout are decided here against the live
        // terrain, seen through LevelTerrain.
        QualKreisMath.Plan plan = QualKreisMath.planCrush(
                new LevelTerrain(level, caster), hitbox, anchor, bearing0);
        double[] strikeY = new double[8];
        // Only positions that received a slab get a strike offset; the others keep 0.0.
        for (QualKreisMath.Slab slab : plan.slabs()) strikeY[slab.k()] = slab.strike().y - anchor.y;

        // The npc flag chosen here decides whether onServerTick or onPlayerTick drives this cast.
        CastState state = new CastState(level, level.getGameTime(), target, anchor, bearing0, hitbox,
                footY, strikeY, plan, !(caster instanceof Player));
        // Stored before the controls and holdTarget run, so the state exists for everything that
        // follows, including a damage event fired during them.
        ACTIVE.put(caster.getUUID(), state);

        // Drop any held attack, stop using items and root the caster for the cast.
        ServerPlayer controller = NpcQuincySupport.player(caster);
        // Only casters that NpcQuincySupport.player resolves to a ServerPlayer have a held basic
        // attack dropped.
        if (controller != null) QuincyBasicCombatService.cancelForLockout(controller);
        caster.stopUsingItem();
        // The caster gets a soft control tagged CAST_SOURCE for rootedTicks; releaseSelf later
        // undoes it only while that tag is still the last source.
        CombatControlService.apply(caster, caster,
                CombatControlRequest.softCc(rootedTicks())
                        .lockAbilities(true).lockMovement(true)
                        .zeroMotion(true).evasiveAllowed(false)
                        .source(CAST_SOURCE).build());

        // Runs after the state is stored because it writes targetHeld into that state.
        holdTarget(caster, state);

        // Snapshot the blocks of each slab for the clients and the later tear.
        List<QualKreisPayload.SlabBlocks> slabs = new ArrayList<>();
        for (QualKreisMath.Slab slab : plan.slabs()) {
            if (slab.blocks().isEmpty()) continue;
            long[] positions = new long[slab.blocks().size()];
            int[] states = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                BlockPos pos = slab.blocks().get(i);
                positions[i] = pos.asLong();
                // The state id is stored so Block.stateById in tearSlab can rebuild the same
                // BlockState.
                states[i] = Block.getId(level.getBlockState(pos));
            }
            slabs.add(new QualKreisPayload.SlabBlocks(slab.k(), positions, states));
        }
        state.slabBlocks = slabs;

        // START carries the anchor, bearing, hitbox, mode and per-position heights and blocks, so
        // clients can replay the whole sequence from startTick.
        BleachNetwork.sendQualKreis(caster, new QualKreisPayload(caster.getId(),
                QualKreisPayload.Phase.START, state.startTick, target.getId(),
                anchor, (float) bearing0, (float) hitbox.width(), (float) hitbox.depth(),
                (float) hitbox.height(), plan.crush(),
                toFloats(footY), toFloats(strikeY), slabs));
        // The cast clip lasts until the release clip takes over at three seconds, with two ticks
        // of margin.
        sendAnimation(caster, ANIM_CAST, QualKreisMath.ticks(3.0) + 2);
    }

    /**
     * A single source for the root length and the npcActive window, so the two cannot drift apart.
     */
    private static int rootedTicks() {
        return QualKreisMath.ticks(3.5) + 2;
    }

    /** Ticks a player's active cast. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled; NPC casts are ignored here because no NPC is a
        // player entity.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        CastState state = ACTIVE.get(player.getUUID());
        if (state == null) return;
        tick(level, player, state);
    }

    /** Ticks NPC casts; a cast whose caster is gone is dropped and its target
     * released. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
            CastState state = entry.getValue();
            // Player casts are skipped here because onPlayerTick already drives them.
            if (!state.npc) continue;
            // The caster is looked up in the cast's own level. If it is gone or has become a
            // player, the entry is removed conditionally, so a newer cast stored under the same
            // UUID survives. This branch releases the target but sends no CLEAR payload.
            if (state.level.getEntity(entry.getKey()) instanceof LivingEntity caster
                    && !(caster instanceof Player)) {
                tick(state.level, caster, state);
            } else if (ACTIVE.remove(entry.getKey(), state)) {
                LivingEntity target = liveTarget(state.level, state);
                if (target != null) releaseTarget(target, state);
            }
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
        // A change of dimension, death or spectator mode ends the cast through the full cleanup.
        if (state.level != level || !caster.isAlive() || caster.isSpectator()) {
            clear(caster);
            return;
        }
        long age = level.getGameTime() - state.startTick;
        // Safety timeout: a negative age, such as after game time is set back, or an age 40 ticks
        // past the planned sequence ends the cast.
        if (age < 0 || age > QualKreisMath.ticks(QualKreisMath.sequenceSeconds(state.plan.crush())) + 40) {
            clear(caster);
            return;
        }
        // The divisor assumes 20 ticks per second; every later timing comparison is made in these
        // seconds.
        double seconds = age / 20.0;
        LivingEntity target = liveTarget(level, state);

        // Keep the held target pinned to the anchor.
        if (target != null && state.targetHeld) pinTarget(target, state);

        // A held target counts as landed at half a second even without damage; the flag keeps this
        // to one report per cast.
        if (!state.reported && state.targetHeld && target != null
                && age >= QualKreisMath.ticks(0.5)) {
            report(caster, state, target);
        }

        // The release clip is sent once at three seconds, whatever the mode.
        if (!state.releaseSent && age >= QualKreisMath.ticks(3.0)) {
            state.releaseSent = true;
            sendAnimation(caster, ANIM_RELEASE, QualKreisMath.ticks(0.5));
        }

        if (state.plan.crush()) tickCrush(level, caster, state, target, seconds);
        else tickVolley(level, caster, state, target, seconds);

        // Normal end. finish releases controls and removes the entry, but unlike clear it sends no
        // CLEAR payload.
        if (seconds >= QualKreisMath.sequenceSeconds(state.plan.crush())) finish(caster, state, target);
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Fires for every living entity, so the early exits keep uncasting entities cheap.
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity caster)
                || caster.level().isClientSide()) return;
        CastState state = ACTIVE.get(caster.getUUID());
        // Zero damage and damage the caster dealt to itself never interrupt.
        if (state == null || event.getAmount() <= 0.0f || event.getSource().getEntity() == caster) return;
        long age = caster.level().getGameTime() - state.startTick;
        // Only damage in the first half second interrupts the cast.
        if (age >= QualKreisMath.ticks(0.5)) return;
        // The larger amount is used so that a hit reduced by other handlers still counts. An
        // original 3.0 reduced to 0.005 still cancels; a hit reduced to exactly 0 was already
        // rejected above.
        float raw = Math.max(event.getOriginalAmount(), event.getAmount());
        if (raw < CANCEL_DAMAGE_THRESHOLD) return;

        // Conditional removal, so only this exact cast is dropped. Clients get CANCEL rather than
        // CLEAR, and the Reiryoku spent is not returned.
        ACTIVE.remove(caster.getUUID(), state);
        BleachNetwork.sendQualKreis(caster, QualKreisPayload.simple(caster.getId(),
                QualKreisPayload.Phase.CANCEL, caster.level().getGameTime())
                .withAnchor(state.anchor));
        // Stop the cast animation.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0f);
        if (caster.level() instanceof ServerLevel level) {
            LivingEntity target = liveTarget(level, state);
            if (target != null) releaseTarget(target, state);
        }
        releaseSelf(caster);
    }

    public static void onDeath(LivingDeathEvent event) {
        // Only casters with an entry go through cleanup.
        if (!(event.getEntity() instanceof LivingEntity caster) || !ACTIVE.containsKey(caster.getUUID())) return;
        clear(caster);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    /** Idempotent cleanup: only the first call for a cast does anything. */
    private static void clear(LivingEntity caster) {
        if (caster == null) return;
        // The map removal is the gate: a second call finds nothing and returns, which makes clear
        // idempotent.
        CastState removed = ACTIVE.remove(caster.getUUID());
        if (removed == null) return;
        BleachNetwork.sendQualKreis(caster, QualKreisPayload.simple(caster.getId(),
                QualKreisPayload.Phase.CLEAR, caster.level().getGameTime())
                .withAnchor(removed.anchor));
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0f);
        if (caster.level() instanceof ServerLevel level) {
            LivingEntity target = liveTarget(level, removed);
            if (target != null) releaseTarget(target, removed);
        }
        releaseSelf(caster);
    }

    public static boolean isActive(Entity entity) {
        return entity != null && ACTIVE.containsKey(entity.getUUID());
    }

    /** Basic form: each arrow hits once when it arrives, for 4.5 scaled by the
     * Letzt Stil arrow multiplier. */
    private static void tickVolley(ServerLevel level, LivingEntity caster, CastState state,
                                   LivingEntity target, double seconds) {
        // The shot schedule is built lazily on the first volley tick and reused after that.
        if (state.shots == null) state.shots = QualKreisMath.volley(state.hitbox, state.bearing0, state.footY);
        for (QualKreisMath.Shot shot : state.shots) {
            // Each arrow is marked landed at its arrival time even when the target is out of reach
            // or gone, so it never hits later.
            if (state.landed[shot.k()] || seconds < shot.arrive()) continue;
            state.landed[shot.k()] = true;
            if (target == null || !inReach(target, state)) continue;
            // Each arrow hits for 4.5 times the Letzt Stil multiplier and ignores invincibility
            // frames, so all eight arrows can land in quick succession. The last hurt mob is set
            // even when the hit fails.
            boolean hit = QuincyAbilityDamage.within(() ->
                    InvincibilityFrameService.attackIgnoringIFrames(level, target,
                            NpcQuincySupport.attackSource(caster),
                            4.5f * GintoLetztStil.arrowMultiplier(caster)));
            caster.setLastHurtMob(target);
            if (hit && !state.reported) report(caster, state, target);
        }
    }

    /** Crush form: tear each slab as its shot embeds, then hit once at 4.835 s
     * for 36. */
    private static void tickCrush(ServerLevel level, LivingEntity caster, CastState state,
                                  LivingEntity target, double seconds) {
        // Built once, from the same foot and strike offsets sent to clients.
        if (state.crushShots == null) {
            state.crushShots = QualKreisMath.crushVolley(state.hitbox, state.bearing0, state.footY, state.strikeY);
        }
        for (QualKreisMath.CrushShot shot : state.crushShots) {
            // Each slab is torn once, at the moment its shot embeds.
            if (state.landed[shot.k()] || seconds < shot.embed()) continue;
            state.landed[shot.k()] = true;
            tearSlab(level, caster, state, shot.k());
        }
        // crushed is set before the reach check, so a target out of reach at 4.835 s is never hit
        // by the crush afterwards.
        if (!state.crushed && seconds >= 4.835) {
            state.crushed = true;
            if (target == null || !inReach(target, state)) return;
            // Reset i-frames so the crush is not swallowed by an earlier hit.
            target.invulnerableTime = 0;
            if (QuincyAbilityDamage.hurt(level, target,
                    NpcQuincySupport.attackSource(caster), 36.0f)) {
                caster.setLastHurtMob(target);
                if (!state.reported) report(caster, state, target);
            }
        }
    }

    /** Turns the snapshot blocks of slab {@code k} into debris. */
    private static void tearSlab(ServerLevel level, LivingEntity caster, CastState state, int k) {
        // A linear scan over the snapshot. A slab with no snapshot entry tears nothing.
        for (QualKreisPayload.SlabBlocks slab : state.slabBlocks) {
            if (slab.k() != k) continue;
            for (int i = 0; i < slab.positions().length; i++) {
                BlockPos pos = BlockPos.of(slab.positions()[i]);
                BlockState expected = Block.stateById(slab.states()[i]);
                // The snapshot state is passed as the expected state for the debris service.
                CombatTerrainDestructionService.takeAsDebris(level, caster, pos, expected);
            }
        }
    }

    private static void finish(LivingEntity caster, CastState state, LivingEntity target) {
        // Controls are released before the entry is removed; the removal is conditional on this
        // exact state.
        if (target != null) releaseTarget(target, state);
        releaseSelf(caster);
        ACTIVE.remove(caster.getUUID(), state);
    }

    private static void report(LivingEntity caster, CastState state, LivingEntity target) {
        // Flag first, so volley hits, the crush hit and the half-second check together report only
        // once.
        state.reported = true;
        NpcQuincySupport.landed(caster, SKILL_ID, target);
    }

    /** Bosses and control-immune targets are never held. */
    private static boolean exempt(LivingEntity target) {
        // Exempt targets still get damaged and torn around; only the hard hold is skipped.
        return target instanceof BossControlPolicy
                || target instanceof CombatActionImmunity immunity && immunity.rejectsCombatControl();
    }

    private static void holdTarget(LivingEntity caster, CastState state) {
        LivingEntity target = state.target;
        if (target == null || exempt(target)) return;
        // Hold lasts 6.035 s for a crush or 3.8 s for a volley, plus four ticks of margin.
        int ticks = QualKreisMath.ticks(state.plan.crush() ? 6.035 : 3.8) + 4;
        CombatControlService.apply(caster, target, CombatControlRequest.hardCc(ticks).source(BIND_SOURCE).build());
        // Held only if the hard control actually took; the rest of the art runs either way.
        state.targetHeld = CombatControlService.isHardCc(target);
    }

    private static void pinTarget(LivingEntity target, CastState state) {
        // 0.09 is 0.3 squared: drift up to 0.3 blocks is tolerated, and anything further snaps the
        // target back to the anchor.
        if (target.position().distanceToSqr(state.anchor) > 0.09) {
            target.teleportTo(state.anchor.x, state.anchor.y, state.anchor.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        // Marks the entity so the zeroed motion is pushed to clients.
        target.hurtMarked = true;
    }

    private static boolean inReach(LivingEntity target, CastState state) {
        // Horizontal reach is half the hitbox span plus 1.5; vertical reach is the hitbox height
        // plus 1.5, measured from the anchor.
        double reach = state.hitbox.span() / 2.0 + ENTITY_LATERAL;
        Vec3 at = target.position();
        return target.isAlive()
                && Math.hypot(at.x - state.anchor.x, at.z - state.anchor.z) <= reach
                && Math.abs(at.y - state.anchor.y) <= state.hitbox.height() + ENTITY_LATERAL;
    }

    /** Undo the hold only while our bind is still the target's last control
     * source, so other controls on the target survive. */
    private static void releaseTarget(LivingEntity target, CastState state) {
        if (!state.targetHeld) return;
        // Cleared before the tag check, so later calls do nothing even when another control owns
        // the target.
        state.targetHeld = false;
        // If any other control was applied after the bind, the last-source tag differs and all
        // controls are left in place.
        if (!BIND_SOURCE.equals(target.getPersistentData()
                .getStringOr("bc_cc_last_source", ""))) return;
        CombatControlService.clearType(target, CombatControlType.HARD_CC);
        CombatControlService.clearMovementLock(target);
        CombatControlService.clearAbilityLock(target);
    }

    private static void releaseSelf(LivingEntity caster) {
        // The same last-source rule protects controls applied to the caster after the cast
        // started.
        if (!CAST_SOURCE.equals(caster.getPersistentData()
                .getStringOr("bc_cc_last_source", ""))) return;
        CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
    }

    private static LivingEntity liveTarget(ServerLevel level, CastState state) {
        if (state.target == null) return null;
        // Resolving by UUID in the given level turns a removed, dead or relocated target into null
        // instead of a stale reference.
        Entity entity = level.getEntity(state.target.getUUID());
        return entity instanceof LivingEntity living && living.isAlive()
                && !living.isRemoved() && living.level() == level ? living : null;
    }

    static LivingEntity findTargetInSight(ServerLevel level, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition(1.0f);
        // A zero look vector falls back to +Z so the ray stays defined.
        Vec3 look = QualKreisMath.safeNormalize(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        Vec3 end = eye.add(look.scale(MAX_RANGE));
        // The search box is inflated by the full range and shifted half a range forward, roughly
        // covering the space ahead of the caster.
        AABB search = caster.getBoundingBox()
                .inflate(MAX_RANGE, 6.0, MAX_RANGE)
                .move(look.x * MAX_RANGE * 0.5, 0.0, look.z * MAX_RANGE * 0.5);
        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, search,
                entity -> NpcQuincySupport.isValidTarget(caster, entity))) {
            // A candidate counts only if the eye ray passes within ENTITY_LATERAL of it and the
            // caster also has line of sight.
            Optional<Vec3> rayHit = CombatGeometry.clip(candidate, eye, end, ENTITY_LATERAL);
            if (rayHit.isEmpty() || !caster.hasLineOfSight(candidate)) continue;
            double distSq = eye.distanceToSqr(rayHit.get());
            // The nearest ray hit within range wins; on an exact tie the first candidate found is
            // kept.
            if (distSq > MAX_RANGE * MAX_RANGE || distSq >= bestDistSq) continue;
            bestDistSq = distSq;
            best = candidate;
        }
        return best;
    }

    private static boolean inSight(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // Unlike the player path, no aiming is needed: a valid target within range and line of
        // sight is enough.
        return target.level() == level
                && NpcQuincySupport.isValidTarget(caster, target)
                && CombatGeometry.distanceToSqr(target, caster.getEyePosition()) <= MAX_RANGE * MAX_RANGE
                && caster.hasLineOfSight(target);
    }

    /** The top solid y of the column at {@code x, z} with open space above,
     * searching 12 blocks down from {@code fromY}. Fluid or no surface gives
     * {@link Integer#MIN_VALUE}. */
    static int surfaceY(ServerLevel level, int x, int z, int fromY) {
        // Covers 13 blocks, from fromY down to fromY-12; out-of-bounds or unloaded positions are
        // skipped, not treated as solid.
        for (int y = fromY; y >= fromY - 12; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Fluid anywhere in the scan rejects the whole column, not just that block.
            if (!state.getFluidState().isEmpty()) return Integer.MIN_VALUE;
            if (state.getCollisionShape(level, pos).isEmpty()) continue;
            // Only a block with nothing solid above it counts as the surface.
            if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) continue;
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /** The live predicate behind {@link QualKreisMath.Terrain}. */
    private record LevelTerrain(ServerLevel level, LivingEntity caster) implements QualKreisMath.Terrain {

        @Override
        public int surfaceY(int x, int z, int fromY) {
            return QuincyQualKreis.surfaceY(level, x, z, fromY);
        }

        @Override
        public boolean tearable(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            // Outside the world, outside the world border or unloaded positions are never
            // tearable.
            if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            // Air, fluids and blocks with block entities are never torn.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
            // Only full blocks can be torn.
            if (!state.isCollisionShapeFullBlock(level, pos)) return false;
            // Unbreakable (negative hardness) or harder than 50 stays put.
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness < 0.0f || hardness > 50.0f) return false;
            BlockState above = level.getBlockState(pos.above());
            // Whatever sits on top must be air or a full block.
            if (!above.isAir() && !above.isCollisionShapeFullBlock(level, pos.above())) return false;
            // Same gate the debris break itself will pass.
            return CombatTerrainDestructionService.debrisRestriction(level, caster, pos, state) == null;
        }
    }

    private static float[] toFloats(double[] values) {
        // Narrowed to float for the payload; precision past float is dropped.
        float[] out = new float[values.length];
        for (int i = 0; i < out.length; i++) out[i] = (float) values[i];
        return out;
    }

    private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
        // The duration is clamped to at least one tick.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster,
                clip, Math.max(1, durationTicks), false, 1.0f);
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        // Null or empty messages are dropped silently.
        if (player == null || message == null || message.isEmpty()) return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    /** Live state for one cast. */
    private static final class CastState {

        private final ServerLevel level;
        private final long startTick;
        private final LivingEntity target;
        private final Vec3 anchor;
        private final double bearing0;
        private final QualKreisMath.Hitbox hitbox;
        private final double[] footY;
        private final double[] strikeY;
        private final QualKreisMath.Plan plan;
        private final boolean npc;

        /** Volley: which arrows have hit. Crush: which slabs have launched. */
        private final boolean[] landed = new boolean[8];
        /** Crush-mode slab snapshots, materialised once at START. */
        private List<QualKreisPayload.SlabBlocks> slabBlocks = List.of();
        /**
         * Built lazily; only one of shots and crushShots is ever built, depending on the plan's
         * mode.
         */
        private List<QualKreisMath.Shot> shots;
        private List<QualKreisMath.CrushShot> crushShots;

        /**
         * True only while the hard hold is believed active; pinning, the half-second report and
         * releaseTarget all depend on it.
         */
        private boolean targetHeld;
        private boolean releaseSent;
        private boolean crushed;
        private boolean reported;

        private CastState(ServerLevel level, long startTick, LivingEntity target, Vec3 anchor,
                          double bearing0, QualKreisMath.Hitbox hitbox, double[] footY,
                          double[] strikeY, QualKreisMath.Plan plan, boolean npc) {
            this.level = level;
            this.startTick = startTick;
            this.target = target;
            this.anchor = anchor;
            this.bearing0 = bearing0;
            this.hitbox = hitbox;
            this.footY = footY;
            this.strikeY = strikeY;
            this.plan = plan;
            this.npc = npc;
        }
    }
}
