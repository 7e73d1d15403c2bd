package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalParticle.Frame;
import net.mcreator.bleachcraft.combat.MoveScale;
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
 * Bankai ligado: rios de pétalas giram ao redor de quem o empunha.
 * Só no cliente.
 */
public final class SenbonzakuraAuraClient {

	private static final double VIEW = 64.0;

	private static final Map<Integer, Frame[]> FRAMES = new HashMap<>();

	private static boolean registered;

	private SenbonzakuraAuraClient() {
	}

	/** Idempotente. Registra os ouvintes do cliente. */
	public static void register() {
		// A second call does nothing, so the listeners are never added twice.
		if (registered)
			return;
		registered = true;
		ClientEntityIndex.track(HumanNpcEntity.class);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraAuraClient::tick);
		// Entity ids belong to a connection, so cached frames are dropped on logout.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> FRAMES.clear());
	}

	/** A semente que separa os rios de uma entidade dos de outra. */
	public static int seedOf(int entityId) {
		// The same id always gives the same seed. Int overflow wraps silently.
		return entityId * 0x1EEF + 0xFD1;
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		// With no level or sprites, the cache is emptied so no frames outlive the world.
		if (mc.level == null || sprites == null) {
			FRAMES.clear();
			return;
		}
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		long next = mc.level.getGameTime() + 1;
		// Descarta os quadros de quem sumiu, morreu ou saiu do bankai.
		FRAMES.keySet().removeIf(id -> {
			Entity found = mc.level.getEntity(id);
			return !(found instanceof LivingEntity e) || !e.isAlive() || !inBankai(e);
		});
		for (Player player : mc.level.players())
			aura(mc, sprites, player, camera, next);
		// Os npcs pelo índice próprio.
		if (!ClientEntityIndex.isEmpty(HumanNpcEntity.class, mc.level))
			ClientEntityIndex.forEach(
					HumanNpcEntity.class, mc.level, npc -> aura(mc, sprites, npc, camera, next));
	}

	private static void aura(
			Minecraft mc, SpriteSet sprites, LivingEntity wielder, Vec3 camera, long next) {
		// The view distance grows with the entity scale and is compared squared.
		double view = VIEW * MoveScale.of(wielder);
		if (!wielder.isAlive() || wielder.isSpectator()
				|| wielder.distanceToSqr(camera) > view * view || !inBankai(wielder))
			return;
		// Os quadros seguem o wielder e guardam a escala dele.
		Frame[] frames = FRAMES.computeIfAbsent(
				wielder.getId(), id -> framesOf(wielder));
		// There are three rivers with five petals each, so 15 particles per wielder per tick.
		// frames must hold three entries.
		for (int k = 0; k < 3; k++) {
			var river = SenbonzakuraAuraMotion.river(seedOf(wielder.getId()), k);
			for (int i = 0; i < 5; i++) {
				// Cada pétala tem um índice único por tick.
				long m = next * 5L + i;
				mc.particleEngine.add(new SenbonzakuraPetalParticle(
						mc.level, sprites, frames[k], SenbonzakuraAuraMotion.petal(river, m)));
			}
		}
	}

	// Escala os rios pelo tamanho da entidade.
	private static Frame[] framesOf(LivingEntity wielder) {
		Frame[] frames = new Frame[3];
		double scale = MoveScale.of(wielder);
		for (int k = 0; k < frames.length; k++) {
			int seed = SenbonzakuraAuraMotion.riverSeed(seedOf(wielder.getId()), k);
			frames[k] = Frame.following(wielder.position(), seed,
					() -> wielder.isRemoved() ? null : wielder.position()).scaled(scale);
		}
		return frames;
	}

	/** Kageyoshi na mão principal e sem shukei ativo. */
	static boolean inBankai(LivingEntity wielder) {
		return MeleeWeaponResolver.kageyoshiWeapon(wielder.getMainHandItem())
				&& !SenbonzakuraShukeiState.active(wielder);
	}
}
