package net.mcreator.bleachcraft.combat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Player melee against the individual parts of a multipart Bawa. */
public final class BawaCombat {
    private static final ThreadLocal<Strike> STRIKE = new ThreadLocal<>();

    private BawaCombat() {
    }

    public static boolean inStrike(Entity entity) {
        Strike strike = STRIKE.get();
        // Identity comparison against the part's owner; a strike on another Bawa does not count.
        return strike != null && CombatGeometry.owner(strike.part) == entity;
    }

    public static int struckRegion(Entity owner) {
        Strike strike = STRIKE.get();
        // Only BawaBawaPartEntity parts carry a region index; any other struck part, or no strike,
        // yields -1.
        return strike != null && CombatGeometry.owner(strike.part) == owner
                && strike.part instanceof BawaBawaPartEntity part ? part.index() : -1;
    }

    /** Validates the reported part on the server and attacks its owner with that part as the struck one. */
    public static void attack(Player player, Entity reported) {
        validatedPart(player, reported).ifPresent(part -> {
            // The previous strike is restored afterwards, so a nested attack inside player.attack
            // does not erase the outer strike.
            Strike previous = STRIKE.get();
            STRIKE.set(new Strike(part));
            try {
                // The owner takes the damage; the part only selects the region through the
                // thread-local.
                player.attack(CombatGeometry.owner(part));
            } finally {
                if (previous == null) {
                    STRIKE.remove();
                } else {
                    STRIKE.set(previous);
                }
            }
        });
    }

    /** Resolves a reported hit to the nearest reachable, visible part of a living Bawa. */
    public static Optional<Entity> validatedPart(Player player, Entity reported) {
        // A reported part or owner is mapped to its owner first; dead or non-living owners give no
        // part.
        if (!(CombatGeometry.owner(reported) instanceof LivingEntity parent) || !parent.isAlive()) {
            return Optional.empty();
        }
        if (!CombatGeometry.canTarget(player, parent)) {
            return Optional.empty();
        }

        Vec3 from = player.getEyePosition();
        AttackRange range = player.getAttackRangeWith(player.getWeaponItem());
        // Bawa parts can be reached three blocks beyond the weapon's range.
        double reach = range.effectiveMaxRange(player) + 3.0;
        // The ray follows the head look direction, so a reported part must lie on the player's
        // actual line of sight.
        Vec3 to = from.add(player.getHeadLookAngle().scale(reach));
        // When the owner itself was reported, every part is a candidate; otherwise only the
        // reported part is.
        return Arrays.stream(CombatGeometry.parts(parent))
                .filter(part -> CombatGeometry.owner(reported) == reported || reported == part)
                .filter(part -> CombatGeometry.clip(part, from, to, range.hitboxMargin())
                        .filter(hit -> CombatGeometry.visible(player.level(), player, from, hit)
                                // The hit point must also see the part's nearest surface.
                                && CombatGeometry.visible(player.level(), player, hit,
                                CombatGeometry.closestPoint(part, hit)))
                        .isPresent())
                .min(Comparator.comparingDouble(part -> CombatGeometry.distanceToSqr(part, from)));
    }

    /** Uses the struck part's sweep box instead of the owner's during a part strike. */
    public static AABB sweepBox(Player player, Entity target, AABB ordinary) {
        Strike strike = STRIKE.get();
        // The swap applies only when the target is the owner of the current strike's part.
        return strike != null && CombatGeometry.owner(strike.part) == target
                ? player.getWeaponItem().getSweepHitBox(player, strike.part)
                : ordinary;
    }

    private record Strike(Entity part) {}
}
