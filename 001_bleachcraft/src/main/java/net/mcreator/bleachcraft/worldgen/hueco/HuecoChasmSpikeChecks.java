/*
 * Audits chasm spike generation against the live world. It scans outward for fossil_chasms layout
 * cells and picks up to two floor spikes, up to two wall spikes and one floor spike rooted below Y
 * 0. It then generates every chunk their bounds touch and compares each planned voxel with the
 * placed block. Plans are rebuilt from the density layout seed and the landform terrain, so a
 * given world seed yields the same formations and digests. The result is an ordered map of
 * timings, one row per formation, a failure list and a passed flag.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deterministic audit that generates the FULL chunks around selected chasm spikes and checks their voxels.
 */
public final class HuecoChasmSpikeChecks {
	private HuecoChasmSpikeChecks() {
	}

	public static java.util.Map<String, Object> inspect(ServerLevel level) {
		java.util.LinkedHashMap<String, Object> report = new java.util.LinkedHashMap<>();
		java.util.ArrayList<String> failures = new java.util.ArrayList<>();
		// Throws when the random state carries no Hueco density, because the layout seed is needed
		// to rebuild the cell plans.
		HuecoDensity density = java.util.Objects.requireNonNull(
				HuecoDensity.from(level.getChunkSource().randomState()));
		HuecoLandformPlan.Terrain terrain = HuecoLandformFeature.terrain(level);
		java.util.ArrayList<HuecoLandformPlan.Formation> selected = new java.util.ArrayList<>();
		int floors = 0;
		int walls = 0;
		boolean deep = false;
		int cells = 0;
		long discoveryStarted = System.nanoTime();
		// Walks square rings of 64-block cells outward from the origin, with radius growing by 64
		// up to 8192. The border-only skip means each cell is visited once; at r=64 that is the 8
		// cells around (0,0). The labelled break ends the scan after 24000 cells, or once every
		// target has been found.
		search:
		for (int r = 0; r <= 8192; r += 64) {
			for (int x = -r; x <= r; x += 64) {
				for (int z = -r; z <= r; z += 64) {
					if (r > 0 && Math.abs(x) != r && Math.abs(z) != r) {
						continue;
					}
					if (++cells > 24000) {
						break search;
					}
					// The biome is sampled at the cell centre, at Y 311.
					if (!terrain.biome(x + 32, 311, z + 32).equals("fossil_chasms")) {
						continue;
					}
					HuecoLandformPlan.Cell plan = HuecoLandformPlan.forCell(density.layoutSeed(),
							HuecoLandformPlan.Layer.SURFACE, Math.floorDiv(x, 64), Math.floorDiv(z, 64), terrain);
					for (HuecoLandformPlan.Formation f : plan.formations()) {
						if (f.kind() == HuecoLandformPlan.Kind.CHASM_FLOOR_SPIKE && floors < 2) {
							selected.add(f);
							floors++;
						}
						if (f.kind() == HuecoLandformPlan.Kind.CHASM_WALL_SPIKE && walls < 2) {
							selected.add(f);
							walls++;
						}
						// A deep floor spike may already have been taken as one of the two floors;
						// the contains check stops it from being added twice. A deep spike found
						// after both floors are filled is still added here.
						if (f.kind() == HuecoLandformPlan.Kind.CHASM_FLOOR_SPIKE && f.y() < 0
								&& !deep) {
							if (!selected.contains(f)) {
								selected.add(f);
							}
							deep = true;
						}
					}
					if (floors >= 2 && walls >= 2 && deep) {
						break search;
					}
				}
			}
		}
		report.put("seed", level.getSeed());
		report.put("discovery_cells", cells);
		report.put("discovery_ms", (System.nanoTime() - discoveryStarted) / 1_000_000.0D);
		if (floors == 0 || walls == 0) {
			failures.add("Missing exposed floor/wall profile: floor=" + floors + ", wall=" + walls);
		}
		if (!deep) {
			failures.add("Missing deep open chasm floor below Y0");
		}

		// Chunk keys put chunk x in the high 32 bits and z in the low 32 bits, and the TreeSet
		// merges chunks shared by several formations. For example, cx=-1, cz=2 gives
		// 0xFFFFFFFF00000002; the generation loop decodes it with >>32 and an int cast.
		java.util.TreeSet<Long> chunksSet = new java.util.TreeSet<>();
		for (HuecoLandformPlan.Formation f : selected) {
			for (int cx = f.bounds().minX() >> 4; cx <= f.bounds().maxX() >> 4; cx++) {
				for (int cz = f.bounds().minZ() >> 4; cz <= f.bounds().maxZ() >> 4; cz++) {
					chunksSet.add((((long) cx) << 32) ^ (cz & 0xFFFF_FFFFL));
				}
			}
		}
		if (chunksSet.size() > 96) {
			throw new IllegalStateException("Chasm fixture exceeds 96 FULL chunks");
		}
		java.util.ArrayList<Long> chunks = new java.util.ArrayList<>(chunksSet);
		// The bleachcraft.huecoAuditReverse system property reverses the order in which the same
		// chunks are generated.
		if (Boolean.getBoolean("bleachcraft.huecoAuditReverse")) {
			java.util.Collections.reverse(chunks);
		}
		long generationStarted = System.nanoTime();
		for (long chunk : chunks) {
			// ServerLevel.getChunk(x, z) blocks until the chunk reaches full status, so every
			// block read afterwards comes from finished generation.
			level.getChunk((int) (chunk >> 32), (int) chunk);
		}
		report.put("full_chunks", chunksSet.size());
		report.put("full_generation_ms", (System.nanoTime() - generationStarted) / 1_000_000.0D);

		java.util.ArrayList<java.util.Map<String, Object>> profiles = new java.util.ArrayList<>();
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (HuecoLandformPlan.Formation f : selected) {
			int expected = 0;
			int actual = 0;
			int preservedWorld = 0;
			int exposed = 0;
			// FNV-1a style digest over the expected voxels
			long digest = -3750763034362895579L;
			HuecoLandformPlan.Bounds b = f.bounds();
			for (int x = b.minX(); x <= b.maxX(); x++) {
				for (int z = b.minZ(); z <= b.maxZ(); z++) {
					HuecoLandformPlan.Ground ground = terrain.ground(x, z);
					for (int y = b.minY(); y <= b.maxY(); y++) {
						boolean inside = false;
						for (HuecoLandformPlan.Primitive p : f.pieces()) {
							if (p.contains(x, y, z)) {
								inside = true;
								break;
							}
						}
						// A voxel is expected only if it lies inside some piece of the formation
						// and the terrain column does not block decoration at that height.
						if (!inside || terrain.column(x, z).blocksDecoration(y)) {
							continue;
						}
						expected++;
						mutable.set(x, y, z);
						BlockState state = level.getBlockState(mutable);
						if (state.is(HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get())) {
							actual++;
							if (y > ground.top()) {
								exposed++;
							}
						} else if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
							preservedWorld++;
						}
						// Folds x, y, z and a 1/0 dripstone flag into the digest with the 64-bit
						// FNV prime, in the loop's x, z, y order. Any change in which expected
						// voxels hold dripstone changes the printed hex value.
						digest = (digest ^ x) * 1099511628211L;
						digest = (digest ^ y) * 1099511628211L;
						digest = (digest ^ z) * 1099511628211L;
						digest = (digest ^ (state.is(HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get()) ? 1 : 0))
								* 1099511628211L;
					}
				}
			}
			HuecoLandformPlan.Ground root = terrain.ground(f.x(), f.z());
			java.util.LinkedHashMap<String, Object> row = new java.util.LinkedHashMap<>();
			row.put("kind", f.kind().name());
			row.put("x", f.x());
			row.put("y", f.y());
			row.put("z", f.z());
			row.put("native_surface_y", root.top());
			row.put("native_support_bottom", root.bottom());
			row.put("expected_voxels", expected);
			row.put("placed_voxels", actual);
			row.put("preserved_tree_voxels", preservedWorld);
			row.put("exposed_voxels", exposed);
			row.put("voxel_digest", Long.toUnsignedString(digest, 16));
			row.put("span_y", b.maxY() - b.minY());
			row.put("crosses_chunk_boundary",
					b.minX() >> 4 != b.maxX() >> 4 || b.minZ() >> 4 != b.maxZ() >> 4);
			if (expected != actual + preservedWorld) {
				failures.add(f.kind() + " missing voxels at " + f.x() + "," + f.z()
						+ ": " + (expected - actual - preservedWorld));
			}
			// Only placed dripstone above the column's ground top counts as exposed; fewer than 30
			// such voxels fails the formation.
			if (exposed < 30) {
				failures.add(f.kind() + " has insufficient open-air geometry");
			}
			if (!root.supports(f.y(), 1)) {
				failures.add(f.kind() + " lacks native substrate at root");
			}
			// HuecoChasmSpikes anchors floor spikes exactly two blocks below the ground top, so
			// any other root height is reported.
			if (f.kind() == HuecoLandformPlan.Kind.CHASM_FLOOR_SPIKE && f.y() != root.top() - 2) {
				failures.add("Floor spike anchored below exposed floor");
			}
			// The cast holds because HuecoChasmSpikes builds formations only from Tubes. The tip
			// is the last tube's end point, and the ground beneath it must stay more than one
			// block below that point.
			HuecoLandformPlan.Tube tip = (HuecoLandformPlan.Tube) f.pieces().getLast();
			HuecoLandformPlan.Ground tipGround = terrain.ground((int) Math.round(tip.bx()),
					(int) Math.round(tip.bz()));
			if (tipGround.top() >= tip.by() - 1.0D) {
				failures.add(f.kind() + " tip is buried");
			}
			// Wall spikes are planned with a horizontal length of 12 to 28 and a sideways bow that
			// returns to zero at the tip, so a tip within 10 blocks of the root is reported.
			if (f.kind() == HuecoLandformPlan.Kind.CHASM_WALL_SPIKE
					&& Math.hypot(tip.bx() - f.x(), tip.bz() - f.z()) < 10.0D) {
				failures.add("Wall spike does not project horizontally");
			}
			profiles.add(row);
		}
		report.put("formations", profiles);
		report.put("failures", failures);
		report.put("passed", failures.isEmpty());
		report.put("landform_profile", HuecoLandformFeature.profile());
		return report;
	}
}
