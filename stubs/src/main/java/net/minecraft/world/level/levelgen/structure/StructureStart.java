// Stand-in for the host (net.minecraft.world.level.levelgen.structure): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** A placed structure: its pieces, none if it did not generate. */
public final class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box around all its pieces. */
    public BoundingBox getBoundingBox() {
        // With no pieces this stub returns null, where Minecraft's StructureStart throws an
        // IllegalStateException for a start without pieces.
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            box = box == null ? b : new BoundingBox(Math.min(box.minX(), b.minX()), Math.min(box.minY(), b.minY()), Math.min(box.minZ(), b.minZ()),
                    Math.max(box.maxX(), b.maxX()), Math.max(box.maxY(), b.maxY()), Math.max(box.maxZ(), b.maxZ()));
        }
        return box;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }
}
