/*
 * Queues combat strikes that carve craters into the terrain of a server level and works through
 * them a little at a time on each level tick. submit builds a job from a radial profile and
 * submitShape builds one from a prepared shape; both reject bad or repeated attacks and post a
 * cancellable event first. The tick handler shares a per-level budget across queued jobs and hands
 * each job to process. process checks each block against a chain of protection rules, removes the
 * block, and records the change in a TerrainRebuildService session. A thread-local marks these
 * removals so that the drops handler can suppress item drops from them and from no other break.
 */
package net.mcreator.bleachcraft.combat.terrain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.inner.InnerWorldProtection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class CombatTerrainDestructionService {
	/**
	 * PER_IMPACT_TICK is the default number of queued entries one job may consume per tick, and
	 * PER_LEVEL_TICK is the total for all jobs in one level per tick. Skipped entries count
	 * against both limits, not only destroyed blocks.
	 */
	public static final int PER_IMPACT_TICK = 64, PER_LEVEL_TICK = 1024;

	/** Blocks in this tag are never destroyed by combat. */
	public static final TagKey<Block> IMMUNE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", "combat_destruction_immune"));
	/** Identifies one attack; a repeated id within the recent window is ignored as a duplicate. */
	public record AttackId(UUID source, String attack, long sequence) {
		/**
		 * Only the source and attack name are null-checked; any sequence value is accepted.
		 */
		public AttackId {
			Objects.requireNonNull(source);
			Objects.requireNonNull(attack);
		}
	}
	/**
	 * A null filter means no extra per-block test; restriction consults it only when it is
	 * present.
	 */
	public record Request(Entity source, AttackId id, Vec3 origin, long seed, DestructionProfile profile, BiPredicate<BlockPos, BlockState> filter) {
		public Request {
			Objects.requireNonNull(source);
			Objects.requireNonNull(id);
			Objects.requireNonNull(profile);
			// The attack id must name the same entity as source, so one entity cannot submit an
			// impact under another entity's id.
			if (origin == null || !origin.isFinite() || !source.getUUID().equals(id.source()))
				throw new IllegalArgumentException("Invalid impact attribution");
		}

		public Request(Entity source, AttackId id, Vec3 origin, long seed, DestructionProfile profile) {
			this(source, id, origin, seed, profile, null);
		}
	}
	public record Skipped(BlockPos position, String reason) {
	}
	/**
	 * A submit call returns this object immediately, and process fills it in over later ticks;
	 * complete becomes true only once finish runs.
	 */
	public static final class Result {
		private final List<BlockPos> destroyed = new ArrayList<>();
		private final List<Skipped> skipped = new ArrayList<>();
		private boolean complete;
		private int raised;
		private String status = "queued";

		public int raised() {
			return raised;
		}

		/**
		 * Returns a copy, so callers see a snapshot rather than the list process keeps appending
		 * to.
		 */
		public List<BlockPos> destroyed() {
			return List.copyOf(destroyed);
		}

		public List<Skipped> skipped() {
			return List.copyOf(skipped);
		}

		public boolean complete() {
			return complete;
		}

		public String status() {
			return status;
		}

		/**
		 * Used both for early rejections and for normal completion; status holds the reason
		 * string, for example duplicate or complete.
		 */
		private Result finish(String value) {
			status = value;
			complete = true;
			return this;
		}
	}

	/**
	 * expected is the block state seen when the strike was planned; the block is skipped as
	 * changed if its state is no longer that same instance.
	 */
	private record Candidate(BlockPos pos, BlockState expected) {
	}
	private record Job(Request request, ArrayDeque<Candidate> blocks, Result result, int breakEffectEvery, int perTick, int blockLimit, float resistanceLimit, TerrainRebuildService.Session scar, ArrayDeque<DestructionShape.Raise> raises) {
		/**
		 * Profile strikes use PER_IMPACT_TICK and take their block limit and resistance limit from
		 * the profile; they get a new rebuild session and no raised blocks.
		 */
		Job(Request request, ArrayDeque<Candidate> blocks, Result result, int breakEffectEvery) {
			this(request, blocks, result, breakEffectEvery, PER_IMPACT_TICK, request.profile().blockLimit(), request.profile().resistanceLimit(), TerrainRebuildService.session(), new ArrayDeque<>());
		}
	}
	/**
	 * Keyed by level identity; a level's entry is removed once its queue drains, when destruction
	 * is disabled, or when the level unloads.
	 */
	private static final Map<ServerLevel, ArrayDeque<Job>> QUEUES = new IdentityHashMap<>();
	/**
	 * Maps each accepted attack id to the game time it was accepted, for duplicate detection.
	 */
	private static final Map<ServerLevel, Map<AttackId, Long>> RECENT = new IdentityHashMap<>();
	/** Drop suppression must not reach unrelated natural/player block breaks. */
	private static final ThreadLocal<ServerLevel> REMOVING = new ThreadLocal<>();
	/**
	 * Only block entities of these types may be destroyed in combat; any other
	 * block entity is skipped.
	 */
	private static final Set<BlockEntityType<?>> SAFE_STORAGE = new HashSet<>(java.util.List.of(BlockEntityTypes.CHEST, BlockEntityTypes.TRAPPED_CHEST, BlockEntityTypes.BARREL, BlockEntityTypes.SHULKER_BOX, BlockEntityTypes.FURNACE, BlockEntityTypes.BLAST_FURNACE, BlockEntityTypes.SMOKER, BlockEntityTypes.HOPPER, BlockEntityTypes.DISPENSER, BlockEntityTypes.DROPPER));

	/**
	 * Opts a block entity type into combat destruction.
	 */
	public static void registerSafeStorage(BlockEntityType<?> type) {
		// Adds to the shared set that restriction checks for block entities; null is rejected.
		SAFE_STORAGE.add(Objects.requireNonNull(type));
	}

	private CombatTerrainDestructionService() {
	}

	public static Result submit(ServerLevel level, Request request) {
		// A breakEffectEvery of 1 gives every destroyed block the full break effect.
		return submit(level, request, 1);
	}

	public static Result submit(ServerLevel level, Request request, int breakEffectEvery) {
		Result result = new Result();
		if (request.source().level() != level)
			return result.finish("wrong_level");
		if (!CombatImpactConfig.destructionEnabled(level))
			return result.finish("disabled");
		if (request.source() instanceof Mob && !EventHooks.canEntityGrief(level, request.source()))
			return result.finish("mob_griefing");
		Map<AttackId, Long> recent = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
		// Drops ids older than 200 ticks before the duplicate test; at game time 1000 an entry
		// from tick 799 (age 201) is removed and one from tick 800 is kept.
		recent.values().removeIf(time -> level.getGameTime() - time > 200L);
		if (recent.containsKey(request.id()))
			return result.finish("duplicate");
		ArrayDeque<Job> queue = QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>());
		// The job is refused once the level has 96 queued jobs or 1024 remembered ids.
		if (queue.size() >= 96 || recent.size() >= 1024)
			return result.finish("capacity");
		// The id is stored before the cancel event and before planning, so a canceled or
		// no_surface strike still blocks the same id for 200 ticks.
		recent.put(request.id(), level.getGameTime());
		if (NeoForge.EVENT_BUS.post(new CombatTerrainDestructionEvent(level, request)).isCanceled()) {
			return result.finish("canceled");
		}
		ArrayList<BlockPos> columns = new ArrayList<>();
		// A radius of 2.3 rounds up to 3, so a 7 by 7 square of columns is tested against depthAt.
		int radius = (int) Math.ceil(request.profile().radius());
		for (int x = -radius; x <= radius; x++)
			for (int z = -radius; z <= radius; z++)
				if (request.profile().depthAt(x, z, request.seed()) > 0)
					columns.add(new BlockPos(x, 0, z));
		// Columns are ordered nearest first by squared distance, then by x and z, giving a fixed
		// order; (1,0) at distance 1 comes before (1,1) at distance 2. When the block limit stops
		// the job, the outer columns are the ones left undug.
		columns.sort(Comparator.comparingInt((BlockPos p) -> p.getX() * p.getX() + p.getZ() * p.getZ()).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
		ArrayDeque<Candidate> blocks = new ArrayDeque<>();
		BlockPos center = BlockPos.containing(request.origin());
		for (BlockPos offset : columns) {
			// Looks for ground from 3 blocks above to 6 blocks below the origin's height in each
			// column; columns with no ground found are dropped.
			BlockPos surface = surface(level, center.offset(offset.getX(), 0, offset.getZ()), 3, 6);
			if (surface == null)
				continue;
			int depth = request.profile().depthAt(offset.getX(), offset.getZ(), request.seed());
			// Candidates run from the surface block downward, so depth 3 takes the surface and the
			// two blocks under it.
			for (int y = 0; y < depth; y++) {
				BlockPos pos = surface.below(y);
				blocks.add(new Candidate(pos, level.getBlockState(pos)));
			}
		}
		if (blocks.isEmpty())
			return result.finish("no_surface");
		// breakEffectEvery is clamped to at least 1, so the modulo in process never divides by
		// zero.
		queue.addLast(new Job(request, blocks, result, Math.max(1, breakEffectEvery)));
		return result;
	}

	/**
	 * Carves a prepared shape instead of a profile around an origin. At most
	 * 2048 blocks are taken per strike.
	 */
	public static Result submitShape(ServerLevel level, Entity source, AttackId id, long seed, DestructionShape shape, int perTick, int breakEffectEvery) {
		// Unlike submit, this method stores the id only after the plan yields at least one block.
		// If the id's source does not match the entity, building the Request throws rather than
		// returning a status.
		Result result = new Result();
		if (source.level() != level)
			return result.finish("wrong_level");
		if (!CombatImpactConfig.destructionEnabled(level))
			return result.finish("disabled");
		if (source instanceof Mob && !EventHooks.canEntityGrief(level, source))
			return result.finish("mob_griefing");
		Vec3 origin = shape.origin();
		if (origin == null || !origin.isFinite())
			return result.finish("bad_origin");
		Map<AttackId, Long> recent = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
		recent.values().removeIf(time -> level.getGameTime() - time > 200L);
		if (recent.containsKey(id))
			return result.finish("duplicate");
		ArrayDeque<Job> queue = QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>());
		if (queue.size() >= 96 || recent.size() >= 1024)
			return result.finish("capacity");
		ArrayDeque<Candidate> blocks = new ArrayDeque<>();
		// Planned positions that are unloaded, air, or holding fluid are dropped here rather than
		// reported as skipped.
		for (BlockPos pos : shape.plan(level, seed)) {
			if (!level.hasChunkAt(pos))
				continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir() || !state.getFluidState().isEmpty())
				continue;
			blocks.add(new Candidate(pos, state));
		}
		if (blocks.isEmpty())
			return result.finish("no_surface");
		recent.put(id, level.getGameTime());
		// The fixed profile only carries attribution for the event and the job; the job's limits
		// come from the arguments passed below.
		Request request = new Request(source, id, origin, seed, DestructionProfile.BAWA_DIVE);
		if (NeoForge.EVENT_BUS.post(new CombatTerrainDestructionEvent(level, request)).isCanceled())
			return result.finish("canceled");
		// Shape jobs use a 2048 block cap and the debris resistance limit. perTick is clamped to
		// at least 1, and raised blocks are capped by lipBudget against the number of blocks dug.
		queue.addLast(new Job(request, blocks, result, Math.max(1, breakEffectEvery), Math.max(1, perTick), 2048, DEBRIS_RESISTANCE_LIMIT, TerrainRebuildService.session(), new ArrayDeque<>(lipBudget(shape.raise(level, seed), blocks.size()))));
		return result;
	}

	public static BlockPos surface(ServerLevel level, BlockPos center, int up, int down) {
		// Scans from the top down and returns the first solid block whose block above has no
		// collision shape. With up 3 and down 6 it tests ten heights, skipping those outside the
		// world, outside the border, or unloaded.
		for (int y = up; y >= -down; y--) {
			BlockPos pos = center.above(y);
			if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos))
				continue;
			BlockState state = level.getBlockState(pos);
			// A fluid met before solid ground returns null, so ground under water or lava is not
			// dug.
			if (!state.getFluidState().isEmpty())
				return null;
			if (!state.getCollisionShape(level, pos).isEmpty() && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty())
				return pos;
		}
		return null;
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		ArrayDeque<Job> queue = QUEUES.get(level);
		if (queue == null)
			return;
		if (!CombatImpactConfig.destructionEnabled(level)) {
			// If destruction was turned off while jobs were queued, every job is finished as
			// disabled and the queue is dropped.
			queue.forEach(job -> cancel(job, "disabled"));
			QUEUES.remove(level);
			return;
		}
		int budget = PER_LEVEL_TICK, jobs = queue.size();
		// Each job is served at most once per tick because jobs counts down from the queue's
		// starting size. Unfinished jobs rejoin the back of the queue, so with twenty 64-entry
		// jobs, sixteen use the 1024 budget and the other four go first on the next tick.
		while (budget > 0 && jobs-- > 0 && !queue.isEmpty()) {
			Job job = queue.removeFirst();
			int used = process(level, job, Math.min(job.perTick(), budget));
			budget -= used;
			if (!job.result().complete())
				queue.addLast(job);
		}
		if (queue.isEmpty())
			QUEUES.remove(level);
	}

	/**
	 * Returns how many candidates and raises were consumed, counting skipped ones, so tick can
	 * charge them against the shared budget.
	 */
	private static int process(ServerLevel level, Job job, int budget) {
		int used = 0;
		while (used < budget && !job.blocks().isEmpty() && job.result().destroyed.size() < job.blockLimit()) {
			Candidate candidate = job.blocks().removeFirst();
			used++;
			String reason = restriction(level, job, candidate);
			if (reason == null && !CombatImpactConfig.destructionEnabled(level))
				reason = "disabled";
			if (reason == null && level.getBlockState(candidate.pos()) != candidate.expected())
				reason = "changed";
			if (reason != null) {
				job.result().skipped.add(new Skipped(candidate.pos(), reason));
				continue;
			}
			// Drops are requested only when the block has a block entity; plain terrain is removed
			// without items.
			boolean storage = level.getBlockEntity(candidate.pos()) != null;
			// The previous marker is saved and restored in finally, so a nested removal does not
			// clear an outer one.
			ServerLevel previous = REMOVING.get();
			try {
				REMOVING.set(level);
				// With breakEffectEvery 4, the full break effect plays when the destroyed count is
				// 0, 4, 8 and so on, and the other blocks are removed quietly.
				boolean effect = job.breakEffectEvery() <= 1 || job.result().destroyed.size() % job.breakEffectEvery() == 0;
				// Neighbours are captured before removal so that recordFallen can compare them
				// with their state after removal.
				BlockState[] around = TerrainRebuildService.neighbours(level, candidate.pos());
				boolean removed = effect ? level.destroyBlock(candidate.pos(), storage, job.request().source()) : destroyQuietly(level, candidate.pos(), storage, job.request().source());
				if (removed) {
					job.result().destroyed.add(candidate.pos());
					TerrainRebuildService.record(level, job.scar(), candidate.pos(), candidate.expected(), level.getBlockState(candidate.pos()));
					TerrainRebuildService.recordFallen(level, job.scar(), candidate.pos(), around);
					TerrainRebuildService.watchSoil(level, job.scar(), candidate.pos().below());
				} else
					job.result().skipped.add(new Skipped(candidate.pos(), "removal_failed"));
			} finally {
				if (previous == null)
					REMOVING.remove();
				else
					REMOVING.set(previous);
			}
		}
		/*
		 * Raised blocks are placed only after every candidate has been dug.
		 */
		if (job.blocks().isEmpty())
			while (used < budget && !job.raises().isEmpty()) {
				DestructionShape.Raise raise = job.raises().removeFirst();
				used++;
				// raised counts only placements that raiseAsCrater accepted.
				if (raiseAsCrater(level, job.request().source(), raise.pos(), raise.state(), job.scar()))
					job.result().raised++;
			}
		// A job finishes when digging and raising are both done, or as soon as its block limit is
		// reached. Any blocks still queued are reported as block_limit and pending raises are
		// discarded.
		if ((job.blocks().isEmpty() && job.raises().isEmpty()) || job.result().destroyed.size() >= job.blockLimit()) {
			while (!job.blocks().isEmpty())
				job.result().skipped.add(new Skipped(job.blocks().removeFirst().pos(), "block_limit"));
			job.raises().clear();
			job.result().finish("complete");
			// The audit log is enabled by a JVM system property, not by level config.
			if (Boolean.getBoolean("bleachcraft.combatAudit"))
				BleachcraftMod.LOGGER.info("Combat crater id={} destroyed={} skipped={}", job.request().id(), job.result().destroyed.size(), job.result().skipped.size());
		}
		return used;
	}

	/**
	 * Removes the block without the break effect, leaving any fluid it held in
	 * its place.
	 */
	private static boolean destroyQuietly(ServerLevel level, BlockPos pos, boolean drop, Entity source) {
		// Air is reported as not removed, so the caller records removal_failed.
		BlockState state = level.getBlockState(pos);
		if (state.isAir())
			return false;
		// The block is replaced by the block form of its fluid, which is air when there is none,
		// so waterlogged blocks leave their water behind.
		FluidState fluid = level.getFluidState(pos);
		if (drop) {
			BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
			Block.dropResources(state, level, pos, blockEntity, source, ItemStack.EMPTY);
		}
		// Flag 3 sends block updates and notifies clients, and 512 is the recursion limit for
		// neighbour updates.
		boolean removed = level.setBlock(pos, fluid.createLegacyBlock(), 3, 512);
		if (removed)
			level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(source, state));
		return removed;
	}

	private static String restriction(ServerLevel level, Job job, Candidate candidate) {
		// The per-request filter runs before the shared rules and reports filtered when it rejects
		// a block.
		if (job.request().filter() != null && !job.request().filter().test(candidate.pos(), candidate.expected()))
			return "filtered";
		return restriction(level, job.request().source(), candidate.pos(), candidate.expected(), job.resistanceLimit());
	}

	/** Biome whose terrain is never destroyed by combat. */
	static final ResourceKey<net.minecraft.world.level.biome.Biome> MENOS_FOREST = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "menos_forest_caverns"));

	/**
	 * True for loaded positions in Hueco Mundo that lie in the Menos forest, or
	 * whose neighbour four blocks away along any axis does.
	 */
	public static boolean indestructibleBiome(ServerLevel level, BlockPos pos) {
		// Applies only in the Hueco Mundo dimension; positions in unloaded chunks return false.
		if (!level.hasChunkAt(pos) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension()))
			return false;
		if (level.getBiome(pos).is(MENOS_FOREST))
			return true;
		// Checking the six positions four blocks away in each direction gives the forest a margin,
		// and neighbours in unloaded chunks are ignored.
		for (var side : net.minecraft.core.Direction.values()) {
			BlockPos near = pos.relative(side, 4);
			if (level.hasChunkAt(near) && level.getBiome(near).is(MENOS_FOREST))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first failing reason, or null if the block may go. Location and state checks
	 * come before the checks that post cancellable events, so those events fire only for blocks
	 * that could otherwise be destroyed.
	 */
	private static String restriction(ServerLevel level, Entity source, BlockPos pos, BlockState expected, float resistanceLimit) {
		if (!CombatImpactConfig.destructionEnabled(level))
			return "disabled";
		if (InnerWorldProtection.isProtected(level, pos))
			return "inner_world";
		if (BattleArenaSites.isProtected(level, pos))
			return "battle_arena";
		if (indestructibleBiome(level, pos))
			return "menos_forest";
		if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos))
			return "border";
		if (!level.hasChunkAt(pos))
			return "unloaded";
		BlockState state = level.getBlockState(pos);
		if (state != expected)
			return "changed";
		if (state.isAir() || !state.getFluidState().isEmpty())
			return "air_or_fluid";
		// Immune means the block is tagged immune, cannot be broken (negative destroy speed), or
		// has explosion resistance above the caller's limit.
		if (state.is(IMMUNE) || state.getDestroySpeed(level, pos) < 0F || state.getBlock().getExplosionResistance() > resistanceLimit)
			return "immune";
		String rebuild = TerrainRebuildService.rebuildRestriction(level, pos, state);
		if (rebuild != null)
			return rebuild;
		if (!state.canEntityDestroy(level, pos, source))
			return "protected";
		if (source instanceof LivingEntity living && NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(living, pos, state)).isCanceled())
			return "protected";
		BlockEntity storage = level.getBlockEntity(pos);
		// Any block entity whose type is not in SAFE_STORAGE blocks destruction.
		if (storage != null && !SAFE_STORAGE.contains(storage.getType()))
			return "unsupported_storage";
		if (source instanceof Mob && !EventHooks.canEntityGrief(level, source))
			return "mob_griefing";
		// A player source must still be present in this level and allowed to build and interact
		// here, and the break event posted for that player must not be canceled.
		if (source instanceof ServerPlayer player) {
			if (player.isRemoved() || player.level() != level || !player.mayBuild() || !level.mayInteract(player, pos) || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer()))
				return "player_restriction";
			if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled())
				return "protected";
		}
		return null;
	}

	/**
	 * The restriction check the carver applies, with a caller-chosen resistance
	 * limit.
	 */
	public static String craterRestriction(ServerLevel level, Entity source, BlockPos pos, BlockState expected, float resistanceLimit) {
		// Unlike the internal overload, this one rejects a null source.
		return restriction(level, Objects.requireNonNull(source), pos, expected, resistanceLimit);
	}

	/** Ground torn up by a strike disappears as a crater rather than an item. */
	public static boolean removeAsCrater(ServerLevel level, BlockPos pos, Entity source, boolean effect) {
		// Records into no session, since scar is passed as null.
		return removeAsCrater(level, pos, source, effect, null);
	}

	/**
	 * Runs none of the restriction checks; it removes the block, then records the removal, any
	 * fallen neighbours, and the soil below, as process does.
	 */
	public static boolean removeAsCrater(ServerLevel level, BlockPos pos, Entity source, boolean effect, TerrainRebuildService.Session scar) {
		boolean storage = level.getBlockEntity(pos) != null;
		BlockState before = level.getBlockState(pos);
		BlockState[] around = TerrainRebuildService.neighbours(level, pos);
		ServerLevel previous = REMOVING.get();
		try {
			REMOVING.set(level);
			boolean removed = effect ? level.destroyBlock(pos, storage, source) : destroyQuietly(level, pos, storage, source);
			if (removed) {
				TerrainRebuildService.record(level, scar, pos, before, level.getBlockState(pos));
				TerrainRebuildService.recordFallen(level, scar, pos, around);
				TerrainRebuildService.watchSoil(level, scar, pos.below());
			}
			return removed;
		} finally {
			if (previous == null)
				REMOVING.remove();
			else
				REMOVING.set(previous);
		}
	}

	/**
	 * Caps the raised blocks at a quarter of the blocks dug.
	 */
	private static List<DestructionShape.Raise> lipBudget(List<DestructionShape.Raise> raises, int dug) {
		// A strike that dug 10 blocks keeps at most 2 raises, the first two in the list; the
		// result is a view of the caller's list.
		int max = dug / 4;
		return raises.size() <= max ? raises : raises.subList(0, max);
	}

	/**
	 * Places a raised block. Refuses anywhere the cut itself could not have gone,
	 * and only takes the place of air or replaceable blocks.
	 */
	public static boolean raiseAsCrater(ServerLevel level, Entity source, BlockPos pos, BlockState state, TerrainRebuildService.Session scar) {
		// Repeats the location and permission checks from restriction but not the resistance, tag,
		// or block-entity checks, since the target must be air or replaceable.
		if (!CombatImpactConfig.destructionEnabled(level))
			return false;
		if (InnerWorldProtection.isProtected(level, pos))
			return false;
		if (BattleArenaSites.isProtected(level, pos))
			return false;
		if (indestructibleBiome(level, pos))
			return false;
		if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos))
			return false;
		BlockState existing = level.getBlockState(pos);
		if (!(existing.isAir() || existing.canBeReplaced()))
			return false;
		if (!existing.getFluidState().isEmpty() || level.getBlockEntity(pos) != null)
			return false;
		/*
		 * Two-tall blocks are left alone so their other half is not stranded.
		 */
		if (existing.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
			return false;
		/*
		 * Only place on a floor with a collision shape.
		 */
		if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty())
			return false;
		// Refuses to place a block where a living entity overlaps the block space.
		if (!level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(pos)).isEmpty())
			return false;
		if (source instanceof Mob && !EventHooks.canEntityGrief(level, source))
			return false;
		if (source instanceof ServerPlayer player && (player.isRemoved() || player.level() != level || !player.mayBuild() || !level.mayInteract(player, pos) || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())))
			return false;
		// The snapshot is taken before placement so a canceled place event can restore the
		// original block.
		final BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		// The soil below is watched before placement, so it is registered even if placement is
		// then refused or canceled.
		TerrainRebuildService.watchSoil(level, scar, pos.below());
		if (!level.setBlock(pos, state, 3))
			return false;
		// A true return means the place event was canceled; the snapshot is restored with the
		// known-shape flag added, and nothing is recorded.
		if (EventHooks.onBlockPlace(source, snapshot, net.minecraft.core.Direction.UP)) {
			snapshot.restore(snapshot.getFlags() | Block.UPDATE_KNOWN_SHAPE);
			return false;
		}
		TerrainRebuildService.record(level, scar, pos, existing, state);
		return true;
	}

	/**
	 * Highest explosion resistance a block may have to be taken as debris.
	 */
	public static final float DEBRIS_RESISTANCE_LIMIT = 30F;

	/**
	 * Same checks as the carver, with the resistance limit fixed at DEBRIS_RESISTANCE_LIMIT.
	 */
	public static String debrisRestriction(ServerLevel level, Entity source, BlockPos pos, BlockState expected) {
		return restriction(level, Objects.requireNonNull(source), pos, expected, DEBRIS_RESISTANCE_LIMIT);
	}

	/**
	 * Runs the full debris check before removal. It always removes without drops and records into
	 * no session, without watching the soil below.
	 */
	public static boolean takeAsDebris(ServerLevel level, Entity source, BlockPos pos, BlockState expected) {
		if (debrisRestriction(level, source, pos, expected) != null)
			return false;
		BlockState[] around = TerrainRebuildService.neighbours(level, pos);
		ServerLevel previous = REMOVING.get();
		try {
			REMOVING.set(level);
			boolean removed = level.destroyBlock(pos, false, source);
			if (removed) {
				TerrainRebuildService.record(level, null, pos, expected, level.getBlockState(pos));
				TerrainRebuildService.recordFallen(level, null, pos, around);
			}
			return removed;
		} finally {
			if (previous == null)
				REMOVING.remove();
			else
				REMOVING.set(previous);
		}
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			ArrayDeque<Job> queue = QUEUES.remove(level);
			if (queue != null)
				queue.forEach(job -> cancel(job, "unloaded"));
			RECENT.remove(level);
		}
	}

	/**
	 * Remaining candidates are reported with the cancel reason; pending raises are left in place
	 * but never run, because the job is no longer queued.
	 */
	private static void cancel(Job job, String reason) {
		while (!job.blocks().isEmpty())
			job.result().skipped.add(new Skipped(job.blocks().removeFirst().pos(), reason));
		job.result().finish(reason);
	}

	@SubscribeEvent
	public static void drops(BlockDropsEvent event) {
		if (REMOVING.get() == event.getLevel() && event.getBlockEntity() == null)
			event.setCanceled(true);
	}
}
