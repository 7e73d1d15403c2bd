package net.mcreator.bleachcraft.story.maiden;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The rest at a bonfire, server side: sit the player, spawn the maiden, walk
 * her in, open her dialogue, and own the whole session end to end. Every way
 * out of the session tears the scene down. The dialogue outside a rest is
 * handled by {@link MaidenTalk}.
 *
 * <p>One rest per player at a time. Without a maiden the player still sits
 * and stands up, but nobody comes.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MaidenMeeting {
	/**
	 * At most one session per player, keyed by UUID. Every path that ends a rest removes the entry
	 * before calling finish, so a session is torn down only once.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Each stat sheet that opens gets the next value. A STAT_SHEET_DONE carrying an older value no
	 * longer matches session.token and is ignored.
	 */
	private static int nextToken = 1;

	private MaidenMeeting() {
	}

	/**
	 * One rest, from the seat to the stand-up. The seat, her place and her
	 * approach are resolved and the ground trampled once, up front.
	 */
	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos bonfire;
		final Block block;
		/**
		 * Null when no maiden comes: the seat and the stand-up still run.
		 */
		final @Nullable Maiden maiden;
		final Vec3 seat;
		final float seatYaw;
		final Vec3 place;
		final float placeYaw;
		final Vec3 approach;
		MaidenRules.Phase phase = MaidenRules.Phase.SITTING;
		int age;
		int phaseAge;
		@Nullable
		MaidenEntity entity;
		int token;

		Session(UUID player, ResourceKey<Level> dimension, BlockPos bonfire, Block block, @Nullable Maiden maiden, Vec3 seat, float seatYaw, Vec3 place, float placeYaw, Vec3 approach) {
			this.player = player;
			this.dimension = dimension;
			this.bonfire = bonfire;
			this.block = block;
			this.maiden = maiden;
			this.seat = seat;
			this.seatYaw = seatYaw;
			this.place = place;
			this.placeYaw = placeYaw;
			this.approach = approach;
		}

		void phase(MaidenRules.Phase next) {
			phase = next;
			phaseAge = 0;
		}
	}

	/**
	 * A rest taken at a bonfire: sit, and, if there is a maiden, summon her.
	 * Refusals are explained in the actionbar.
	 */
	public static void rest(ServerPlayer player, BlockPos bonfire) {
		// Only a server-side player can rest; a null player or bonfire is ignored silently.
		if (player == null || bonfire == null || !(player.level() instanceof ServerLevel level))
			return;
		// The request comes from the client, so the distance is checked here.
		Vec3 centre = Vec3.atBottomCenterOf(bonfire);
		// The distance is measured from the bottom centre of the bonfire block. For example, a
		// bonfire at (10, 64, 10) gives a centre of (10.5, 64, 10.5).
		if (player.position().distanceTo(centre) > 5.5) {
			player.sendSystemMessage(Component.translatable("bleachcraft.maiden.refuse.far"), true);
			return;
		}
		MaidenRules.Refusal refusal = refusal(player);
		if (refusal != MaidenRules.Refusal.NONE) {
			player.sendSystemMessage(Component.translatable(MaidenRules.refusalKey(refusal)), true);
			return;
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// The race picks the maiden.
		Maiden maiden = Maiden.forRace(vars == null ? "" : vars.Race);
		try {
			Session session = seat(player, level, bonfire, maiden);
			// The session is registered before any side effect. If a later step throws, the catch
			// can still find it and run the full teardown.
			SESSIONS.put(player.getUUID(), session);
			// Any dialogue still open is closed before the scene starts.
			Dialogues.close(player, true);
			// Weapons are put away before sitting down.
			WeaponDrawService.sheatheForRest(player);
			// The bonfire becomes the player's respawn point.
			SlotRespawn.setBonfire(player, level.dimension(), bonfire, session.seatYaw);
			player.stopRiding();
			player.setDeltaMovement(Vec3.ZERO);
			// The player faces the fire at the seat yaw, with the pitch tipped 12 degrees.
			player.teleportTo(level, session.seat.x, session.seat.y, session.seat.z, Set.of(), session.seatYaw,
					12.0F, false);
			send(player, MaidenCuePayload.begin(bonfire.getX(), bonfire.getY(), bonfire.getZ(), session.seatYaw, maiden));
			send(player, MaidenCuePayload.camera(0, MaidenShot.SIT));
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "bonfire_sit_down", 72000, false, 1.0f);
			StoryArcs.onRest(player, bonfire);
		} catch (RuntimeException failure) {
			// A failed start still tears down whatever was set up.
			BleachcraftMod.LOGGER.warn("A rest at the bonfire {} failed for {}", bonfire, player.getGameProfile().name(), failure);
			// Nothing is torn down if seat() itself threw, because the session was never stored.
			Session session = SESSIONS.remove(player.getUUID());
			if (session != null)
				finish(player, session, true);
		}
	}

	/**
	 * Ends the player's rest at once, if there is one: the maiden vanishes and
	 * the player stands up.
	 */
	public static void interrupt(ServerPlayer player) {
		if (player == null)
			return;
		Session session = SESSIONS.remove(player.getUUID());
		if (session != null)
			finish(player, session, true);
	}

	/** True while the player rests at a bonfire. */
	public static boolean resting(ServerPlayer player) {
		return player != null && SESSIONS.containsKey(player.getUUID());
	}

	/**
	 * True only while the maiden's stat sheet is open at the bonfire, the one
	 * window in which a level may be spent.
	 */
	public static boolean mayLevel(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		return session != null && session.maiden != null && session.phase == MaidenRules.Phase.STAT_SHEET;
	}

	/**
	 * Opens the stat sheet if the player is talking to the maiden. Returns
	 * whether it was opened.
	 */
	public static boolean openStatSheet(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		if (session == null || session.maiden == null || session.phase != MaidenRules.Phase.TALKING)
			return false;
		session.phase(MaidenRules.Phase.STAT_SHEET);
		// A fresh token is issued every time the sheet opens, so only the reply to the latest
		// sheet resumes the dialogue.
		session.token = nextToken++;
		send(player, MaidenCuePayload.statSheet(session.token));
		return true;
	}

	/**
	 * Ends the talk and keeps the player seated with the maiden. No-op outside
	 * the talking phase.
	 */
	public static void seatAfterTalk(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		if (session == null || session.phase != MaidenRules.Phase.TALKING)
			return;
		session.phase(MaidenRules.Phase.SEATED);
		// An id of 0 is sent when there is no maiden entity.
		send(player, MaidenCuePayload.camera(session.entity != null ? session.entity.getId() : 0, MaidenShot.ARRIVE));
	}

	/** Starts the stand-up, if the current phase allows leaving. */
	public static void leaveRest(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		if (session == null || !MaidenRules.canLeave(session.phase))
			return;
		leave(player, session);
	}

	/**
	 * Whether a maiden entity may exist in a level: placed ones, displays, and
	 * the one belonging to its owner's live rest.
	 */
	static boolean owns(MaidenEntity maiden) {
		// Placed maidens and displays are owned regardless of any session.
		if (maiden.placed())
			return true;
		if (DISPLAYS.contains(maiden.getUUID()))
			return true;
		UUID owner = maiden.ownerId();
		Session session = owner == null ? null : SESSIONS.get(owner);
		// This compares identity, so a maiden left over from an earlier session of the same owner
		// is not owned.
		return session != null && session.entity == maiden;
	}

	// --- Displays -----
	private static final Set<UUID> DISPLAYS = ConcurrentHashMap.newKeySet();
	static final int DISSOLVE_TICKS = 22;

	/**
	 * Spawns a maiden display at the given spot and yaw, outside of any rest.
	 */
	public static @Nullable MaidenEntity display(ServerPlayer viewer, Maiden maiden, Vec3 at, float yaw) {
		if (viewer == null || maiden == null || !(viewer.level() instanceof ServerLevel level))
			return null;
		MaidenEntity entity = MaidenRegistry.MAIDEN.get().create(level, EntitySpawnReason.TRIGGERED);
		if (entity == null)
			return null;
		entity.setup(maiden, viewer);
		entity.place(at.x, at.y, at.z, yaw);
		// The id is registered before addFreshEntity because onJoin cancels any maiden it cannot
		// find an owner for. It is taken back if the spawn fails.
		DISPLAYS.add(entity.getUUID());
		if (!level.addFreshEntity(entity)) {
			DISPLAYS.remove(entity.getUUID());
			return null;
		}
		return entity;
	}

	/** Removes every live display. */
	public static void clearDisplays(ServerLevel level) {
		// DISPLAYS is a concurrent set, so it can be iterated while other code adds to it. Ids
		// whose entity is not loaded in this level are simply dropped by the clear.
		for (UUID id : DISPLAYS) {
			Entity entity = level.getEntity(id);
			if (entity != null)
				entity.discard();
		}
		DISPLAYS.clear();
	}

	/** One line about a player's live rest, or empty when there is none. */
	public static String describe(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		if (session == null)
			return "";
		return (session.maiden == null ? "alone" : session.maiden.id()) + " "
				+ session.phase.name().toLowerCase(Locale.ROOT)
				+ " age " + session.age
				+ (session.phase == MaidenRules.Phase.TALKING && talking(player, session)
						? " scene " + Dialogues.currentNode(player) : "")
				+ (session.entity != null ? " maiden " + session.entity.getId() : "");
	}

	private static MaidenRules.Refusal refusal(ServerPlayer player) {
		boolean able = player.isAlive() && !player.isSpectator() && !CharacterFlowService.isOpen(player)
				&& player.connection != null;
		boolean inTutorial = CharacterFlowService.inTutorial(player) || TutorialIslandService.isOnIsland(player);
		boolean hurt = player.getLastHurtByMob() != null
				&& player.tickCount - player.getLastHurtByMobTimestamp() < 100; // ~5 seconds
		// Only living Enemy mobs within 12 blocks that are targeting this very player count as
		// hunting.
		boolean hunted = !player.level().getEntitiesOfClass(Mob.class,
				player.getBoundingBox().inflate(12.0),
				mob -> mob instanceof Enemy && mob.isAlive() && mob.getTarget() == player).isEmpty();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		MaidenRules.Route route = MaidenRules.route(vars == null ? "" : vars.Race);
		return MaidenRules.refusal(able, resting(player), characterComplete(player), inTutorial, route, hurt, hunted);
	}

	/**
	 * False while the active slot's character is still being created, and when
	 * the slots cannot be read at all.
	 */
	static boolean characterComplete(ServerPlayer player) {
		try {
			// No slot data, or no active slot, counts as a complete character.
			var slots = CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
			if (slots == null || slots.activeSlot() < 0)
				return true;
			var slot = slots.slot(slots.activeSlot());
			return slot == null || !slot.occupied() || slot.creationStage() == CharacterSlotSnapshot.CreationStage.COMPLETE;
		} catch (RuntimeException unreadable) {
			return false;
		}
	}

	private static Session seat(ServerPlayer player, ServerLevel level, BlockPos bonfire, @Nullable Maiden maiden) {
		// These are the centre of the bonfire block in x and z, the middle of the ring.
		double cx = bonfire.getX() + 0.5;
		double cz = bonfire.getZ() + 0.5;
		int y0 = bonfire.getY();
		// The seat on the player's side of the ring, facing the fire.
		MaidenRules.Place mine = MaidenRules.around(cx, cz, player.getX(), player.getZ(), 0.0, 1.35);
		// The seat is 1.35 blocks from the centre, on the side the player stands. If no standable
		// height is found near the bonfire's y, the player sits where they are, turned toward the
		// fire.
		Double seatY = standY(level, mine.x(), mine.z(), y0);
		final Vec3 seat;
		final float seatYaw;
		if (seatY != null) {
			seat = new Vec3(mine.x(), seatY, mine.z());
			seatYaw = mine.yaw();
		} else {
			seat = player.position(); // worst case: where the player already stands
			seatYaw = MaidenRules.yawToward(seat.x, seat.z, cx, cz);
		}

		// Her place is the first ring offset with head room and footing; when
		// none has, the first offset at the seat's height.
		Vec3 place = null;
		float placeYaw = 0f;
		for (double angle : MaidenRules.MAIDEN_ANGLES) {
			// Her ring is slightly wider than the seat's, at 1.45 against 1.35. Each angle in
			// MAIDEN_ANGLES is an offset from the seat, and they are tried in order.
			MaidenRules.Place hers = MaidenRules.around(cx, cz, seat.x, seat.z, angle, 1.45);
			Double y = standY(level, hers.x(), hers.z(), y0);
			if (y != null) {
				place = new Vec3(hers.x(), y, hers.z());
				placeYaw = hers.yaw();
				break;
			}
		}
		if (place == null) {
			MaidenRules.Place hers = MaidenRules.around(cx, cz, seat.x, seat.z, MaidenRules.MAIDEN_ANGLES[0], 1.45);
			// This fallback may put her in a spot without footing, at the seat's height.
			place = new Vec3(hers.x(), seat.y, hers.z());
			placeYaw = hers.yaw();
		}

		// Her arrival mark, pushed outward from the place; the place itself when
		// that spot has no footing within a block of it.
		double[] out = MaidenRules.outward(cx, cz, new MaidenRules.Place(place.x, place.z, placeYaw), 2.6);
		// The search for footing starts from the block the place stands in. The approach is only
		// used when it is within 1.01 blocks of her place's height, so her walk never climbs or
		// drops more than one block.
		Double outY = standY(level, out[0], out[1], (int) Math.floor(place.y));
		Vec3 approach = outY != null && Math.abs(outY - place.y) < 1.01
				? new Vec3(out[0], outY, out[1])
				: place;

		// Clear plants (never fluids) at the seat, her place, the approach and
		// the midpoint between the last two.
		trample(level, seat);
		trample(level, place);
		trample(level, approach);
		// The midpoint is cleared as well, so the 2.6-block walk in does not pass through plants
		// between the two ends.
		trample(level, place.add(approach).scale(0.5));
		return new Session(player.getUUID(), level.dimension(), bonfire.immutable(),
				level.getBlockState(bonfire).getBlock(), maiden, seat, seatYaw, place, placeYaw, approach);
	}

	/**
	 * Removes replaceable blocks and vegetation (never fluids) at the feet and
	 * head of a spot.
	 */
	private static void trample(ServerLevel level, Vec3 at) {
		BlockPos feet = BlockPos.containing(at);
		for (BlockPos pos : new BlockPos[]{feet, feet.above()}) {
			BlockState state = level.getBlockState(pos);
			// Air and anything holding fluid are left alone; waterlogged plants survive.
			// destroyBlock is called with false, so no drops are left.
			if (!state.isAir() && state.getFluidState().isEmpty()
					&& (state.canBeReplaced() || state.getBlock() instanceof VegetationBlock))
				level.destroyBlock(pos, false);
		}
	}

	/** The y of standable ground at an xz near y0 (two free blocks + solid below), or null. */
	private static @Nullable Double standY(ServerLevel level, double x, double z, int y0) {
		// The same level is tried first, then one block up, then one block down. The returned y is
		// the feet block, so a full-block floor at y 63 gives 64.
		for (int dy : new int[]{0, 1, -1}) {
			BlockPos feet = BlockPos.containing(x, y0 + dy, z);
			if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
					&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
					&& !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty())
				return (double) feet.getY();
		}
		return null;
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		Session session = SESSIONS.get(player.getUUID());
		if (session == null)
			return;
		try {
			tick(player, session);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("The rest failed for {}", player.getGameProfile().name(), failure);
			// The two-argument remove only succeeds while this same session is still the mapped
			// one. A rest that has already ended or been replaced is not finished twice.
			if (SESSIONS.remove(player.getUUID(), session))
				finish(player, session, true);
		}
	}

	private static void tick(ServerPlayer player, Session session) {
		ServerLevel level = player.level();
		// Death, spectator mode or another dimension end the rest.
		if (!player.isAlive() || player.isSpectator() || !level.dimension().equals(session.dimension)) {
			interrupt(player);
			return;
		}
		// The bonfire block is only checked while its chunk is loaded.
		if (level.isLoaded(session.bonfire) && level.getBlockState(session.bonfire).getBlock() != session.block) {
			interrupt(player);
			return;
		}
		if (session.entity != null && session.entity.isRemoved()) {
			interrupt(player);
			return;
		}
		session.age++;
		session.phaseAge++;
		// The seat is held before the phase logic, so every phase, leaving included, keeps the
		// player pinned.
		holdSeat(player, session);
		// Once the sit-down is through, switch to the looping sit idle.
		if (session.age == 40 && session.phase != MaidenRules.Phase.LEAVING)
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "bonfire_sit_idle",
					72000, true, 1f);

		switch (session.phase) {
			case SITTING -> {
				if (session.maiden == null) {
					// No maiden comes: after a beat the player simply stays seated.
					if (session.age >= 40) {
						session.phase(MaidenRules.Phase.SEATED);
						send(player, MaidenCuePayload.camera(0, MaidenShot.ARRIVE));
					}
					break;
				}
				// She is summoned 16 ticks after the rest begins, so the sit-down is already under
				// way.
				if (session.age >= 16) {
					appear(player, level, session);
				}
			}
			case ARRIVING -> arrive(player, session);
			case TALKING, STAT_SHEET -> {
				// Mobs that target the player meanwhile are made to drop them.
				if (session.age % 10 == 0)
					calm(player);
			}
			case LEAVING -> {
				// The leaving phase lasts 32 ticks before teardown.
				if (session.phaseAge >= 32 && SESSIONS.remove(player.getUUID(), session))
					finish(player, session, false);
			}
			default -> {
			}
		}
	}

	/**
	 * Keeps the player on the seat: teleported back when they drift off it,
	 * with no fall distance and no motion.
	 */
	private static void holdSeat(ServerPlayer player, Session session) {
		player.fallDistance = 0;
		// The player is pulled back once they drift more than 0.2 blocks from the seat, since 0.04
		// is 0.2 squared.
		if (player.position().distanceToSqr(session.seat) > 0.04) {
			player.teleportTo(player.level(), session.seat.x, session.seat.y, session.seat.z, Set.of(), player.getYRot(), player.getXRot(), false);
		}
		player.setDeltaMovement(Vec3.ZERO);
	}

	/** The maiden appears at her approach mark and the arrival begins. */
	private static void appear(ServerPlayer player, ServerLevel level, Session session) {
		MaidenEntity maiden = MaidenRegistry.MAIDEN.get().create(level, EntitySpawnReason.TRIGGERED);
		if (maiden == null) {
			interrupt(player);
			return;
		}
		if (session.maiden == null)
			return;
		maiden.setup(session.maiden, player);
		// Set the look now and the previous position to match, so the first
		// frame does not interpolate in from elsewhere.
		float yaw = session.approach.distanceToSqr(session.place) > 1.0E-4
				? MaidenRules.yawToward(session.approach.x, session.approach.z, session.place.x, session.place.z)
				: session.placeYaw;
		maiden.place(session.approach.x, session.approach.y, session.approach.z, yaw);
		// The previous position is matched to the spawn, so the first rendered frame does not
		// slide in from the origin.
		maiden.xo = session.approach.x;
		maiden.yo = session.approach.y;
		maiden.zo = session.approach.z;
		// This is assigned before addFreshEntity so that owns(), called from onJoin, recognises
		// her as the session's own maiden.
		session.entity = maiden;
		if (!level.addFreshEntity(maiden)) {
			session.entity = null;
			interrupt(player);
			return;
		}
		// The dissolve-in of her arrival.
		dissolve(player, maiden, 6);
		level.playSound(null, session.approach.x, session.approach.y, session.approach.z,
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 0.6f, 1.3f);
		session.phase(MaidenRules.Phase.ARRIVING);
		send(player, MaidenCuePayload.camera(maiden.getId(), MaidenShot.ARRIVE));
	}

	/**
	 * The arrival: she walks from the approach mark to her place, kneels,
	 * settles, and then her dialogue opens.
	 */
	private static void arrive(ServerPlayer player, Session session) {
		MaidenEntity maiden = session.entity;
		if (maiden == null) {
			interrupt(player);
			return;
		}
		int t = session.phaseAge;
		// The timeline is: walk over ticks 0 to 30, kneel down at 30, kneel idle at 70, talk from
		// 100. The walk is eased; at t=6, k is 0.2 and eased is 0.104, and at t=15 both are 0.5.
		if (t <= 30) {
			float k = Mth.clamp(t / 30.0F, 0f, 1f);
			double eased = k * k * (3.0 - 2.0 * k); // smoothstep, not a linear drag
			Vec3 at = session.approach.add(session.place.subtract(session.approach).scale(eased));
			// While walking she faces along her path. At t=30, or when there is no path, she takes
			// the place yaw, facing the fire.
			float yaw = t < 30 && session.approach.distanceToSqr(session.place) > 1.0E-4
					? MaidenRules.yawToward(session.approach.x, session.approach.z, session.place.x, session.place.z)
					: session.placeYaw;
			maiden.place(at.x, at.y, at.z, yaw);
			if (t == 30)
				maiden.play("bonfire_kneel_down");
		} else if (t == 70) {
			maiden.play("bonfire_kneel_idle");
		} else if (t >= 100) {
			send(player, MaidenCuePayload.camera(maiden.getId(), MaidenShot.TALK));
			session.phase(MaidenRules.Phase.TALKING);
			talk(player, session, null);
		}
	}

	/**
	 * Opens the maiden's dialogue for this player. {@code startAt} enters it at
	 * a given node (the stat-sheet return resumes at "need").
	 */
	private static void talk(ServerPlayer player, Session session, @Nullable String startAt) {
		if (session.maiden == null || session.entity == null)
			return;
		boolean open = Dialogues.open(player, "soulweaver_rest", session.entity,
				Dialogues.Options.DEFAULT
						.var("npc", session.maiden.id())
						.leash(0.0)
						.startAt(startAt));
		if (!open) {
			// Without a dialogue she would stand mute, so the rest winds down.
			BleachcraftMod.LOGGER.error("The Soulweaver's dialogue {} did not open (rejected or missing data?): {} stands",
					"soulweaver_rest", player.getGameProfile().name());
			leave(player, session);
		}
	}

	private static boolean talking(ServerPlayer player, Session session) {
		return session.entity != null
				&& Dialogues.speaker(player) == session.entity
				&& "soulweaver_rest".equals(Dialogues.dialogueId(player));
	}

	/**
	 * The stand-up: the player plays the stand clip, the maiden rises from her
	 * kneel, and the session finishes once the leaving phase has run out.
	 */
	private static void leave(ServerPlayer player, Session session) {
		// The phase is switched first, so the phaseAge count toward the 32-tick teardown starts
		// now.
		session.phase(MaidenRules.Phase.LEAVING);
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "bonfire_stand_up",
				MaidenClips.TICKS.get("bonfire_stand_up"), false, 1f);
		if (session.entity != null && !session.entity.isRemoved())
			session.entity.play("bonfire_kneel_rise");
		send(player, MaidenCuePayload.camera(session.entity != null ? session.entity.getId() : 0, MaidenShot.ARRIVE));
	}

	/**
	 * The one teardown of a session: close the dialogue, dissolve the maiden
	 * (or discard her when nobody is connected), stand the player up after an
	 * abrupt end, and end the client's scene.
	 */
	private static void finish(ServerPlayer player, Session session, boolean abrupt) {
		if (talking(player, session))
			Dialogues.close(player, true);
		MaidenEntity maiden = session.entity;
		// The reference is cleared before dissolving, so the session no longer owns her.
		session.entity = null;
		if (maiden != null && !maiden.isRemoved()) {
			if (player.connection == null || player.hasDisconnected())
				maiden.discard(); // nobody left to dissolve for
			else {
				dissolve(player, maiden, 5);
				// She stays for DISSOLVE_TICKS while the effect plays, and is then removed.
				maiden.vanish(DISSOLVE_TICKS);
			}
		}
		// A disconnected player gets no packets; the clip and the end cue are skipped.
		if (player.connection != null && !player.hasDisconnected()) {
			// A regular leave has already played the stand-up; only an abrupt end
			// needs it here.
			if (abrupt && session.phase != MaidenRules.Phase.LEAVING) {
				// A dead player gets the clip cleared instead.
				if (player.isAlive())
					BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "bonfire_stand_up", MaidenClips.TICKS.get("bonfire_stand_up"), false, 1f);
				else
					BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1f);
			}
			send(player, MaidenCuePayload.end());
		}
	}

	/**
	 * Sends the maiden's dissolve effect to the viewer.
	 */
	private static void dissolve(ServerPlayer viewer, MaidenEntity maiden, int style) {
		// Style 5 starts at the top of her body, every other at her feet.
		double y = style == 5 ? maiden.getY() + maiden.getBbHeight() : maiden.getY();
		PacketDistributor.sendToPlayer(viewer,
				new DeathDissolvePayload(maiden.getId(), style,
						(float) maiden.getX(), (float) y, (float) maiden.getZ(),
						0f, 1f, 0f, -1, 0, maiden.getRandom().nextFloat(),
						maiden.level().getGameTime()));
	}

	private static void calm(ServerPlayer player) {
		// Any mob targeting the player is cleared here, whether or not it is an Enemy.
		for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24.0),
				nearby -> nearby.getTarget() == player))
			mob.setTarget(null);
	}

	/**
	 * Actions sent by the client. Outside a rest they go to {@link MaidenTalk};
	 * during one, only the stat-sheet return (with the current token) and the
	 * leave request are acted on.
	 */
	public static void handle(ServerPlayer player, MaidenActionPayload payload) {
		Session session = SESSIONS.get(player.getUUID());
		if (session == null) {
			MaidenTalk.handle(player, payload);
			return;
		}
		switch (payload.kind()) {
			case STAT_SHEET_DONE -> {
				// A stale token must not resume the dialogue.
				if (session.phase == MaidenRules.Phase.STAT_SHEET && payload.value() == session.token) {
					session.phase(MaidenRules.Phase.TALKING);
					talk(player, session, "need");
				}
			}
			case LEAVE -> {
				if (MaidenRules.canLeave(session.phase))
					leave(player, session);
			}
			default -> {
			}
		}
	}

	private static void send(ServerPlayer player, MaidenCuePayload cue) {
		if (player.connection != null)
			PacketDistributor.sendToPlayer(player, cue);
	}

	// --- Shelter during the scene ------------------------------------------------

	/**
	 * While sheltered, incoming damage is cancelled, except /kill and the void.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Session session = SESSIONS.get(player.getUUID());
		if (session != null && MaidenRules.sheltered(session.phase)
				&& !event.getSource().is(DamageTypes.GENERIC_KILL)
				&& !event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD))
			event.setCanceled(true);
	}

	/**
	 * Damage that landed ends the rest in the phases where damage interrupts.
	 */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Events with zero or negative damage never interrupt.
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getInflictedDamage() <= 0f)
			return;
		Session session = SESSIONS.get(player.getUUID());
		if (session != null && MaidenRules.damageInterrupts(session.phase))
			interrupt(player);
	}

	/**
	 * While sheltered, mobs may not pick the player as a new target.
	 */
	@SubscribeEvent
	public static void onTarget(LivingChangeTargetEvent event) {
		if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
				&& SESSIONS.get(player.getUUID()) instanceof Session session
				&& MaidenRules.sheltered(session.phase))
			event.setCanceled(true);
	}

	// --- Session ends --------------------------------------

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			interrupt(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			interrupt(player);
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			interrupt(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// On logout there is no one to send a dissolve or an end cue to, so the session is
			// dropped and her entity discarded without finish.
			Session session = SESSIONS.remove(player.getUUID());
			// The maiden does not outlive her player's connection.
			if (session != null && session.entity != null && !session.entity.isRemoved())
				session.entity.discard();
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		for (Session session : SESSIONS.values()) {
			if (session.entity != null && !session.entity.isRemoved())
				session.entity.discard();
		}
		// Clearing after discarding means no session survives into a later server start in this
		// JVM.
		SESSIONS.clear();
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Only the server side checks ownership; client copies of her are never cancelled.
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof MaidenEntity maiden))
			return;
		// A maiden may only enter a level when something owns her (see owns).
		if (!owns(maiden))
			event.setCanceled(true);
	}
}
