/*
 * Static helpers for the beast-hollow form logic, and every piece of state they touch belongs to a
 * player or is passed in. One group reads the player's variables, appearance and evolution
 * attachments, returning null for a null player. Another normalizes form and ability ids and reads
 * or writes the five move slots; the form service builds its hotbar rules on these. The rest is
 * combat geometry for abilities: look and push directions, picking a target along the aim ray,
 * damage, hitstun, knockback and particle lines.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BeastHollowAbilitySupport {
    private BeastHollowAbilitySupport() {}

    static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    static AppearanceVariables appearance(ServerPlayer player) {
        return player == null ? null : AppearanceVariables.get(player);
    }

    static BeastEvolutionProgress progress(ServerPlayer player) {
        return player == null ? null : player.getData(BleachAttachments.BEAST_EVOLUTION);
    }

    /**
     * Overload so callers holding only a player can check rank without fetching the variables
     * first.
     */
    static boolean isBeastHollow(ServerPlayer player) {
        return isBeastHollow(variables(player));
    }

    /**
     * Requires the race to normalize to "hollow" and the migrated hollow rank to sit at index
     * exactly 1; a null variables object is treated as not a beast.
     */
    static boolean isBeastHollow(BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null || !"hollow".equals(normalize(variables.Race))) {
            return false;
        }
        String rank = RankData.migrateRank("hollow", variables.Rank);
        return RankData.getRankIndex("hollow", rank) == 1;
    }

    static String form(ServerPlayer player) {
        AppearanceVariables appearance = appearance(player);
        return validBeastForm(appearance == null ? "" : appearance.HollowFormType);
    }

    static String progressVariant(ServerPlayer player) {
        BeastEvolutionProgress progress = progress(player);
        return validBeastForm(progress == null ? "" : progress.variant);
    }

    /**
     * Returns the normalized form only when it is a beast form, otherwise "", so callers test the
     * result with isEmpty instead of handling null.
     */
    static String validBeastForm(String raw) {
        String normalized = HollowFormTypes.normalize(raw);
        return HollowFormTypes.isBeast(normalized) ? normalized : "";
    }

    /**
     * Strips quotes, trims, lowercases, drops everything up to the first colon, then turns spaces
     * into underscores. For example "\"Mod:Beast Lunge \"" becomes "beast_lunge". A trailing colon
     * such as "abc:" is kept, because nothing follows it.
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }
        return value.replace(' ', '_');
    }

    /**
     * Slots run from 1 to 5. Any other slot reads as "" here, and setMoveSlot ignores it, so
     * out-of-range slots never throw.
     */
    static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
        if (variables == null) {
            return "";
        }
        return switch (slot) {
            case 1 -> variables.Move1;
            case 2 -> variables.Move2;
            case 3 -> variables.Move3;
            case 4 -> variables.Move4;
            case 5 -> variables.Move5;
            default -> "";
        };
    }

    static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
        if (variables == null) {
            return;
        }
        // Slots are never set to null, so later isBlank or normalize checks always see a string.
        String safe = value == null ? "" : value;
        switch (slot) {
            case 1 -> variables.Move1 = safe;
            case 2 -> variables.Move2 = safe;
            case 3 -> variables.Move3 = safe;
            case 4 -> variables.Move4 = safe;
            case 5 -> variables.Move5 = safe;
            default -> {
            }
        }
    }

    /**
     * Compares normalized forms, so "Beast Lunge" matches "beast_lunge". A null on both sides also
     * matches, because each becomes "".
     */
    static boolean isAbility(String value, String abilityId) {
        return normalize(abilityId).equals(normalize(value));
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Blanks every slot from 1 to 5 holding abilityId except protectedSlot. Passing a slot outside
     * 1 to 5 protects nothing. Returns whether any slot changed, so the caller can decide whether
     * to sync.
     */
    static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables variables,
            String abilityId,
            int protectedSlot) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            if (slot != protectedSlot && isAbility(getMoveSlot(variables, slot), abilityId)) {
                setMoveSlot(variables, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears every slot holding any id that BeastHollowSignatureAbility recognizes, and leaves
     * other moves in place.
     */
    static boolean clearKnownBeastAbilities(BleachcraftModVariables.PlayerVariables variables) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            if (BeastHollowSignatureAbility.isAbilityId(getMoveSlot(variables, slot))) {
                setMoveSlot(variables, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Horizontal unit look direction. When the player looks almost straight up or down, the
     * flattened vector is near zero, so +Z is used instead of normalizing a zero vector.
     */
    static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        return flat.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
    }

    /**
     * Full 3D unit look direction, falling back to +Z for a degenerate vector.
     */
    static Vec3 aimLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        return look.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
    }

    /**
     * Horizontal direction from player to target. When the two stand at almost the same X/Z, it
     * falls back to the player's flat look and then to +Z, so knockback always has a direction.
     */
    static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
        Vec3 away = target.position().subtract(player.position());
        away = new Vec3(away.x, 0.0D, away.z);
        if (away.lengthSqr() < 1.0E-6D) {
            Vec3 look = player.getLookAngle();
            away = new Vec3(look.x, 0.0D, look.z);
        }
        return away.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : away.normalize();
    }

    /**
     * Sweeps a box around the eye-to-end segment, widened by radius, then tests each candidate
     * against the ray itself. Multipart entities use their clip point and a block-visibility
     * check; other entities use their eye position and hasLineOfSight. Returns null when nothing
     * qualifies.
     */
    static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        Vec3 start = player.getEyePosition(1.0F);
        Vec3 look = aimLook(player);
        Vec3 end = start.add(look.scale(maxDist));
        AABB sweep = new AABB(start, end).inflate(radius, radius, radius);
        List<LivingEntity> entities = CombatGeometry.livingEntities(
                level,
                player,
                sweep,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator()
        );
        // Nearest visible entity along the look ray within the given radius
        LivingEntity best = null;
        double bestT = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            Vec3 center = CombatGeometry.multipart(entity)
                    ? CombatGeometry.clip(entity, start, end, radius).orElse(null)
                    : entity.getEyePosition();
            if (center == null) {
                continue;
            }
            // t is the distance along the ray to the point's projection. With maxDist 10 and
            // radius 1.5, an eye at t=4 that is 1 block off the ray passes (1 ≤ 2.25). One 2
            // blocks off fails (4 > 2.25).
            double t = center.subtract(start).dot(look);
            if (t < 0.0D || t > maxDist) {
                continue;
            }
            Vec3 closest = start.add(look.scale(t));
            if (center.subtract(closest).lengthSqr() > radius * radius) {
                continue;
            }
            if (CombatGeometry.multipart(entity)
                    ? !CombatGeometry.visible(level, player, start, center)
                    : !player.hasLineOfSight(entity)) {
                continue;
            }
            if (t < bestT) {
                bestT = t;
                best = entity;
            }
        }
        return best;
    }

    /**
     * False when any argument is null; otherwise returns whether the player-attack damage actually
     * landed.
     */
    static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
        return level != null && player != null && target != null
                && target.hurtServer(level, player.damageSources().playerAttack(player), damage);
    }

    static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
        CombatControlService.apply(player, target, CombatControlRequest.hitstun(ticks)
                .source(source)
                .debugCaster(player)
                .build());
    }

    /**
     * Replaces horizontal velocity with the push direction, but keeps the larger of the current
     * and requested vertical speed, so an upward motion already under way is not cancelled.
     * hurtMarked makes the server send the new velocity to clients, and stopping mob navigation
     * keeps a path from steering the target straight back.
     */
    static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double vertical) {
        Vec3 direction = horizontalAway(player, target);
        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(
                direction.x * horizontal,
                Math.max(motion.y, vertical),
                direction.z * horizontal
        );
        target.hurtMarked = true;
        clearMobNavigation(target);
    }

    static void clearMobNavigation(LivingEntity target) {
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Emits steps + 1 particles, both endpoints included. For example steps 4 gives t = 0, 0.25,
     * 0.5, 0.75, 1. A non-positive steps value emits nothing, which also avoids dividing by zero.
     */
    static void sendLineParticles(ServerLevel level,
            ParticleOptions particle,
            Vec3 start,
            Vec3 end,
            int steps,
            double spread,
            double speed) {
        if (level == null || particle == null || start == null || end == null || steps <= 0) {
            return;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / (double) steps;
            Vec3 point = start.lerp(end, t);
            level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
        }
    }
}
