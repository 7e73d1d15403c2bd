package net.mcreator.bleachcraft.story.lasnoches;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.souls.StarterStats;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/// Ceniza at the Las Noches hearth.
///
/// A reishi bonfire is kept lit at [LasNochesSpots#CENIZA_HEARTH] in Hueco Mundo,
/// and Ceniza is placed beside it for every Arrancar whose mask is torn. Talking
/// to her opens the `arrancar_pact` dialogue; while the player rests she
/// dissolves away.
@EventBusSubscriber(modid = "bleachcraft")
public final class CenizaHearth {
	/// The dialogue condition that holds while Las Noches is present.
	public static final String CONDITION = "las_noches_hearth";
	/**
	 * Marks Cenizas placed by this class; onInteract acts only on maidens carrying it.
	 */
	public static final String TAG = "bc_ceniza_hearth";

	/// How often, in ticks, the hearth is lit and Ceniza checked, and how close
	/// a player must be to her stand before she is placed.
	static final int CHECK_TICKS = 20;
	static final double APPEAR_RANGE = 64.0;
	/// How many blocks beside the hearth Ceniza stands.
	static final int SIDE = 2;
	/// How far a placed Ceniza may be from her stand and still count as hers.
	static final double OWN_REACH = 4.0;
	/**
	 * Farthest the player may be from Ceniza for a click to start her dialogue.
	 */
	static final double TALK_REACH = 6.0;
	/// The dialogue leash: how far the player may move before her dialogue closes.
	static final double TALK_LEASH = 10.0;

	/// Player id to the id of the Ceniza standing for them.
	private static final Map<UUID, UUID> STANDING = new ConcurrentHashMap<>();
	/// Cenizas dissolving away, no longer usable.
	private static final Set<UUID> LEAVING = ConcurrentHashMap.newKeySet();
	/**
	 * Guarded by the synchronized register(), so the condition is registered at most once.
	 */
	private static boolean registered;

	private CenizaHearth() {
	}

	/// Which of Ceniza's greetings opens.
	///
	/// - [PACT], not offered yet: the pact dialogue from its start.
	/// - [ASK], after she offered (`soulweaver.ceniza.offered`): the dialogue from its `ask` node.
	/// - [PLACED], the pact is sealed: nothing opens.
	public enum Talk {PACT, ASK, PLACED}

	/// Where the hearth burns.
	public static BlockPos bonfire() {
		return LasNochesSpots.CENIZA_HEARTH.pos();
	}

	/// Where Ceniza stands: [#SIDE] blocks beside the hearth, facing the arrival spot.
	public static LasNochesSpots.Spot stand() {
		LasNochesSpots.Spot side = LasNochesSpots.CENIZA_HEARTH.beside(SIDE);
		LasNochesSpots.Spot arrival = LasNochesSpots.ARRIVAL;
		return new LasNochesSpots.Spot(
				side.x(),
				side.y(),
				side.z(),
				yawToward(side.x(), side.z(), arrival.x(), arrival.z())
		);
	}

	/// The hearth's facing: toward the arrival spot, or NORTH when the nearest
	/// direction comes out vertical.
	public static Direction facing() {
		BlockPos at = bonfire();
		LasNochesSpots.Spot arrival = LasNochesSpots.ARRIVAL;
		Direction facing = Direction.getApproximateNearest((float) (arrival.x() - at.getX()), 0.0F, (float) (arrival.z() - at.getZ()));
		return facing.getAxis().isVertical() ? Direction.NORTH : facing;
	}

	/// The yaw that stands a body at `(fromX, fromZ)` facing `(toX, toZ)`, in the
	/// game's convention (south is 0, west +90): `atan2(-dx, dz)`, kept in [0, 360).
	static float yawToward(int fromX, int fromZ, int toX, int toZ) {
		// Example: from (0,0) toward (10,0), atan2(-10, 0) is -90, kept as 270 (east). Toward
		// (0,10) it gives 0 (south).
		float yaw = (float) Math.toDegrees(Math.atan2(-(toX - fromX), toZ - fromZ));
		return yaw < 0.0F ? yaw + 360.0F : yaw;
	}

	/// Whether Ceniza waits at the hearth: Las Noches is present, the player is
	/// an Arrancar and their mask is torn.
	static boolean waits(boolean present, boolean arrancar, boolean torn) {
		return present && arrancar && torn;
	}

	/// Whether the quest `questId` points the compass at the hearth.
	public static boolean pointsHere(boolean present, @Nullable String questId) {
		// A null questId never points here.
		return present && questId != null
					   && (questId.startsWith("arrancar_numeros/") || questId.startsWith("arrancar_resurreccion/"));
	}

	/// [#waits] asked of a player.
	public static boolean waitsFor(ServerPlayer player) {
		return player != null && waits(LasNochesSpots.present(),
				ArrancarArc.arrancar(player), StoryState.of(player).flag("hollow.mask.torn"));
	}

	/// Pick the greeting: the pact once, then the reprise, then nothing.
	static Talk talk(boolean pact, boolean offered) {
		// A sealed pact wins over the offered flag.
		if (pact) {
			return Talk.PLACED;
		}
		return offered ? Talk.ASK : Talk.PACT;
	}

	/// Lights the hearth's bonfire if it is not lit yet, reporting whether it burns.
	/// Nothing happens outside Hueco Mundo, while Las Noches is absent, or while the
	/// hearth's chunk is not loaded.
	public static boolean light(@Nullable ServerLevel level) {
		if (level == null || !LasNochesSpots.present() || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
			return false;
		}
		var pos = bonfire();
		// An unloaded chunk reports false. Arrival handling warms the chunk and tries again.
		if (!level.hasChunkAt(pos)) {
			return false;
		}
		final var state = level.getBlockState(pos);
		// Ours already: say so without rebuilding.
		if (state.is(net.mcreator.bleachcraft.world.bonfire.ReishiBonfires.BLOCK.get())) {
			// An existing bonfire is left as is, facing included.
			return true;
		}
		// Never light over a block that keeps a block entity.
		if (state.hasBlockEntity()) {
			BleachcraftMod.LOGGER
					.warn("[CenizaHearth] {} holds {}; the hearth is not lit over it", pos.toShortString(), state);
			return false;
		}
		// A solid block in the way is broken first, dropping its loot.
		if (!state.isAir() && !state.canBeReplaced()) {
			// Replaceable blocks such as air are simply overwritten by setBlock.
			level.destroyBlock(pos, true);
		}
		var lit = net.mcreator.bleachcraft.world.bonfire.ReishiBonfires.BLOCK.get().defaultBlockState()
										 .setValue(net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock.FACING, facing());
		// A refused setBlock reports the hearth as unlit.
		if (!level.setBlock(pos, lit, Block.UPDATE_ALL)) {
			return false;
		}
		BleachcraftMod.LOGGER.info("[CenizaHearth] The hearth lit at {} in {}", pos.toShortString(), level.dimension().identifier());
		return true;
	}

	/// The hearth as the quest compass sees it. Cross-dimension: the payload
	/// carries Hueco Mundo as its dimension.
	public static QuestWaypointPayload waypoint(@Nullable ServerPlayer player, @Nullable String questId) {
		if (player == null || !pointsHere(LasNochesSpots.present(), questId)) {
			return QuestWaypointPayload.NONE;
		}
		var pos = bonfire();
		return new QuestWaypointPayload(true,
				BleachDimensions.HUECO_MUNDO.identifier().toString(), pos.getX(), pos.getY(), pos.getZ()
		);
	}

	/// The Ceniza standing at the hearth for this player, if any: the remembered
	/// one first, else the first usable one placed for them at the stand.
	public static @Nullable MaidenEntity standing(ServerPlayer player) {
		// A player in any dimension is looked up in Hueco Mundo.
		if (player == null || !(player.level() instanceof ServerLevel here)) {
			return null;
		}
		ServerLevel level = here.getServer().getLevel(BleachDimensions.HUECO_MUNDO);
		if (level == null) {
			return null;
		}
		UUID known = STANDING.get(player.getUUID());
		if (known != null) {
			// A remembered id that is gone, dead or leaving is forgotten. The two-argument remove
			// will not erase an id that was put in its place meanwhile.
			if (level.getEntity(known) instanceof MaidenEntity maiden && usable(maiden)) {
				return maiden;
			}
			STANDING.remove(player.getUUID(), known);
		}
		// Rescanning the placed NPCs finds her again after STANDING has forgotten her, for example
		// after a logout.
		for (PlacedNpcs.Entry entry : PlacedNpcs.get(level).entries()) {
			if (!mine(entry, player) || !(level.getEntity(entry.entity()) instanceof MaidenEntity maiden) ||
					!usable(maiden)) {
				continue;
			}
			STANDING.put(player.getUUID(), maiden.getUUID());
			return maiden;
		}
		return null;
	}

	/// Alive, present and not already leaving.
	private static boolean usable(MaidenEntity maiden) {
		return maiden.isAlive() && !maiden.isRemoved() && !LEAVING.contains(maiden.getUUID());
	}

	/// Whether a placed NPC is this player's Ceniza in Hueco Mundo, within
	/// [#OWN_REACH] of her stand.
	private static boolean mine(PlacedNpcs.Entry entry, ServerPlayer player) {
		if (!StoryNpcs.CENIZA.id().equals(entry.npcId()) || !entry.ownedBy(player)
				|| !BleachDimensions.HUECO_MUNDO.identifier().toString().equals(entry.dimension())) {
			return false;
		}
		LasNochesSpots.Spot stand = stand();
		double dx = entry.x() - stand.x();
		double dz = entry.z() - stand.z();
		// Ownership area is a cylinder: 4 blocks horizontally and 4 vertically around the stand.
		return dx * dx + dz * dz <= OWN_REACH * OWN_REACH && Math.abs(entry.y() - stand.y()) <= OWN_REACH;
	}

	/// Removes every Ceniza placed at the hearth for this player, returning how many went.
	static int removeAll(ServerPlayer player, ServerLevel level) {
		// The memory is cleared first so standing() cannot hand back a Ceniza being removed.
		STANDING.remove(player.getUUID());
		int removed = 0;
		for (PlacedNpcs.Entry entry : PlacedNpcs.get(level).entries()) {
			// Only removals that StoryNpcPlacement reports done are counted.
			if (mine(entry, player) && StoryNpcPlacement.remove(level.getServer(), entry.entity())) {
				removed++;
			}
		}
		return removed;
	}

	/// Places Ceniza for a player she waits for once they come within
	/// [#APPEAR_RANGE] of her stand, and takes her away once she no longer waits.
	static void ensure(ServerPlayer player, ServerLevel level) {
		// Removal happens only while a Ceniza is remembered for this player.
		if (!waitsFor(player)) {
			if (STANDING.containsKey(player.getUUID())) {
				removeAll(player, level);
			}
			return;
		}
		// No placing while resting. The tick loop would only dissolve her again.
		if (MaidenMeeting.resting(player)) {
			return;
		}
		LasNochesSpots.Spot stand = stand();
		Vec3 at = stand.feet();
		double dx = player.getX() - at.x;
		double dz = player.getZ() - at.z;
		// Only players in this level count, and distance is horizontal only, compared squared:
		// within 64 blocks.
		if (player.level() != level || dx * dx + dz * dz > APPEAR_RANGE * APPEAR_RANGE) {
			return;
		}
		if (standing(player) != null) {
			return;
		}
		// Placing before the stand's entities load would duplicate her.
		if (!level.areEntitiesLoaded(ChunkPos.pack(stand.x() >> 4, stand.z() >> 4))) {
			return;
		}
		// Any stray Cenizas near the stand, including dissolving ones, are cleared so the player
		// ends with exactly one.
		removeAll(player, level);
		Entity placed = StoryNpcPlacement.spawn(level, StoryNpcs.CENIZA, at, stand.yaw(), player.getUUID());
		if (placed instanceof MaidenEntity maiden) {
			// Without the tag, onInteract ignores her.
			maiden.addTag(TAG);
			STANDING.put(player.getUUID(), maiden.getUUID());
			BleachcraftMod.LOGGER.info("[CenizaHearth] Ceniza waits at the hearth for {} at {}",
					player.getGameProfile().name(), maiden.blockPosition().toShortString());
			return;
		}
		BleachcraftMod.LOGGER.warn("[CenizaHearth] Ceniza could not be placed for {}", player.getGameProfile().name());
	}

	/// Dissolves Ceniza away for a resting player and removes her shortly after.
	static void stepAside(ServerPlayer player, MaidenEntity maiden) {
		// LEAVING.add is false when she is already dissolving, so the dissolve is sent once per
		// Ceniza even though the tick calls this every tick while the player rests.
		if (!(maiden.level() instanceof ServerLevel level) || !LEAVING.add(maiden.getUUID())) {
			return;
		}
		// Dropping the entry stops the tick loop from finding her again. The two-argument remove
		// leaves a newer Ceniza recorded for the player untouched.
		STANDING.remove(player.getUUID(), maiden.getUUID());
		if (player.connection != null) {
			PacketDistributor.sendToPlayer(player,
					new DeathDissolvePayload(maiden.getId(), 5, (float) maiden.getX(),
							(float) (maiden.getY() + maiden.getBbHeight()), (float) maiden.getZ(), 0.0F, 1.0F, 0.0F,
							-1, 0, maiden.getRandom().nextFloat(), level.getGameTime()));
		}
		MinecraftServer server = level.getServer();
		UUID id = maiden.getUUID();
		// Removal comes 22 ticks later, on the overworld's scheduler. She stays in LEAVING until
		// then, so usable() rejects her in the meantime.
		KendoScheduler.runLater(server.overworld(), 22, () -> {
			StoryNpcPlacement.remove(server, id);
			LEAVING.remove(id);
		});
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		// Only a placed Ceniza carrying TAG and owned by this player is handled. Any other maiden
		// falls through to normal handling.
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof MaidenEntity maiden) ||
				!maiden.placed() || !maiden.entityTags().contains(TAG) || !player.getUUID().equals(maiden.ownerId())) {
			return;
		}
		StoryState state = StoryState.of(player);
		Talk talk = talk(state.flag("soulweaver.ceniza.pact"), state.flag("soulweaver.ceniza.offered"));
		// After the pact the event is left alone, so ordinary interaction proceeds.
		if (talk == Talk.PLACED) {
			return;
		}
		// Both hands' events are cancelled, but only the main hand opens the dialogue, so one
		// click opens it once.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
		if (event.getHand() != InteractionHand.MAIN_HAND || MaidenMeeting.resting(player)) {
			return;
		}
		// Already in her dialogue: it is not reopened.
		if (Dialogues.speaker(player) == maiden) {
			return;
		}
		// Don't start the dialogue from too far.
		if (player.distanceTo(maiden) > TALK_REACH || player.connection == null) {
			return;
		}
		talkTo(player, maiden, talk);
	}

	/// Turns Ceniza toward the player and opens `arrancar_pact`; when it ends she
	/// turns back to her stand's yaw and the starter stats and Arrancar
	/// adaptations are offered.
	public static boolean talkTo(ServerPlayer player, MaidenEntity maiden, Talk talk) {
		if (talk == Talk.PLACED) {
			return false;
		}
		maiden.face(yawToward(maiden.blockPosition().getX(), maiden.blockPosition().getZ(),
				player.blockPosition().getX(), player.blockPosition().getZ()
		));
		// The stand's yaw is captured now so she can turn back to it when the dialogue ends.
		float rest = stand().yaw();
		return Dialogues.open(player, "arrancar_pact", maiden,
				Dialogues.Options.DEFAULT.leash(TALK_LEASH).startAt(talk == Talk.ASK ? "ask" : null).host(new Dialogues.Host() {
					@Override
					public void ended(ServerPlayer player, String dialogueId, Dialogues.EndReason reason) {
						// She may have been removed while the dialogue was open.
						if (maiden.isAlive()) {
							maiden.face(rest);
						}
						// Starter stats are offered however the dialogue ended.
						StarterStats.offer(player);
						// The adaptations are offered a little later, if the player is still there.
						java.util.UUID id = player.getUUID();
						net.minecraft.server.MinecraftServer server = player.level().getServer();
						net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(server.overworld(), 10,
								() -> {
									// The player is looked up again by id, since they may have
									// left or respawned within the 10 ticks.
									ServerPlayer now = server.getPlayerList().getPlayer(id);
									if (now != null && now.isAlive()) {
										net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations.offer(now);
									}
								}
						);
					}
				}));
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		// enqueueWork defers registration to the main thread after setup.
		event.enqueueWork(CenizaHearth::register);
	}

	/// Registers the [#CONDITION] dialogue condition, once.
	public static synchronized void register() {
		if (!registered) {
			registered = true;
			DialogueConditions.register(CONDITION, (player, args, c) -> LasNochesSpots.present());
		}
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// If the chunk is not loaded yet, lighting falls to the periodic tick and to arriving
		// players.
		light(event.getServer().getLevel(BleachDimensions.HUECO_MUNDO));
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Ceniza steps aside for every player who is resting.
		if (!STANDING.isEmpty()) {
			for (Map.Entry<UUID, UUID> each : STANDING.entrySet()) {
				ServerPlayer player = server.getPlayerList().getPlayer(each.getKey());
				if (player == null || !MaidenMeeting.resting(player)) {
					continue;
				}
				ServerLevel level = server.getLevel(BleachDimensions.HUECO_MUNDO);
				if (level != null && level.getEntity(each.getValue()) instanceof MaidenEntity maiden) {
					stepAside(player, maiden);
				}
			}
		}
		// Placing and lighting run once every CHECK_TICKS, on overworld game time: with 20, once a
		// second.
		if (server.overworld().getGameTime() % CHECK_TICKS != 0L || !LasNochesSpots.present()) {
			return;
		}
		ServerLevel hueco = server.getLevel(BleachDimensions.HUECO_MUNDO);
		if (hueco == null) {
			return;
		}
		light(hueco);
		for (ServerPlayer player : hueco.players()) {
			try {
				ensure(player, hueco);
			} catch (RuntimeException failure) {
				// One player's failing check must not stop the others'.
				BleachcraftMod.LOGGER
						.warn("[CenizaHearth] Ceniza's check failed for {}", player.getGameProfile().name(), failure);
			}
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && BleachDimensions.HUECO_MUNDO.equals(event.getTo())) {
			arrived(player);
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			arrived(player);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			arrived(player);
		}
	}

	private static void arrived(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
			return;
		}
		// The hearth's chunk is not loaded yet: warm it, then try lighting again.
		if (LasNochesSpots.present() && tryLight(level)) {
			net.mcreator.bleachcraft.story.quest.SitePreload
					.warm(level, bonfire()).whenCompleteAsync((loaded, failure) -> tryLight(level),
					level.getServer());
		}
	}

	/// Tries to light the hearth, logging a failure. True means the hearth's
	/// chunk is not loaded yet, so it is worth warming and trying again.
	private static boolean tryLight(ServerLevel level) {
		try {
			light(level);
			// light's own result is ignored. Only an unloaded chunk is worth a warm-and-retry.
			return !level.hasChunkAt(bonfire());
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("[CenizaHearth] Lighting the hearth failed", failure);
			return false;
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only the memory is cleared. Her placement stays, and standing() finds it again by
		// scanning.
		STANDING.remove(event.getEntity().getUUID());
	}
}
