/*
 * Stages a client-side "soul crush" effect on an entity: a held item is squeezed, it bursts into
 * sparks and orbiting wisps, and those wisps then spiral into the entity's chest. accept queues a
 * Crush, stamped with the current game tick, into a shared list that belongs to activeLevel. Once
 * per client tick, tick plays each phase's one-shot sounds and drops crushes that are finished or
 * whose entity is gone. Each frame, submit calls draw, which uses palm, hand, chest and wispAt to
 * turn time since the start into camera-relative cubes, while lights reports a point light for
 * each active crush. register must run first so these listeners are attached.
 */
package net.mcreator.bleachcraft.client.souls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SoulCrushClient {

	// palm track: seconds -> {horizontal, height, forward} in entity scale. a slow settle, then a small
	// final squeeze as the fist works it.
	static final double SQUEEZE = 0.42, HELD_FROM = 0.1, BURST = 0.3, SPIRAL = 0.45;

	/**
	 * Each row holds a time in seconds followed by horizontal, height and forward offsets. palm
	 * interpolates between rows; for example, 0.09 s lies halfway between the first two rows,
	 * which gives a height of 0.8297.
	 */
	static final double[][] PALM = {
			{0.08, 0.4675, 0.8103, 0.1485}, {0.10, 0.4625, 0.8491, 0.2247},
			{0.12, 0.4343, 0.8884, 0.2989}, {0.14, 0.3831, 0.9465, 0.3850},
			{0.16, 0.3155, 1.0245, 0.4658}, {0.18, 0.2430, 1.1178, 0.5286},
			{0.20, 0.1778, 1.2155, 0.5678}, {0.22, 0.1277, 1.3023, 0.5866},
			{0.24, 0.0934, 1.3623, 0.5933}, {0.26, 0.0626, 1.3916, 0.5989},
			{0.28, 0.0367, 1.3820, 0.6075}, {0.30, 0.0152, 1.3472, 0.6172},
			{0.32, -0.0013, 1.3015, 0.6252}, {0.34, -0.0139, 1.2592, 0.6305},
			{0.36, -0.0293, 1.2208, 0.6351}, {0.38, -0.0406, 1.1653, 0.6393},
			{0.40, -0.0417, 1.1137, 0.6413}, {0.42, -0.0389, 1.0846, 0.6413},
	};

	/**
	 * accept evicts the oldest crush before adding a new one, so the list never holds more than
	 * this many.
	 */
	static final int MAX_CRUSHES = 24;
	static final double HELD_SCALE = 0.6;

	static final int GOLD_CORE = 0xFFF6D6, GOLD_GLOW = 0xFFC23D, VIOLET_GLOW = 0x6A40A6;

	private static final RenderType CORE = RenderTypes.entityTranslucentEmissive(SoulsMotesRenderer.WHITE);

	/**
	 * Kept oldest first, so removeFirst in accept always evicts the oldest crush; tick, submit and
	 * lights all read this list.
	 */
	private static final List<Crush> CRUSHES = new ArrayList<>();
	private static final SoulsChime CHIME = new SoulsChime();
	/**
	 * The level the queued crushes belong to. submit and lights do nothing when the current level
	 * differs, and tick and accept clear the list when it changes.
	 */
	private static ClientLevel activeLevel;

	private SoulCrushClient() {
	}

	/**
	 * On logout, the crush list and chime state are cleared so nothing carries over into the next
	 * session.
	 */
	static void register() {
		NeoForge.EVENT_BUS.addListener(SoulCrushClient::submit);
		NeoForge.EVENT_BUS.addListener(SoulCrushClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			CRUSHES.clear();
			CHIME.reset();
		});
		ReiatsuColoredLightEngine.addPointLightProvider(SoulCrushClient::lights);
	}

	/**
	 * Drops the request when no level is loaded or the ordinal maps to no tier. bodies is raised
	 * to at least 1 so that the logarithm in Crush never goes negative.
	 */
	public static void accept(int entityId, int tierOrdinal, int bodies) {
		Minecraft mc = Minecraft.getInstance();
		SoulItemTier tier = SoulItemTier.byOrdinal(tierOrdinal);
		if (mc.level == null || tier == null)
			return;
		if (mc.level != activeLevel) {
			CRUSHES.clear();
			activeLevel = mc.level;
		}
		// The loop runs before add so the list stays strictly below the cap when the new crush is
		// appended.
		while (CRUSHES.size() >= MAX_CRUSHES)
			CRUSHES.removeFirst();
		long start = mc.level.getGameTime();
		// The seed mixes entity, start tick and tier, so a given crush always builds the same wisp
		// and spark layout.
		CRUSHES.add(new Crush(entityId, tier, Math.max(1, bodies), start, new Random(entityId * 31L + start * 7919L + tierOrdinal)));
	}

	/**
	 * burstDir is the launch vector. radius, height, phase, speed, tilt and tiltPhase shape the
	 * orbit that wispAt traces, and core and glow are RGB colors.
	 */
	record Wisp(Vec3 burstDir, double radius, double height, double phase, double speed, double tilt, double tiltPhase, float size, int core, int glow) {
	}

	record Spark(Vec3 dir, double speed, double life, float size, int argb) {
	}

	static final class Crush {
		final int entityId;
		final SoulItemTier tier;
		final int count;
		final long start;
		final List<Wisp> wisps = new ArrayList<>();
		final List<Spark> sparks = new ArrayList<>();
		/**
		 * Length in seconds of the orbit phase; rank 2 gives 1.12.
		 */
		final double orbit;
		boolean burst, dissolving, absorbed;
		Vec3 lastChest;

		Crush(int entityId, SoulItemTier tier, int bodies, long start, Random random) {
			this.entityId = entityId;
			this.tier = tier;
			this.count = bodies;
			this.start = start;
			int rank = tier.ordinal();
			this.orbit = 1.0 + 0.06 * rank;
			// more bodies means more wisps and sparks, growing with the log of the count
			double many = Math.min(2.5, 1.0 + 0.35 * (Math.log(bodies) / Math.log(2.0)));
			// many = 1 + 0.35·log2(bodies): 4 bodies give 1.7, and the 2.5 cap is reached at about
			// 20 bodies. The wisp count is capped at 64.
			int n = Math.min(64, (int) Math.round(tier.wisps() * many));
			for (int i = 0; i < n; i++) {
				boolean gold = random.nextFloat() < tier.gold();
				int core = gold ? GOLD_CORE : 0xB0F8FF;
				// Non-gold wisps of the shadow tier take the violet glow on every third index.
				int glow = gold ? GOLD_GLOW : (tier == SoulItemTier.SHADOW_SOUL && (i % 3 == 0) ? VIOLET_GLOW : 0x31D4F0);
				double a = random.nextDouble() * Math.PI * 2;
				// The vertical component runs from -0.4 to 1.0 before normalizing, which biases
				// launch directions upward.
				double up = random.nextDouble() * 1.4 - 0.4;
				Vec3 dir = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
				wisps.add(new Wisp(dir,
						0.65 + 0.05 * rank + random.nextDouble() * (0.35 + 0.04 * rank),
						0.45 + random.nextDouble() * 1.1,
						i * Math.PI * 2 / n + random.nextDouble() * 0.6,
						3.2 + random.nextDouble() * 2.4,
						0.12 + random.nextDouble() * 0.25, random.nextDouble() * Math.PI * 2,
						tier.wispSize() * (0.7F + random.nextFloat() * 0.6F), core, glow));
			}
			// Reiatsu streaks: short one-shot trails thrown off at the burst.
			int sparkCount = Math.min(48, 5 + rank * 3 + (int) Math.round(4 * (many - 1)));
			for (int i = 0; i < sparkCount; i++) {
				double a = random.nextDouble() * Math.PI * 2, up = random.nextDouble() * 1.6 - 0.5;
				boolean gold = random.nextFloat() < tier.gold();
				// About half the sparks are white; the rest are gold or pale depending on the
				// tier's gold chance.
				int argb = 0xFF000000 | (random.nextFloat() < 0.5F ? 0xFFFFFF : (gold ? GOLD_GLOW : 0xB0F8FF));
				sparks.add(new Spark(new Vec3(Math.cos(a), up, Math.sin(a)).normalize(),
						1.8 + random.nextDouble() * 2.4, 0.30 + random.nextDouble() * 0.25,
						0.020F + random.nextFloat() * (0.015F + 0.003F * rank), argb));
			}
		}

		/**
		 * The time after start at which the wisps reach the chest. It equals SQUEEZE + BURST +
		 * orbit + SPIRAL, which is 2.17 s for rank 0.
		 */
		double end() {
			return 0.72 + orbit + SPIRAL;
		}
	}

	/**
	 * Each sound cue fires once per crush, guarded by its boolean flag. s is the elapsed time in
	 * seconds, computed as game ticks divided by 20.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || CRUSHES.isEmpty())
			return;
		if (mc.level != activeLevel) {
			CRUSHES.clear();
			return;
		}
		long now = mc.level.getGameTime();
		Iterator<Crush> it = CRUSHES.iterator();
		while (it.hasNext()) {
			Crush c = it.next();
			double s = (now - c.start) / 20.0;
			Entity entity = mc.level.getEntity(c.entityId);
			// A crush is kept 0.35 s past end for the chest glow, plus a 0.1 s margin, and is
			// dropped at once if its entity unloads.
			if (entity == null || s > c.end() + 0.35 + 0.1) {
				it.remove();
				continue;
			}
			if (!c.burst && s >= SQUEEZE) {
				c.burst = true;
				// The sounds come from the palm position frozen at the squeeze pose.
				Vec3 hand = hand(entity, 1F, SQUEEZE);
				int rank = c.tier.ordinal();
				// a player hears their own crush at full volume; anyone else's is quieter
				float near = entity == mc.player ? 1F : 0.80F;
				mc.level.playLocalSound(hand.x, hand.y, hand.z, BleachSounds.SOUL_CRUSH_IMPACT.get(), SoundSource.PLAYERS, (0.75F + 0.03F * rank) * near, 1.12F - 0.045F * rank, false);
				mc.level.playLocalSound(hand.x, hand.y, hand.z, BleachSounds.SOUL_CRUSH_CRUNCH.get(), SoundSource.PLAYERS, (0.70F + 0.03F * rank) * near, 1.18F - 0.035F * rank, false);
				// A resonance layer is added only for tiers that are mostly gold.
				if (c.tier.gold() > 0.5F)
					mc.level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F * near, rank == SoulItemTier.FRAGMENT_OF_REIO.ordinal() ? 1.25F : 1.5F, false);
				// near is squared here, so another entity's wisp sound plays at 0.64 of full
				// volume.
				mc.level.playLocalSound(hand.x, hand.y, hand.z, BleachSounds.SOUL_CRUSH_WISPS.get(), SoundSource.PLAYERS, (0.45F + 0.02F * rank) * near * near, 1.08F - 0.02F * rank, false);
			}
			// Starts as the inward collapse begins, SPIRAL seconds before end.
			if (!c.dissolving && s >= c.end() - 0.45) {
				c.dissolving = true;
				Vec3 chest = chest(entity, 1F);
				float near = entity == mc.player ? 1F : 0.6F;
				mc.level.playLocalSound(chest.x, chest.y, chest.z, BleachSounds.SOUL_CRUSH_DISSOLVE.get(), SoundSource.PLAYERS, 0.55F * near, 1.05F - 0.015F * c.tier.ordinal(), false);
			}
			// the collect chime as the spirits sweep into the chest; the player's own crush plays louder
			if (!c.absorbed && s >= c.end()) {
				c.absorbed = true;
				Vec3 chest = chest(entity, 1F);
				// collect can return NaN, which means this chime is skipped.
				float pitch = CHIME.collect(now, mc.level.getRandom().nextFloat());
				if (!Float.isNaN(pitch)) {
					boolean mine = mc.player != null && entity == mc.player;
					mc.level.playLocalSound(chest.x, chest.y, chest.z, BleachSounds.SOULS_PICKUP.get(),
							SoundSource.PLAYERS, mine ? 0.40F : 0.24000001F, pitch, false);
				}
			}
		}
	}

	/**
	 * Builds each frame's geometry using the partial tick so motion is smooth between ticks. Cubes
	 * go into two lists, cores and glows, each submitted under its own render type.
	 */
	private static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (CRUSHES.isEmpty() || mc.level == null || mc.level != activeLevel)
			return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;

		List<SoulsCubes.Cube> cores = new ArrayList<>(), glows = new ArrayList<>();
		for (Crush c : CRUSHES) {
			Entity entity = mc.level.getEntity(c.entityId);
			if (entity == null)
				continue;
			double s = (now - c.start) / 20.0;
			// s is negative when a crush's start tick is ahead of the interpolated time; nothing
			// is drawn until it begins.
			if (s < 0)
				continue;
			draw(c, entity, s, partial, camera, cores, glows);
		}
		if (!cores.isEmpty()) {
			// The renderer calls the lambda later, so it captures a snapshot rather than the live
			// list.
			List<SoulsCubes.Cube> frame = List.copyOf(cores);
			event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), CORE, (p, b) -> SoulsCubes.write(b, p, frame));
		}
		if (!glows.isEmpty()) {
			List<SoulsCubes.Cube> frame = List.copyOf(glows);
			event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), SoulsMotesRenderer.glow(), (p, b) -> SoulsCubes.write(b, p, frame));
		}
	}

	private static void draw(Crush c, Entity entity, double s, float partial, Vec3 camera, List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows) {
		// After SQUEEZE the hand pose stops moving, so the burst, flash and sparks all start from
		// the fist.
		Vec3 hand = hand(entity, partial, Math.min(s, SQUEEZE));
		Vec3 feet = entity.getPosition(partial), chest = chest(entity, partial);
		int rank = c.tier.ordinal();
		float held = (float) (c.tier.wispSize() * 1.7);

		// The held item grows in over 0.12 s from HELD_FROM. The squeeze ramps from 0.32 s to 0.48
		// s, at which point the item vanishes.
		if (s >= HELD_FROM && s < 0.48) {
			double grow = SoulsMotesMath.clamp01((s - HELD_FROM) / 0.12);
			float squeeze = (float) SoulsMotesMath.clamp01((s - (SQUEEZE - 0.10)) / 0.16);
			// mild press-in tremble
			float tremble = 1F + (squeeze > 0 ? 0.06F * (float) Math.sin(s * 70) : 0F);
			SoulItemLook.build(c.tier, rel(hand, camera), (float) (HELD_SCALE * grow) * tremble, s, squeeze, cores, glows);
		}

		// b is the number of seconds since the burst; everything below is timed from it.
		double b = s - SQUEEZE;
		if (b >= 0 && b < 0.25) {
			float k = (float) (1 - b / 0.25);
			// The flash half-size eases from 0.6·held to 1.9·held over 0.25 s while k fades it to
			// zero.
			float g = (float) (held * (1.2 + 2.6 * SoulsMotesMath.easeOut(b / 0.25)) / 2);
			int glow = c.tier.gold() > 0.5F ? GOLD_GLOW : 0x31D4F0;
			// impact flash: a cube with a quick brightness decay
			glows.add(SoulsCubes.Cube.of(rel(hand, camera), g, new Quaternionf().rotateY((float) b * 8).rotateX(0.7F), SoulsCubes.scaleRgb(0xFF000000 | glow, 0.8F * k)));
		}
		// Reiatsu streaks burst from the squeeze and curve down with a touch of gravity.
		if (b >= 0)
			for (Spark sp : c.sparks) {
				if (b > sp.life())
					continue;
				// Travel eases toward speed/6; a speed of 3 levels off near 0.5 blocks.
				double travel = sp.speed() * (1 - Math.exp(-b * 6)) / 6;
				// The downward drop grows with b², bending each streak toward the ground.
				Vec3 p = hand.add(sp.dir().scale(travel)).add(0, -0.6 * b * b, 0);
				float fade = (float) (1 - b / sp.life());
				glows.add(SoulsCubes.Cube.of(rel(p, camera), sp.size() * (0.6F + 0.4F * fade), new Quaternionf().rotateXYZ((float) b * 9, 0.4F, 0.2F), SoulsCubes.scaleRgb(sp.argb(), fade)));
			}
		// Before the burst only the held item shows.
		if (b < 0)
			return;
		double end = c.end();
		if (s > end) {
			// the spiral has drained in; a small point of light goes into the chest
			double f = s - end;
			// After end, a small double cube glows at the chest for 0.35 s, then nothing is drawn.
			if (f <= 0.35) {
				float g = (float) ((0.10 + 0.012 * rank) * (1 + 1.6 * SoulsMotesMath.easeOut(f / 0.35)) / 2);
				float k = SoulsMotesMath.absorbGlow(f);
				Quaternionf spin = new Quaternionf().rotateY((float) (f * 6)).rotateX(0.6F);
				int coreA = c.tier.gold() > 0.5F ? GOLD_CORE : 0xB0F8FF;
				int glowA = c.tier.gold() > 0.5F ? GOLD_GLOW : 0x31D4F0;
				glows.add(SoulsCubes.Cube.of(rel(chest, camera), g, spin, SoulsCubes.scaleRgb(0xFF000000 | coreA, k)));
				glows.add(SoulsCubes.Cube.of(rel(chest, camera), g * 1.8F, spin, SoulsCubes.scaleRgb(0xFF000000 | glowA, 0.45F * k)));
			}
			return;
		}
		for (Wisp wisp : c.wisps) {
			Vec3 head = wispAt(c, wisp, b, hand, feet, chest);
			// wisps pop in, then shrink as they sink inward
			double inward = SoulsMotesMath.clamp01((b - BURST - c.orbit) / 0.45);
			double pop = SoulsMotesMath.clamp01(b / 0.08);
			float g = (float) (wisp.size() * pop * (1 - 0.65 * inward) / 2);
			// spin about the vertical, offset by each wisp's phase and tilt
			Quaternionf spin = new Quaternionf().rotateY((float) (b * 4 + wisp.phase())).rotateX((float) (0.5 + wisp.tilt()));
			cube(cores, glows, rel(head, camera), g, spin, wisp.core(), wisp.glow(), 1.0F);

			// a short fading tail from the wisp's earlier positions, so it reads as motion
			for (int i = 1; i <= 3; i++) {
				// Three samples are taken 0.035 s apart, with k = 0.57, 0.39 and 0.21. The loop
				// stops early just after the burst, when no earlier positions exist.
				double ago = b - i * 0.035;
				if (ago < 0)
					break;
				Vec3 p = wispAt(c, wisp, ago, hand, feet, chest);
				float k = 0.75F - 0.18F * i;
				glows.add(SoulsCubes.Cube.of(rel(p, camera), g * k * 1.35F, spin,
						SoulsCubes.scaleRgb(0xFF000000 | wisp.glow(), 0.6F * k)));
			}
		}
	}

	/**
	 * Returns where a wisp is at b seconds after the burst. Draw calls it both for the wisp head
	 * and for its tail samples.
	 */
	static Vec3 wispAt(Crush c, Wisp w, double b, Vec3 hand, Vec3 feet, Vec3 chest) {
		// per wisp: burst out along its launch vector, then slide onto a tilted orbit
		// that shrinks and climbs into the chest
		double orbitEnd = BURST + c.orbit;
		double inward = SoulsMotesMath.clamp01((b - orbitEnd) / 0.45);
		double e = SoulsMotesMath.easeInOut(inward);
		double radius = w.radius() * (1 - e);
		// linear spin plus a late quadratic: the orbit accelerates as it collapses
		double angle = w.phase() + w.speed() * b + w.speed() * 1.6 * 0.45 * e * e;
		// Height is measured above the feet and moves from the wisp's own height up to the chest
		// level.
		double height = Mth.lerp(e, w.height(), chest.y - feet.y);
		double y = height + Math.sin(angle + w.tiltPhase()) * w.tilt() * radius;
		Vec3 orbit = new Vec3(feet.x + Math.cos(angle) * radius, feet.y + y, feet.z + Math.sin(angle) * radius);
		if (b >= BURST)
			return orbit;
		// For the first BURST seconds the position blends from a point thrown out of the hand to
		// the orbit position. The throw reaches its full 0.45 at u = 0.625.
		double u = b / BURST;
		Vec3 thrown = hand.add(w.burstDir().scale(0.45 * SoulsMotesMath.easeOut(Math.min(1, u * 1.6))));
		return thrown.lerp(orbit, SoulsMotesMath.easeInOut(u));
	}

	/**
	 * Draws an opaque core cube plus two glow shells. Sizes this small are skipped.
	 */
	private static void cube(List<SoulsCubes.Cube> cores, List<SoulsCubes.Cube> glows, Vector3f centre, float half, Quaternionf rotation, int coreRgb, int glowRgb, float brightness) {
		if (half <= 0.0001F)
			return;
		cores.add(SoulsCubes.Cube.of(centre, half, rotation, SoulsCubes.argb(1F, coreRgb)));
		// two glow shells around the core, each larger and fainter
		glows.add(SoulsCubes.Cube.of(centre, half * 1.35F, rotation, SoulsCubes.scaleRgb(0xFF000000 | glowRgb, 0.6F * brightness)));
		glows.add(SoulsCubes.Cube.of(centre, half * 1.9F, rotation, SoulsCubes.scaleRgb(0xFF000000 | glowRgb, 0.16F * brightness)));
	}

	/**
	 * Converts a world position into a camera-relative offset, which is the form the submitted
	 * geometry is placed with.
	 */
	private static Vector3f rel(Vec3 p, Vec3 camera) {
		return new Vector3f((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z));
	}

	/**
	 * Places the palm using the interpolated body yaw for living entities. fx and fz point
	 * forward; rx and rz give the sideways axis that pose[0] moves along.
	 */
	static Vec3 hand(Entity entity, float partial, double seconds) {
		double[] pose = palm(seconds);
		float yaw = entity instanceof LivingEntity le ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : entity.getYRot();
		double r = Math.toRadians(yaw);
		double fx = -Math.sin(r), fz = Math.cos(r);
		double rx = -Math.cos(r), rz = -Math.sin(r);
		// the palm track is built for a 1.8-tall body, so scale it to the entity's own height
		double scale = entity.getBbHeight() / 1.8;
		Vec3 feet = entity.getPosition(partial);
		return feet.add((fx * pose[2] + rx * pose[0]) * scale,
				pose[1] * scale,
				(fz * pose[2] + rz * pose[0]) * scale);
	}

	/**
	 * Clamps to the first row before 0.08 s and to the last row after 0.42 s, and linearly
	 * interpolates in between.
	 */
	static double[] palm(double seconds) {
		if (seconds <= PALM[0][0])
			return new double[]{PALM[0][1], PALM[0][2], PALM[0][3]};
		for (int i = 1; i < PALM.length; i++) {
			if (seconds > PALM[i][0])
				continue;
			double t = (seconds - PALM[i - 1][0]) / (PALM[i][0] - PALM[i - 1][0]);
			return new double[]{Mth.lerp(t, PALM[i - 1][1], PALM[i][1]), Mth.lerp(t, PALM[i - 1][2], PALM[i][2]), Mth.lerp(t, PALM[i - 1][3], PALM[i][3])};
		}
		double[] last = PALM[PALM.length - 1];
		return new double[]{last[1], last[2], last[3]};
	}

	static Vec3 chest(Entity entity, float partial) {
		// The chest is taken at 60% of the bounding-box height above the feet.
		return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.6, 0);
	}

	private static void lights(ClientLevel level, Consumer<ReiatsuColoredLightEngine.PointLight> out) {
		if (level != activeLevel)
			return;
		for (Crush c : CRUSHES) {
			Entity entity = level.getEntity(c.entityId);
			if (entity == null)
				continue;
			double s = (level.getGameTime() - c.start) / 20.0;
			// Light is emitted only from the squeeze until the wisps are absorbed.
			if (s < SQUEEZE || s > c.end())
				continue;
			// the crush throws light of its own, and the rank sets how much
			int rgb = c.tier.gold() > 0.5F ? GOLD_GLOW : 0x7CEFFF;
			float tr = (rgb >> 16 & 0xFF) / 255F, tg = (rgb >> 8 & 0xFF) / 255F, tb = (rgb & 0xFF) / 255F;
			// Higher ranks get a larger size, which feeds into both intensity and radius.
			double size = 0.15 + 0.05 * c.tier.ordinal();
			out.accept(new ReiatsuColoredLightEngine.PointLight(chest(entity, 1F), tr, tg, tb,
					SoulsMotesMath.lightIntensity(size), SoulsMotesMath.lightRadius(size), "soul_crush/" + c.entityId + "/" + c.start));
		}
	}

	/**
	 * Clears all crushes and unbinds the level, so later submit and lights calls draw nothing
	 * until accept binds a new level.
	 */
	public static void forgetLevel() {
		activeLevel = null;
		CRUSHES.clear();
	}
}
