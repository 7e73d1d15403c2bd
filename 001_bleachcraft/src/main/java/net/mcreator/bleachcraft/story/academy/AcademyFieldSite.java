package net.mcreator.bleachcraft.story.academy;

import net.mcreator.bleachcraft.story.academy.site.FieldSitePlacer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Facade for the field site. Building is delegated to {@link FieldSitePlacer};
 * {@link #ensure} only resolves a ground-level position.
 */
public final class AcademyFieldSite {

	/**
	 * Not read by any method of this class.
	 */
	public static final boolean APPROVED = false;

	private AcademyFieldSite() {
	}

	/** The ground-level position in the column of {@code near}. */
	public static BlockPos ensure(ServerLevel level, BlockPos near) {
		return fallback(level, near);
	}

	public static BlockPos build(ServerLevel level, BlockPos origin) {
		return FieldSitePlacer.build(level, origin);
	}

	public static BlockPos fallback(ServerLevel level, BlockPos near) {
		return new BlockPos(near.getX(),
			level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				near.getX(), near.getZ()),
			near.getZ());
	}
}
