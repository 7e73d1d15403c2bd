/*
 * Plays SHUKEI slash strokes on the client. stroke computes a deterministic seed, builds a
 * caster-anchored frame and queues all feathers of that stroke as one run. emit runs on every
 * client tick and also right after queuing. It spawns each pending feather as a particle when its
 * birth tick comes up, and drops a run once nothing is left pending. The shared run list is
 * emptied on logout or whenever no level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side playback of SHUKEI slash strokes. Each stroke queues its
 * feathers, which are spawned as particles once their birth tick arrives.
 */
public final class SenbonzakuraShukeiSlashClient {
	private static final double VIEW = 96.0;
	/**
	 * Holds runs that still have unspawned feathers. Particles that are already spawned live on in
	 * the particle engine without it.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	private static boolean registered;

	private SenbonzakuraShukeiSlashClient() {}

	private record Run(SenbonzakuraPetalParticle.Frame frame, long startTick,
			List<SenbonzakuraPetalMotion.Petal> pending) {}

	public static void register() {
		// The guard makes repeated calls harmless, so the listeners are registered only once.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SenbonzakuraShukeiSlashClient::tick);
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> RUNS.clear());
	}

	public static int slashSeed(int entityId, int stroke, long startTick) {
		// The int arithmetic may overflow and wrap, but the same entity, stroke and start tick
		// always give the same seed.
		return entityId * 7919 + stroke * 104729 + (int) startTick * 31337;
	}

	public static void stroke(Entity caster, int stroke, long startTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || caster == null
				|| SenbonzakuraHakuteikenClient.sprites() == null) return;
		// Compared squared to avoid a square root. Casters more than 96 blocks from the camera get
		// no feathers at all.
		if (mc.gameRenderer.mainCamera().position().distanceToSqr(caster.position()) > VIEW * VIEW) return;

		int seed = slashSeed(caster.getId(), stroke, startTick);
		SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(
				caster.position(), caster.getYRot(), startTick, seed, () -> null);
		// Copied into an ArrayList because emit removes feathers through the iterator.
		RUNS.add(new Run(frame, startTick, new ArrayList<>(
				SenbonzakuraShukeiSlashMotion.strokeFeathers(seed, stroke))));
		// Emitting straight away lets feathers that are already due show up in the same tick as
		// the stroke.
		emit(mc.level.getGameTime());
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			RUNS.clear();
			return;
		}
		emit(mc.level.getGameTime());
	}

	private static void emit(long now) {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraHakuteikenClient.sprites();
		if (mc.level == null || sprites == null) return;
		RUNS.removeIf(run -> {
			Iterator<SenbonzakuraPetalMotion.Petal> it = run.pending().iterator();
			while (it.hasNext()) {
				SenbonzakuraPetalMotion.Petal p = it.next();
				// A feather is released one tick before its birth tick. For example, with start
				// 100 and born 3 it leaves the queue at game time 102.
				if (run.startTick() + p.born() - 1L > now) continue;
				it.remove();
				// A feather whose life has already ended, for example after a stall, is taken off
				// the queue without spawning a particle.
				if (run.startTick() + p.born() + p.life() > now)
					mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, run.frame(), p));
			}
			return run.pending().isEmpty();
		});
	}
}
