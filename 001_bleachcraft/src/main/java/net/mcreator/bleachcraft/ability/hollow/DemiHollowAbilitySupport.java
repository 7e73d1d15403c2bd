/*
 * Shared helpers for the Demi-Hollow abilities in this package. They decide whether a player is a
 * Demi-Hollow, meaning hollow race at rank index 0, and which form the player has. They read and
 * edit the five stored move slots by normalized label. They also supply aim, knockback,
 * forward-targeting, hitstun and particle-line geometry for the individual moves. The move-slot
 * helpers all go through getMoveSlot and setMoveSlot. As a result, slot numbers outside 1 to 5 are
 * read as blank and ignored on write.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class DemiHollowAbilitySupport {
    /**
     * Compared against the floor of the stored Level: 2.9 floors to 2 and fails, while 3.0 passes.
     */
    public static final int SHAPE_LEVEL = 3;

    private DemiHollowAbilitySupport() {}

    static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    static boolean isDemiHollow(ServerPlayer player) {
        return isDemiHollow(variables(player));
    }

    /**
     * Race is normalized and rank is migrated before lookup, so old rank strings still resolve.
     * Only rank index 0 counts as Demi-Hollow.
     */
    static boolean isDemiHollow(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || !"hollow".equals(normalize(vars.Race))) return false;
        return RankData.getRankIndex("hollow", RankData.migrateRank("hollow", vars.Rank)) == 0;
    }

    static boolean isFishboneDemi(ServerPlayer player) {
        return isDemiHollow(player) && "fishbone".equals(form(player));
    }

    static boolean isSpiderDemi(ServerPlayer player) {
        return isDemiHollow(player) && "spider".equals(form(player));
    }

    /**
     * A null player or missing appearance data is treated as Fishbone rather than as no form.
     */
    static String form(ServerPlayer player) {
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        return appearance == null ? "fishbone" : HollowFormTypes.normalize(appearance.HollowFormType);
    }

    static boolean hasEarnedShape(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        return vars != null && Math.floor(vars.Level) >= SHAPE_LEVEL;
    }

    /**
     * Returns the form's evolution move, or "" for non-Demi-Hollows and for unknown forms. With
     * requireEvolutionMove set, it also returns "" until the player reaches SHAPE_LEVEL.
     */
    static String slotTwoAbilityForCurrentForm(ServerPlayer player, boolean requireEvolutionMove) {
        if (!isDemiHollow(player)) return "";
        if (requireEvolutionMove && !hasEarnedShape(player)) return "";
        String form = form(player);
        if ("fishbone".equals(form)) return "fishbone_rending_bite";
        if ("spider".equals(form)) return "spider_venom_thread";
        return "";
    }

    static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
        if (vars == null) return "";
        return switch (slot) {
            case 1 -> vars.Move1;
            case 2 -> vars.Move2;
            case 3 -> vars.Move3;
            case 4 -> vars.Move4;
            case 5 -> vars.Move5;
            default -> "";
        };
    }

    /**
     * A null value is stored as "", and slots outside 1 to 5 are silently ignored.
     */
    static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
        if (vars == null) return;
        String safe = value == null ? "" : value;
        switch (slot) {
            case 1 -> vars.Move1 = safe;
            case 2 -> vars.Move2 = safe;
            case 3 -> vars.Move3 = safe;
            case 4 -> vars.Move4 = safe;
            case 5 -> vars.Move5 = safe;
            default -> {
            }
        }
    }

    /**
     * Returns the lowest matching slot, or -1 when the ability is in none of the five.
     */
    static int findAbilitySlot(BleachcraftModVariables.PlayerVariables vars, String abilityId) {
        for (int slot = 1; slot <= 5; slot++) {
            if (isAbility(getMoveSlot(vars, slot), abilityId)) return slot;
        }
        return -1;
    }

    static int firstBlankBasicSlot(BleachcraftModVariables.PlayerVariables vars) {
        for (int slot = 1; slot <= 5; slot++) {
            if (isBlank(getMoveSlot(vars, slot))) return slot;
        }
        return -1;
    }

    /**
     * Leaves the copy in keepSlot and blanks every other one. Passing a keepSlot outside 1 to 5,
     * such as -1, blanks every copy.
     */
    static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables vars, String abilityId, int keepSlot) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            if (slot == keepSlot) continue;
            if (isAbility(getMoveSlot(vars, slot), abilityId)) {
                setMoveSlot(vars, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The break stops checking further ids once a slot is blanked, so each slot counts once.
     */
    static boolean clearAnyAbility(BleachcraftModVariables.PlayerVariables vars, String... abilityIds) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            String current = getMoveSlot(vars, slot);
            for (String id : abilityIds) {
                if (isAbility(current, id)) {
                    setMoveSlot(vars, slot, "");
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    static boolean isAnyAbility(String moveLabel, String... abilityIds) {
        for (String id : abilityIds) {
            if (isAbility(moveLabel, id)) return true;
        }
        return false;
    }

    /**
     * Both sides are normalized, so a stored label such as "Fishbone Roar" matches the id
     * "fishbone_roar".
     */
    static boolean isAbility(String moveLabel, String abilityId) {
        return normalize(abilityId).equals(normalize(moveLabel));
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Strips double quotes, trims, lowercases, drops any prefix up to the first colon, and turns
     * inner spaces into underscores. For example, "\"Mod:Web Snare \"" becomes "web_snare".
     */
    static String normalize(String label) {
        if (label == null) return "";
        String out = label.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        int colon = out.indexOf(':');
        // The prefix is dropped only when something follows the colon, so "roar:" stays "roar:"
        // rather than becoming empty.
        if (colon >= 0 && colon < out.length() - 1) out = out.substring(colon + 1);
        return out.replace(' ', '_');
    }

    /**
     * Looking straight up or down leaves almost no horizontal component, so that case falls back
     * to +Z instead of normalizing a zero vector.
     */
    static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return flat.normalize();
    }

    static Vec3 aimLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return look.normalize();
    }

    /**
     * Uses the caster-to-target direction, falls back to the caster's horizontal look when both
     * stand at the same spot, and falls back to +Z when that is vertical too.
     */
    static Vec3 horizontalAway(ServerPlayer caster, LivingEntity target) {
        Vec3 away = target.position().subtract(caster.position());
        away = new Vec3(away.x, 0.0, away.z);
        if (away.lengthSqr() < 1.0E-6) {
            Vec3 look = caster.getLookAngle();
            away = new Vec3(look.x, 0.0, look.z);
        }
        if (away.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return away.normalize();
    }

    /**
     * Scans the ray's box, inflated by radius, for live non-spectator entities. Each candidate is
     * tested at its eye, or at its clip point for multipart entities. The candidate is projected
     * onto the ray to get distance t, rejected if behind the eye, past range, off-axis beyond
     * radius or not visible, and the smallest t wins. For example, with range 8 and radius 1, an
     * eye 5 blocks ahead and 0.8 off-axis gives t 5 and squared offset 0.64, which is accepted.
     */
    static LivingEntity raypickTargetForward(ServerPlayer caster, double range, double radius) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return null;
        Vec3 eye = caster.getEyePosition(1.0F);
        // The direction is normalized so that t in the loop measures blocks along the look ray.
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 end = eye.add(dir.scale(range));
        AABB scan = new AABB(eye, end).inflate(radius, radius, radius);
        List<LivingEntity> players = CombatGeometry.livingEntities(level, caster, scan,
                entity -> entity != caster && entity.isAlive() && !entity.isSpectator());
        LivingEntity best = null;
        double bestT = Double.MAX_VALUE;
        for (LivingEntity entity : players) {
            Vec3 point = CombatGeometry.multipart(entity) ? CombatGeometry.clip(entity, eye, end, radius).orElse(null) : entity.getEyePosition();
            if (point == null) continue;
            double t = point.subtract(eye).dot(dir);
            if (t < 0.0 || t > range) continue;
            Vec3 nearest = eye.add(dir.scale(t));
            if (point.subtract(nearest).lengthSqr() > radius * radius) continue;
            // Multipart entities are tested for sight to the hit point itself, and others use the
            // caster's normal line-of-sight check.
            if (CombatGeometry.multipart(entity) ? !CombatGeometry.visible(level, caster, eye, point) : !caster.hasLineOfSight(entity)) continue;
            if (t < bestT) {
                bestT = t;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Only Mob instances have navigation; other living entities are left unchanged.
     */
    static void clearMobNavigation(LivingEntity target) {
        if (target instanceof Mob mob) mob.getNavigation().stop();
    }

    static void applyHitstun(ServerPlayer caster, LivingEntity target, int ticks, String source) {
        CombatControlService.apply(caster, target, CombatControlRequest.hitstun(ticks)
                .source(source)
                .debugCaster(caster)
                .build());
    }

    /**
     * Sets horizontal velocity outright along the away direction, while vertical velocity keeps
     * the larger of current motion and upStrength. A target already rising at 0.6 with upStrength
     * 0.4 keeps 0.6. The hurtMarked flag makes the new motion get sent to clients.
     */
    static void pushAway(ServerPlayer caster, LivingEntity target, double horizontalStrength, double upStrength) {
        Vec3 direction = horizontalAway(caster, target);
        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(direction.x * horizontalStrength, Math.max(motion.y, upStrength), direction.z * horizontalStrength);
        target.hurtMarked = true;
        clearMobNavigation(target);
    }

    /**
     * Emits count + 1 particles spaced evenly and including both ends. With count 4, alpha runs 0,
     * 0.25, 0.5, 0.75 and 1.
     */
    static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, int count, double delta, double speed) {
        if (level == null || particle == null || from == null || to == null || count <= 0) return;
        for (int i = 0; i <= count; i++) {
            double alpha = count == 0 ? 0.0 : (double) i / (double) count;
            Vec3 point = from.lerp(to, alpha);
            level.sendParticles(particle, point.x, point.y, point.z, 1, delta, delta, delta, speed);
        }
    }
}
