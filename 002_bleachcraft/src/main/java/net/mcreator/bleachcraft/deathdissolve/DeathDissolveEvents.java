/*
 * On the server, turns the death of a qualifying entity into a dissolve-effect packet for the
 * players tracking it and for the victim itself. onDeath filters victims through dissolves and
 * reads the damage source to choose a style from 0 to 4 and an origin point. It then packs these
 * with the killer's id, a start delay from delayTicks, a random float and the current game time.
 * clamp keeps several of the chosen origins inside the victim's bounding box.
 */
package net.mcreator.bleachcraft.deathdissolve;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalAction;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DeathDissolveEvents {

	private DeathDissolveEvents() {}

	public static void onDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		// Only the server builds and sends the payload, and victims that fail dissolves get
		// nothing.
		if (victim.level().isClientSide() || !dissolves(victim))
			return;

		DamageSource source = event.getSource();
		Entity killer = source.getEntity();
		Entity direct = source.getDirectEntity();

		AABB box = victim.getBoundingBox();
		Vec3 centre = box.getCenter();
		Vec3 up = new Vec3(0, 1, 0);
		int style;
		Vec3 origin;

		// Branch order sets priority: a source tagged as both fire and explosion gets style 3, and
		// an exploding projectile gets style 2.
		if (source.is(GearDamageEvents.BURNS_GEAR)
				|| source.is(DamageTypeTags.IS_FIRE)) {
			// fire: starts at the feet
			style = 3;
			origin = new Vec3(centre.x, box.minY, centre.z);
		} else if (source.is(DamageTypeTags.IS_EXPLOSION)) {
			// explosion
			style = 2;
			// Falls back from the source position to the direct entity, then to the body centre.
			// Unlike the projectile case it is not clamped, so the origin may lie outside the
			// body.
			Vec3 at = source.getSourcePosition() != null ? source.getSourcePosition()
					: direct != null ? direct.position() : centre;
			origin = at;
		} else if (direct instanceof Projectile || source.is(DamageTypeTags.IS_PROJECTILE)) {
			// projectile
			style = 1;
			Vec3 at = direct != null ? direct.position() : centre;
			origin = clamp(box, at);
		} else if (killer instanceof LivingEntity attacker && direct == attacker) {
			// direct melee cut along the attacker's view
			style = 0;
			// Reached only when the attacker itself dealt the hit. The ray runs 8 blocks from the
			// eye along the look direction, and the point where it first enters the box becomes
			// the origin.
			Vec3 eye = attacker.getEyePosition();
			Vec3 look = attacker.getLookAngle();
			Vec3 far = eye.add(look.scale(8.0));
			// Slightly enlarged box so rays passing close to the edge still hit.
			origin = box.inflate(0.1).clip(eye, far)
					.orElseGet(() -> {
						// No hit: use the centre at the eye's height.
						Vec3 side = new Vec3(centre.x, eye.y, centre.z);
						return clamp(box, side);
					});
			// Keep the origin within the body's height.
			origin = new Vec3(origin.x,
					Math.clamp(origin.y, box.minY + 0.1, box.maxY - 0.1),
					origin.z);
		} else {
			// anything else
			style = 4;
			// With a killer, its eye position is clamped into the box. Without one, the origin
			// sits 60% up the body; for example, minY 64 and height 2 give y 65.2.
			origin = killer != null ? clamp(box, killer.getEyePosition())
					: new Vec3(centre.x, box.minY + box.getYsize() * 0.6, centre.z);
		}

		// A value of -1 in the payload marks a death with no killer entity.
		int killerId = killer == null ? -1 : killer.getId();
		DeathDissolvePayload payload = new DeathDissolvePayload(
				victim.getId(),
				style,
				(float) origin.x, (float) origin.y, (float) origin.z,
				(float) up.x, (float) up.y, (float) up.z,
				killerId,
				delayTicks(victim),
				victim.getRandom().nextFloat(),
				victim.level().getGameTime());
		// Goes to every player tracking the victim, plus the victim itself when it is a player.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim, payload);
	}

	/**
	 * Non-players qualify only when their registry key is in the bleachcraft namespace and the
	 * path does not contain dummy. An unregistered type yields false.
	 */
	static boolean dissolves(LivingEntity entity) {
		// Players only dissolve when the system property is set.
		if (entity instanceof Player)
			return Boolean.getBoolean("bleachcraft.deathDissolvePlayers");
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id != null && "bleachcraft".equals(id.getNamespace()) && !id.getPath().contains("dummy");
	}

	static int delayTicks(LivingEntity entity) {
		int death;
		// Each branch picks a death length in ticks per type, and the first matching instanceof
		// wins. The result subtracts 19 and floors at zero, so FishboneD's 68 gives 49 and the
		// default 20 gives 1.
		if (entity instanceof FishboneDEntity) death = 68;
		else if (entity instanceof NeutralHollowEntity) death = 64;
		else if (entity instanceof SpiderHollowEntity) death = 62;
		else if (entity instanceof AcidwireEntity) death = 72;
		else if (entity instanceof BawaBawaEntity) death = 70;
		else if (entity instanceof AbstractBleachAnimalEntity animal)
			death = animal.definition().deathTicks() + AnimalAction.transition("death", false);
		else death = 20;
		return Math.max(0, death - 19);
	}

	/**
	 * Clamps each axis independently, so an outside point snaps to the nearest face, edge or
	 * corner of the box.
	 */
	private static Vec3 clamp(AABB box, Vec3 p) {
		return new Vec3(Math.clamp(p.x, box.minX, box.maxX),
				Math.clamp(p.y, box.minY, box.maxY),
				Math.clamp(p.z, box.minZ, box.maxZ));
	}

}
