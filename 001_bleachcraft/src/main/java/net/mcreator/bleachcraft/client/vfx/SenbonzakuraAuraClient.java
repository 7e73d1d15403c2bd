package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Senbonzakura Kageyoshi aura: every tick, each nearby wielder in bankai emits
 * petals along three rivers circling them (see {@link SenbonzakuraAuraMotion}).
 */
public final class SenbonzakuraAuraClient {
	private SenbonzakuraAuraClient() {}

	/** Beyond this distance from the camera no aura is emitted. */
	private static final double VIEW = 64.0;
	/**
	 * Per wielder, one frame per river, built once and kept while the wielder stays in bankai.
	 */
	private static final Map<Integer, SenbonzakuraPetalParticle.Frame[]> FRAMES = new HashMap<>();

	/**
	 * Guards against adding the listeners twice when register is called again.
	 */
	private static boolean registered;

	/** Registers the tick and logout listeners, once. */
	public static void register() {
		if (registered) return;
		registered = true;
		ClientEntityIndex.track(HumanNpcEntity.class);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraAuraClient::tick);
		// Cached frames are dropped when leaving the world.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> FRAMES.clear());
	}

	/** Stable seed for a wielder's rivers, derived from its entity id. */
	public static int seedOf(int entityId) {
		// A fixed linear map, so a given entity id always gets the same rivers, tick after tick.
		return entityId * 7919 + 4049;
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		if (mc.level == null || sprites == null) {
			// With no level or no petal sprites yet, the cache is emptied so no frame outlives the
			// world it followed.
			FRAMES.clear();
			return;
		}
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		// Petals are numbered for the next game tick, so each tick emits a new, non-overlapping
		// batch.
		long next = mc.level.getGameTime() + 1;
		// Forget wielders that are gone, dead or no longer in bankai.
		FRAMES.keySet().removeIf(id -> {
			Entity entity = mc.level.getEntity(id);
			return !(entity instanceof LivingEntity e) || !e.isAlive() || !inBankai(e);
		});
		// Players first, then the NPCs.
		for (Player player : mc.level.players()) aura(mc, sprites, player, camera, next);
		if (!ClientEntityIndex.isEmpty(HumanNpcEntity.class, mc.level)) {
			ClientEntityIndex.forEach(HumanNpcEntity.class, mc.level,
					npc -> aura(mc, sprites, npc, camera, next));
		}
	}

	/** Emits this tick's petals along each of the wielder's rivers. */
	private static void aura(Minecraft mc, SpriteSet sprites, LivingEntity wielder,
			Vec3 camera, long next) {
		if (!wielder.isAlive() || wielder.isSpectator()
				|| wielder.distanceToSqr(camera) > VIEW * VIEW) return;
		if (!inBankai(wielder)) return;
		// Frames are kept per entity id, so a wielder's rivers reuse the same frames across ticks.
		SenbonzakuraPetalParticle.Frame[] frames = FRAMES.computeIfAbsent(
				wielder.getId(), id -> framesOf(wielder));
		for (int k = 0; k < SenbonzakuraAuraMotion.RIVERS; k++) {
			SenbonzakuraAuraMotion.River river = SenbonzakuraAuraMotion.river(seedOf(wielder.getId()), k);
			for (int i = 0; i < SenbonzakuraAuraMotion.PER_TICK; i++) {
				// Unique petal number per river: tick 100 with PER_TICK 5 gives 500 to 504, and
				// petal recovers the birth tick by dividing by 5.
				long m = next * SenbonzakuraAuraMotion.PER_TICK + i;
				// Each petal uses the frame of its own river.
				mc.particleEngine.add(new SenbonzakuraPetalParticle(
						mc.level, sprites, frames[k],
						SenbonzakuraAuraMotion.petal(river, m)));
			}
		}
	}

	/**
	 * One frame per river, each following the wielder until it is removed.
	 */
	private static SenbonzakuraPetalParticle.Frame[] framesOf(LivingEntity wielder) {
		SenbonzakuraPetalParticle.Frame[] frames =
				new SenbonzakuraPetalParticle.Frame[SenbonzakuraAuraMotion.RIVERS];
		for (int k = 0; k < frames.length; k++) {
			int seed = SenbonzakuraAuraMotion.riverSeed(seedOf(wielder.getId()), k);
			frames[k] = SenbonzakuraPetalParticle.Frame.following(wielder.position(), seed,
					() -> wielder.isRemoved() ? null : wielder.position());
		}
		return frames;
	}

	/**
	 * Holding the Kageyoshi blade in the main hand, without Shukei active.
	 */
	static boolean inBankai(LivingEntity wielder) {
		return MeleeWeaponResolver.kageyoshiWeapon(wielder.getMainHandItem())
				&& !SenbonzakuraShukeiState.active(wielder);
	}
}
