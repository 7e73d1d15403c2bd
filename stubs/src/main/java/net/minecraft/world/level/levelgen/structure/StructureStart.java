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

    public List<StructurePiece> getPieces() {
        return pieces;
    }
}
