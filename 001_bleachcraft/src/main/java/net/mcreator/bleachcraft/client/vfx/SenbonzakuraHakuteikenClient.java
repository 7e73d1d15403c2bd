/*
 * Drives the client side of a Senbonzakura white-blade cast: server payloads open, strike, end or
 * shatter a cast, and each client tick turns the stored timelines into petal particles. Casts,
 * blade time spans, swarms and substitute held stacks live in shared static maps keyed by cast id
 * or entity id. The tick loop advances births, expires casts and blade spans, and spawns one swarm
 * per active holder. A render-state modifier then draws the holder's weapon in its bladed shikai
 * form while the span covers the current game time. All of it waits until register has run and the
 * feather sprite set has been captured.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalMotion.Petal;
import net.mcreator.bleachcraft.network.SenbonzakuraHakuteikenPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SenbonzakuraHakuteikenClient {
	/**
	 * Radius in blocks around the camera inside which birth rows are drawn; compared squared
	 * against the caster's feet.
	 */
	private static final double VIEW = 96;
	/** Ticks a caster can be untrackable before its cast is ended. */
	private static final int MISSING = 40;
	/** Most birth rows caught up in a single tick; older ones are skipped. */
	private static final int CATCH_UP = 3;
	/** Ticks past the end or shatter after which a cast is discarded. */
	private static final int FORGET = 110;

	/** Every in-flight cast, keyed by its id. */
	private static final Map<Integer, Cast> CASTS = new HashMap<>();
	/** Holder entity id to the tick span during which the white blade is out. */
	private static final Map<Integer, long[]> SWORDS = new HashMap<>();
	/** One swarm per holder, created on demand and added to the particle engine. */
	private static final Map<Integer, SenbonzakuraHakuteikenSwarm> SWARMS = new HashMap<>();
	/** Per entity, the last held stack and the stack shown in its place. */
	private static final Map<Integer, ItemStack[]> OWN = new HashMap<>();
	/**
	 * Stays null until the sprite set is captured; until then tick draws nothing, emit keeps its
	 * queue and no swarm is made.
	 */
	private static SpriteSet sprites;
	private static boolean registered;

	private SenbonzakuraHakuteikenClient() {
	}

	/**
	 * Safe to call more than once; only the first call attaches the mod-bus and game-bus
	 * listeners.
	 */
	public static void register(IEventBus modBus) {
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(SenbonzakuraHakuteikenClient::providers);
		modBus.addListener(SenbonzakuraHakuteikenClient::modifiers);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteikenClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> forgetAll());
	}

	/**
	 * Runs on logout and on any tick with no level, so nothing from one world leaks into the next.
	 * Blade-break tracking is switched off per holder before SWORDS is cleared, because its keys
	 * are needed for that.
	 */
	private static void forgetAll() {
		CASTS.clear();
		for (int holder : SWORDS.keySet()) {
			SenbonzakuraBladeBreak.track(holder, false);
		}
		SWORDS.clear();
		OWN.clear();
		for (SenbonzakuraHakuteikenSwarm swarm : SWARMS.values()) {
			swarm.remove();
		}
		SWARMS.clear();
		SenbonzakuraShukeiState.clearClient();
	}

	private static void providers(RegisterParticleProvidersEvent event) {
		// The provider only captures the sprite set; the particles themselves are
		// created directly by this class.
		event.registerSpriteSet(BleachParticleTypes.HAKUTEIKEN_FEATHERS, set -> {
			sprites = set;
			return (type, level, x, y, z, dx, dy, dz, random) -> null;
		});
	}

	private static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				// Only avatars whose span covers the current game time are touched.
				if (!holdsWhiteSword(avatar.getId(), avatar.level().getGameTime())) {
					return;
				}
				// Show the held blade in its bladed shikai form while the white blade is out.
				ItemStack held = state.mainArm == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
				// Falls back from the render state's main-arm stack to the entity's main hand,
				// then to the drawn weapon.
				if (held == null || held.isEmpty()) {
					held = avatar.getMainHandItem();
				}
				if (held.isEmpty()) {
					held = WeaponDrawStateManager.getDrawnWeapon(avatar.getUUID());
				}
				ItemStack stack = ownSword(avatar.getId(), held);
				// Reference equality means ownSword kept the held stack, so the render state and
				// model already match.
				if (stack == held) {
					return;
				}
				if (state.mainArm == HumanoidArm.RIGHT) {
					state.rightHandItemStack = stack;
					Minecraft.getInstance().getItemModelResolver().updateForLiving(state.rightHandItemState, stack,
							ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, avatar);
				} else {
					state.leftHandItemStack = stack;
					Minecraft.getInstance().getItemModelResolver().updateForLiving(state.leftHandItemState, stack,
							ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
				}
			}
		});
	}

	static SpriteSet sprites() {
		return sprites;
	}

	/** The held stack, drawn as the bladed shikai whatever skin it wears. */
	static ItemStack ownSword(int entityId, ItemStack held) {
		ItemStack[] cached = OWN.get(entityId);
		if (cached != null && (cached[0] == held || ItemStack.isSameItemSameComponents(cached[0], held))) {
			return cached[1];
		}
		ItemStack shown;
		if (held == null || held.isEmpty()) {
			shown = new ItemStack(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get());
		} else if (CustomZanpakutoData.isCustomItem(held) || CustomZanpakutoData.isCustomEncoded(held)) {
			if (!"bankai".equals(CustomZanpakutoData.getTier(held)) && !CustomZanpakutoData.isBladeHidden(held)) {
				shown = held;
			} else {
				shown = held.copy();
				CustomZanpakutoData.setTier(shown, "shikai");
				CustomZanpakutoData.setBladeHidden(shown, false);
			}
		} else if (held.getItem() == BleachItems.BANKAI_SENBONZAKURA_INVIS.get()
				|| held.getItem() == BleachItems.BANKAI_SENBONZAKURA.get()
				|| held.getItem() == BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get()) {
			shown = held.transmuteCopy(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get(), 1);
		} else {
			shown = held;
		}
		// A null held stack is stored as EMPTY; entries are pruned in tick once the entity has no
		// blade span.
		OWN.put(entityId, new ItemStack[]{held == null ? ItemStack.EMPTY : held, shown});
		return shown;
	}

	/** Whether {@code entityId}'s white blade is out at {@code gameTime}. */
	public static boolean holdsWhiteSword(int entityId, long gameTime) {
		long[] span = SWORDS.get(entityId);
		return span != null && gameTime >= span[0] && gameTime <= span[1];
	}

	/**
	 * Kind 0 opens a cast; kinds 1, 2 and any other value need that cast already stored and are
	 * dropped otherwise. The at field is a tick offset from the cast's start tick.
	 */
	public static void accept(SenbonzakuraHakuteikenPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		int seed = payload.castId();
		if (payload.kind() == 0) {
			Cast cast = new Cast(seed, payload.casterId(), payload.tick(), payload.at(),
					payload.origin(), payload.yaw());
			CASTS.put(seed, cast);
			SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(
					payload.origin(), payload.yaw(), payload.tick(), seed, () -> null);
			for (Petal petal : SenbonzakuraHakuteikenMotion.openBurst(seed, payload.at())) {
				cast.pending.add(new Pending(frame, petal));
			}
			// The blade comes out at start plus the open offset and has no end until a shatter
			// caps it.
			SWORDS.put(payload.casterId(), new long[]{payload.tick() + payload.at(), Long.MAX_VALUE});
			SenbonzakuraShukeiState.setClient(payload.casterId(), true);
			return;
		}
		Cast cast = CASTS.get(seed);
		if (cast == null) {
			// Missed the open; nothing sane to project
			return;
		}
		switch (payload.kind()) {
			case 1 -> {
				SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(
						payload.origin(), payload.yaw(), cast.startTick, seed, () -> null);
				double[] to = new double[]{payload.to().x, payload.to().y, payload.to().z};
				// The hit point is passed only when the payload carries one, otherwise null.
				double[] struck = payload.hasHit()
						? new double[]{payload.hit().x, payload.hit().y, payload.hit().z} : null;
				for (Petal petal : SenbonzakuraHakuteikenMotion.strikeFeathers(seed, payload.at(), new double[3], to, struck)) {
					cast.pending.add(new Pending(frame, petal));
				}
			}
			// Ending without a shatter leaves the blade span open.
			case 2 -> cast.end(payload.at());
			default -> {
				cast.end(payload.at());
				cast.shattered = payload.at();
				SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(
						payload.origin(), payload.yaw(), cast.startTick, seed, () -> null);
				for (Petal petal : SenbonzakuraHakuteikenMotion.shatterFeathers(seed, payload.at())) {
					cast.pending.add(new Pending(frame, petal));
				}
				long[] span = SWORDS.get(cast.casterId);
				if (span != null) {
					// Caps the blade at the shatter tick, e.g. start 1000 and offset 250 give an
					// end of 1250.
					span[1] = cast.startTick + payload.at();
				}
				SenbonzakuraShukeiState.setClient(cast.casterId, false);
			}
		}
		// Anything already due is spawned at once instead of waiting for the next tick.
		emit(cast, mc.level.getGameTime());
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			forgetAll();
			return;
		}
		long now = mc.level.getGameTime();
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		Iterator<Cast> it = CASTS.values().iterator();
		while (it.hasNext()) {
			Cast cast = it.next();
			// Ticks since the cast started; used as the offset for end, shatter and birth rows.
			int t = (int) (now - cast.startTick);
			if (mc.level.getEntity(cast.casterId) instanceof LivingEntity wearer && wearer.isAlive()) {
				cast.feet = wearer.position();
				cast.yaw = wearer.yBodyRot;
				cast.missing = 0;
			} else if (++cast.missing > MISSING && !cast.ended()) {
				cast.end(t);
				SenbonzakuraShukeiState.setClient(cast.casterId, false);
				if (SWORDS.remove(cast.casterId) != null) {
					SenbonzakuraBladeBreak.track(cast.casterId, false);
				}
			}

			// A cast is dropped FORGET ticks after its shatter, or after its end if it
			// was not shattered.
			int over = cast.shattered >= 0 ? cast.shattered : cast.ended() ? cast.mode.end : Integer.MAX_VALUE;
			// The long arithmetic keeps t minus Integer.MAX_VALUE from wrapping. For example, an
			// end at 300 with no shatter removes the cast at t = 411.
			if ((long) t - over > FORGET) {
				it.remove();
				continue;
			}

			// Rows up to t + 1 are due. After a stall, only the last CATCH_UP rows are spawned:
			// emitted 10 and due 20 become 17, then rows 18, 19 and 20.
			int due = t + 1;
			boolean drawn = sprites != null && cast.feet.distanceToSqr(camera) <= VIEW * VIEW;
			cast.emitted = Math.max(cast.emitted, due - CATCH_UP);
			while (cast.emitted < due) {
				int born = ++cast.emitted;
				// Rows are counted even when not drawn, so a caster who comes into view does not
				// replay old rows.
				if (!drawn) {
					continue;
				}
				for (Petal petal : SenbonzakuraHakuteikenMotion.births(cast.seed, cast.mode, born)) {
					mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, cast.wings, petal));
				}
			}
			if (!cast.pending.isEmpty()) {
				emit(cast, now);
			}
		}

		Iterator<Map.Entry<Integer, long[]>> swords = SWORDS.entrySet().iterator();
		while (swords.hasNext()) {
			Map.Entry<Integer, long[]> entry = swords.next();
			int id = entry.getKey();
			long[] span = entry.getValue();
			// Past its end the span is dropped with its tracking and cached stack; spans not yet
			// started are skipped.
			if (span[1] < now) {
				swords.remove();
				SenbonzakuraBladeBreak.track(id, false);
				OWN.remove(id);
				continue;
			}
			if (now < span[0]) {
				continue;
			}
			SenbonzakuraBladeBreak.track(id, true);
			SenbonzakuraHakuteikenSwarm swarm = SWARMS.get(id);
			// A new swarm is made only if none is alive, the sprites are loaded and the holder is
			// a live entity.
			if ((swarm == null || !swarm.isAlive()) && sprites != null
					&& mc.level.getEntity(id) instanceof LivingEntity wearer && wearer.isAlive()) {
				// Spawned 0.8 blocks above the wearer's feet.
				swarm = new SenbonzakuraHakuteikenSwarm(mc.level, sprites, id, span[0],
						wearer.getX(), wearer.getY() + 0.8, wearer.getZ());
				SWARMS.put(id, swarm);
				mc.particleEngine.add(swarm);
			}
		}
		SWARMS.values().removeIf(swarm -> !swarm.isAlive());
		OWN.keySet().removeIf(entityId -> !SWORDS.containsKey(entityId));
	}

	/** Spawns the pending petals whose start tick ({@code born - 1}) has been reached. */
	private static void emit(Cast cast, long now) {
		Minecraft mc = Minecraft.getInstance();
		if (sprites == null || mc.level == null) {
			return;
		}
		Iterator<Pending> it = cast.pending.iterator();
		while (it.hasNext()) {
			Pending next = it.next();
			if (cast.startTick + next.petal().born() - 1 > now) {
				continue;
			}
			it.remove();
			mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, next.frame(), next.petal()));
		}
	}

	/**
	 * A queued petal with the frame it is placed in.
	 */
	private record Pending(SenbonzakuraPetalParticle.Frame frame, Petal petal) {
	}

	/** Per-cast timeline state. */
	private static final class Cast {
		final int seed;
		final int casterId;
		final long startTick;
		final SenbonzakuraHakuteikenMotion.Mode mode;
		final SenbonzakuraPetalParticle.Frame wings;
		final List<Pending> pending = new ArrayList<>();
		// The wings follow the caster's live pose until the cast ends, then stay
		// pinned to the pose it had at that moment.
		Vec3 feet;
		float yaw;
		/**
		 * Reset to zero on each tick the caster is seen alive.
		 */
		int missing;
		Vec3 pinFeet;
		/**
		 * Boxed so that null means the yaw is not pinned yet.
		 */
		Float pinYaw;
		/**
		 * Last birth row spawned or skipped.
		 */
		int emitted;
		/**
		 * Offset of the shatter, or -1 if the cast has not shattered.
		 */
		int shattered = -1;

		Cast(int seed, int casterId, long startTick, int open, Vec3 origin, float yaw) {
			this.seed = seed;
			this.casterId = casterId;
			this.startTick = startTick;
			this.mode = new SenbonzakuraHakuteikenMotion.Mode(open);
			this.feet = origin;
			this.yaw = yaw;
			// Births start at the opening tick.
			this.emitted = open - 1;
			// The suppliers read fields each time they are called, so pose updates from tick move
			// the wings without building a new frame.
			this.wings = SenbonzakuraPetalParticle.Frame.wearer(origin, yaw, startTick, seed,
					() -> pinFeet != null ? pinFeet : feet, () -> pinYaw != null ? pinYaw : this.yaw);
		}

		/**
		 * A cast counts as ended once mode.end holds anything other than Integer.MAX_VALUE.
		 */
		boolean ended() {
			return mode.end != Integer.MAX_VALUE;
		}

		/**
		 * The first call wins and pins the pose held at that moment. A shatter after an earlier
		 * end keeps the first end offset but still records the shatter.
		 */
		void end(int at) {
			if (ended()) {
				return;
			}
			mode.end = at;
			pinFeet = feet;
			pinYaw = yaw;
		}
	}
}
