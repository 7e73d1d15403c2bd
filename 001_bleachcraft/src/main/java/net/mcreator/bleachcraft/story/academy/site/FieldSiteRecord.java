/*
 * Keeps a saved list of built training sites, each with its dimension, centre and layout seed, in
 * one record stored by the overworld whichever level asks for it. get loads or creates that
 * record, add appends a site and marks the record dirty so it gets written, and near scans the
 * list for the closest same-dimension site within a horizontal radius. The codec saves and loads
 * the list under "Sites".
 */
package net.mcreator.bleachcraft.story.academy.site;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The established training grounds, one entry per site (with its
 * dimension), stored as one overworld-level save.
 *
 * Lookup is "the site near this position" within a radius.
 */
public final class FieldSiteRecord extends SavedData {
	public record Site(String dimension, int x, int y, int z, long seed) {
		static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("Dimension").forGetter(Site::dimension),
				Codec.INT.fieldOf("X").forGetter(Site::x),
				Codec.INT.fieldOf("Y").forGetter(Site::y),
				Codec.INT.fieldOf("Z").forGetter(Site::z),
				Codec.LONG.fieldOf("Seed").forGetter(Site::seed)).apply(i, Site::new));

		public BlockPos centre() {
			return new BlockPos(x, y, z);
		}
	}

	public static final Codec<FieldSiteRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
			Site.CODEC.listOf().optionalFieldOf("Sites", List.of())
					.forGetter(r -> r.sites))
			.apply(i, FieldSiteRecord::new));

	public static final SavedDataType<FieldSiteRecord> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "academy_field_sites"),
			FieldSiteRecord::new, CODEC);

	private final List<Site> sites = new ArrayList<>();

	/**
	 * Copies the decoded list into the mutable field, so add still works when the codec supplies
	 * its immutable empty default.
	 */
	private FieldSiteRecord(List<Site> sites) {
		this.sites.addAll(sites);
	}

	public FieldSiteRecord() {
	}

	public static FieldSiteRecord get(ServerLevel level) {
		return level.getServer().overworld()
				.getDataStorage().computeIfAbsent(TYPE);
	}

	/** The site in this dimension nearest {@code pos} within {@code radius}
	 *  blocks (horizontally), or null. */
	public Site near(ServerLevel level, BlockPos pos, int radius) {
		String dim = level.dimension().identifier().toString();
		Site best = null;
		// Starts at radius squared, so only sites at or inside the radius qualify: with radius 4,
		// an offset of (4,0) gives 16 and is accepted, while (3,3) gives 18 and is not.
		long bestD = (long) radius * radius;
		for (Site s : sites) {
			if (!s.dimension().equals(dim))
				continue;
			// Long arithmetic keeps the squares from overflowing for far-apart coordinates; Y
			// plays no part in the distance.
			long dx = s.x() - pos.getX();
			long dz = s.z() - pos.getZ();
			long d = dx * dx + dz * dz;
			// The <= lets a later site at an equal distance replace an earlier one.
			if (d <= bestD) {
				bestD = d;
				best = s;
			}
		}
		return best;
	}

	/** Register a newly built site. */
	public void add(ServerLevel level, BlockPos centre, long seed) {
		sites.add(new Site(level.dimension().identifier().toString(),
				centre.getX(), centre.getY(), centre.getZ(), seed));
		setDirty();
	}

	public List<Site> sites() {
		return List.copyOf(sites);
	}
}
