package net.mcreator.bleachcraft.client.deathdealing;

import java.util.UUID;

import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.network.GiftBereichDomePayload;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where a Gift: Bereich dome's parameters come from: either a live zone entity
 * ([Entity]) or a remote dome descriptor sent by the server ([Remote]).
 */
interface GiftBereichSource {
	/**
	 * Every dome parameter comes through this interface, so entity-backed and server-described
	 * domes are handled by identical code.
	 */
	Level level();

	long startTime();

	/** The dome's centre point. */
	Vec3 centre();

	UUID owner();

	int outputLevel();

	long outputTime();

	long deathTime();

	long endTime();

	float domeYaw();

	int bloomColor();

	/** The source's reiatsu, or -1 when unknown. */
	int reiatsu();

	/** The wall radius in blocks. */
	float radius();

	/** Live entity: every field delegates to the entity's accessors. */
	record Entity(GiftBereichZoneEntity zone) implements GiftBereichSource {
		@Override public Level level() { return zone.level(); }
		@Override public long startTime() { return zone.getStartTime(); }
		@Override public Vec3 centre() { return zone.centre(); }
		@Override public UUID owner() { return zone.getOwnerUUID(); }
		@Override public int outputLevel() { return zone.getOutputLevel(); }
		@Override public long outputTime() { return zone.getOutputTime(); }
		@Override public long deathTime() { return zone.getDeathTime(); }
		@Override public long endTime() { return zone.getEndTime(); }
		@Override public float domeYaw() { return zone.getDomeYaw(); }
		@Override public int bloomColor() { return zone.getBloomColor(); }
		/**
		 * Entity-backed zones always report -1, so callers must treat a negative reiatsu as
		 * unknown rather than as a value.
		 */
		@Override public int reiatsu() { return -1; } // not known for entity-backed zones
		@Override public float radius() { return zone.wallRadius(); }
	}

	/** Descriptor-backed: fields come from the server's dome payload. */
	record Remote(Level level, GiftBereichDomePayload.Dome dome) implements GiftBereichSource {
		@Override public long startTime() { return dome.startTime(); }
		/**
		 * A fresh Vec3 is built on each call from the payload's coordinates.
		 */
		@Override public Vec3 centre() { return new Vec3(dome.x(), dome.y(), dome.z()); }
		@Override public UUID owner() { return dome.owner(); }
		@Override public int outputLevel() { return dome.outputLevel(); }
		@Override public long outputTime() { return dome.outputTime(); }
		@Override public long deathTime() { return dome.deathTime(); }
		@Override public long endTime() { return dome.endTime(); }
		@Override public float domeYaw() { return dome.yaw(); }
		@Override public int bloomColor() { return dome.bloomColor(); }
		@Override public int reiatsu() { return dome.reiatsu(); }

		/** The descriptor's radius, or the default layout radius when it carries none. */
		@Override public float radius() {
			// A radius of zero or below counts as absent, so a descriptor without one still gets
			// the default layout size.
			return dome.radius() > 0f ? dome.radius() : GiftBereichLayout.RADIUS;
		}
	}
}
