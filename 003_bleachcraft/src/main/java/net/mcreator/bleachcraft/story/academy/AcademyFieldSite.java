package net.mcreator.bleachcraft.story.academy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where the field exercise takes place.
 *
 * <p>While {@link #APPROVED} is false, {@link #ensure} answers with {@link #fallback}: a safe spot on the
 * ground near the given position. {@link #build} places the site structure through the site placer.
 */
public final class AcademyFieldSite {

    private AcademyFieldSite() {
    }

    /** Whether the practice yard is a placed structure. */
    public static final boolean APPROVED = false;

    /** How far out the fallback site is allowed to be, in blocks. */
    public static final int FALLBACK_REACH = 128;

    /**
     * Where the field exercise should begin.
     */
    public static BlockPos ensure(ServerLevel level, BlockPos near) {
        // APPROVED is false, so the fallback is always used and build is never reached from here.
        return fallback(level, near);
    }

    /**
     * Build the practice yard at {@code origin}.
     */
    public static BlockPos build(ServerLevel level, BlockPos origin) {
        return net.mcreator.bleachcraft.story.academy.site.FieldSitePlacer.build(level, origin);
    }

    /**
     * A plain safe spot near {@code near}, on the surface.
     */
    public static BlockPos fallback(ServerLevel level, BlockPos near) {
        // The spot is nudged to good ground within FALLBACK_REACH blocks and returned as x, z.
        int[] good = net.mcreator.bleachcraft.story.quest.SiteGround.nudge(
                level, near.getX(), near.getZ(), FALLBACK_REACH);
        // Load the chunk so the height below is real.
        level.getChunk(good[0] >> 4, good[1] >> 4);
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                good[0], good[1]);
        return new BlockPos(good[0], y, good[1]);
    }

    /**
     * Keeps {@code centre} if its ground is still good, otherwise finds a fallback spot near it.
     */
    public static BlockPos recheck(ServerLevel level, BlockPos centre) {
        // The chunk is loaded first so the ground check reads real blocks.
        level.getChunk(centre.getX() >> 4, centre.getZ() >> 4);
        return net.mcreator.bleachcraft.story.quest.SiteGround.good(level, centre.getX(), centre.getZ())
                ? centre  : fallback(level, centre);
    }
}
