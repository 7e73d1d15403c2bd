/*
 * Helpers shared by Menos moves: reading and writing the five stored move slots, comparing stored
 * ids, building direction vectors, picking a target along the aim ray, and applying damage,
 * hitstun, knockback and particle lines. Slot access covers slots 1 to 5 only. Other numbers read
 * as empty and ignore writes. isAbility compares ids through normalize, so case, quotes, spaces
 * and a namespace prefix don't matter there.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MenosEvolutionAbilitySupport {
    private MenosEvolutionAbilitySupport() {
    }

    public static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    /**
     * Any slot number outside 1 to 5 reads as an empty string, as does null vars.
     */
    public static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot1to9) {
        if (vars == null) return "";
        return switch (slot1to9) {
            case 1 -> vars.Move1;
            case 2 -> vars.Move2;
            case 3 -> vars.Move3;
            case 4 -> vars.Move4;
            case 5 -> vars.Move5;
            default -> "";
        };
    }

    public static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot1to9, String abilityId) {
        if (vars == null) return;
        // A null id is stored as an empty string, so slots never hold null through this method.
        String value = abilityId == null ? "" : abilityId;
        switch (slot1to9) {
            case 1 -> vars.Move1 = value;
            case 2 -> vars.Move2 = value;
            case 3 -> vars.Move3 = value;
            case 4 -> vars.Move4 = value;
            case 5 -> vars.Move5 = value;
            default -> {
            }
        }
    }

    /**
     * Empties every slot other than keepSlot whose label matches abilityId after normalization. A
     * keepSlot outside 1 to 5 empties all matches. For example, abilityId "Red Cero" with slot 2
     * holding "mod:red_cero" and keepSlot 4 clears slot 2.
     */
    public static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables vars, String abilityId, int keepSlot) {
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

    public static boolean clearKnownMenosAbilities(BleachcraftModVariables.PlayerVariables vars) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            // Tests the raw stored label with isAbilityId, without passing it through normalize
            // first.
            if (MenosEvolutionAbility.isAbilityId(getMoveSlot(vars, slot))) {
                setMoveSlot(vars, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    public static boolean isAbility(String stored, String targetId) {
        return normalize(targetId).equals(normalize(stored));
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Strips quotes, trims and lowercases, drops everything up to the first colon, then turns
     * spaces into underscores. For example, "\"Mod:Red Cero\"" becomes "red_cero". A colon in last
     * place is kept, so "abc:" stays "abc:".
     */
    public static String normalize(String stored) {
        if (stored == null) return "";
        String cleaned = stored.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        int namespaceSeparator = cleaned.indexOf(':');
        if (namespaceSeparator >= 0 && namespaceSeparator < cleaned.length() - 1) {
            cleaned = cleaned.substring(namespaceSeparator + 1);
        }
        return cleaned.replace(' ', '_');
    }

    /**
     * Drops the vertical part of the look vector. Looking straight up or down leaves almost
     * nothing, so +Z is returned instead of normalizing a zero vector.
     */
    public static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return flat.normalize();
    }

    public static Vec3 aimLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return look.normalize();
    }

    /**
     * Gives the horizontal direction from player to target. It falls back to the player's flat
     * look when the two stand on the same spot, and to +Z if that is vertical too.
     */
    public static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
        Vec3 away = target.position().subtract(player.position());
        away = new Vec3(away.x, 0.0, away.z);
        if (away.lengthSqr() < 1.0E-6) {
            Vec3 look = player.getLookAngle();
            away = new Vec3(look.x, 0.0, look.z);
        }
        if (away.lengthSqr() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return away.normalize();
    }

    /**
     * The inflated box only narrows the candidates. A target counts when its point lies between 0
     * and range along the aim ray, within radius of the ray's closest point, and in view.
     * Multipart entities use their clip point and others their eye position. The smallest forward
     * distance wins. For example, with range 10 and radius 0.5, an eye 4 ahead and 0.3 off the ray
     * gives 0.09 ≤ 0.25 and is kept.
     */
    public static LivingEntity raypickTargetForward(ServerPlayer player, double range, double radius) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 near = aimLook(player);
        Vec3 far = eye.add(near.scale(range));
        AABB scanBox = new AABB(eye, far).inflate(radius, radius, radius);
        List<LivingEntity> targets = CombatGeometry.livingEntities(level, player, scanBox, candidate -> isValidTarget(player, candidate));
        LivingEntity best = null;
        double bestRange = Double.MAX_VALUE;
        for (LivingEntity target : targets) {
            Vec3 targetPoint = CombatGeometry.multipart(target)
                    ? CombatGeometry.clip(target, eye, far, radius).orElse(null)
                    : target.getEyePosition();
            if (targetPoint == null) continue;
            Vec3 toTarget = targetPoint.subtract(eye);
            double along = toTarget.dot(near);
            if (along < 0.0 || along > range) continue;
            Vec3 closest = eye.add(near.scale(along));
            if (targetPoint.subtract(closest).lengthSqr() > radius * radius) continue;
            boolean visible = CombatGeometry.multipart(target)
                    ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition()))
                    : player.hasLineOfSight(target);
            if (!visible) continue;
            if (along < bestRange) {
                bestRange = along;
                best = target;
            }
        }
        return best;
    }

    /**
     * Returns false without touching the target when any argument is null or damage is not
     * positive. Otherwise it returns whatever hurtServer reports.
     */
    public static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
        return level != null && player != null && target != null && damage > 0.0F
                && target.hurtServer(level, player.damageSources().playerAttack(player), damage);
    }

    public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return TargetAssistService.isHostileTarget(player, target);
    }

    public static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
        CombatControlService.apply(player, target, CombatControlRequest.hitstun(ticks)
                .source(source)
                .debugCaster(player)
                .build());
    }

    public static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double vertical) {
        Vec3 dir = horizontalAway(player, target);
        Vec3 motion = target.getDeltaMovement();
        // Replaces horizontal speed with the push but keeps the larger of current and requested
        // vertical speed, so a target already rising faster is not pulled down. hurtMarked makes
        // the server send the new velocity to clients.
        target.setDeltaMovement(dir.x * horizontal, Math.max(motion.y, vertical), dir.z * horizontal);
        target.hurtMarked = true;
        clearMobNavigation(target);
    }

    public static void clearMobNavigation(LivingEntity entity) {
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Sends steps + 1 particles, including both ends. For example, steps 4 gives t = 0, 0.25, 0.5,
     * 0.75 and 1.
     */
    public static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int steps, double spread, double speed) {
        if (level == null || particle == null || start == null || end == null || steps <= 0) return;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / (double) steps;
            Vec3 p = start.lerp(end, t);
            level.sendParticles(particle, p.x, p.y, p.z, 1, spread, spread, spread, speed);
        }
    }
}
