package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.combat.MoveScale;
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

/**
 * 白霆剣 client VFX: an opening blossom, feathers along each strike and a
 * burst when the blade shatters, plus the stand-in sword and the swarm shown
 * while the white sword is out. Rendered through {@link
 * SenbonzakuraPetalParticle}; per-cast iteration lives in
 * {@link SenbonzakuraHakuteikenMotion}.
 */
public final class SenbonzakuraHakuteikenClient {

	/** View distance (scaled per cast) beyond which petals are not spawned. */
	private static final double VIEW = 96.0;
	/** Ticks the caster may be absent before the cast is ended. */
	private static final int MISSING = 40;
	/** Most ticks of births emitted at once when catching up; older ones are
	 * skipped. */
	private static final int CATCH_UP = 3;

	/**
	 * A cast being played out: it tracks the caster's feet and yaw while they
	 * are present, and pins them once the cast ends.
	 */
	private static final class Cast {
		final int seed;
		final int casterId;
		final long startTick;
		final double scale;
		final SenbonzakuraHakuteikenMotion.Mode mode;
		/** Frame following the caster, or their pinned pose once the cast
		 * ends. */
		final SenbonzakuraPetalParticle.Frame wings;
		final List<Pending> pending = new ArrayList<>();
		Vec3 feet;
		float yaw;
		/** Consecutive ticks the wielder has been absent. */
		int missing;
		/** Pose frozen when the cast ends. */
		Vec3 pinFeet;
		Float pinYaw;
		/** Last body-timeline tick emitted, open - 1 for none. */
		int emitted;
		/** Tick within the cast at which the blade blew, -1 while whole. */
		int shattered = -1;

		Cast(int seed, int casterId, long startTick, int open, Vec3 origin, float yaw, double scale) {
			this.seed = seed;
			this.casterId = casterId;
			this.startTick = startTick;
			this.scale = scale;
			this.mode = new SenbonzakuraHakuteikenMotion.Mode(open);
			this.feet = origin;
			this.yaw = yaw;
			// Starting at open - 1 makes open the first body tick emitted.
			this.emitted = open - 1;
			// The suppliers read the fields on every call, so the frame follows the caster each
			// tick and then freezes at the pinned pose once the cast ends.
			this.wings = SenbonzakuraPetalParticle.Frame.wearer(
					origin, yaw, startTick, seed, () -> pinFeet != null ? pinFeet : feet,
					() -> pinYaw != null ? pinYaw : this.yaw).scaled(scale);
		}

		/** Frame anchored at the given pose and clock. */
		SenbonzakuraPetalParticle.Frame at(Vec3 feet, float yaw, long clock) {
			return SenbonzakuraPetalParticle.Frame.caster(feet, yaw, clock, seed, () -> null).scaled(scale);
		}

		boolean ended() {
			// An end of Integer.MAX_VALUE marks a cast still running.
			return mode.end != Integer.MAX_VALUE;
		}

		/** Ends the cast at the given tick and pins the current pose.
		 * Idempotent. */
		void end(int at) {
			if (ended())
				return;
			mode.end = at;
			// Pinning happens only once, so the frozen pose is the last one seen before the end.
			pinFeet = feet;
			pinYaw = yaw;
		}
	}

	/** A petal waiting for its birth tick, with the frame it belongs to. */
	private record Pending(SenbonzakuraPetalParticle.Frame frame, SenbonzakuraPetalMotion.Petal petal) {
	}

	private static final Map<Integer, Cast> CASTS = new HashMap<>();
	/** Wielder → {appear, vanish} game ticks of the white sword. */
	private static final Map<Integer, long[]> SWORDS = new HashMap<>();
	/** Last (held, shown) pair per wielder: the stand-in derived from the
	 * held stack, reused until the held stack changes. */
	private static final Map<Integer, ItemStack[]> OWN = new HashMap<>();
	/** One swarm per wielder while the white sword shows. */
	private static final Map<Integer, SenbonzakuraHakuteikenSwarm> SWARMS = new HashMap<>();

	private static SpriteSet sprites;
	private static boolean registered;

	private SenbonzakuraHakuteikenClient() {
	}

	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		modBus.addListener(SenbonzakuraHakuteikenClient::providers);
		modBus.addListener(SenbonzakuraHakuteikenClient::modifiers);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteikenClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> forgetAll());
	}

	private static void forgetAll() {
		CASTS.clear();
		// Stop the blade break for every tracked sword.
		for (Integer id : SWORDS.keySet())
			SenbonzakuraBladeBreak.track(id, false);
		SWORDS.clear();
		OWN.clear();
		for (SenbonzakuraHakuteikenSwarm swarm : SWARMS.values())
			swarm.remove();
		SWARMS.clear();
		net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState.clearClient();
	}

	/** Captures the feather sprite set; the provider itself spawns nothing,
	 * the feathers are only created from this class. */
	private static void providers(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(BleachParticleTypes.HAKUTEIKEN_FEATHERS, set -> {
			sprites = set;
			// Returning null means the registered type never produces a particle through the
			// normal spawn path.
			return (type, level, x, y, z, dx, dy, dz, random) -> null;
		});
	}

	/**
	 * While the white sword is out, swaps the main-hand item of the render
	 * state for the stand-in from {@link #ownSword}.
	 */
	private static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				if (!holdsWhiteSword(avatar.getId(), avatar.level().getGameTime()))
					return;
				ItemStack held = state.mainArm == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
				// Fall back to the entity's main hand, then to the drawn weapon.
				if (held == null || held.isEmpty())
					held = avatar.getMainHandItem();
				if (held.isEmpty())
					held = WeaponDrawStateManager.getDrawnWeapon(avatar.getUUID());
				ItemStack stack = ownSword(avatar.getId(), held);
				// When ownSword hands back the held stack itself, no substitution is needed and
				// the render state is left untouched.
				if (stack == held)
					return;
				if (state.mainArm == HumanoidArm.RIGHT) {
					state.rightHandItemStack = stack;
					Minecraft.getInstance().getItemModelResolver().updateForLiving(
							state.rightHandItemState, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, avatar);
				} else {
					state.leftHandItemStack = stack;
					Minecraft.getInstance().getItemModelResolver().updateForLiving(
							state.leftHandItemState, stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
				}
			}
		});
	}

	/** The captured feather sprite set, null until registered. */
	static SpriteSet sprites() {
		return sprites;
	}

	/**
	 * The stack to show in place of the held one, cached per wielder until the
	 * held stack changes.
	 */
	static ItemStack ownSword(int entityId, ItemStack held) {
		ItemStack[] cached = OWN.get(entityId);
		if (cached != null && (cached[0] == held || ItemStack.isSameItemSameComponents(cached[0], held)))
			return cached[1];
		ItemStack shown;
		if (held == null || held.isEmpty()) {
			// Nothing held: show the bladed shikai.
			shown = new ItemStack(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get());
		} else if (CustomZanpakutoData.isCustomItem(held) || CustomZanpakutoData.isCustomEncoded(held)) {
			if ("bankai".equals(CustomZanpakutoData.getTier(held)) || CustomZanpakutoData.isBladeHidden(held)) {
				// Bankai or a hidden blade: show the shikai tier with its blade
				// visible.
				shown = held.copy();
				CustomZanpakutoData.setTier(shown, "shikai");
				CustomZanpakutoData.setBladeHidden(shown, false);
			} else {
				shown = held;
			}
		} else if (held.getItem() == BleachItems.BANKAI_SENBONZAKURA_INVIS.get()
				|| held.getItem() == BleachItems.BANKAI_SENBONZAKURA.get()
				|| held.getItem() == BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get()) {
			// Senbonzakura's bankai or unbladed shikai: show the bladed shikai
			// in its place.
			shown = held.transmuteCopy(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get(), 1);
		} else {
			shown = held;
		}
		// A null held stack is cached as EMPTY.
		OWN.put(entityId, new ItemStack[] {held == null ? ItemStack.EMPTY : held, shown});
		return shown;
	}

	/** True while the game time lies within the wielder's sword span. */
	public static boolean holdsWhiteSword(int entityId, long gameTime) {
		long[] span = SWORDS.get(entityId);
		// The span includes both ends. Long.MAX_VALUE leaves it open until a shatter or removal
		// closes it.
		return span != null && gameTime >= span[0] && gameTime <= span[1];
	}

	public static void accept(SenbonzakuraHakuteikenPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		int seed = payload.castId();

		// Kind 0 starts a cast, 1 is a strike, 2 ends the cast and any other kind shatters it.
		// Strikes, ends and shatters for an unknown cast are ignored.
		if (payload.kind() == 0) {
			Cast cast = new Cast(seed, payload.casterId(), payload.tick(), payload.at(),
					payload.origin(), payload.yaw(), MoveScale.of(mc.level.getEntity(payload.casterId())));
			CASTS.put(seed, cast);
			// The opening blossom, spawned as its petals come due.
			SenbonzakuraPetalParticle.Frame frame = cast.at(payload.origin(), payload.yaw(), payload.tick());
			for (var petal : SenbonzakuraHakuteikenMotion.openBurst(seed, payload.at()))
				cast.pending.add(new Pending(frame, petal));
			// The sword shows from the open tick until it is ended.
			SWORDS.put(payload.casterId(), new long[] {payload.tick() + payload.at(), Long.MAX_VALUE});
			net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState.setClient(payload.casterId(), true);
		} else {
			Cast cast = CASTS.get(seed);
			if (cast == null)
				return;
			switch (payload.kind()) {
				case 1 -> {
				// A strike: feathers along the cut, in cast-local units.
				SenbonzakuraPetalParticle.Frame frame = cast.at(payload.origin(), payload.yaw(), cast.startTick);
				double k = cast.scale;
				double[] to = {payload.to().x / k, payload.to().y / k, payload.to().z / k};
				double[] hit = payload.hasHit()
						? new double[] {payload.hit().x / k, payload.hit().y / k, payload.hit().z / k} : null;
				// The cut starts at the frame origin, which is the payload origin. Example: with
				// scale 2, a target x of 6 becomes 3.
				for (var petal : SenbonzakuraHakuteikenMotion.strikeFeathers(seed, payload.at(), new double[3], to, hit))
					cast.pending.add(new Pending(frame, petal));
				}
				case 2 -> cast.end(payload.at());
				default -> {
					// The blade shatters: end the cast and mark the shatter tick.
					cast.end(payload.at());
					cast.shattered = payload.at();
					SenbonzakuraPetalParticle.Frame frame = cast.at(payload.origin(), payload.yaw(), cast.startTick);
					for (var petal : SenbonzakuraHakuteikenMotion.shatterFeathers(seed, payload.at()))
						cast.pending.add(new Pending(frame, petal));
					// The sword vanishes at the shatter tick.
					long[] span = SWORDS.get(cast.casterId);
					if (span != null)
						span[1] = cast.startTick + payload.at();
					net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState.setClient(cast.casterId, false);
				}
			}
			// Petals of the new event that are already due spawn now instead of on the next tick.
			emit(cast, mc.level.getGameTime());
		}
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
			int t = (int) (now - cast.startTick);

			// Follow the caster while they are alive; once they have been
			// absent too long, end the cast and drop their sword.
			if (mc.level.getEntity(cast.casterId) instanceof LivingEntity wearer && wearer.isAlive()) {
				cast.feet = wearer.position();
				cast.yaw = wearer.yBodyRot;
				cast.missing = 0;
			} else if (++cast.missing > MISSING && !cast.ended()) {
				cast.end(t);
				net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShukeiState.setClient(cast.casterId, false);
				if (SWORDS.remove(cast.casterId) != null)
					SenbonzakuraBladeBreak.track(cast.casterId, false);
			}

			// Forget a cast 110 ticks after it shattered or ended.
			int over = cast.shattered >= 0 ? cast.shattered
					: cast.ended() ? cast.mode.end : Integer.MAX_VALUE;
			if ((long) t - over > 110) {
				it.remove();
				continue;
			}

			// The +1 includes births due on the coming tick.
			int due = t + 1;
			double view = VIEW * cast.scale;
			boolean drawn = sprites != null && cast.feet.distanceToSqr(camera) <= view * view;
			// Skip births further behind than the catch-up window.
			cast.emitted = Math.max(cast.emitted, due - CATCH_UP);
			while (cast.emitted < due) {
				int born = ++cast.emitted;
				// Out of view, emitted still advances, so these births are not replayed when the
				// caster comes into view.
				if (!drawn)
					continue;
				for (var petal : SenbonzakuraHakuteikenMotion.births(cast.seed, cast.mode, born)) {
					mc.particleEngine.add(new SenbonzakuraPetalParticle(
							mc.level, sprites, cast.wings, petal));
				}
			}
			if (!cast.pending.isEmpty())
				emit(cast, now);
		}

		Iterator<Map.Entry<Integer, long[]>> swords = SWORDS.entrySet().iterator();
		while (swords.hasNext()) {
			Map.Entry<Integer, long[]> entry = swords.next();
			int id = entry.getKey();
			long[] span = entry.getValue();
			// The sword's span is over: drop it with its blade break and
			// stand-in.
			if (span[1] < now) {
				swords.remove();
				SenbonzakuraBladeBreak.track(id, false);
				OWN.remove(id);
				continue;
			}
			// The sword is not shown yet, so there is no blade break or swarm before the appear
			// tick.
			if (now < span[0])
				continue;
			// This is called every tick while the sword shows.
			SenbonzakuraBladeBreak.track(id, true);
			// Spawn a swarm around the wielder unless one is still alive.
			SenbonzakuraHakuteikenSwarm swarm = SWARMS.get(id);
			if (swarm != null && swarm.isAlive())
				continue;
			// A swarm that died is replaced on the next tick while the wielder is alive and the
			// sprites are captured.
			if (sprites == null || !(mc.level.getEntity(id) instanceof LivingEntity wearer) || !wearer.isAlive())
				continue;
			double scale = MoveScale.of(wearer);
			swarm = new SenbonzakuraHakuteikenSwarm(mc.level, sprites, id, span[0],
					wearer.getX(), wearer.getY() + 0.8 * scale, wearer.getZ(), scale);
			SWARMS.put(id, swarm);
			mc.particleEngine.add(swarm);
		}
		// Drop dead swarms and stand-ins of wielders without a sword.
		SWARMS.values().removeIf(s -> !s.isAlive());
		OWN.keySet().removeIf(id -> !SWORDS.containsKey(id));
	}

	/** Spawn every buffered petal whose birth tick has come due. */
	private static void emit(Cast cast, long now) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || sprites == null)
			return;
		Iterator<Pending> it = cast.pending.iterator();
		while (it.hasNext()) {
			Pending next = it.next();
			// A petal is due one tick early, matching due = t + 1. Example: with start 1000 and
			// born 5, it spawns once now is 1004.
			if (cast.startTick + next.petal().born() - 1 > now)
				continue;
			it.remove();
			mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, next.frame(), next.petal()));
		}
	}
}
