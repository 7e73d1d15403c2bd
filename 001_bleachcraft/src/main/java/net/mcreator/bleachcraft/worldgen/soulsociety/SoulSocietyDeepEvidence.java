/*
 * Gathers statistics about terrain below y = -64: ore block counts with up to three coordinate
 * examples per ore, vertical runs of air and water beneath deep-water seabeds, and the gap between
 * each seabed and the highest bedrock under it. The caller creates a Column with column(), calls
 * block() once for each sampled y, then calls finish(). Per-column state stays in the Column,
 * while every Column writes its totals into the shared fields of the enclosing instance. Separate
 * instances can be combined with merge(), and report() turns the totals into an ordered map.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SoulSocietyDeepEvidence {
    /**
     * Vertical gap, in blocks, below which a deep-water column counts as having a thin bedrock
     * margin, both in finish() and in the report's threshold entry.
     */
    static final int BEDROCK_MARGIN = 32;

    /**
     * Counts of ore blocks seen below y = -64, keyed by block id; the TreeMap keeps the report's
     * ids in sorted order.
     */
    private final Map<String, Long> ores = new TreeMap<>();
    /**
     * Holds at most three example coordinates per ore id; block() and merge() both enforce that
     * cap.
     */
    private final Map<String, List<Map<String, Integer>>> oreExamples = new TreeMap<>();
    private long drySpaces;
    private long waterSpaces;
    private long deepWaterColumns;
    private long missingBedrockColumns;
    private long thinMargins;
    /**
     * Integer.MAX_VALUE means no deep-water column with bedrock has finished yet; report() turns
     * it into null.
     */
    private int minimumMargin = Integer.MAX_VALUE;
    /**
     * The longest runs start at 0, so their start positions stay empty maps until at least one
     * underground block of that kind is seen.
     */
    private int longestDryRun;
    private int longestWaterRun;
    private Map<String, Integer> minimumMarginPosition = Map.of();
    private Map<String, Integer> dryRunPosition = Map.of();
    private Map<String, Integer> waterRunPosition = Map.of();

    /**
     * A column counts as deep water only when its floor is below -64 and its open water is at
     * least 16 blocks deep; for example, floor -70 with depth 20 qualifies, while floor -60 never
     * does.
     */
    Column column(int x, int z, int firstFreeFloor, int openWaterDepth) {
        return new Column(x, z, firstFreeFloor, firstFreeFloor < -64 && openWaterDepth >= 16);
    }

    final class Column {
        private final int x;
        private final int z;
        private final int floor;
        private final boolean deepWater;
        /**
         * Integer.MIN_VALUE marks that no bedrock was seen in this column, which finish() counts
         * as a missing-bedrock column.
         */
        private int highestBedrock = Integer.MIN_VALUE;
        private int dryRun;
        private int waterRun;

        private Column(int x, int z, int floor, boolean deepWater) {
            this.x = x;
            this.z = z;
            this.floor = floor;
            this.deepWater = deepWater;
        }

        void block(int y, String id, boolean air, boolean water, boolean bedrock) {
            if (bedrock) {
                highestBedrock = Math.max(highestBedrock, y);
            }
            // Ores are counted in every column, whether or not it is deep water.
            if (y < -64 && id.endsWith("_ore")) {
                ores.merge(id, 1L, Long::sum);
                List<Map<String, Integer>> examples = oreExamples.computeIfAbsent(id,
                        ignored -> new ArrayList<>());
                if (examples.size() < 3) {
                    examples.add(position(x, y, z));
                }
            }
            // Only blocks more than 8 below the floor count; with floor -70, y = -79 is
            // underground but y = -78 is not.
            boolean underground = deepWater && y < -64 && y < floor - 8;
            // Any block that is not underground air (or water, below) resets the run, so a run
            // counts consecutive block() calls, not blocks spread through the column.
            dryRun = underground && air ? dryRun + 1 : 0;
            waterRun = underground && water ? waterRun + 1 : 0;
            if (underground && air) {
                drySpaces++;
            }
            if (underground && water) {
                waterSpaces++;
            }
            if (dryRun > longestDryRun) {
                longestDryRun = dryRun;
                // The start is derived on the assumption that successive calls step y upward by
                // one; air at -100, -99 and -98 gives run 3 and start y = -98 - 3 + 1 = -100.
                dryRunPosition = position(x, y - dryRun + 1, z);
            }
            if (waterRun > longestWaterRun) {
                longestWaterRun = waterRun;
                waterRunPosition = position(x, y - waterRun + 1, z);
            }
        }

        /**
         * Must be called once, after every block() call for the column, because it reads the
         * highest bedrock seen so far.
         */
        void finish() {
            if (!deepWater) {
                return;
            }
            deepWaterColumns++;
            if (highestBedrock == Integer.MIN_VALUE) {
                missingBedrockColumns++;
                return;
            }
            // Counts the blocks strictly between bedrock and floor: floor -100 with bedrock at
            // -128 gives -101 + 128 = 27, which is below 32 and so is thin.
            int margin = floor - 1 - highestBedrock;
            if (margin < BEDROCK_MARGIN) {
                thinMargins++;
            }
            // The strict comparison keeps the first column found at a tied minimum.
            if (margin < minimumMargin) {
                minimumMargin = margin;
                minimumMarginPosition = position(x, floor - 1, z);
            }
        }
    }

    /**
     * Adds the counters together and keeps the more extreme records; on a tie, this instance's
     * position wins, and example lists stay capped at three entries.
     */
    void merge(SoulSocietyDeepEvidence other) {
        other.ores.forEach((id, count) -> ores.merge(id, count, Long::sum));
        other.oreExamples.forEach((id, examples) -> {
            List<Map<String, Integer>> retained = oreExamples.computeIfAbsent(id,
                    ignored -> new ArrayList<>());
            for (Map<String, Integer> example : examples) {
                if (retained.size() < 3) {
                    retained.add(example);
                }
            }
        });
        drySpaces += other.drySpaces;
        waterSpaces += other.waterSpaces;
        deepWaterColumns += other.deepWaterColumns;
        missingBedrockColumns += other.missingBedrockColumns;
        thinMargins += other.thinMargins;
        if (other.minimumMargin < minimumMargin) {
            minimumMargin = other.minimumMargin;
            minimumMarginPosition = other.minimumMarginPosition;
        }
        if (other.longestDryRun > longestDryRun) {
            longestDryRun = other.longestDryRun;
            dryRunPosition = other.dryRunPosition;
        }
        if (other.longestWaterRun > longestWaterRun) {
            longestWaterRun = other.longestWaterRun;
            waterRunPosition = other.waterRunPosition;
        }
    }

    Map<String, Object> report() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ore_blocks_below_y_minus_64", ores);
        result.put("ore_coordinate_examples", oreExamples);
        // An ore family counts as observed if either its plain or its deepslate minecraft id
        // appears in the ore counts.
        result.put("deep_ore_families_not_observed",
                List.of("coal", "copper", "iron", "gold", "redstone", "lapis", "diamond").stream()
                        .filter(ore -> !ores.containsKey("minecraft:" + ore + "_ore")
                                && !ores.containsKey("minecraft:deepslate_" + ore + "_ore")).toList());
        result.put("deep_water_columns", deepWaterColumns);
        result.put("air_blocks_below_seabed_minus_8_and_y_minus_64", drySpaces);
        result.put("water_blocks_below_seabed_minus_8_and_y_minus_64", waterSpaces);
        result.put("dry_and_water_underground_spaces_observed", drySpaces > 0 && waterSpaces > 0);
        result.put("longest_dry_vertical_run", longestDryRun);
        result.put("longest_dry_run_start", dryRunPosition);
        result.put("longest_water_vertical_run", longestWaterRun);
        result.put("longest_water_run_start", waterRunPosition);
        result.put("minimum_floor_to_highest_bedrock_margin",
                minimumMargin == Integer.MAX_VALUE ? null : minimumMargin);
        result.put("minimum_margin_floor_position", minimumMarginPosition);
        result.put("substantial_bedrock_margin_threshold", BEDROCK_MARGIN);
        result.put("deep_water_columns_with_smaller_margin", thinMargins);
        result.put("deep_water_columns_without_bedrock", missingBedrockColumns);
        // This is false when no deep-water column was sampled, so an empty sample never reports
        // success.
        result.put("all_sampled_deep_water_columns_have_substantial_margin",
                deepWaterColumns > 0 && missingBedrockColumns == 0 && thinMargins == 0);
        result.put("note",
                "Deep water columns have a floor below -64 and at least 16 contiguous water blocks. Underground spaces exclude the eight blocks beneath the actual floor; they are not attributed to a particular carver. Bedrock margin measures vertical separation, not a guarantee that every intervening block is solid.");
        return result;
    }

    private static Map<String, Integer> position(int x, int y, int z) {
        return Map.of("x", x, "y", y, "z", z);
    }
}
