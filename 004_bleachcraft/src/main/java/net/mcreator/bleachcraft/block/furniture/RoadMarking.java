/*
 * Names the marking painted on a road block's top: a kind string plus either a side (edge, stop),
 * an axis (centre, zebra), or neither (NONE). Rotating and mirroring transform the side or axis
 * and then look up the constant with the same kind and the new value, falling back to NONE. When a
 * block is placed against the side of another block, continued copies that block's marking only if
 * the marking carries on along the placement axis, so painted lines extend along a row.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * What is painted on the top of a road block: a kind of marking with either a
 * side or an axis.
 */
public enum RoadMarking implements StringRepresentable {
    NONE("none", null, null),
    EDGE_NORTH("edge", Direction.NORTH, null),
    EDGE_EAST("edge", Direction.EAST, null),
    EDGE_SOUTH("edge", Direction.SOUTH, null),
    EDGE_WEST("edge", Direction.WEST, null),
    CENTRE_X("centre", null, Direction.Axis.X),
    CENTRE_Z("centre", null, Direction.Axis.Z),
    STOP_NORTH("stop", Direction.NORTH, null),
    STOP_EAST("stop", Direction.EAST, null),
    STOP_SOUTH("stop", Direction.SOUTH, null),
    STOP_WEST("stop", Direction.WEST, null),
    ZEBRA_X("zebra", null, Direction.Axis.X),
    ZEBRA_Z("zebra", null, Direction.Axis.Z);

    /**
     * Serialized values come from getSerializedName, so they are lower-cased constant names such
     * as "edge_north", not the kind strings.
     */
    public static final EnumProperty<RoadMarking> PROPERTY = EnumProperty.create("marking", RoadMarking.class);

    private final String kind;
    /**
     * Set only for edge and stop markings; axis is set only for centre and zebra; both are null
     * only for NONE.
     */
    private final @Nullable Direction side;
    private final Direction.@Nullable Axis axis;

    RoadMarking(String kind, @Nullable Direction side, Direction.@Nullable Axis axis) {
        this.kind = kind;
        this.side = side;
        this.axis = axis;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The marking without its side or axis. */
    public String kind() {
        return this.kind;
    }

    /** Whether this marking carries on along the given horizontal axis. */
    public boolean runsAlong(Direction.Axis along) {
        // NONE and vertical axes never continue.
        if (this == NONE || !along.isHorizontal()) {
            return false;
        }
        // A zebra continues along both horizontal axes, whatever its own axis is.
        if (this.kind.equals("zebra")) {
            return true;
        }
        // A sided marking runs across its side's axis: EDGE_NORTH lies on axis Z, so it runs along
        // X. A centre line runs only along its own axis.
        return this.side != null ? this.side.getAxis() != along : this.axis == along;
    }

    public RoadMarking rotate(Rotation rotation) {
        if (this.side != null) {
            // A horizontal side rotates to another horizontal side, so the lookup finds the same
            // kind, e.g. STOP_NORTH turned CLOCKWISE_90 gives STOP_EAST.
            return of(this.kind, rotation.rotate(this.side), null);
        }
        // Quarter turns swap X and Z; half turns, NONE and the identity fall through to return
        // this.
        if (this.axis != null && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            return of(this.kind, null, this.axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return this;
    }

    public RoadMarking mirror(Mirror mirror) {
        // Only sided markings change; axis markings and NONE come back as they are.
        return this.side != null ? of(this.kind, mirror.mirror(this.side), null) : this;
    }

    private static RoadMarking of(String kind, @Nullable Direction side, Direction.@Nullable Axis axis) {
        // Linear scan over all constants; any combination with no matching constant yields NONE.
        for (RoadMarking m : values()) {
            if (m.kind.equals(kind) && m.side == side && m.axis == axis) {
                return m;
            }
        }
        return NONE;
    }

    /**
     * The marking a block placed against a horizontal face should take: the
     * clicked block's marking if it runs along the placement axis, otherwise
     * none.
     */
    public static RoadMarking continued(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        if (!face.getAxis().isHorizontal()) {
            return NONE;
        }
        // The block on the far side of the clicked face from the placement position.
        BlockPos against = context.getClickedPos().relative(face.getOpposite());
        BlockState other = context.getLevel().getBlockState(against);
        // Blocks without this property give NONE rather than failing in getValue.
        if (!other.hasProperty(PROPERTY)) {
            return NONE;
        }
        RoadMarking marking = other.getValue(PROPERTY);
        return marking.runsAlong(face.getAxis()) ? marking : NONE;
    }
}
