package net.mcreator.bleachcraft.client.vfx.zangetsu;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.network.ZangetsuTargetPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The target of each caster's current Zangetsu move, as sent by
 * {@link net.mcreator.bleachcraft.network.ZangetsuTargetPayload}; read by the move
 * effects and the POV aim lock.
 */
public final class ZangetsuMoveTargets {
	private record Entry(String clip, int targetId, Vec3 point) {
	}

	/**
	 * Keyed by the caster's entity ID. A new payload replaces the caster's previous target.
	 */
	private static final Map<Integer, Entry> BY_CASTER = new HashMap<>();

	private ZangetsuMoveTargets() {
	}

	public static void accept(ZangetsuTargetPayload payload) {
		if (payload == null)
			return;
		BY_CASTER.put(payload.casterId(), new Entry(payload.clip(), payload.targetId(),
				new Vec3(payload.x(), payload.y(), payload.z())));
	}

	/** The target point: the target entity's live position while it is loaded and alive,
	 *  else the sent point. */
	public static Vec3 target(int casterEntityId, float partialTick) {
		Entry e = BY_CASTER.get(casterEntityId);
		if (e == null)
			return null;
		Minecraft mc = Minecraft.getInstance();
		// A negative target ID means no entity, and only the sent point is used.
		if (e.targetId() >= 0 && mc.level != null) {
			Entity t = mc.level.getEntity(e.targetId());
			if (t != null && t.isAlive())
				return t.getPosition(partialTick).add(0, t.getBbHeight() * 0.55, 0);
		}
		return e.point();
	}

	/** The clip the target was sent for, or an empty string. */
	public static String clip(int casterEntityId) {
		Entry e = BY_CASTER.get(casterEntityId);
		// The empty string never equals a clip name, so an unknown caster never matches a move.
		return e == null ? "" : e.clip();
	}

	public static int targetEntity(int casterEntityId) {
		Entry e = BY_CASTER.get(casterEntityId);
		return e == null ? -1 : e.targetId();
	}

	public static void clear() {
		BY_CASTER.clear();
	}
}
