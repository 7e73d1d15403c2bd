package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfiles;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistResult;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side runtime for the Zombie Schrift kit: per-player casts, staged pieces, delayed tasks and the
 * conjured club, plus the cue, sound, aim and combat helpers they share.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieServer {
	public static final String COOLDOWN_DOMAIN = "quincy_kido";

	/** A staged effect with its own lifetime. Step once per server tick; return true when finished. */
	interface Piece {
		boolean step(ServerPlayer caster, long now);

		default void cancel(ServerPlayer caster) {
		}
	}

	private record Task(long at, Runnable run) {
	}

	static final class State {
		/** The active cast. Only one at a time. */
		ZombieCast cast;
		final List<Piece> pieces = new ArrayList<>();
		final List<Task> tasks = new ArrayList<>();
		/** The conjured group; outlives the cast that made it. */
		ZombieDeadBoys.Club club;
		/** 0 free, 1 slowed, 2 rooted — the last movement state the client mirror was told. */
		int moveState = 0;

		boolean idle() {
			// moveState must be back to 0 too. This way the entry survives the tick that sends the
			// client its final "free" STATE cue, before onServerTick drops it.
			return cast == null && pieces.isEmpty() && tasks.isEmpty() && club == null && moveState == 0;
		}
	}

	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1);

	private ZombieServer() {
	}

	static State state(ServerPlayer player) {
		return STATES.computeIfAbsent(player.getUUID(), k -> new State());
	}

	@Nullable
	static State existing(UUID id) {
		return id == null ? null : STATES.get(id);
	}

	static long nextId() {
		// Left-shifting nanoTime by 20 leaves its low 20 bits zero, so those bits come from the
		// counter alone. For example, counter 5 gives low bits 5.
		return IDS.getAndIncrement() ^ (System.nanoTime() << 20);
	}

	/** A press of zombie_r while the club's recast window is open recasts instead of starting another cast. */
	public static boolean isRecast(ServerPlayer player, String id) {
		if (player == null)
			return false;
		State st = STATES.get(player.getUUID());
		if (st == null)
			return false;
		// A running cast always blocks a recast.
		if (st.cast != null)
			return false;
		return "zombie_r".equals(ZombieSkills.normalize(id)) && st.club != null
				&& st.club.recastOpen(player.level().getGameTime());
	}

	public static boolean isCasting(ServerPlayer player) {
		State st = player == null ? null : STATES.get(player.getUUID());
		return st != null && st.cast != null;
	}

	/**
	 * Press a zombie ability. Checks the Schrift, pending conversion input, cast overlap, Vollstandig and
	 * the action gate before starting a cast.
	 */
	public static boolean tryUse(ServerPlayer player, int slot, String id) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return false;
		String key = ZombieSkills.normalize(id);
		if (!ZombieSkills.isZombieAbility(key))
			return false;
		if (!ZombieUtils.hasZombie(player)) {
			refuse(player, "Zombie Schrift required.");
			return false;
		}
		// Conversion input already claimed this press.
		if (ZombieConversion.dropsInput(player))
			return false;
		State st = state(player);
		if (st.cast != null) {
			// An empty message sends only the REFUSED pulse, with no action-bar text.
			refuse(player, "");
			return false;
		}
		// A conjured club recasts instead of stacking a cast, but only while its recast window is open.
		if ("zombie_r".equals(key) && st.club != null) {
			if (st.club.recastOpen(player.level().getGameTime()))
				return begin(player, st, new ZombieDeadBoys(player, slot, st.club));
			refuse(player, "");
			return false;
		}
		ZombieSkills.Skill skill = ZombieSkills.byId(key);
		if (skill.vollstandig() && !VollstandigTransformationServer.isVollstandigActive(player)) {
			refuse(player, skill.title() + " needs Vollstandig.");
			return false;
		}
		// One action gate for every cast.
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			refuse(player, "Cannot use Zombie ability right now.");
			return false;
		}
		ZombieCast cast;
		// Conversion never occupies the cast slot. It returns true without setting st.cast.
		if ("zombie_c".equals(key)) {
			// Conversion is driven by its store, together with the shift state.
			ZombieConversion.store().press(player, player.isShiftKeyDown());
			return true;
		}
		cast = switch (key) {
			case "zombie_x" -> new ZombieSeverance(player, slot);
			case "zombie_z" -> new ZombieGraverobber(player, slot);
			case "zombie_g" -> new ZombieMunchy(player, slot);
			case "zombie_r" -> new ZombieDeadBoys(player, slot, null);
			default -> null;
		};
		return cast != null && begin(player, st, cast);
	}

	private static boolean begin(ServerPlayer player, State st, ZombieCast cast) {
		// The slot is set before start, so code run from start already sees the caster as casting.
		// Movement is mirrored after start so the first rooted/slowed state is sent at once.
		st.cast = cast;
		cast.start(player);
		applyMovement(player, st);
		return true;
	}

	public static void refuse(ServerPlayer player, String message) {
		if (player == null)
			return;
		if (message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
		if (player.connection == null)
			return;
		// Caster-only REFUSED pulse.
		long now = player.level().getGameTime();
		PacketDistributor.sendToPlayer(player,
				ZombieCuePayload.of(player.getId(), ZombieCuePayload.Move.PASSIVE, ZombieCuePayload.Kind.REFUSED,
						now, now, player.position(), player.position(), -1, 0, 0L));
	}

	/** Starts the hotbar cooldown for a staged slot. */
	static void startCooldown(ServerPlayer player, int slot, int ticks) {
		// A non-positive duration or a non-staged slot starts no cooldown.
		if (ticks > 0 && BattleHotbarSlots.isStagedSlot(slot))
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot, ticks);
	}

	/**
	 * The assisted look target, if it is an enemy within range that the caster can see; otherwise null.
	 */
	@Nullable
	static LivingEntity pickTarget(ServerPlayer player, double range) {
		TargetAssistResult result = TargetAssistService.selectTarget(player,
				TargetAssistProfiles.lookTarget(range, 1.0));
		LivingEntity target = result != null && result.isPresent() ? result.getTarget() : null;
		if (target == null || !isEnemy(player, target))
			return null;
		Vec3 eye = player.getEyePosition(1.0F);
		// Measured from the eye to 60% of the target's height, with one block of slack. For
		// example, range 10 accepts up to 11 blocks.
		if (eye.distanceTo(aimCentre(target)) > range + 1.0)
			return null;
		return CombatGeometry.visible(player.level(), player, eye,
				CombatGeometry.aimPoint(target, eye)) ? target : null;
	}

	static void addPiece(ServerPlayer caster, Piece piece) {
		state(caster).pieces.add(piece);
	}

	static void later(ServerPlayer caster, int ticks, Runnable run) {
		// Negative delays clamp to 0. A zero-delay task added during a cast step runs later in the
		// same tick. One added from a task or piece runs on the next tick.
		state(caster).tasks.add(new Task(caster.level().getGameTime() + Math.max(0, ticks), run));
	}

	// =========================================================================================
	// Tick
	// =========================================================================================

	/** Ticks every live caster's state, then the zombification and roster books, and expires targets
	 *  once a second. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Overworld time drives the books and expiry. Each caster's own state runs on that
		// caster's level time.
		long now = server.overworld().getGameTime();
		if (!STATES.isEmpty()) {
			Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, State> entry = it.next();
				State st = entry.getValue();
				ServerPlayer caster = server.getPlayerList().getPlayer(entry.getKey());
				// The entry is dropped without running cancel hooks. Teardown for death and logout
				// runs through clearRuntimeState in the event handlers.
				if (caster == null || !caster.isAlive()) {
					it.remove();
					continue;
				}
				Instances.as(caster, () -> tickCaster(caster, st));
				if (st.idle())
					it.remove();
			}
		}
		Zombification.tick(server, now);
		ZombieRoster.tick(server, now);
		// Every 20 ticks, i.e. once a second.
		if (now % 20L == 0L)
			ZombieTargeting.expire(now);
	}

	private static void tickCaster(ServerPlayer caster, State st) {
		long now = caster.level().getGameTime();
		if (st.cast != null) {
			ZombieCast cast = st.cast;
			boolean finished;
			try {
				// A cast ends the moment its caster is on a different level from the one it
				// started on, without stepping. The cast is stepped with its own age, not the game
				// time.
				finished = cast.level != caster.level() || cast.step(caster, cast.age());
			} catch (RuntimeException exception) {
				// Clear the slot before cancel and re-mirror movement so a cast that throws cannot
				// leave the client rooted or slowed. The exception is then rethrown.
				st.cast = null;
				cast.cancel(caster);
				applyMovement(caster, st);
				throw exception;
			}
			// Step may have ended this cast and started another. Only clear the slot if it still
			// holds the cast that just finished.
			if (finished && st.cast == cast)
				st.cast = null;
		}
		if (!st.tasks.isEmpty()) {
			// Due tasks are collected first and run after removeIf, because a task may call
			// later() and add to the list being filtered. Tasks added that way wait for a later
			// tick.
			List<Task> due = new ArrayList<>();
			st.tasks.removeIf(task -> {
				if (task.at() > now)
					return false;
				due.add(task);
				return true;
			});
			for (Task t : due)
				t.run().run();
		}
		if (!st.pieces.isEmpty()) {
			// Step over a copy, since a piece may add pieces. Pieces added during this pass are
			// first stepped on the next tick.
			for (Piece p : new ArrayList<>(st.pieces))
				if (p.step(caster, now))
					st.pieces.remove(p);
		}
		if (st.club != null && st.club.step(caster, now))
			st.club = null;
		applyMovement(caster, st);
	}

	/** Mirror the authoritative movement state to the caster's client while a staged cast runs. */
	static void applyMovement(ServerPlayer caster, State st) {
		int age = st.cast == null ? 0 : st.cast.age();
		// Rooted (2) wins over slowed (1) when both hold at the same age.
		int want = st.cast != null && st.cast.rooted(age) ? 2
				: st.cast != null && st.cast.slowed(age) ? 1 : 0;
		// A binding cast must not leave a pre-existing sprint buffering momentum under the root/slow.
		if (want != 0 && caster.isSprinting())
			caster.setSprinting(false);
		// A cue goes out only on a change, so a held root costs one packet.
		if (want != st.moveState) {
			st.moveState = want;
			long now = caster.level().getGameTime();
			// caster-only self mirror, independent of visibility
			cueCaster(caster, ZombieCuePayload.of(caster.getId(),
					st.cast == null ? ZombieCuePayload.Move.PASSIVE : st.cast.move,
					ZombieCuePayload.Kind.STATE, now, now, caster.position(), caster.position(), -1, 0, 0L,
					want));
		}
	}

	/** Any runtime-exit path (death, dimension, relog, shutdown) leaves nothing behind. */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		// Removing first means the next server tick no longer steps this state while its pieces
		// are being cancelled.
		State st = STATES.remove(player.getUUID());
		if (st == null)
			return;
		if (st.cast != null) {
			ZombieCast cast = st.cast;
			// As in the tick path, empty the slot before cancel.
			st.cast = null;
			cast.cancel(player);
		}
		for (Piece p : st.pieces)
			p.cancel(player);
		st.pieces.clear();
		st.tasks.clear();
		if (st.club != null) {
			st.club.cancel(player);
			st.club = null;
		}
		long now = player.level().getGameTime();
		if (player.connection == null)
			return;
		// Client teardown, plus a movement reset if the client was told of a root or slow.
		cue(player, ZombieCuePayload.of(player.getId(), ZombieCuePayload.Move.PASSIVE,
				ZombieCuePayload.Kind.CLEAR, now, now, player.position(), player.position(), -1, 0, 0L));
		// The reset goes out only if the client was last told of a root or slow.
		if (st.moveState != 0)
			cueCaster(player, ZombieCuePayload.of(player.getId(), ZombieCuePayload.Move.PASSIVE,
					ZombieCuePayload.Kind.STATE, now, now, player.position(), player.position(), -1, 0, 0L, 0.0));
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearRuntimeState(player);
			ZombieConversion.masterLeft(player, ZombieConversion.LeaveReason.LOGOUT);
			ZombieTargeting.forget(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearRuntimeState(player);
			ZombieConversion.masterLeft(player, ZombieConversion.LeaveReason.DIMENSION);
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Iterate over a copy of the player list, since teardown runs per player. The shared books
		// are cleared only after every player is handled.
		for (ServerPlayer player : new ArrayList<>(event.getServer().getPlayerList().getPlayers())) {
			clearRuntimeState(player);
			ZombieConversion.masterLeft(player, ZombieConversion.LeaveReason.SHUTDOWN);
		}
		STATES.clear();
		ZombieRoster.BOOK.clear();
		Zombification.BOOK.clear();
	}

	/** Unbinds a dying zombie and tears down a dying player's runtime state. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// Cancelled deaths and client-side events change nothing.
		if (dead == null || dead.level().isClientSide() || event.isCanceled())
			return;
		// A player who is also a bound zombie gets both the unbind and the player teardown.
		if (ZombieRoster.isZombie(dead))
			ZombieRoster.unbind(dead, ZombieRoster.EndReason.KILLED);
		if (dead instanceof ServerPlayer player) {
			clearRuntimeState(player);
			ZombieConversion.masterLeft(player, ZombieConversion.LeaveReason.DEATH);
		}
	}

	// =========================================================================================
	// Cue + effect utilities
	// =========================================================================================

	/** Broadcast a staged effect for the caster through the shared network helper. */
	static void cue(ServerPlayer caster, ZombieCuePayload payload) {
		BleachNetwork.sendZombieCue(caster, payload);
	}

	/** Sends a cue to the caster's own client only. */
	static void cueCaster(ServerPlayer caster, ZombieCuePayload payload) {
		if (caster.connection != null)
			PacketDistributor.sendToPlayer(caster, payload);
	}

	static void cueTarget(ServerPlayer caster, Entity target, ZombieCuePayload payload) {
		if (target.level() instanceof ServerLevel)
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, payload);
		// The caster also gets the cue when they are not the target.
		if (caster != target && caster.connection != null)
			PacketDistributor.sendToPlayer(caster, payload);
	}

	/** One screen-shake cue at a point, sized by the kit's shake values. */
	static void shake(ServerPlayer caster, ZombieCuePayload.Move move, Vec3 at,
	                  ZombieKitMath.Shake shake) {
		long now = caster.level().getGameTime();
		cue(caster, ZombieCuePayload.of(caster.getId(), move, ZombieCuePayload.Kind.SHAKE, now, now, at,
				at, -1, 0, 0L, shake.radius(), shake.ticks(), shake.intensity()));
	}

	/** Plays a body clip once on the caster, for trackers and self. */
	public static void animate(ServerPlayer caster, ZombieKitMath.Clip clip) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
				caster, clip.name(), Math.max(1, clip.length()), false, 1.0F);
	}

	/** Loops a clip for a fixed tick budget. */
	public static void animateLoop(ServerPlayer caster, ZombieKitMath.Clip clip, int ticks) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
				caster, clip.name(), Math.max(1, ticks), true, 1.0F);
	}

	public static void stopAnimation(ServerPlayer caster) {
		// An empty clip name with length 0 stops the current clip.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
				caster, "", 0, false, 1.0F);
	}

	/** Plays a named beat from the kit's sound table; an unknown beat stays silent. */
	public static void sound(ServerLevel level, @Nullable ServerPlayer caster, Vec3 at, String beat) {
		ZombieKitMath.Sound s = ZombieKitMath.SOUNDS.get(beat);
		if (s != null)
			sound(level, caster, at, s.event(), s.volume(), s.pitch());
	}

	/**
	 * Plays a mod sound at a point. When a mono twin exists and the caster is connected and within 32
	 * blocks, others hear the mono twin at the point and the caster hears the full event at their eye;
	 * otherwise everyone hears the mono twin, or the event itself when there is none.
	 */
	public static void sound(ServerLevel level, @Nullable ServerPlayer caster, Vec3 at, String event,
	                         float volume, float pitch) {
		if (level == null || at == null || event == null || volume <= 0.0F)
			return;
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.fromNamespaceAndPath("bleachcraft", event));
		// An event missing from the bleachcraft namespace plays nothing.
		if (sound == null)
			return;
		SoundEvent mono = BuiltInRegistries.SOUND_EVENT
				.getValue(Identifier.fromNamespaceAndPath("bleachcraft", event + "_mono"));
		// Squared distance against 32 * 32 = 1024, which avoids a square root.
		boolean monoCaster = mono != null && caster != null && caster.connection != null
				&& !caster.isRemoved() && caster.level() == level
				&& caster.position().distanceToSqr(at) <= 32.0 * 32.0;
		if (!monoCaster) {
			// With no mono twin, everyone hears the event itself at the point.
			level.playSound(null, at.x, at.y, at.z, mono != null ? mono : sound, SoundSource.PLAYERS, volume, pitch);
			return;
		}
		// Passing the caster excludes them from this broadcast. They hear the full event at their
		// eye through the packet below instead of the mono twin.
		level.playSound(caster, at.x, at.y, at.z, mono, SoundSource.PLAYERS, volume, pitch);
		caster.connection.send(new ClientboundSoundPacket(
				BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.PLAYERS,
				caster.getX(), caster.getEyeY(), caster.getZ(), volume, pitch, level.getRandom().nextLong()));
	}

	/** Plays a beat at a body after a delay. A removed body silently drops its beat. */
	static void soundLater(ServerPlayer caster, Entity body, int ticks, String beat) {
		later(caster, ticks, () -> {
			// A body on a non-server level also drops its beat.
			if (!body.isRemoved() && body.level() instanceof ServerLevel level)
				sound(level, caster, body.position(), beat);
		});
	}

	/**
	 * Schedules one crack beat per rise jerk at the body ("rise_crack1", "rise_crack2", ...).
	 */
	public static void riseCracks(ServerPlayer caster, LivingEntity body) {
		if (caster == null || body == null)
			return;
		for (int i = 0; i < ZombieKitMath.RISE_JERKS.length; i++)
			soundLater(caster, body, ZombieKitMath.RISE_JERKS[i], "rise_crack" + (i + 1));
	}

	// =========================================================================================
	// Aim / area / combat helpers
	// =========================================================================================

	/** The visible look ray, as a unit vector. */
	static Vec3 look(ServerPlayer caster) {
		return GintoServer.look(caster);
	}

	/** A side palm: half a block ahead of the eye, 0.3 to the side and 0.4 low.
	 *  {@code side} +1 right / -1 left. */
	static Vec3 palm(ServerPlayer caster, int side) {
		Vec3 flat = ZombieKitMath.flat(look(caster));
		// The horizontal right of the look. For example, a flat look of (0,0,1) gives right =
		// (-1,0,0).
		Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
		// A side of +1 goes 0.3 to the right, -1 goes 0.3 to the left. Both are 0.5 ahead of the
		// eye and 0.4 below it.
		return caster.getEyePosition(1.0F).add(flat.scale(0.5)).add(right.scale(side * 0.3)).add(0, -0.4, 0);
	}

	static Vec3 chest(LivingEntity e) {
		return e.position().add(0, e.getBbHeight() * 0.7, 0);
	}

	static Vec3 aimCentre(LivingEntity e) {
		return e.position().add(0, e.getBbHeight() * 0.6, 0);
	}

	/** Where the look ray meets a block within range, or the ray's end. */
	static Vec3 aimPoint(ServerPlayer caster, double range) {
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 dir = look(caster);
		BlockHitResult hit = caster.level().clip(new ClipContext(
				eye, eye.add(dir.scale(range)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		// On a miss the point is the ray's full-range end, so it is never null.
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation()
				: eye.add(dir.scale(range));
	}

	/** A living, same-level entity other than the caster that allies rules and Ginto's target rules allow. */
	static boolean isEnemy(ServerPlayer caster, LivingEntity e) {
		return e != null && e != caster && e.isAlive() && !e.isRemoved() && e.level() == caster.level()
				&& Allies.canHarm(caster, e)
				&& GintoServer.isValidTarget(caster, e);
	}

	/** Living enemies inside a box. */
	static List<LivingEntity> enemiesIn(ServerLevel level, ServerPlayer caster, AABB box) {
		return CombatGeometry.livingEntities(level, caster, box,
				entity -> isEnemy(caster, entity));
	}

	/** Nearest living enemy inside a radius. */
	@Nullable
	static LivingEntity nearestEnemy(ServerPlayer caster, double range) {
		LivingEntity best = null;
		double bestD = Double.MAX_VALUE;
		for (LivingEntity e : enemiesIn(caster.level(), caster, caster.getBoundingBox().inflate(range))) {
			if (e instanceof DeadBoyEntity)
				continue; // a conjured body is never prey
			double d = e.distanceTo(caster);
			// The inflated box is axis-aligned, so its corners reach past range. This check trims
			// to the true distance. On equal distances the first entity found is kept.
			if (d <= range && d < bestD) {
				bestD = d;
				best = e;
			}
		}
		return best;
	}

	/** Damages an enemy through GintoServer's damage path. */
	static boolean damage(ServerPlayer caster, LivingEntity target, double amount, String move) {
		// Enemy status is rechecked at hit time, because the target may have died or changed sides
		// since it was picked.
		return isEnemy(caster, target)
				&& GintoServer.damage(caster.level(), caster, target,
				amount, "zombie", move);
	}

	/** Locks a living target's movement for the given ticks, cues the root and plays its beat. */
	static void root(ServerPlayer caster, ZombieCuePayload.Move move, LivingEntity target, int ticks,
	                 String source, String soundBeat) {
		// A dead target or a non-positive duration gets no lock, no cue and no sound.
		if (!target.isAlive() || ticks <= 0)
			return;
		CombatControlService.lockMovement(caster, target, ticks, source);
		long now = caster.level().getGameTime();
		cue(caster, ZombieCuePayload.of(caster.getId(), move, ZombieCuePayload.Kind.ROOT, now, now,
				target.position(), target.position(), target.getId(), 0, 0L, ticks));
		sound(caster.level(), caster, target.position(), soundBeat);
	}
}
