/*
 * Decides where a hollow may set a bonfire: only in Hueco Mundo, and never where the palace check
 * is true. It records each character's latest bonfire in the player's persistent data, tagged with
 * the active character id. A per-level SavedData map records who owns each bonfire position, so
 * that setting a new fire puts out only the same character's old block, and the new fire also
 * becomes the slot respawn. It also schedules a one-time Voice tip in Hueco Mundo and retries it
 * until the player is free, with TIP_WAITING holding one pending callback per player.
 */
package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CreationReward;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.tutorial.VoiceTipPayload;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * A hollow's bonfire: only in Hueco Mundo, never inside Las Noches.
 *
 * <p>The last fire set is the only fire: setting a new one puts the old one
 * out. Ownership lives in the level; the player only points at an immutable
 * BlockPos.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowBonfire {
	/**
	 * Persistent-data key under which encode's tag for the current bonfire is stored.
	 */
	public static final String KEY = "bc_hollow_bonfire";

	/**
	 * Story flag; once it is set, both queueTip and tryTip stop without sending anything.
	 */
	public static final String TIP_FLAG = "hollow_bonfire.tip_shown";
	/**
	 * The Voice's tip lines about the hollow bonfire.
	 */
	public static final List<String> TIP_LINES = List.of(
			"bleachcraft.hollow_bonfire.tip.1",
			"bleachcraft.hollow_bonfire.tip.2",
			"bleachcraft.hollow_bonfire.tip.3");

	/**
	 * These delays go to Meditation.later. A tip waits 100, then retries every 40 until tries
	 * reaches 450, which adds up to at most 100 + 450 × 40 = 18100.
	 */
	static final int TIP_FIRST_DELAY = 100;
	static final int TIP_RETRY = 40;
	static final int TIP_MAX_TRIES = 450;
	/**
	 * Used by keepsRespawn: the respawn point must lie within 8 blocks of the bonfire block's
	 * center.
	 */
	static final double OWN_REACH = 8.0;

	/** Placement-decision outcome. */
	public enum Where {
		ALLOWED, NOT_HUECO, INSIDE_PALACE
	}

	/** A recorded origin; {@code pos} is immutable. */
	public record Target(ResourceKey<Level> dimension, BlockPos pos) {
		/**
		 * Null dimension or pos throws. Storing pos as immutable means a mutable position passed
		 * in cannot later change the record or its equality.
		 */
		public Target {
			Objects.requireNonNull(dimension, "dimension");
			pos = Objects.requireNonNull(pos, "pos").immutable();
		}
	}

	private HollowBonfire() {
	}

	// ---- Eligibility and decision --------------------------------------------

	static boolean hollowRace(@Nullable String race, @Nullable String rank, double arrancarStage) {
		return "hollow".equals(RaceStateResolver.resolveEffectiveRace(race, rank, arrancarStage));
	}

	/**
	 * The whole placement decision: outside Hueco Mundo is refused first, then
	 * the palace.
	 */
	static Where where(boolean inHuecoMundo, boolean inPalaceZone) {
		// Hueco Mundo is checked first, so a position outside it is NOT_HUECO even if the palace
		// flag is true.
		if (!inHuecoMundo)
			return Where.NOT_HUECO;
		return inPalaceZone ? Where.INSIDE_PALACE : Where.ALLOWED;
	}

	/**
	 * Translation key of the refusal message; null when placing is allowed.
	 */
	static @Nullable String refusalKey(Where where) {
		return switch (where) {
			case ALLOWED -> null;
			case NOT_HUECO -> "bleachcraft.hollow_bonfire.refuse.not_hueco";
			case INSIDE_PALACE -> "bleachcraft.hollow_bonfire.refuse.palace";
		};
	}

	/**
	 * Character holds the owning character id, or "" when the player has no active character.
	 */
	static CompoundTag encode(Target target, @Nullable UUID character) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Dim", target.dimension().identifier().toString());
		tag.putInt("X", target.pos().getX());
		tag.putInt("Y", target.pos().getY());
		tag.putInt("Z", target.pos().getZ());
		tag.putString("Character", owner(character));
		return tag;
	}

	/** Null when absent, corrupt or recorded by another character. */
	static @Nullable Target decode(@Nullable CompoundTag tag, @Nullable UUID activeCharacter) {
		// A tag without Dim counts as absent.
		if (tag == null || !tag.contains("Dim"))
			return null;
		// The tag written by one character yields null while another character is active. A null
		// active id matches only a tag whose Character is "".
		if (!tag.getStringOr("Character", "").equals(owner(activeCharacter)))
			return null;
		// A malformed dimension id yields null rather than throwing.
		Identifier id = Identifier.tryParse(tag.getStringOr("Dim", ""));
		if (id == null)
			return null;
		// Missing coordinates fall back to 0.
		return new Target(ResourceKey.create(Registries.DIMENSION, id),
				new BlockPos(tag.getIntOr("X", 0), tag.getIntOr("Y", 0), tag.getIntOr("Z", 0)));
	}

	static String owner(@Nullable UUID character) {
		return character == null ? "" : character.toString();
	}

	// ---- World glue ----------------------------------------------------------

	/** True when the player's effective race is hollow. */
	public static boolean carriesOne(@Nullable Player player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Missing player variables count as not hollow.
		return vars != null && hollowRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	public static Where where(Level level, BlockPos pos) {
		boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		// The palace flag is only computed inside Hueco Mundo. It uses the block's center (x +
		// 0.5, z + 0.5), and the result of hollowFree is passed in as that flag.
		return where(inHueco, inHueco && LasNochesCityLayout.hollowFree(pos.getX() + 0.5, pos.getZ() + 0.5));
	}

	/**
	 * Whether the player may place this bonfire here; a refused hollow is told
	 * why.
	 */
	public static boolean mayPlace(@Nullable Player player, Level level, BlockPos pos) {
		// Players who are not hollows are never restricted here.
		if (!carriesOne(player))
			return true;
		Where where = where(level, pos);
		if (where == Where.ALLOWED)
			return true;
		// Only a server player is sent the refusal. Any other player is refused silently.
		if (player instanceof ServerPlayer server)
			server.sendOverlayMessage(Component.translatable(refusalKey(where)).withStyle(ChatFormatting.GRAY));
		return false;
	}

	public static @Nullable Target get(ServerPlayer player) {
		if (player == null || !player.getPersistentData().contains(KEY))
			return null;
		// decode drops a bonfire recorded under a different character, so each character sees only
		// its own.
		return decode(player.getPersistentData().getCompoundOrEmpty(KEY), Souls.activeCharacterId(player));
	}

	/**
	 * Records a newly placed bonfire: owned in the level, the old one put out,
	 * and set as the slot respawn.
	 */
	static void placed(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// Any runtime failure is logged and swallowed. Steps that finished before the failure stay
		// done.
		try {
			UUID character = Souls.activeCharacterId(player);
			// The old target is read before KEY is overwritten below, so the previous fire can
			// still be found.
			Target before = get(player);
			Target now = new Target(level.dimension(), pos);

			// The owner is recorded first. The equality check skips putOut when the fire is set
			// again at the same spot, so the new block is not destroyed.
			Owners.get(level).set(now.pos(), owner(character));
			if (before != null && !before.equals(now))
				putOut(level.getServer(), before, owner(character));

			player.getPersistentData().put(KEY, encode(now, character));
			// The new fire becomes the slot respawn, facing the player's current yaw.
			SlotRespawn.setBonfire(player, level.dimension(), now.pos(), player.getYRot());

			player.sendOverlayMessage(
					Component.translatable("bleachcraft.hollow_bonfire.placed").withStyle(ChatFormatting.AQUA));
			BleachcraftMod.LOGGER.info("[HollowBonfire] {} set their bonfire at {} in {}{}", player.getGameProfile().name(),
					now.pos().toShortString(), now.dimension().identifier(),
					before == null ? "" : " (was " + before.pos().toShortString() + ")");
		} catch (RuntimeException e) {
			BleachcraftMod.LOGGER.warn("[HollowBonfire] Recording {}'s bonfire failed",
					player.getGameProfile().name(), e);
		}
	}

	static void putOut(MinecraftServer server, Target old, String owner) {
		ServerLevel level = server.getLevel(old.dimension());
		// An unavailable dimension or an out-of-bounds position leaves everything as it is.
		if (level == null || !level.isInWorldBounds(old.pos()))
			return;
		Owners owners = Owners.get(level);
		if (!owners.ownedBy(old.pos(), owner))
			return; // it belongs to another character
		// In this case the owner entry is also kept.
		if (ArrivalBonfire.Data.get(level).bonfires().contains(old.pos()))
			return; // an arrival bonfire is never put out
		// Loads the chunk containing the position (>> 4 turns block coordinates into chunk
		// coordinates), so the block check below sees the real block.
		level.getChunk(old.pos().getX() >> 4, old.pos().getZ() >> 4);
		if (!level.getBlockState(old.pos()).is(ReishiBonfires.BLOCK.get()))
			{
			// The block is already gone or replaced, so only the ownership record is dropped.
			owners.forget(old.pos());
			return;
		}
		// Passing false means the destroyed block drops no item.
		level.destroyBlock(old.pos(), false);
		owners.forget(old.pos());
	}

	/** The bonfire block is gone: forget its owner. */
	static void removed(ServerLevel level, BlockPos pos) {
		Owners.get(level).forget(pos);
	}

	/**
	 * True when the respawn is at the player's own bonfire in Hueco Mundo, which
	 * is also their bound slot respawn.
	 */
	public static boolean keepsRespawn(ServerPlayer player, ResourceKey<Level> dimension, Vec3 respawn) {
		// All of these must hold: the player is a hollow, the respawn is in Hueco Mundo, the
		// recorded bonfire and the slot respawn are both in that dimension at the same position,
		// and the respawn lies within OWN_REACH of the fire's center.
		if (!carriesOne(player) || !BleachDimensions.HUECO_MUNDO.equals(dimension))
			return false;
		Target own = get(player);
		SlotRespawn.Target bound = SlotRespawn.get(player);
		return own != null && bound != null
				&& own.dimension().equals(dimension) && bound.dimension().equals(dimension)
				&& own.pos().equals(bound.pos())
				&& Vec3.atCenterOf(own.pos()).closerThan(respawn, OWN_REACH);
	}

	// ---- The Voice's tip -----------------------------------------------------

	/**
	 * Queues the tip once the character is ready.
	 */
	public static void onCharacterReady(ServerPlayer player) {
		queueTip(player, TIP_FIRST_DELAY);
	}

	/** Arriving in Hueco Mundo queues the tip. */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Fires on every arrival in Hueco Mundo. The waiting set and the tip flag stop repeats.
		if (event.getEntity() instanceof ServerPlayer player
				&& BleachDimensions.HUECO_MUNDO.equals(event.getTo()))
			queueTip(player, TIP_FIRST_DELAY);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clearing the entry lets a later login queue the tip again.
		TIP_WAITING.remove(event.getEntity().getUUID());
	}

	/** One waiting callback per player. */
	private static final Set<UUID> TIP_WAITING = ConcurrentHashMap.newKeySet();

	public static void queueTip(ServerPlayer player, int delay) {
		// Returns early for non-hollows and for players who have already seen the tip.
		if (player == null || !carriesOne(player) || StoryState.of(player).flag(TIP_FLAG))
			return;
		// add returns false while a callback is already pending, so each player has at most one
		// waiting.
		if (!TIP_WAITING.add(player.getUUID()))
			return;
		// A zero or negative delay is raised to 1.
		Meditation.later(player, Math.max(1, delay), p -> tryTip(p, 0));
	}

	private static void tryTip(ServerPlayer player, int tries) {
		StoryState state = StoryState.of(player);
		boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
		// Every exit path removes the player from TIP_WAITING, so a later event can queue the tip
		// again.
		if (!carriesOne(player) || state.flag(TIP_FLAG) || !inHueco || tries >= TIP_MAX_TRIES)
			{
			TIP_WAITING.remove(player.getUUID());
			return;
		}
		if (!free(player)) {
			// The retry count is carried through the callback chain until it reaches
			// TIP_MAX_TRIES.
			Meditation.later(player, TIP_RETRY, p -> tryTip(p, tries + 1));
			return;
		}
		// The flag is set before sending, so the tip goes out only once per story state.
		state.setFlag(TIP_FLAG, true);
		TIP_WAITING.remove(player.getUUID());
		PacketDistributor.sendToPlayer(player, new VoiceTipPayload(TIP_LINES));
		BleachcraftMod.LOGGER.info("[HollowBonfire] The Voice's bonfire tip sent to {}", player.getGameProfile().name());
	}

	private static boolean free(ServerPlayer player) {
		// The player counts as free only when alive, connected, and not in character flow, the
		// tutorial, a dialogue, a maiden rest or a pending creation reward.
		return player.isAlive() && player.connection != null
				&& !CharacterFlowService.isHeld(player.getUUID())
				&& !CharacterFlowService.isOpen(player)
				&& !CharacterFlowService.inTutorial(player)
				&& !Dialogues.active(player)
				&& !MaidenMeeting.resting(player)
				&& !CreationReward.waiting(player);
	}

	// ---- Level-owned origins --------------------------------------------------

	/**
	 * Who owns each origin: every character could carry its own bonfire, and a
	 * cleanup must never touch another's.
	 */
	static final class Owners extends SavedData {
		private record Entry(BlockPos pos, String owner) {
			static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
					BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
					Codec.STRING.fieldOf("owner").forGetter(Entry::owner)).apply(i, Entry::new));
		}

		/**
		 * Saved as a list of entries under "bonfires". A missing field loads as an empty map.
		 */
		static final Codec<Owners> CODEC = Entry.CODEC.listOf()
				.optionalFieldOf("bonfires", List.of())
				.xmap(Owners::new, Owners::entries)
				.codec();

		static final SavedDataType<Owners> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", "hollow_bonfires"),
				() -> new Owners(List.of()),
				CODEC);

		/**
		 * Keys are stored immutable, so lookups with equal positions keep matching.
		 */
		private final Map<BlockPos, String> owners = new HashMap<>();

		private Owners(List<Entry> entries) {
			// If the saved list holds a position twice, the later entry wins.
			for (Entry entry : entries)
				owners.put(entry.pos().immutable(), entry.owner());
		}

		private List<Entry> entries() {
			return owners.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue())).toList();
		}

		void set(BlockPos pos, String owner) {
			// put returns the previous owner, so the data is marked dirty only when the owner
			// changes. Setting A over A is a no-op; setting B over A marks it dirty.
			if (!owner.equals(owners.put(pos.immutable(), owner)))
				setDirty();
		}

		boolean ownedBy(BlockPos pos, String owner) {
			// A position with no entry is owned by no one, including "".
			return owner.equals(owners.get(pos));
		}

		void forget(BlockPos pos) {
			// Marked dirty only when an entry was actually removed.
			if (owners.remove(pos) != null)
				setDirty();
		}

		static Owners get(ServerLevel level) {
			// Loads the level's saved map, or creates an empty one through TYPE's factory.
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}
}
