/*
 * Checks the multipart geometry of a live AcidwireEntity against the server's own entity,
 * projectile and pick queries, and returns the names of the check groups that passed. Any failed
 * condition throws IllegalStateException at once. run works in four stages: it checks each part's
 * identity and spatial lookup, makes sure an empty corner inside a part's envelope is not hit,
 * makes sure a piercing ray counts the owner once, and checks that damage forwards and health is
 * restored. findEmptyCorner and findMultipleRegionRay search the mob's current pose for those
 * fixtures.
 */
package net.mcreator.bleachcraft.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwirePart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class AcidwireGeometryAudit {
	private AcidwireGeometryAudit() {
	}

	/**
	 * Runs only when one of two system properties is set, and only for a living mob that shares
	 * the player's level. The returned list is an unmodifiable copy.
	 */
	public static List<String> run(ServerLevel level, AcidwireEntity mob, ServerPlayer player) {
		require(Boolean.getBoolean("bleachcraft.acidwireAudit")
				|| Boolean.getBoolean("bleachcraft.acidwireMultiplayerAudit"),
				"Geometry audit requires the opted-in disposable harness");
		require(mob.level() == level && player.level() == level && mob.isAlive(),
				"Live same-level fixtures required");
		List<String> checks = new ArrayList<>();

		AcidwirePart[] parts = mob.getParts();
		require(parts.length == 7, "Seven coarse Acidwire regions required");
		HashSet<String> names = new HashSet<>();
		for (int index = 0; index < parts.length; index++) {
			AcidwirePart part = parts[index];
			require(names.add(part.regionName()) && part.regions().size() == 1,
					"Each coarse region needs exactly one volume: " + part.regionName());
			// Part IDs must run on directly from the owner's ID: part 0 has the mob's ID plus 1,
			// part 6 the mob's ID plus 7.
			require(part.getId() == mob.getId() + index + 1
							&& CombatGeometry.owner(part) == mob,
					"Native part identity");
			require(level.getEntityOrPart(part.getId()) == part
							&& level.dragonParts().contains(part),
					"Part absent from native multipart ID index: " + part.regionName());
			// A cube 0.02 wide around the centre of the part's single region, so it can touch that
			// region only.
			AABB inside = around(part.regions().getFirst().center(), 0.01);
			require(level.getEntities((Entity) null, inside, entity -> entity == part).contains(part),
					"Part absent from native spatial query");
			require(CombatGeometry.livingEntities(level, inside,
							(Predicate<LivingEntity>) entity -> entity == mob).size() == 1,
					"Exact region query failed owner mapping: " + part.regionName());
		}
		// The union of all seven region boxes, grown by 0.01. Even though the query touches every
		// part, it must yield the owner exactly once.
		AABB envelope = Arrays.stream(parts).map(AcidwirePart::regionBounds)
				.reduce(AABB::minmax).orElseThrow().inflate(0.01);
		require(CombatGeometry.livingEntities(level, envelope,
						(Predicate<LivingEntity>) entity -> entity == mob).size() == 1,
				"Area query counted multiple Acidwire health owners");
		checks.add("acidwire_7_coarse_native_parts_one_box_each_spatial_discovery_and_area_owner_dedup");

		// A point inside a part's AABB envelope but outside every real region. The next check
		// shows the envelope alone is enough for the plain entity query to find it.
		Vec3 empty = findEmptyCorner(mob);
		AABB emptyBox = around(empty, 0.002);
		require(!level.getEntities((Entity) null, emptyBox,
						entity -> entity instanceof AcidwirePart part
								&& part.getParent() == mob).isEmpty(),
				"Corner fixture must overlap a native part envelope");
		require(CombatGeometry.livingEntities(level, emptyBox,
						(Predicate<LivingEntity>) entity -> entity == mob).isEmpty(),
				"Empty envelope corner became an area hit");
		// A vertical segment 0.002 long, centred on the empty point and kept inside emptyBox.
		Vec3 from = empty.add(0.0, -0.001, 0.0);
		Vec3 to = empty.add(0.0, 0.001, 0.0);
		require(ProjectileUtil.getEntityHitResult(level, player, from, to, emptyBox,
						entity -> CombatGeometry.owner(entity) == mob, 0.0F) == null,
				"Empty envelope corner became a native projectile hit");
		// Pick variant: its maximum squared distance is the segment's own, 0.002² = 4e-6.
		require(ProjectileUtil.getEntityHitResult(player, from, to, emptyBox,
						entity -> CombatGeometry.owner(entity) == mob,
						from.distanceToSqr(to)) == null,
				"Empty envelope corner became a native pick hit");
		checks.add("acidwire_empty_part_envelope_corner_rejected_by_area_native_projectile_and_pick");

		Vec3[] ray = findMultipleRegionRay(level, mob);
		Collection<EntityHitResult> hits = ProjectileUtil.getManyEntityHitResult(level, player,
				ray[0], ray[1],
				new AABB(ray[0], ray[1]).inflate(0.01),
				entity -> CombatGeometry.owner(entity) == mob, 0.0F,
				ClipContext.Block.COLLIDER, true);
		// The piercing query passes through at least two parts, yet it must return one hit, and
		// that hit must name the owner and not a part.
		require(hits.size() == 1 && hits.iterator().next().getEntity() == mob,
				"Native piercing ray through multiple named regions did not deduplicate the Acidwire owner");
		checks.add("acidwire_native_piercing_across_multiple_named_regions_hits_one_owner");

		// Health must exceed 3 so the 3-point hit cannot kill. The saved health and cooldown are
		// put back in the finally block even when a check throws.
		float health = mob.getHealth();
		int cooldown = mob.invulnerableTime;
		require(health > 3.0F && !mob.shouldDropExperience(),
				"Nonlethal fixture / no-XP policy");
		try {
			// Cleared so a leftover invulnerability cooldown cannot absorb the test hit.
			mob.invulnerableTime = 0;
			require(parts[1].hurtServer(level, mob.damageSources().generic(), 3.0F),
					"Head part refused ordinary damage");
			require(Math.abs(mob.getHealth() - (health - 3.0F)) < 0.001,
					"Part did not forward exactly one damage application");
		} finally {
			mob.setHealth(health);
			mob.invulnerableTime = cooldown;
		}
		checks.add("acidwire_native_part_forwards_health_damage_once_and_no_experience_policy");
		return List.copyOf(checks);
	}

	/**
	 * Samples 27 points per part, at fractions 0.02, 0.5 and 0.98 of each axis. For a box from x=0
	 * to x=2 the x values are 0.04, 1.0 and 1.96. Parts are tried in order and the first point
	 * whose 0.004-wide cube misses the mob's geometry is returned.
	 */
	private static Vec3 findEmptyCorner(AcidwireEntity mob) {
		for (AcidwirePart part : mob.getParts()) {
			AABB box = part.regionBounds();
			for (double x : new double[] { 0.02, 0.5, 0.98 })
				for (double y : new double[] { 0.02, 0.5, 0.98 })
					for (double z : new double[] { 0.02, 0.5, 0.98 }) {
						Vec3 point = new Vec3(
								box.minX + x * (box.maxX - box.minX),
								box.minY + y * (box.maxY - box.minY),
								box.minZ + z * (box.maxZ - box.minZ));
						if (!CombatGeometry.intersects(mob, around(point, 0.002)))
							return point;
					}
		}
		throw new IllegalStateException("Acidwire pose has no tested empty part-envelope corner");
	}

	/**
	 * For each region, tries a 40-block line along X and then along Z through its centre. It
	 * returns the first line that clips at least two parts and has a clear view.
	 */
	private static Vec3[] findMultipleRegionRay(ServerLevel level, AcidwireEntity mob) {
		for (BawaBox region : CombatGeometry.regions(mob))
			for (Vec3 axis : new Vec3[] { new Vec3(1, 0, 0), new Vec3(0, 0, 1) }) {
				Vec3 from = region.center().subtract(axis.scale(20));
				Vec3 to = region.center().add(axis.scale(20));
				long count = Arrays.stream(mob.getParts())
						.filter(part -> CombatGeometry.clip(part, from, to, 0.0).isPresent())
						.count();
				if (count >= 2 && CombatGeometry.visible(level, mob, from, to))
					return new Vec3[] { from, to };
			}
		throw new IllegalStateException("Acidwire pose has no unobstructed ray through multiple named regions");
	}

	/**
	 * Builds an axis-aligned cube whose sides are 2 × radius.
	 */
	private static AABB around(Vec3 point, double radius) {
		return new AABB(point.x - radius, point.y - radius, point.z - radius,
				point.x + radius, point.y + radius, point.z + radius);
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
