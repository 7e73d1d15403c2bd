/*
 * Keeps client-side dome snapshots from GiftBereichDomePayload, keyed by zone entity id, and draws
 * them while that entity is not loaded on the client. accept() makes each payload the full set: it
 * keeps each id's Entry and dome object and refreshes its source and timestamp. untracked() prunes
 * stale entries and filters out ids whose zone entity is live; submit() and overdriveState() both
 * read through it. All state is static and shared, and clear() resets it along with the remembered
 * dimension.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.network.GiftBereichDomePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Domes received as network snapshots, drawn while their zone entity is not tracked by the
    client. Entries expire when not refreshed for six seconds. */
public final class GiftBereichRemoteDomes {
	/** Entries not refreshed within this time are dropped. */
	private static final long EXPIRE_NANOS = 6_000_000_000L;
	private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
	/**
	 * Dimension of the last accepted payload; a change clears all entries.
	 */
	private static String dimension = "";
	/**
	 * Makes the info line below print only once.
	 */
	private static boolean logged;

	static final class Entry {
		GiftBereichSource.Remote source;
		/**
		 * One dome object per id, kept across payloads.
		 */
		final GiftBereichDome dome = GiftBereichDome.detached();
		/**
		 * System.nanoTime of the last refresh, compared with EXPIRE_NANOS.
		 */
		long seen;
	}

	private GiftBereichRemoteDomes() {
	}

	public static void accept(GiftBereichDomePayload payload) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		String here = level.dimension().identifier().toString();
		// A payload for another dimension drops everything, since no entry can belong to the
		// current level.
		if (!here.equals(payload.dimension())) {
			ENTRIES.clear();
			return;
		}
		if (!here.equals(dimension)) {
			ENTRIES.clear();
			dimension = here;
		}
		long now = System.nanoTime();
		Set<Integer> live = new HashSet<>();
		for (GiftBereichDomePayload.Dome d : payload.domes()) {
			Entry e = ENTRIES.computeIfAbsent(d.id(), id -> new Entry());
			e.source = new GiftBereichSource.Remote(level, d);
			e.seen = now;
			live.add(d.id());
		}
		// Ids missing from this payload are dropped at once, so each payload replaces the set
		// rather than adding to it.
		ENTRIES.keySet().retainAll(live);
	}

	/** Overdrive, death and end times of the newest untracked dome the player owns, or null. */
	static long[] overdriveState(Player player) {
		if (player == null || ENTRIES.isEmpty()) {
			return null;
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || player.level() != level) {
			return null;
		}
		GiftBereichDomePayload.Dome best = null;
		// Picks the player's dome with the largest startTime; on a tie the first one found stays.
		for (Entry e : untracked(level)) {
			GiftBereichDomePayload.Dome d = e.source.dome();
			if (player.getUUID().equals(d.owner())
					&& (best == null || d.startTime() > best.startTime())) {
				best = d;
			}
		}
		// Array order is overdriveStart, overdriveEnd, deathTime, endTime.
		return best == null ? null
				: new long[]{best.overdriveStart(), best.overdriveEnd(), best.deathTime(), best.endTime()};
	}

	static void clear() {
		ENTRIES.clear();
		dimension = "";
	}

	/** Live entries whose zone entity is not in the client level; expired entries are dropped. */
	static List<Entry> untracked(ClientLevel level) {
		if (ENTRIES.isEmpty() || level == null) {
			return List.of();
		}
		long now = System.nanoTime();
		// Also drops entries with no source or with a source from another level.
		ENTRIES.values().removeIf(e -> now - e.seen > EXPIRE_NANOS
				|| e.source == null || e.source.level() != level);
		List<Entry> out = new ArrayList<>(ENTRIES.size());
		for (Map.Entry<Integer, Entry> entry : ENTRIES.entrySet()) {
			Entity tracked = level.getEntity(entry.getKey());
			// While a live zone entity holds this id, the dome is drawn from that entity, so the
			// snapshot is skipped.
			if (tracked instanceof GiftBereichZoneEntity zone && !zone.isRemoved()) {
				continue;
			}
			out.add(entry.getValue());
		}
		return out;
	}

	static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		Vec3 cam = camera.pos;
		for (Entry e : untracked(mc.level)) {
			GiftBereichDome dome = e.dome;
			if (!dome.present) {
				continue;
			}
			// Worked: r 10 gives reach 16, a 32-block box; the frustum test runs only when the
			// camera is farther than reach, so a camera inside always draws.
			double reach = dome.r * 1.4 + 2;
			if (dome.cameraDistance > reach && camera.cullFrustum != null && !camera.cullFrustum
					.isVisible(new AABB(dome.cx - reach, dome.cy - reach, dome.cz - reach,
							dome.cx + reach, dome.cy + reach, dome.cz + reach))) {
				continue;
			}
			double dx = dome.cx - cam.x;
			double dy = dome.cy - cam.y;
			double dz = dome.cz - cam.z;
			try {
				// The camera position stands in for the entity position, no material is passed,
				// and the last argument is the squared distance from camera to dome centre.
				int draws = dome.submit(event.getSubmitNodeCollector(), event.getPoseStack(), null,
						cam.x, cam.y, cam.z, cam, GiftBereichClientEffects.insideFade(dome),
						GiftBereichClientEffects.mistFloor(), dx * dx + dy * dy + dz * dz);
				if (!logged && draws > 0) {
					logged = true;
					BleachcraftMod.LOGGER.info(
							"Gift Bereich: drawing a dome from the long-range snapshot (entity not tracked)");
				}
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn("Gift Bereich long-range dome skipped this frame: {}",
						failure.toString());
			}
		}
	}
}
