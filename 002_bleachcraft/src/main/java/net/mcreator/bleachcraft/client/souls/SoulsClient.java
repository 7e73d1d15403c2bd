package net.mcreator.bleachcraft.client.souls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client wiring for general Souls: the HUD layer, the soul item renderer, mote rendering, mote
 * lights, the absorb flash, the pickup chime and crushed-soul presentation. Flashes and the chime
 * reset on logout.
 */
public final class SoulsClient {
	private SoulsClient() {
	}

	public static void register(IEventBus modBus) {
		SoulsHudLayer.register(modBus);
		modBus.addListener((RegisterSpecialModelRendererEvent event) -> event.register(
				Identifier.fromNamespaceAndPath("bleachcraft", "soul_item"), SoulItemRenderer.Unbaked.MAP_CODEC));
		modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
				BleachEntities.SOULS_PICKUP.get(), SoulsMotesRenderer::new));
		NeoForge.EVENT_BUS.addListener(SoulsClient::onLeave);
		NeoForge.EVENT_BUS.addListener(SoulsClient::submit);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			// Pending flashes and the chime state are dropped on logout so none carry into the
			// next session.
			FLASHES.clear();
			CHIME.reset();
		});
		ReiatsuColoredLightEngine.addPointLightProvider(SoulsClient::lights);
		SoulCrushClient.register();
	}

	/**
	 * At most 16 flashes are queued; the oldest are evicted first.
	 */
	private static final int MAX_FLASHES = 16;
	private static final double FLASH_SECONDS = 0.35;

	private record Flash(Vec3 at, double size, long startTick) {
	}

	private static final List<Flash> FLASHES = new ArrayList<>();
	private static final SoulsChime CHIME = new SoulsChime();
	/** The level the queued flashes belong to; flashes are dropped when the level changes. */
	private static ClientLevel activeLevel;

	/**
	 * Point lights for the local player's Souls motes, in a fixed tint, keyed {@code souls/<uuid>}.
	 */
	private static void lights(ClientLevel level, Consumer<ReiatsuColoredLightEngine.PointLight> out) {
		collectLights(level, SoulsMotesRenderer::ownedByLocalPlayer, out);
	}

	/**
	 * The core of {@link #lights}: emits a light only for motes accepted by {@code owned}, sized from
	 * the mote and placed at its last rendered position when known.
	 */
	static void collectLights(ClientLevel level, Predicate<SoulsPickupEntity> owned,
			Consumer<ReiatsuColoredLightEngine.PointLight> out) {
		// The tint split into 0..1 channels: 0x7C gives about 0.486, 0xEF about 0.937, 0xFF gives
		// 1.0.
		int tint = 0x7CEFFF;
		float r = ((tint >> 16) & 0xFF) / 255f, g = ((tint >> 8) & 0xFF) / 255f,
				b = (tint & 0xFF) / 255f;
		SoulsLightIndex.forEach(level, p -> {
			if (!owned.test(p))
				return;
			double size = SoulsMotesRenderer.size(p);
			Vec3 at = SoulsMotesRenderer.lastSeen(p);
			// The last rendered position is preferred so the light matches the drawn mote. The key
			// is unique per mote UUID.
			out.accept(new ReiatsuColoredLightEngine.PointLight(at == null ? p.position() : at, r,
					g, b, SoulsMotesMath.lightIntensity(size),
					SoulsMotesMath.lightRadius(size), "souls/" + p.getUUID()));
		});
	}

	private static void onLeave(EntityLeaveLevelEvent event) {
		// Only client-level removals of Souls pickups are considered.
		if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof SoulsPickupEntity p))
			return;
		// Only the local player's homing motes flash and chime.
		if (!p.homing() || !SoulsMotesRenderer.ownedByLocalPlayer(p))
			return;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || !(event.getLevel() instanceof ClientLevel level))
			return;
		// The chest point is at 60% of the player's bounding-box height.
		Vec3 chest = player.position().add(0, player.getBbHeight() * 0.6, 0);
		Vec3 last = SoulsMotesRenderer.lastSeen(p);
		if (last == null)
			last = p.position();
		// Only a mote that left close to the chest counts as absorbed.
		if (last.distanceTo(chest) > 2.5)
			return;
		// The flash sits just in front of the chest, toward where the mote came from.
		Vec3 toward = last.subtract(chest);
		// The offset is skipped when the mote sits at the chest, because normalizing a near-zero
		// vector would give NaN.
		Vec3 at = toward.lengthSqr() < 1e-6 ? chest : chest.add(toward.normalize().scale(0.35));
		// A flash for a new level discards those queued under the previous one.
		if (level != activeLevel) {
			FLASHES.clear();
			activeLevel = level;
		}
		while (FLASHES.size() >= MAX_FLASHES)
			FLASHES.removeFirst();
		// Flash size is capped at 0.3. The start is stamped in game ticks so submit can age it
		// against the same clock.
		FLASHES.add(new Flash(at, Math.min(0.3, SoulsMotesRenderer.size(p)), level.getGameTime()));
		float pitch = CHIME.collect(level.getGameTime(), level.getRandom().nextFloat());
		// A NaN pitch from the chime means no sound for this pickup.
		if (!Float.isNaN(pitch))
			level.playLocalSound(chest.x, chest.y, chest.z, BleachSounds.SOULS_PICKUP.get(),
					SoundSource.PLAYERS, 0.4f, pitch, false);
	}

	/** Submits the queued absorb flashes as glowing cubes. */
	private static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (FLASHES.isEmpty() || mc.level == null)
			return;
		// Flashes queued in another level are dropped rather than drawn against this level's clock.
		if (mc.level != activeLevel) {
			FLASHES.clear();
			return;
		}
		// The partial tick makes flash age advance smoothly between game ticks.
		double now = mc.level.getGameTime()
				+ mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		List<SoulsCubes.Cube> cubes = new ArrayList<>();
		for (Iterator<Flash> it = FLASHES.iterator(); it.hasNext();) {
			Flash f = it.next();
			// Age in seconds, e.g. 5 ticks old gives 0.25 s, still under the 0.35 s lifetime.
			double s = (now - f.startTick()) / 20.0;
			if (s > FLASH_SECONDS) {
				it.remove();
				continue;
			}
			// A flash stamped ahead of the current time is kept but not drawn yet.
			if (s < 0)
				continue;
			// Cube centers are camera-relative, matching the pose used for custom geometry.
			Vector3f c = new Vector3f((float) (f.at().x - camera.x), (float) (f.at().y - camera.y),
					(float) (f.at().z - camera.z));
			float half = (float) (f.size() * SoulsMotesMath.absorbScale(s) / 2);
			float glow = SoulsMotesMath.absorbGlow(s);
			Quaternionf turn = new Quaternionf().rotateY((float) (s * 6)).rotateX(0.6f);
			cubes.add(SoulsCubes.Cube.of(c, half, turn, SoulsCubes.scaleRgb(0xFFB0F8FF, glow)));
			// An outer shell at 1.8 times the size and 45% of the glow surrounds the inner cube.
			cubes.add(SoulsCubes.Cube.of(c, half * 1.8f, turn,
					SoulsCubes.scaleRgb(0xFF31D4F0, 0.45f * glow)));
		}
		if (cubes.isEmpty())
			return;
		// The writer runs later, so it gets an immutable copy of this frame's cubes.
		List<SoulsCubes.Cube> frame = List.copyOf(cubes);
		event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(),
				SoulsMotesRenderer.glow(), (pose, consumer) -> SoulsCubes.write(consumer, pose, frame));
	}

	/** Forgets the active level and drops all queued flashes. */
	public static void forgetLevel() {
		activeLevel = null;
		FLASHES.clear();
	}
}
