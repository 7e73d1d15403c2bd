package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.block.furniture.FxBlock;
import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The faces of the FX blocks, drawn through {@link LightWellRender}'s quads: each face set in the
 * block's mask gets one quad, flagged with which neighbours carry the same face.
 */
final class FxRender {
	private FxRender() {
	}

	/** Longest run of cubes one stretched face may span, counting its own cube. */
	private static final int RUN = 15;

	static void faces(ClientLevel level, BlockPos pos, BlockState state, FxBlock block,
					  PoseStack.Pose p, VertexConsumer out, int dx, int dy, int dz) {
		// One bit per face, indexed as in SpecialBlock.SIDES; a zero mask draws nothing.
		int mask = SpecialBlock.mask(state);
		if (mask == 0) return;
		int kind = block.fx().shader();
		int light = state.getValue(SpecialBlock.LIGHT);
		switch (block.fx()) {
			case GARGANTA, SENKAIMON -> {
				// Bit 0x80 is always set, and the cycle or mode sits from bit 4 up, e.g. cycle 2
				// gives 0x80 | 0x20 = 0xA0.
				int flag = 0x80 | (block.fx() == FxBlock.Fx.GARGANTA
						? state.getValue(FxBlock.CYCLE) : state.getValue(FxBlock.MODE)) << 4;
				// One quad per face pair, stretched over the run of neighbours that share that pair.
				for (int f : new int[]{2, 4, 0}) {
					int pair = 0b11 << f;
					if ((mask & pair) == 0) continue;
					Direction u = LightWellRender.axisU(f), v = LightWellRender.axisV(f);
					Vec3i n = SpecialBlock.SIDES.get(f).getUnitVec3i();
					// The right run gets only what the left run left over, keeping left + right +
					// 1 at most RUN.
					int left = run(level, pos, block, pair, u.getOpposite(), RUN - 1);
					int right = run(level, pos, block, pair, u, RUN - 1 - left);
					int down = run(level, pos, block, pair, v.getOpposite(), RUN - 1);
					int up = run(level, pos, block, pair, v, RUN - 1 - down);
					// Move the quad to the cube's centre plane, so both faces of the pair land in one place.
					float ox = n.getX() == 0 ? 0f : 0.5f;
					float oy = n.getY() == 0 ? 0f : 0.5f;
					float oz = n.getZ() == 0 ? 0f : 0.5f;
					float sx = n.getX() < 0 ? ox : -ox, sy = n.getY() < 0 ? oy : -oy, sz = n.getZ() < 0 ? oz : -oz;
					// Low nibble holds the span, left + right + 1 (at most 15); the rest is this
					// cube's place in it. E.g. left 2, right 3 gives 32 + 6 = 38.
					LightWellRender.quad(p, out, dx + sx, dy + sy, dz + sz, SpecialBlock.SIDES.get(f),
							left * 16 + left + right + 1, down * 16 + down + up + 1, kind * 8 + f, flag);
				}
			}
			case BARRIER -> {
				// A powered barrier draws no faces at all.
				if (state.getValue(FxBlock.POWERED)) return;
				faces(level, pos, state, block, p, out, dx, dy, dz, mask, kind,
						state.getValue(FxBlock.TINT), light, 0);
			}
			case CHANNEL -> faces(level, pos, state, block, p, out, dx, dy, dz, mask, kind,
					0, light, state.getValue(FxBlock.PULSE) << 4);
			case NIGHT, FOG -> faces(level, pos, state, block, p, out, dx, dy, dz, mask, kind, 0, light, 0);
			// KOI's tint packs water * 8 + colour, and its light is the brighter of its own and
			// the block above.
			case KOI -> faces(level, pos, state, block, p, out, dx, dy, dz, mask, kind,
					state.getValue(FxBlock.WATER) * 8 + state.getValue(FxBlock.COLOUR),
					Math.max(light, level.getMaxLocalRawBrightness(pos.above())), 0);
		}
	}

	/**
	 * @param r    tint value passed to the shader
	 * @param g    light value passed to the shader
	 * @param flag shader flags; the neighbour bits are added per face here
	 */
	private static void faces(ClientLevel level, BlockPos pos, BlockState state, FxBlock block,
							  PoseStack.Pose p, VertexConsumer out, int dx, int dy, int dz,
							  int mask, int kind, int r, int g, int flag) {
		for (int f = 0; f < 6; f++) {
			if ((mask >> f & 1) == 0) continue;
			Direction side = SpecialBlock.SIDES.get(f);
			// Skip faces hidden by the neighbouring block.
			if (!Block.shouldRenderFace(state, level.getBlockState(pos.relative(side)), side)) continue;
			int near = 0;
			// Shader kinds 3 and 8 get no neighbour flags.
			if (kind != 3 && kind != 8) {
				Direction u = LightWellRender.axisU(f), v = LightWellRender.axisV(f);
				// Neighbour bits: 1 for -u, 2 for +u, 4 for -v, 8 for +v.
				if (with(level, pos.relative(u.getOpposite()), block, f)) near |= 1;
				if (with(level, pos.relative(u), block, f)) near |= 2;
				if (with(level, pos.relative(v.getOpposite()), block, f)) near |= 4;
				if (with(level, pos.relative(v), block, f)) near |= 8;
			}
			// The face index fits in the low 3 bits of kind * 8 + f, since f is below 6.
			LightWellRender.quad(p, out, dx, dy, dz, side, r, g, kind * 8 + f, 0x80 | flag | near);
		}
	}

	/** Whether this neighbour is the same block and carries the same face in its mask. */
	static boolean with(ClientLevel level, BlockPos pos, FxBlock block, int face) {
		BlockState s = level.getBlockState(pos);
		if (!s.is(block) || (SpecialBlock.mask(s) >> face & 1) == 0) return false;
		// A powered barrier isn't drawn, so it doesn't count as a neighbour.
		return block.fx() != FxBlock.Fx.BARRIER || !s.getValue(FxBlock.POWERED);
	}

	/** Counts the neighbours in this direction that carry the face pair, up to max. */
	private static int run(ClientLevel level, BlockPos pos, FxBlock block, int pair, Direction side, int max) {
		int n = 0;
		BlockPos.MutableBlockPos at = pos.mutable();
		// Stops at max or at the first cube lacking the pair; a max of 0 returns 0.
		while (n < max) {
			at.move(side);
			BlockState s = level.getBlockState(at);
			if (!s.is(block) || (SpecialBlock.mask(s) & pair) == 0) break;
			n++;
		}
		return n;
	}
}
