/*
 * Keeps per-owner server state for a poison domain and applies the domain's periodic effects to
 * whoever stands inside it. Domains are stored by owner id. A second set holds the zone entity id
 * of each stored domain, so a zone entity can ask whether a domain still claims it; put and remove
 * keep the map and the set in step. Each tick, tickEffects drains reiryoku from players on a fixed
 * ten-tick schedule. On its own pulse schedule it also deals capped damage, applies slowness and
 * adds lethal-dosage stacks to living targets within the sphere.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GiftBereichAbility {
    public static final int COOLDOWN = 4_000;
    static final int TOTAL_DURATION = 3600;
    private static final float DAMAGE_PER_SECOND = 2.0F;
    /**
     * Cap on the total health one domain can take from a single target, tracked in
     * Domain.damageByTarget. Once a target reaches it, pulses still slow and stack that target but
     * no longer damage it.
     */
    private static final float TARGET_DAMAGE_BUDGET = 80.0F;
    /**
     * Expressed per tick, but the drain runs once every DRAIN_INTERVAL ticks, so each drain
     * removes 0.25 × 10 = 2.5 reiryoku at once.
     */
    private static final double REI_DRAIN_PER_TICK = 0.25;
    private static final int DRAIN_INTERVAL = 10;
    /**
     * At most one domain per owner. TRACKED_ZONES mirrors the zone ids of the domains stored here.
     */
    private static final Map<UUID, Domain> BY_OWNER = new ConcurrentHashMap<>();
    private static final Set<UUID> TRACKED_ZONES = ConcurrentHashMap.newKeySet();

    private GiftBereichAbility() {}

    /**
     * Mutable runtime record for one owner's domain. Owner, level, anchor, centre and qa are fixed
     * at construction; the other fields are advanced by the ticking code. damageByTarget records
     * the health actually removed from each target's UUID.
     */
    static final class Domain {
        final UUID ownerId;
        final ServerLevel level;
        final Vec3 anchor;
        final float anchorYaw;
        final Vec3 centre;
        final boolean qa;
        final Map<UUID, Float> damageByTarget = new ConcurrentHashMap<>();

        UUID zoneId;
        long lastTick;
        /**
         * Long.MIN_VALUE means "not yet scheduled", so the first tickEffects call runs both the
         * drain and the pulse immediately.
         */
        long nextPulse = Long.MIN_VALUE;
        long nextDrain = Long.MIN_VALUE;
        boolean skipCutscene;
        boolean transformClipSent;
        boolean buffsApplied;
        boolean holdReleased;
        boolean invulnerableSet;
        boolean noGravitySet;
        boolean formApplied;
        int outputBefore;
        boolean overdriveReverted;
        int ownerEntityId = -1;
        /**
         * Read from the timeline layout when the domain is constructed.
         */
        double radius = GiftBereichTimeline.radius();
        boolean npc;

        Domain(UUID ownerId, ServerLevel level, Vec3 anchor, float anchorYaw, Vec3 centre, boolean qa) {
            this.ownerId = ownerId;
            this.level = level;
            this.anchor = anchor;
            this.anchorYaw = anchorYaw;
            this.centre = centre;
            this.qa = qa;
        }

        /**
         * Looks up zoneId in the domain's level on every call instead of holding a reference, so a
         * zone that was removed or is no longer found yields null.
         */
        GiftBereichZoneEntity zone() {
            if (zoneId == null) return null;
            Entity entity = level.getEntity(zoneId);
            return entity instanceof GiftBereichZoneEntity zone && !zone.isRemoved() ? zone : null;
        }
    }

    static Domain domain(UUID ownerId) {
        return ownerId == null ? null : BY_OWNER.get(ownerId);
    }

    /**
     * Replacing an owner's domain untracks the old domain's zone id before tracking the new one.
     * zoneId must already be set when put is called; a zoneId assigned later is not added to
     * TRACKED_ZONES here.
     */
    static void put(Domain domain) {
        Domain previous = BY_OWNER.put(domain.ownerId, domain);
        if (previous != null && previous.zoneId != null) TRACKED_ZONES.remove(previous.zoneId);
        if (domain.zoneId != null) TRACKED_ZONES.add(domain.zoneId);
    }

    static void remove(Domain domain) {
        if (domain == null) return;
        // The two-argument remove deletes the mapping only while it still points at this exact
        // domain, so a stale domain cannot evict a newer one stored for the same owner.
        BY_OWNER.remove(domain.ownerId, domain);
        if (domain.zoneId != null) TRACKED_ZONES.remove(domain.zoneId);
    }

    public static boolean isTrackedZone(GiftBereichZoneEntity zone) {
        return zone != null && TRACKED_ZONES.contains(zone.getUUID());
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.getUUID());
    }

    /**
     * Active means the stored domain's zone entity still resolves and has neither an end time nor
     * a death time set; both use negative values for "unset".
     */
    public static boolean isActive(UUID playerId) {
        Domain domain = domain(playerId);
        if (domain == null) return false;
        GiftBereichZoneEntity zone = domain.zone();
        return zone != null && zone.getEndTime() < 0L && zone.getDeathTime() < 0L;
    }

    /**
     * Both this method and deactivate delegate to GiftBallDeluxeAbility.clearRuntimeState.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        GiftBallDeluxeAbility.clearRuntimeState(player);
    }

    public static void deactivate(ServerPlayer player) {
        GiftBallDeluxeAbility.clearRuntimeState(player);
    }

    /**
     * The drain and the damage pulse keep independent schedules on the Domain. The drain also runs
     * when owner is null; the damage pass needs an owner.
     */
    static void tickEffects(ServerLevel level, LivingEntity owner, GiftBereichZoneEntity zone,
            Domain domain, long now, int pulseTicks, double radius) {
        Vec3 centre = zone.centre();

        if (domain.nextDrain == Long.MIN_VALUE || now >= domain.nextDrain) {
            domain.nextDrain = now + DRAIN_INTERVAL;
            drainPlayersInDomain(level, owner, centre, radius);
        }

        // A pulseTicks below 1 is treated as 1. For example, with pulseTicks 20 a pulse at tick
        // 1000 schedules the next one for tick 1020.
        if (domain.nextPulse != Long.MIN_VALUE && now < domain.nextPulse) return;
        domain.nextPulse = now + Math.max(1, pulseTicks);

        if (owner == null) return;
        // Damage scales with the pulse length: pulseTicks 10 gives 0.5 s, so 2.0 × 0.5 = 1.0
        // damage is requested per pulse.
        float seconds = Math.max(1, pulseTicks) / 20.0F;
        AABB box = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
                centre.x + radius, centre.y + radius, centre.z + radius);
        // Non-player owners filter targets through NpcQuincySupport. Player owners may hit any
        // living entity except themselves.
        boolean npc = !(owner instanceof ServerPlayer);
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box,
                entity -> entity.isAlive() && !entity.isSpectator() && !domain.ownerId.equals(entity.getUUID())
                        && (!npc || NpcQuincySupport.isValidTarget(owner, entity))
                        && isInside(entity, centre, radius))) {
            // The request is clipped to the target's remaining budget. With 79 already dealt and
            // 2.0 requested, only 1.0 is asked for.
            float requestedDamage = previewDamageBudget(target, domain, DAMAGE_PER_SECOND * seconds);
            if (requestedDamage > 0.0F) {
                // The damage counted is the drop in health plus absorption, so only what the
                // target really lost is charged to the budget. invulnerableTime is cleared
                // beforehand so the target's hurt cooldown does not swallow the pulse.
                float before = effectiveHealth(target);
                target.invulnerableTime = 0;
                boolean damaged = QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(owner),
                        requestedDamage);
                float actual = Math.max(0.0F, before - effectiveHealth(target));
                if (damaged && actual > 0.0F) {
                    // Cleared again after a hit lands so the cooldown this hit started does not
                    // block following hits. hurtMarked flags the target's motion for syncing.
                    target.invulnerableTime = 0;
                    target.hurtMarked = true;
                    commitDamageBudget(target, domain, actual);
                }
            }
            // Slowness II lasts one pulse plus 20 ticks, so it overlaps the next pulse. It is
            // applied even when the damage budget is spent.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.max(1, pulseTicks) + 20,
                    1, false, false, true), owner);
            LethalDosageHelper.addStack(target, owner);
            level.sendParticles(ParticleTypes.WITCH, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 4, 0.25, 0.25, 0.25, 0.02);
        }
    }

    /**
     * Only players are drained, and the owner is skipped. With a null owner npc is false, so every
     * player inside the sphere is drained.
     */
    private static void drainPlayersInDomain(ServerLevel level, LivingEntity owner,
            Vec3 centre, double radius) {
        boolean npc = owner != null && !(owner instanceof ServerPlayer);
        for (ServerPlayer target : level.players()) {
            if (target == owner || !target.isAlive() || target.isSpectator()) continue;
            if (!isInside(target, centre, radius)) continue;

            if (npc && !NpcQuincySupport.isValidTarget(owner, target)) continue;

            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(target);
            // Players already at zero are skipped, which avoids a sync packet for no change.
            if (variables == null || variables.CurrentReiryoku <= 0.0) continue;

            // Clamped at zero: a player with 1.0 reiryoku ends at 0.0, not −1.5.
            variables.CurrentReiryoku = Math.max(0.0, variables.CurrentReiryoku - REI_DRAIN_PER_TICK * DRAIN_INTERVAL);
            variables.syncPlayerVariables(target);
        }
    }

    /**
     * For ordinary entities, finds the point of the bounding box nearest the centre and tests its
     * distance against the radius. A box whose near face sits 127.5 from the centre is therefore
     * inside a radius of 128. Multipart entities use CombatGeometry's sphere test instead.
     */
    static boolean isInside(LivingEntity target, Vec3 centre, double radius) {
        if (CombatGeometry.multipart(target)) return CombatGeometry.intersectsSphere(target, centre, radius);
        AABB box = target.getBoundingBox();
        double closestX = Mth.clamp(centre.x, box.minX, box.maxX);
        double closestY = Mth.clamp(centre.y, box.minY, box.maxY);
        double closestZ = Mth.clamp(centre.z, box.minZ, box.maxZ);
        return centre.distanceToSqr(closestX, closestY, closestZ) <= radius * radius;
    }

    /**
     * Read-only: nothing is recorded until commitDamageBudget confirms how much damage actually
     * landed.
     */
    private static float previewDamageBudget(LivingEntity target, Domain domain, float requestedDamage) {
        float dealt = domain.damageByTarget.getOrDefault(target.getUUID(), 0.0F);
        float remaining = TARGET_DAMAGE_BUDGET - dealt;
        return remaining <= 0.0F ? 0.0F : Math.min(requestedDamage, remaining);
    }

    private static void commitDamageBudget(LivingEntity target, Domain domain, float actualDamage) {
        UUID targetId = target.getUUID();
        float dealt = domain.damageByTarget.getOrDefault(targetId, 0.0F);
        float remaining = TARGET_DAMAGE_BUDGET - dealt;
        // Clipped so the stored total never exceeds the budget. With 79 dealt and 3 actual, 80 is
        // stored.
        if (remaining > 0.0F) domain.damageByTarget.put(targetId, dealt + Math.min(actualDamage, remaining));
    }

    private static float effectiveHealth(LivingEntity target) {
        return Math.max(0.0F, target.getHealth()) + Math.max(0.0F, target.getAbsorptionAmount());
    }

    /**
     * Falls back to 0x8B008B when no colour is set or when every channel is below 16. For example,
     * (1.0, 0.5, 0.0) becomes 255, 128, 0, which is 0xFF8000.
     */
    static int domeColor(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables != null && hasReiatsuColor(variables)) {
            int r = colorChannel(variables.ReiatsuR);
            int g = colorChannel(variables.ReiatsuG);
            int b = colorChannel(variables.ReiatsuB);
            if (r < 16 && g < 16 && b < 16) return 0x8B008B;
            return (r << 16) | (g << 8) | b;
        }
        return 0x8B008B;
    }

    /**
     * A channel counts as set when its magnitude exceeds 0.001, so all-zero channels mean no
     * colour.
     */
    private static boolean hasReiatsuColor(BleachcraftModVariables.PlayerVariables variables) {
        return Math.abs(variables.ReiatsuR) > 0.001
                || Math.abs(variables.ReiatsuG) > 0.001
                || Math.abs(variables.ReiatsuB) > 0.001;
    }

    /**
     * Values above 1.0 are read on a 0–255 scale and smaller values on a 0–1 scale. 200 stays 200,
     * 0.5 becomes 128, and negative values clamp to 0.
     */
    private static int colorChannel(double value) {
        double normalized = value > 1.0 ? value / 255.0 : value;
        return Mth.clamp((int) Math.round(normalized * 255.0), 0, 255);
    }
}
