/*
 * Queues frost and snow writes for each Hyorinmaru move and applies them a few blocks at a time on
 * each server level tick. Each public move method builds a shape (disc, fan, cross or path) and
 * sometimes a crater, then hands them to frost. frost grounds the origin, posts a cancellable
 * destruction event and queues a Job of columns in a per-level deque. On each tick, jobs are
 * served round-robin under a per-level budget. A job can wait for its crater to finish, then moves
 * a front outward, scanning each column down to freeze water or to ice or snow the first solid
 * surface. Every write is recorded in the job's own rebuild session.
 */
package net.mcreator.bleachcraft.ability.hyorinmaru;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.HyorinMovesMotion;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionEvent;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** All Hyorinmaru terrain writes go through this one bounded queue. Every frozen surface keeps its
 * attack identity and restores through the existing combat rebuild service. */
@EventBusSubscriber(modid = "bleachcraft")
public final class HyorinmaruTerrain {
	/**
	 * Cap on the ops one job may spend in a turn; an op is one scanned column plus one for each
	 * block it writes.
	 */
	public static final int PER_JOB_TICK = 64;
	/**
	 * Shared ops budget for all jobs of one level in one tick; with 64 per job, at most three jobs
	 * get a full turn each tick.
	 */
	public static final int PER_LEVEL_TICK = 192;
	/**
	 * When a level already holds this many jobs, frost drops the new request without posting an
	 * event.
	 */
	public static final int MAX_JOBS = 48;
	/**
	 * A column is scanned from floor(refY)+3 down to floor(refY)-7, eleven cells. GATE_WAIT is how
	 * many ticks a gated job waits for its crater before it starts anyway.
	 */
	private static final int SCAN_UP = 3, SCAN_DOWN = 7, GATE_WAIT = 100;
	/**
	 * Resistance limit used both in the queued request's profile and in every craterRestriction
	 * check before a block is changed.
	 */
	private static final float RESISTANCE = DestructionProfile.BAWA_DIVE.resistanceLimit();
	/**
	 * Keyed on the level instance itself. An entry is removed when its queue empties, when
	 * destruction is turned off or when the level unloads.
	 */
	private static final Map<ServerLevel, ArrayDeque<Job>> JOBS = new IdentityHashMap<>();
	/** Frost reach and intensity scales used for Shikai. */
	static final double SHIKAI_FROST_REACH = 0.65D, SHIKAI_FROST_INTENSITY = 0.70D;
	private static final int SHINKU_WINDOWS = 6;

	private HyorinmaruTerrain() {
	}

	/**
	 * The crater and both frost jobs share castTick; the disc (index 1) and the origin-to-point
	 * track (index 2, attack index 102) are both gated on the crater, so they wait for it for up
	 * to GATE_WAIT ticks.
	 */
	public static void dragonImpact(ServerLevel level, ServerPlayer caster, long castTick, Vec3 origin, Vec3 point) {
		// With no caster there is no crater, and frost returns early anyway.
		CombatTerrainDestructionService.Result crater = caster == null ? null
				: MoveDestruction.impact(level, caster, "hyorinmaru_dragon", castTick * 64L, point, 4D, 2);
		frost(level, caster, castTick, 1, point, HyorinmaruTerrainMath.disc(5.2D),
				0.595D, 3, crater, 0D, 0D, null);
		track(level, caster, castTick, 2, origin, point, 0.9750000000000001D,
				0.315D, crater);
	}

	public static void shihaiWave(ServerLevel level, ServerPlayer caster, long castTick, Vec3 origin, float yaw) {
		// p scales by 1/16: the fan runs from 1.5 blocks (24/16) to 26.25 blocks (420/16) ahead.
		double p = 0.0625D, start = 24D * p, end = 420D * p;
		// Widths come from SHIHAI_WIDTH as a linear function of distance, taken at 24 and 420,
		// then scaled by 1/16 and 0.65.
		double w0 = (HyorinMovesMotion.SHIHAI_WIDTH[0] + HyorinMovesMotion.SHIHAI_WIDTH[1] * 24D) * p * 0.65D;
		double w1 = (HyorinMovesMotion.SHIHAI_WIDTH[0] + HyorinMovesMotion.SHIHAI_WIDTH[1] * 420D) * p * 0.65D;
		Vec3 f = facing(yaw);
		// Front speed 15/16 = 0.9375 per tick. Passing the far end makes the ground height ramp
		// along the slope toward it.
		frost(level, caster, castTick, 0, origin, HyorinmaruTerrainMath.fan(f.x, f.z, start, end - start, w0, w1),
				0.42D, 2, null, 15D * p, 0D, origin.add(f.scale(end)));
	}

	public static void ryusenka(ServerLevel level, ServerPlayer caster, long castTick, Vec3 origin, Vec3 stop, Vec3 point) {
		// Neither job is gated, so both are released on their first turn.
		frost(level, caster, castTick, 1, point, HyorinmaruTerrainMath.disc(2.9250000000000003D), 0.385D, 2, null, 0D, 0D, null);
		track(level, caster, castTick, 2, origin, stop, 0.65D, 0.21D, null);
	}

	public static void hyoheki(ServerLevel level, ServerPlayer caster, long castTick, Vec3 origin, float yaw) {
		double p = 0.0625D, w = 40D;
		// w*w/170 = 1600/170 ≈ 9.41 is subtracted from the negated centre depth, and the result is
		// scaled by 1/16 along the facing.
		double z = -HyorinMovesMotion.HYOHEKI_CENTRE[2] - w * w / 170D;
		// side is the facing turned 90 degrees in the horizontal plane, so left and right lie 2.5
		// blocks (40/16) either side of the wall's centre.
		Vec3 f = facing(yaw), side = new Vec3(-f.z, 0D, f.x);
		Vec3 left = origin.add(f.scale(z * p)).add(side.scale(-w * p));
		Vec3 right = origin.add(f.scale(z * p)).add(side.scale(w * p));
		// Index 0 gives attack index 100.
		track(level, caster, castTick, 0, left, right, 1.04D, 0.35D, null);
	}

	/**
	 * Called once per tick with t, but it writes only when t equals 7. The fan starts 5 blocks
	 * (80/16) ahead, reaches 24 blocks (384/16) and spreads at 1.25 blocks per tick (20/16).
	 */
	public static void kooriNoHa(ServerLevel level, ServerPlayer caster, long castTick, int t, Vec3 origin, float yaw) {
		double p = 0.0625D;
		int slash = (int) Math.ceil(7D);
		Vec3 f = facing(yaw), from = origin.add(f.scale(80D * p));
		if (t == slash) {
			double span = Math.sin(Math.toRadians(62D));
			frost(level, caster, castTick, 0, from, HyorinmaruTerrainMath.fan(f.x, f.z, 0D, 384D * p, 56D * span * p * 0.65D, 104D * span * p * 0.65D),
					0.35D, 2, null, 20D * p, 0D, from.add(f.scale(384D * p)));
		}
	}

	public static void tensoFreeze(ServerLevel level, ServerPlayer caster, long castTick, Vec3 origin) {
		// A full disc of radius 10 with a front speed of 1 block per tick, with no gate and no far
		// end.
		frost(level, caster, castTick, 0, origin, HyorinmaruTerrainMath.disc(10D), 0.7D, 3, null, 1D, 0D, null);
	}

	public static void shinkuBeam(ServerLevel level, ServerPlayer caster, long castTick, int streamed,
			Vec3 muzzle, Vec3 dir, double reach) {
		int last = 55;
		// Streams outside 5..55 and calls without a caster do nothing.
		if (streamed < 5 || streamed > last || caster == null) return;
		// The beam's hole is carved progressively as the stream advances.
		CombatTerrainDestructionService.Result hole = MoveDestruction.beamHold(level, caster, "hyorinmaru_shinku",
				castTick * 64L, (streamed - 5) / (double) (last - 5), muzzle, dir,
				reach + 0.5D, 1.0D, 2.5D, 2.5D);
		// Frost is queued only at streamed 5, 15, 25, 35, 45 and 55; index = streamed/10 gives
		// 0..5, so the attack indices are 1, 3, 5, 7, 9 and 11.
		if (streamed % 10 != 5) return;
		int index = streamed / 10;
		Vec3 end = muzzle.add(dir.scale(reach));
		double ground = HyorinGround.height(level, end.x, end.y + 0.5D, end.z);
		// Skipped when the beam end is more than 2 blocks above the ground found under it, for
		// example a beam ending in mid-air.
		if (end.y - ground > 2D) return;
		frost(level, caster, castTick, index * 2 + 1, new Vec3(end.x, ground, end.z),
				HyorinmaruTerrainMath.disc(3.5D),
				0.8D, 3, hole, 0D, 0D, null);
	}

	public static void hyakkasoTower(ServerLevel level, ServerPlayer caster, long castTick, Vec3 point) {
		// Crater radius 5, depth 3, at the ground under point; it is null if no ground is found.
		CombatTerrainDestructionService.Result crater = crater(level, caster, "hyakkaso", castTick, 0, point, 5.0D, 3);
		// A disc of radius 10 gated on the crater, with a front speed of 1.5.
		frost(level, caster, castTick, 1, point, HyorinmaruTerrainMath.disc(10D), 1.0D, 4, crater, 1.5D, 0D, null);
	}

	public static void jujika(ServerLevel level, ServerPlayer caster, long castTick, Vec3 point, float yaw) {
		Vec3 f = facing(yaw);
		CombatTerrainDestructionService.Result crater = crater(level, caster, "jujika", castTick, 0, point, 4.5D, 3);
		// The cross is aligned with the caster's facing.
		frost(level, caster, castTick, 1, point, HyorinmaruTerrainMath.cross(f.x, f.z, 10D, 1.6D, 5.0D),
				0.95D, 4, crater, 0D, 0D, null);
	}

	public static void zanhyoBreak(ServerLevel level, ServerPlayer caster, long castTick, Vec3 at) {
		frost(level, caster, castTick, 1, at, HyorinmaruTerrainMath.disc(5.0D), 0.6D, 2, null, 0D, 0D, null);
	}

	public static void meleeFreeze(ServerLevel level, ServerPlayer caster, LivingEntity target) {
		// The current game time stands in for the cast tick, and the low 16 bits of the target's
		// id give the index, so hits on different targets in the same tick get different attack
		// ids and seeds.
		frost(level, caster, level.getGameTime(), target.getId() & 0xFFFF, target.position(), HyorinmaruTerrainMath.disc(1.3D), 0.315D, 1, null, 0D, 0D, null);
	}

	private static Vec3 facing(float yaw) {
		// Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0D, Math.cos(r));
	}

	private static double ground(ServerLevel level, Vec3 at) {
		double y = HyorinGround.height(level, at.x, at.y + 0.5D, at.z);
		// A height 32 or more blocks below the probe (at.y + 0.5) counts as no ground. For
		// example, at.y 64 makes the probe 64.5, so any result at or below 32.5 yields NaN.
		return y <= at.y + 0.5D - 32D + 1.0E-6D ? Double.NaN : y;
	}

	private static CombatTerrainDestructionService.Result crater(ServerLevel level, ServerPlayer caster, String move, long castTick, int index, Vec3 at, double radius, int depth) {
		double y = ground(level, at);
		// The id seed is castTick*64 plus index, which keeps this crater apart from others of the
		// same cast.
		return caster == null || Double.isNaN(y) ? null : MoveDestruction.crater(level, caster, "hyorinmaru_" + move, castTick * 64L + index, new Vec3(at.x, y, at.z), radius, depth);
	}

	private static void track(ServerLevel level, ServerPlayer caster, long castTick, int index, Vec3 from, Vec3 to, double halfWidth, double intensity, CombatTerrainDestructionService.Result gate) {
		// The 100 offset keeps track attack indices apart from the small indices used by area
		// frosts. The path is relative to from, and to becomes the far end for height
		// interpolation.
		frost(level, caster, castTick, 100 + index, from, HyorinmaruTerrainMath.path(to.x - from.x, to.z - from.z, halfWidth), intensity, 2, gate, 0D, 0D, to);
	}

	private static void frost(ServerLevel level, ServerPlayer caster, long castTick, int index, Vec3 at,
			HyorinmaruTerrainMath.Shape shape, double intensity, int waterDepth,
			CombatTerrainDestructionService.Result gate, double speed, double front0, Vec3 far) {
		if (caster == null || caster.level() != level || !CombatImpactConfig.destructionEnabled(level)) return;
		double y0 = ground(level, at);
		// With no ground found, the raw y of at is used as the reference height.
		if (Double.isNaN(y0)) y0 = at.y;
		double y1 = y0;
		if (far != null) {
			// Sample the ground at the far end so the trail follows sloped terrain.
			double y = ground(level, new Vec3(far.x, Math.max(far.y, at.y), far.z));
			y1 = Double.isNaN(y) ? y0 : y;
		}
		ArrayDeque<Job> queue = JOBS.computeIfAbsent(level, ignored -> new ArrayDeque<>());
		// Checked before the event is posted, so a full queue drops the request silently.
		if (queue.size() >= MAX_JOBS) return;
		// The seed comes from the caster's UUID, the cast tick and 1000+index, so each job of a
		// cast gets its own pattern.
		long seed = HyorinmaruTerrainMath.seed(caster.getUUID().getLeastSignificantBits(), castTick, 1000 + index);
		Vec3 origin = new Vec3(at.x, y0, at.z);
		CombatTerrainDestructionService.Request request = new CombatTerrainDestructionService.Request(caster,
				new CombatTerrainDestructionService.AttackId(caster.getUUID(), "hyorinmaru_frost_" + index, castTick),
				origin, seed, new DestructionProfile(Math.min(10D, Math.max(0.5D, shape.bound())), 1, 640, RESISTANCE));
		// A cancelled event means nothing is queued.
		if (NeoForge.EVENT_BUS.post(new CombatTerrainDestructionEvent(level, request)).isCanceled()) return;
		int ox = (int) Math.floor(at.x), oz = (int) Math.floor(at.z);
		// Column offsets are relative to the floored block (ox, oz); passing the fractional part
		// keeps the shape centred on the exact point.
		List<HyorinmaruTerrainMath.Column> columns = HyorinmaruTerrainMath.columns(shape, at.x - ox, at.z - oz);
		if (columns.isEmpty()) return;
		queue.addLast(new Job(caster, seed, intensity, waterDepth, ox, oz, y0, y1,
				columns.toArray(HyorinmaruTerrainMath.Column[]::new), level.getGameTime(), speed, front0, gate));
	}

	/**
	 * Holds one queued frost. next is a cursor into columns, in array order, and process stops at
	 * the first column whose key is past the front.
	 */
	private static final class Job {
		final ServerPlayer source;
		final long seed, startTick;
		final double intensity, y0, y1, speed, front0;
		final int waterDepth, ox, oz;
		final HyorinmaruTerrainMath.Column[] columns;
		final CombatTerrainDestructionService.Result gate;
		/**
		 * Each job gets its own rebuild session, and all of its writes are recorded there.
		 */
		final TerrainRebuildService.Session scar = TerrainRebuildService.session();
		int next;
		/**
		 * Stays -1 while the job is waiting on its gate; after that it holds the release tick that
		 * the front is measured from.
		 */
		long released = -1L;
		Job(ServerPlayer source, long seed, double intensity, int waterDepth, int ox, int oz, double y0, double y1,
				HyorinmaruTerrainMath.Column[] columns, long startTick, double speed, double front0,
				CombatTerrainDestructionService.Result gate) {
			this.source = source;
			this.seed = seed;
			this.intensity = intensity;
			this.waterDepth = waterDepth;
			this.ox = ox;
			this.oz = oz;
			this.y0 = y0;
			this.y1 = y1;
			this.columns = columns;
			this.startTick = startTick;
			this.speed = speed;
			this.front0 = front0;
			this.gate = gate;
		}

		boolean done() {
			return next >= columns.length;
		}
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		ArrayDeque<Job> queue = JOBS.get(level);
		if (queue == null) return;
		// Turning destruction off throws away every pending job for the level, not just pauses it.
		if (!CombatImpactConfig.destructionEnabled(level)) {
			JOBS.remove(level);
			return;
		}
		long now = level.getGameTime();
		int budget = PER_LEVEL_TICK, jobs = queue.size();
		// jobs counts down the size at entry, so each job gets at most one turn per tick.
		// Unfinished jobs go to the tail; if the budget runs out first, the jobs left at the head
		// go first next tick.
		while (budget > 0 && jobs-- > 0 && !queue.isEmpty()) {
			Job job = queue.removeFirst();
			// A job whose caster was removed or changed level is dropped, not re-queued.
			if (job.source.isRemoved() || job.source.level() != level) continue;
			budget -= process(level, job, Math.min(PER_JOB_TICK, budget), now);
			if (!job.done()) queue.addLast(job);
		}
		if (queue.isEmpty()) JOBS.remove(level);
	}

	/** Drops pending terrain writes for a level that is unloading. */
	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Without this, the identity map would keep a reference to the unloaded level and its
		// jobs.
		if (event.getLevel() instanceof ServerLevel level) JOBS.remove(level);
	}

	private static int process(ServerLevel level, Job job, int budget, long now) {
		if (job.released < 0L) {
			// Returns 0 while the gate's crater is unfinished and fewer than 100 ticks have
			// passed; the job keeps its place in the rotation.
			if (job.gate != null && !job.gate.complete() && now - job.startTick < GATE_WAIT) return 0;
			job.released = now;
		}
		// A speed of zero or less makes every column eligible at once. Otherwise, the release tick
		// gives front0+speed; for example, speed 0.9375 reaches 10.3125 eleven ticks in.
		double reach = job.speed <= 0D ? Double.POSITIVE_INFINITY
				: job.front0 + (now - job.released + 1L) * job.speed;
		int used = 0;
		// A column can return more than 1, so used may go past budget; tick then sees a negative
		// budget and stops.
		while (used < budget && !job.done() && job.columns[job.next].key() <= reach) {
			used += column(level, job, job.columns[job.next++]);
		}
		return used;
	}

	private static int column(ServerLevel level, Job job, HyorinmaruTerrainMath.Column c) {
		int x = job.ox + c.dx(), z = job.oz + c.dz();
		// along blends the two heights: 0 gives y0 and 1 gives y1. For example, refY 64.3 gives
		// top 67, bottom 57 and a first probe at 68.
		double refY = job.y0 + (job.y1 - job.y0) * c.along();
		int top = (int) Math.floor(refY) + SCAN_UP, bottom = (int) Math.floor(refY) - SCAN_DOWN;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top + 1, z);
		if (!level.hasChunkAt(pos)) return 1;
		// If the cell above the scan window is not open, the column is skipped, so roofed or
		// buried spots are left as they are.
		if (!open(level, pos, level.getBlockState(pos))) return 1;
		for (int y = top; y >= bottom; y--) {
			pos.setY(y);
			if (!level.isInWorldBounds(pos)) return 1;
			BlockState state = level.getBlockState(pos);
			// The first water reached is frozen; any other fluid, such as lava, ends the column
			// with no write.
			if (state.getFluidState().is(FluidTags.WATER)) return 1 + freezeWater(level, job, c, pos.immutable());
			if (!state.getFluidState().isEmpty()) return 1;
			if (!open(level, pos, state)) return 1 + surface(level, job, c, pos.immutable(), state);
		}
		return 1;
	}

	private static boolean open(ServerLevel level, BlockPos pos, BlockState state) {
		// True for air and for non-colliding blocks such as grass or flowers.
		return state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
	}

	private static HyorinmaruTerrainMath.Ground classify(ServerLevel level, BlockPos pos, BlockState state) {
		// Block entities, ores and blocks without a full collision box never count as stone or
		// soil.
		if (state.hasBlockEntity() || state.is(Tags.Blocks.ORES) || !state.isCollisionShapeFullBlock(level, pos)) {
			return HyorinmaruTerrainMath.Ground.OTHER;
		}
		if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
				|| state.is(Tags.Blocks.STONES) || state.is(Tags.Blocks.COBBLESTONES) || state.is(Tags.Blocks.SANDSTONE_BLOCKS)
				|| state.is(Tags.Blocks.NETHERRACKS) || state.is(Tags.Blocks.END_STONES)
				|| state.is(BlockTags.TERRACOTTA)) return HyorinmaruTerrainMath.Ground.STONE;
		if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Tags.Blocks.SANDS)
				|| state.is(Tags.Blocks.GRAVELS) || state.is(BlockTags.NYLIUM) || state.is(Blocks.CLAY)
				|| state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)) {
			return HyorinmaruTerrainMath.Ground.SOIL;
		}
		return HyorinmaruTerrainMath.Ground.OTHER;
	}

	private static boolean replaceablePlant(BlockState state) {
		// Two-tall blocks are excluded even when they carry the replaceable tag.
		return !state.isAir() && state.is(BlockTags.REPLACEABLE) && state.getFluidState().isEmpty()
				&& !state.hasBlockEntity() && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
	}

	private static int surface(ServerLevel level, Job job, HyorinmaruTerrainMath.Column c, BlockPos pos, BlockState state) {
		// Based on ground type, the column's norm, intensity and seed, the choice gives either an
		// ice type that replaces the surface block itself or a number of snow layers to place on
		// top.
		HyorinmaruTerrainMath.Choice choice = HyorinmaruTerrainMath.choose(classify(level, pos, state), c.norm(), job.intensity, job.seed, pos.getX(), pos.getZ());
		BlockPos abovePos = pos.above();
		BlockState above = level.getBlockState(abovePos);
		if (choice.ice() != HyorinmaruTerrainMath.Ice.NONE) {
			boolean plant = replaceablePlant(above);
			// Ice needs air or a removable plant above; anything else leaves the surface as it is.
			if (!above.isAir() && !plant) return 0;
			BlockState ice = iceState(choice.ice());
			// Under a removed plant, powder snow is swapped for plain ice.
			if (choice.ice() == HyorinmaruTerrainMath.Ice.POWDER_SNOW && !above.isAir()) ice = Blocks.ICE.defaultBlockState();
			// Both the surface and any plant above are checked before anything changes, so a
			// protected plant blocks the whole write.
			if (CombatTerrainDestructionService.craterRestriction(level, job.source, pos, state, RESISTANCE) != null) return 0;
			int ops = 0;
			if (plant) {
				if (CombatTerrainDestructionService.craterRestriction(level, job.source, abovePos, above, RESISTANCE) != null) return 0;
				CombatTerrainDestructionService.removeAsCrater(level, abovePos, job.source, false, job.scar);
				ops++;
			}
			// Checked again because removing the plant may have happened just as destruction was
			// turned off; the plant's removal is still counted.
			if (!CombatImpactConfig.destructionEnabled(level)) return ops;
			// UPDATE_CLIENTS sends the change without neighbour updates, and the original state is
			// recorded so the rebuild can restore it.
			level.setBlock(pos, ice, Block.UPDATE_CLIENTS);
			TerrainRebuildService.record(level, job.scar, pos, state, ice);
			return ops + 1;
		}
		if (choice.snow() <= 0) return 0;
		BlockState snow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, choice.snow());
		// Nothing is stacked on existing snow, and nothing is placed where a layer cannot survive.
		if (above.is(Blocks.SNOW) || !snow.canSurvive(level, abovePos)) return 0;
		if (above.isAir()) return place(level, job, abovePos, snow, Block.UPDATE_CLIENTS) ? 1 : 0;
		// A plant is replaced directly after the protection check instead of through place.
		if (replaceablePlant(above) && CombatTerrainDestructionService.craterRestriction(level, job.source, abovePos, above, RESISTANCE) == null) {
			level.setBlock(abovePos, snow, Block.UPDATE_ALL);
			TerrainRebuildService.record(level, job.scar, abovePos, above, snow);
			return 1;
		}
		return 0;
	}

	private static int freezeWater(ServerLevel level, Job job, HyorinmaruTerrainMath.Column c, BlockPos pos) {
		// Uses the same chooser with WATER as the ground, so intensity and norm can leave water
		// unfrozen.
		HyorinmaruTerrainMath.Choice choice = HyorinmaruTerrainMath.choose(HyorinmaruTerrainMath.Ground.WATER, c.norm(), job.intensity, job.seed, pos.getX(), pos.getZ());
		if (choice.ice() == HyorinmaruTerrainMath.Ice.NONE) return 0;
		BlockState ice = iceState(choice.ice());
		int ops = 0;
		BlockPos.MutableBlockPos at = pos.mutable();
		// Walks down from the first water cell for at most waterDepth cells, stopping at world
		// bounds, unloaded chunks, non-water or block entities. For example, depth 3 over open
		// water stacks three ice blocks.
		for (int i = 0; i < job.waterDepth && level.isInWorldBounds(at) && level.hasChunkAt(at); i++) {
			BlockState state = level.getBlockState(at);
			if (!state.getFluidState().is(FluidTags.WATER) || state.hasBlockEntity()) break;
			BlockState to;
			// A waterlogged block is only drained, not turned to ice.
			if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
				to = state.setValue(BlockStateProperties.WATERLOGGED, false);
			} else if (state.getBlock() instanceof LiquidBlock || state.is(Blocks.BUBBLE_COLUMN)
					|| state.is(BlockTags.REPLACEABLE) || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)) {
				to = ice;
			} else {
				break;
			}
			if (!place(level, job, at.immutable(), to, Block.UPDATE_ALL)) break;
			ops++;
			// After draining a waterlogged block the walk stops, since only full water cells
			// continue downward.
			if (to != ice) break;
			at.move(Direction.DOWN);
		}
		return ops;
	}

	private static BlockState iceState(HyorinmaruTerrainMath.Ice ice) {
		return switch (ice) {
			case BLUE_ICE -> Blocks.BLUE_ICE.defaultBlockState();
			case PACKED_ICE -> Blocks.PACKED_ICE.defaultBlockState();
			case POWDER_SNOW -> Blocks.POWDER_SNOW.defaultBlockState();
			// Plain ice is used for ICE and for any other value.
			default -> Blocks.ICE.defaultBlockState();
		};
	}

	private static boolean place(ServerLevel level, Job job, BlockPos pos, BlockState state, int flags) {
		if (!CombatImpactConfig.destructionEnabled(level)) return false;
		// Block entities are never overwritten.
		if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)
				|| level.getBlockEntity(pos) != null) return false;
		ServerPlayer player = job.source;
		BlockState before = level.getBlockState(pos);
		// The caster must still be present and allowed to build and interact at pos in their game
		// mode.
		if (player.isRemoved() || player.level() != level || !player.mayBuild() || !level.mayInteract(player, pos)
				|| player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return false;
		// The snapshot is taken before setBlock so that a cancelled place event can put back the
		// old state.
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		if (!level.setBlock(pos, state, flags)) return false;
		if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
			// UPDATE_INVISIBLE is added to the snapshot's own flags for the restore, and the write
			// is not recorded.
			snapshot.restore(snapshot.getFlags() | Block.UPDATE_INVISIBLE);
			return false;
		}
		TerrainRebuildService.record(level, job.scar, pos, before, state);
		return true;
	}
}
