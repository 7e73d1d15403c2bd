/*
 * Spawns and later redirects the petal shroud of one cast on the client, driven by payloads. A
 * start payload (kind 0) builds a Cast, spawns 760 petal particles whose frame reads its anchor
 * from that Cast's feet method, and stores the Cast under the cast id, which also serves as the
 * motion seed. Any other kind removes that Cast and hands each of its petals to the counter motion
 * with the payload's mark. A counter arriving without a stored start is ignored.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.SenbonzakuraShroudPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Senbonzakura shroud: spawns the shroud petals around the
 * caster and later sends them toward the counter mark.
 */
public final class SenbonzakuraShroudClient {
	private static final double VIEW = 96.0;
	/**
	 * Entries live from their start payload until their counter payload, pruning on a later start,
	 * or logout.
	 */
	private static final Map<Integer, Cast> CASTS = new HashMap<>();
	/**
	 * Age in game ticks beyond which a stored cast is dropped; a cast started at tick 1000 is
	 * pruned by a start arriving at 1081 or later.
	 */
	private static final int FORGET = 80;
	private static boolean registered;

	private SenbonzakuraShroudClient() {
	}

	public static void register() {
		// Keeps the logout listener from being added more than once.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> CASTS.clear());
	}

	private static final class Cast {
		final List<SenbonzakuraPetalMotion.Petal> petals = new ArrayList<>();
		final long startTick;
		final int casterId;
		Vec3 last;
		Vec3 pin;

		Cast(long startTick, int casterId, Vec3 origin) {
			this.startTick = startTick;
			this.casterId = casterId;
			this.last = origin;
		}

		Vec3 feet() {
			if (pin != null) return pin;
			Minecraft mc = Minecraft.getInstance();
			Entity caster = mc.level == null ? null : mc.level.getEntity(casterId);
			// Follow the caster while alive; the position is pinned after 60 ticks.
			if (caster != null && caster.isAlive()) last = caster.position();
			// After pinning, the frame's anchor no longer moves with the caster.
			if (mc.level != null && mc.level.getGameTime() - startTick >= 60) pin = last;
			return last;
		}
	}

	public static void accept(SenbonzakuraShroudPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		if (mc.level == null || sprites == null) return;

		int seed = payload.castId();
		if (payload.kind() == 0) {
			long now = mc.level.getGameTime();
			CASTS.values().removeIf(c -> now - c.startTick > FORGET);
			// Squared distances avoid a square root (96 squared is 9216); a cast too far away is
			// never stored, so its counter is dropped too.
			if (mc.gameRenderer.mainCamera().position().distanceToSqr(payload.at()) > VIEW * VIEW) return;
			Cast cast = new Cast(payload.tick(), payload.casterId(), payload.at());
			SenbonzakuraPetalParticle.Frame frame = new SenbonzakuraPetalParticle.Frame(payload.at(),
					new Vec3(1, 0, 0), new Vec3(0, 0, 1), payload.tick(), seed, cast::feet, true);
			for (int n = 0; n < 760; n++) {
				SenbonzakuraPetalMotion.Petal petal = SenbonzakuraShroudMotion.petal(seed, n);
				cast.petals.add(petal);
				mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, frame, petal));
			}
			CASTS.put(seed, cast);
			return;
		}

		Cast cast = CASTS.remove(seed);
		if (cast == null) return;
		// Pins the anchor so the particles' later lookups return this position instead of
		// following the caster.
		cast.pin = cast.feet();
		double[] mark = { payload.at().x, payload.at().y, payload.at().z };
		// Send every petal of the shroud toward the counter mark.
		for (SenbonzakuraPetalMotion.Petal petal : cast.petals)
			SenbonzakuraShroudMotion.counter(seed, petal, (int) payload.tick(), mark);
	}
}
