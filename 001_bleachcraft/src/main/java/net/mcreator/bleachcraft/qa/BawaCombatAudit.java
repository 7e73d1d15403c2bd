/*
 * Runs an opt-in audit that checks a multi-part mob's hitboxes against Minecraft's own entity ray,
 * pick, piercing, view-ray and player-attack code, and returns the labels of the checks that
 * passed. run snapshots the mob's saved data, its target and the player's pose, stats, food,
 * equipment and attack attribute, then puts both into a fixed test state and calls six check
 * methods in a set order. Each check appends a label or throws through require. Stone placed by
 * setBlock is recorded in one shared map, so restoreBlock and run's final sweep can put the
 * original blocks back. run's finally block restores the snapshot whether the checks pass or fail.
 */
package net.mcreator.bleachcraft.qa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.BawaCombat;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfiles;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistResult;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Validates the combat contract through Minecraft's real entity-ray methods.
 * Inputs are synthetic and bounded; outputs are native hit results and the
 * vanilla player attack result.
 */
public final class BawaCombatAudit {
	/**
	 * Holds only static members, so no instances are made.
	 */
	private BawaCombatAudit() {
	}

	public static List<String> run(ServerLevel level, BawaBawaEntity mob, ServerPlayer player) {
		// Boolean.getBoolean reads a JVM system property, so the audit refuses to run unless the
		// server was started with that property set to true.
		require(Boolean.getBoolean("bleachcraft.bawaAudit"), "Native combat audit is not enabled");
		// Every ray and attack below runs in one level, so a mob or player from another level, or
		// a dead mob, is rejected before any state is touched.
		require(mob.level() == level && player.level() == level && mob.isAlive(), "Invalid native combat fixture");
		List<String> checks = new ArrayList<>();

		// Holds the original state of each block position the checks overwrite, in insertion
		// order. It is shared by every wall check and emptied by restoreBlock.
		Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		TagValueOutput mobData = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
				level.registryAccess());
		// Saving the mob in full lets the finally block undo the health loss, position shift and
		// AI and gravity flags that the checks cause.
		mob.saveWithoutId(mobData);
		LivingEntity mobTarget = mob.getTarget();
		LivingEntity lastPlayerVictim = player.getLastHurtMob();
		int mobInvulnerability = mob.invulnerableTime;
		TagValueOutput foodData = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
				level.registryAccess());
		player.getFoodData().addAdditionalSaveData(foodData);
		Vec3 position = player.position();
		Vec3 motion = player.getDeltaMovement();
		float yaw = player.getYRot();
		float pitch = player.getXRot();
		float headYaw = player.getYHeadRot();
		float oldYaw = player.yRotO;
		float oldPitch = player.xRotO;
		float oldHeadYaw = player.yHeadRotO;
		float bodyYaw = player.yBodyRot;
		float oldBodyYaw = player.yBodyRotO;
		float health = player.getHealth();
		boolean grounded = player.onGround();
		boolean sprinting = player.isSprinting();
		double fallDistance = player.fallDistance;
		int invulnerable = player.invulnerableTime;
		// player.attack adds to this statistic, so the starting value is kept and written back
		// afterwards.
		int damageDealt = player.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_DEALT));
		double damageAttribute = player.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue();
		// The stacks are copied because both hand slots are replaced with EMPTY during the checks
		// and put back from these copies.
		ItemStack mainHand = player.getMainHandItem().copy();
		ItemStack offHand = player.getOffhandItem().copy();
		try {
			// Freezing the mob keeps its part regions where they were when each ray was aimed,
			// even after knockback from an attack.
			mob.setNoAi(true);
			mob.setNoGravity(true);
			mob.setDeltaMovement(Vec3.ZERO);
			player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
			player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
			// With empty hands and a fixed base damage, every player.attack in the checks has the
			// same known strength.
			player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(20.0D);
			// Clears the sprint, ground and fall state that vanilla's attack reads for knockback
			// and critical hits.
			player.setSprinting(false);
			player.setOnGround(false);
			player.fallDistance = 0.0D;

			// The order matters: checkMarginWall moves the mob, so it runs last and the earlier
			// checks see the original position until mob.load restores it.
			checkEveryRegion(level, mob, player, checks);
			checkCorePhantom(level, mob, player, checks);
			checkMany(level, mob, player, checks);
			checkWall(level, mob, player, blocks, checks);
			checkVisibleTail(level, mob, player, blocks, checks);
			checkMarginWall(level, mob, player, blocks, checks);
			return List.copyOf(checks);
		} catch (RuntimeException failure) {
			// Adds the labels of the checks that had already passed to the failure message, so a
			// report shows how far the audit got.
			throw new IllegalStateException(failure.getMessage() + "; completed native checks=" + checks, failure);
		} finally {
			// Normally empty by now, because each check restores its own blocks. This sweep puts
			// back anything still recorded.
			blocks.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
			mob.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
					mobData.buildResult()));
			mob.setTarget(mobTarget);
			mob.invulnerableTime = mobInvulnerability;
			player.setLastHurtMob(lastPlayerVictim);
			player.setItemSlot(EquipmentSlot.MAINHAND, mainHand);
			player.setItemSlot(EquipmentSlot.OFFHAND, offHand);
			player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damageAttribute);
			// Overwrites the statistic, because the attacks in the checks raised it.
			player.getStats().setValue(player, Stats.CUSTOM.get(Stats.DAMAGE_DEALT), damageDealt);
			player.getFoodData().readAdditionalSaveData(TagValueInput.create(
					ProblemReporter.DISCARDING, level.registryAccess(), foodData.buildResult()));
			player.setPos(position);
			player.setDeltaMovement(motion);
			player.setYRot(yaw);
			player.setXRot(pitch);
			player.yRotO = oldYaw;
			player.xRotO = oldPitch;
			player.yHeadRotO = oldHeadYaw;
			player.setYHeadRot(headYaw);
			player.yBodyRot = bodyYaw;
			player.yBodyRotO = oldBodyYaw;
			player.setOnGround(grounded);
			player.setSprinting(sprinting);
			player.fallDistance = fallDistance;
			player.setHealth(health);
			player.invulnerableTime = invulnerable;
		}
	}

	/**
	 * For each part, casts a 1.0-long ray that starts 0.75 outside a surface point and ends 0.25
	 * inside it. It then expects the projectile query to report the owner mob, the player pick to
	 * report the part itself, BawaCombat to accept the aim, and a real attack to lower the owner's
	 * health.
	 */
	private static void checkEveryRegion(ServerLevel level, BawaBawaEntity mob, ServerPlayer player,
			List<String> checks) {
		for (BawaBawaPartEntity part : mob.getParts()) {
			BawaBox region = part.region();
			Vec3 surface = region.pointAt(1.0D, 0.5D, 0.5D);
			Vec3 normal = surface.subtract(region.center()).normalize();
			Vec3 from = surface.add(normal.scale(0.75D));
			Vec3 to = surface.subtract(normal.scale(0.25D));
			AABB search = new AABB(from, to).inflate(0.02D);
			// The projectile form reports the mob rather than the part, which shows that part hits
			// resolve to the health owner.
			EntityHitResult projectile = ProjectileUtil.getEntityHitResult(level, player, from, to, search,
					entity -> entity == part, 0.0F);
			require(projectile != null && projectile.getEntity() == mob,
					"Native projectile missed region " + (part.index() + 1));
			// The pick's squared-distance limit equals the squared length of the segment, here
			// 1.0, so only a hit inside this segment counts.
			EntityHitResult pick = ProjectileUtil.getEntityHitResult(player, from, to, search,
					entity -> entity == part, from.distanceToSqr(to));
			require(pick != null && pick.getEntity() == part,
					"Native player pick missed region " + (part.index() + 1));
			aim(player, from, to);
			require(BawaCombat.validatedPart(player, part).orElse(null) == part,
					"Player ray rejected region " + (part.index() + 1));
			// Full health and zero invulnerability let every hit register and keep the mob alive
			// across all regions.
			mob.setHealth(mob.getMaxHealth());
			mob.invulnerableTime = 0;
			float before = mob.getHealth();
			player.attack(part);
			require(mob.getHealth() < before && mob.isAlive(),
					"Player attack did not damage owner through region " + (part.index() + 1));
			mob.setDeltaMovement(Vec3.ZERO);
		}
		checks.add("native_projectile_pick_and_player_attack_all_nine_regions");
	}

	/**
	 * Looks for an empty spot inside the mob's parent bounding box. It scans the 7x7x7 interior
	 * grid at eighths of each axis and casts 6-block rays along the six axis directions. The first
	 * ray that CombatGeometry.clip reports as missing every region becomes the fixture, and the
	 * native pick, BawaCombat validation and a real attack must all reject it.
	 */
	private static void checkCorePhantom(ServerLevel level, BawaBawaEntity mob, ServerPlayer player,
			List<String> checks) {
		AABB core = mob.getBoundingBox();
		for (int x = 1; x < 8; x++) {
			for (int y = 1; y < 8; y++) {
				for (int z = 1; z < 8; z++) {
					Vec3 from = new Vec3(core.minX + core.getXsize() * x / 8.0D,
							core.minY + core.getYsize() * y / 8.0D, core.minZ + core.getZsize() * z / 8.0D);
					for (Vec3 direction : new Vec3[] {
							new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D),
							new Vec3(1.0D, 0.0D, 0.0D), new Vec3(-1.0D, 0.0D, 0.0D),
							new Vec3(0.0D, 0.0D, 1.0D), new Vec3(0.0D, 0.0D, -1.0D) }) {
						Vec3 to = from.add(direction.scale(6.0D));
						double margin = player.getAttackRangeWith(player.getWeaponItem()).hitboxMargin();
						if (CombatGeometry.clip(mob, from, to, margin).isPresent())
							continue;
						aim(player, from, to);
						EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, from, to,
								core.inflate(0.01D), entity -> CombatGeometry.owner(entity) == mob, 36.0D);
						require(hit == null, "Native pick accepted empty parent core");
						require(BawaCombat.validatedPart(player, mob).isEmpty(),
								"Player validation accepted empty parent core");
						float before = mob.getHealth();
						mob.invulnerableTime = 0;
						player.attack(mob);
						// The health must stay exactly the same, which shows that an attack on the
						// bare parent box deals no damage.
						require(mob.getHealth() == before, "Core-only player packet damaged owner");
						checks.add("native_pick_and_player_reject_core_only_phantom");
						return;
					}
				}
			}
		}
		// Reached only when every grid ray clipped some region, so the check could not be run.
		throw new IllegalStateException("No core-only empty-volume fixture found");
	}

	/**
	 * The ray from the center of part 1 to the center of part 3 must cross at least two regions,
	 * yet native piercing must return a single result for the owner, so one mob is not hit twice.
	 */
	private static void checkMany(ServerLevel level, BawaBawaEntity mob, ServerPlayer player, List<String> checks) {
		Vec3 from = mob.getParts()[1].region().center();
		Vec3 to = mob.getParts()[3].region().center();
		require(mob.hitboxes(0.0F).stream().filter(region -> region.clip(from, to).isPresent()).count() >= 2L,
				"Piercing fixture crosses fewer than two regions");
		Collection<EntityHitResult> many = ProjectileUtil.getManyEntityHitResult(level, player, from, to,
				new AABB(from, to).inflate(0.1D), entity -> CombatGeometry.owner(entity) == mob, 0.0F,
				ClipContext.Block.COLLIDER, true);
		require(many.size() == 1 && many.iterator().next().getEntity() == mob,
				"Native piercing did not deduplicate health owner");
		// A 0.01-long ray that starts inside part 4 tests the final flag. With true, the owner is
		// reported even though the ray starts inside the region. With false, nothing is reported.
		BawaBawaPartEntity part = mob.getParts()[4];
		Vec3 inside = part.region().center();
		Vec3 shortEnd = inside.add(0.01D, 0.0D, 0.0D);
		AABB search = new AABB(inside, shortEnd).inflate(0.02D);
		Collection<EntityHitResult> included = ProjectileUtil.getManyEntityHitResult(level, player, inside,
				shortEnd, search, entity -> entity == part, 0.0F, ClipContext.Block.COLLIDER, true);
		Collection<EntityHitResult> excluded = ProjectileUtil.getManyEntityHitResult(level, player, inside,
				shortEnd, search, entity -> entity == part, 0.0F, ClipContext.Block.COLLIDER, false);
		require(included.size() == 1 && included.iterator().next().getEntity() == mob && excluded.isEmpty(),
				"Native piercing includeFrom contract failed");
		checks.add("native_piercing_owner_dedup_and_include_from_contract");
	}

	/**
	 * Aims at the tail from 3 blocks out along its surface normal, confirms the clear shot is
	 * accepted, then puts stone 1.5 blocks out. The view ray must now stop at the block, and a
	 * real attack on the tail must leave the health unchanged.
	 */
	private static void checkWall(ServerLevel level, BawaBawaEntity mob, ServerPlayer player,
			Map<BlockPos, BlockState> blocks, List<String> checks) {
		BawaBawaPartEntity tail = mob.getParts()[8];
		Vec3 surface = tail.region().pointAt(1.0D, 0.5D, 0.5D);
		Vec3 normal = surface.subtract(tail.region().center()).normalize();
		Vec3 from = surface.add(normal.scale(3.0D));
		Vec3 to = surface.subtract(normal.scale(0.25D));
		aim(player, from, to);
		require(BawaCombat.validatedPart(player, tail).isPresent(),
				"Unobstructed tail fixture is not attackable");
		// The wall sits halfway between the surface and the eye, so it lies across the aim ray.
		BlockPos wall = BlockPos.containing(surface.add(normal.scale(1.5D)));
		setBlock(level, blocks, wall, Blocks.STONE.defaultBlockState());
		try {
			require(!CombatGeometry.visible(level, player, from, surface), "Wall does not obstruct fixture");
			HitResult hit = ProjectileUtil.getHitResultOnViewVector(player,
					entity -> CombatGeometry.owner(entity) == mob, from.distanceTo(to));
			require(hit.getType() == HitResult.Type.BLOCK,
					"Native projectile passed through wall: type=" + hit.getType() + ", eye=" + from
							+ ", expectedEnd=" + to + ", view=" + player.getViewVector(0.0F) + ", wall=" + wall);
			float before = mob.getHealth();
			mob.invulnerableTime = 0;
			player.attack(tail);
			require(mob.getHealth() == before, "Player attack passed through wall");
		} finally {
			restoreBlock(level, blocks, wall);
		}
		checks.add("native_view_projectile_and_player_attack_blocked_by_wall");
	}

	/**
	 * Puts the eye 3 blocks out from the tail and 1 block up, beyond lock-on acquisition range of
	 * the core center. Stone placed halfway to the core hides the core but not the tail, and
	 * lock-on must still pick the mob with a visible aim point outside the parent box.
	 */
	private static void checkVisibleTail(ServerLevel level, BawaBawaEntity mob, ServerPlayer player,
			Map<BlockPos, BlockState> blocks, List<String> checks) {
		BawaBox tail = mob.getParts()[8].region();
		Vec3 surface = tail.pointAt(1.0D, 0.5D, 0.5D);
		Vec3 normal = surface.subtract(tail.center()).normalize();
		Vec3 from = surface.add(normal.scale(3.0D)).add(0.0D, 1.0D, 0.0D);
		aim(player, from, tail.center());
		Vec3 core = mob.getBoundingBox().getCenter();
		double range = TargetAssistProfiles.LOCK_ON_ACQUIRE.getRange();
		// Squared distances are compared, so the range is squared before the comparison.
		require(from.distanceToSqr(core) > range * range,
				"Scaled tail lock-on fixture does not put the parent core beyond acquisition range");
		BlockPos wall = BlockPos.containing(from.lerp(core, 0.5D));
		setBlock(level, blocks, wall, Blocks.STONE.defaultBlockState());
		try {
			require(!CombatGeometry.visible(level, player, from, core),
					"Tail fixture does not hide parent core");
			require(CombatGeometry.visible(level, player, from, tail.center()),
					"Tail fixture hides visible tail");
			TargetAssistResult target = TargetAssistService.selectLockOnByDistance(player,
					TargetAssistProfiles.LOCK_ON_ACQUIRE, mob.getUUID(), 0);
			require(target.getTarget() == mob && !mob.getBoundingBox().contains(target.getAimPoint()),
					"Lock-on did not select exposed tail with hidden parent");
			require(CombatGeometry.visible(level, player, from, target.getAimPoint()),
					"Lock-on returned an obstructed aim point");
		} finally {
			restoreBlock(level, blocks, wall);
		}
		checks.add("native_lock_on_acquires_visible_tail_behind_hidden_out_of_range_parent_core");
	}

	/**
	 * Moves the mob so the near face of part 1 sits 0.2 past a one-block wall column. It then
	 * casts a short ray 0.1 in front of the wall that misses the body directly but reaches it
	 * through the 1.5 margin. Example: minX 10.3 gives wallX 9, so the mob shifts by -0.1, the new
	 * minX is 10.2 and the gap from the ray is 1.3.
	 */
	private static void checkMarginWall(ServerLevel level, BawaBawaEntity mob, ServerPlayer player,
			Map<BlockPos, BlockState> blocks, List<String> checks) {
		BawaBawaPartEntity body = mob.getParts()[1];
		AABB box = body.region().bounds();
		double wallX = Math.floor(box.minX) - 1.0D;
		Vec3 shifted = mob.position().add(wallX + 1.2D - box.minX, 0.0D, 0.0D);
		mob.setPos(shifted);
		box = body.region().bounds();
		Vec3 middle = box.getCenter();
		Vec3 from = new Vec3(wallX - 0.1D, middle.y, middle.z - 0.1D);
		Vec3 to = from.add(0.0D, 0.0D, 0.2D);
		AABB search = new AABB(from, to).inflate(1.5D);
		// Confirms that only the margin can produce a hit, so the blocked result below tests
		// margin handling and not a direct hit.
		require(body.region().clip(from, to).isEmpty(), "Margin fixture directly intersects body");
		EntityHitResult clear = ProjectileUtil.getEntityHitResult(level, player, from, to, search,
				entity -> entity == body, 1.5F);
		require(clear != null && clear.getEntity() == mob, "Unobstructed margin fixture misses body");
		List<BlockPos> changed = new ArrayList<>();
		try {
			// Builds a 3x3 stone patch at column wallX around the middle of the body, in the space
			// between the ray and the body.
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					BlockPos pos = new BlockPos((int) wallX, (int) Math.floor(middle.y) + y,
							(int) Math.floor(middle.z) + z);
					setBlock(level, blocks, pos, Blocks.STONE.defaultBlockState());
					changed.add(pos);
				}
			}
			// The ray itself lies at wallX - 0.1, outside the block, so it stays clear. Only the
			// margin expansion could cross the wall.
			require(CombatGeometry.visible(level, player, from, to),
					"Margin fixture ray intersects wall");
			require(ProjectileUtil.getEntityHitResult(level, player, from, to, search,
					entity -> entity == body, 1.5F) == null, "Single projectile margin reached through wall");
			require(ProjectileUtil.getManyEntityHitResult(level, player, from, to, search,
					entity -> entity == body, 1.5F, ClipContext.Block.COLLIDER, true).isEmpty(),
					"Piercing margin reached through wall");
		} finally {
			for (BlockPos pos : changed) {
				restoreBlock(level, blocks, pos);
			}
		}
		checks.add("native_single_and_piercing_margin_reject_sideways_wall_penetration");
	}

	/**
	 * Places the player so the eye is exactly at eye, then turns to face target. Yaw follows
	 * Minecraft's convention, where 0 faces +Z: a delta of (0,0,1) gives atan2 of 90 degrees,
	 * minus 90, which is 0. Pitch is the negative of the elevation angle, so looking up is
	 * negative.
	 */
	private static void aim(ServerPlayer player, Vec3 eye, Vec3 target) {
		player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
		Vec3 delta = target.subtract(eye);
		float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0D);
		player.setYRot(yaw);
		player.setYHeadRot(yaw);
		player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z))));
		// Setting the previous rotations to match means a view vector taken at any partial tick,
		// including 0, points along the new aim.
		player.yRotO = player.getYRot();
		player.xRotO = player.getXRot();
		player.yHeadRotO = player.getYHeadRot();
	}

	private static void setBlock(ServerLevel level, Map<BlockPos, BlockState> original, BlockPos pos,
			BlockState state) {
		// Refuses to overwrite a block that has a block entity, because only the block state is
		// recorded and restored.
		require(level.getBlockEntity(pos) == null, "Native combat fixture intersects a block entity");
		// putIfAbsent keeps the first original if a position is set twice, so restoring never
		// brings back a placed stone.
		original.putIfAbsent(pos, level.getBlockState(pos));
		level.setBlock(pos, state, Block.UPDATE_CLIENTS);
	}

	private static void restoreBlock(ServerLevel level, Map<BlockPos, BlockState> original, BlockPos pos) {
		// Removing the entry keeps run's final sweep from applying it again. A null result means
		// the position was never set or was already restored.
		BlockState state = original.remove(pos);
		if (state != null)
			level.setBlock(pos, state, Block.UPDATE_CLIENTS);
	}

	/**
	 * Every failed check throws IllegalStateException with its message, and run adds the completed
	 * labels to it.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
