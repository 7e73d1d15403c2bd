// Stand-in for the host (net.minecraft.world.level.levelgen.structure.pools): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One template of a pool, placed as a whole. */
public class StructurePoolElement {
    private final Identifier template;
    private final StructureTemplatePool.Projection projection;

    private StructurePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        this.template = template;
        this.projection = projection;
    }

    public static Function<StructureTemplatePool.Projection, StructurePoolElement> single(String template) {
        return projection -> new StructurePoolElement(Identifier.parse(template), projection);
    }

    /** The box the template takes at a position, turned by a rotation about that position. */
    public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos position, Rotation rotation) {
        Vec3i size = manager.get(template).map(StructureTemplate::getSize).orElse(new Vec3i(1, 1, 1));
        int x = size.getX() - 1;
        int z = size.getZ() - 1;
        int dx = switch (rotation) {
            case NONE -> x;
            case CLOCKWISE_90 -> -z;
            case CLOCKWISE_180 -> -x;
            case COUNTERCLOCKWISE_90 -> z;
        };
        int dz = switch (rotation) {
            case NONE -> z;
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> -z;
            case COUNTERCLOCKWISE_90 -> -x;
        };
        return new BoundingBox(position.getX(), position.getY(), position.getZ(), position.getX() + dx, position.getY() + size.getY() - 1,
                position.getZ() + dz);
    }

    /** Places the template at the position (the parts inside the box only are not told apart by the stand-in). */
    public boolean place(StructureTemplateManager manager, WorldGenLevel level, BlockPos position, Rotation rotation, BoundingBox box,
            LiquidSettings liquidSettings) {
        // The liquid settings play no part in this stub; Minecraft's single element puts them,
        // with its processors, into the place settings it uses.
        return manager.get(template).map(found -> found.placeInWorld(level, position, position,
                new StructurePlaceSettings().setRotation(rotation), RandomSource.create(), 2)).orElse(false);
    }
}
