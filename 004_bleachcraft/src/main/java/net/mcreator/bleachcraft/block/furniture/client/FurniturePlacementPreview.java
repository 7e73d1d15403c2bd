/*
 * Each frame, submit first lets the roof and build planner previews draw, then lets the architect
 * hologram and the tree preview claim the frame before the tile planner view and the furniture
 * ghost get a turn. For a block item held in either hand, one of three paths builds the cells. A
 * mountable item aimed at a rack uses the rack's mount plan. A railing item uses a single cell
 * attached onto the targeted block. Anything else gets a full placement context handed to cells,
 * which asks the block's own placement logic for every cell it would fill. Every path ends in
 * draw, which tints model quads and outlines shapes relative to the camera.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.block.furniture.FacingFurnitureBlock;
import net.mcreator.bleachcraft.block.furniture.FurnitureAssemblies;
import net.mcreator.bleachcraft.block.furniture.Mount;
import net.mcreator.bleachcraft.block.furniture.MultiFurnitureBlock;
import net.mcreator.bleachcraft.block.furniture.PlacementFootprint;
import net.mcreator.bleachcraft.block.furniture.RackBlock;
import net.mcreator.bleachcraft.block.furniture.RailingBlock;
import net.mcreator.bleachcraft.block.furniture.RailingItem;
import net.mcreator.bleachcraft.block.furniture.RoofRidgeBlock;
import net.mcreator.bleachcraft.block.furniture.SlidingDoorBlock;
import net.mcreator.bleachcraft.block.furniture.SlidingGateBlock;
import net.mcreator.bleachcraft.block.furniture.TallDoorBlock;
import net.mcreator.bleachcraft.block.furniture.TwinFurnitureBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A see-through ghost of whatever furniture the player is about to place, drawn each frame at the
 * block under the crosshair. The cells are found by running the block's own
 * {@code getStateForPlacement}, the same call that makes the real block.
 */
public final class FurniturePlacementPreview {
	private FurniturePlacementPreview() {}

	/**
	 * Shared by every draw call to pick model parts through collectParts, so no new random source
	 * is made per cell or per frame.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/** One ghost cell: where it goes, the block it holds, the real block it would displace. */
	record Cell(BlockPos pos, BlockState state, @Nullable BlockState under) {
		/**
		 * A null under means the cell is drawn whole: no model parts are removed and its full
		 * shape is outlined.
		 */
		Cell(BlockPos pos, BlockState state) {
			this(pos, state, null);
		}
	}

	public static void submit(SubmitNodeCollector collector, PoseStack pose) {
		RoofPlannerPreview.submit(collector, pose);
		BuildPlannerPreview.submit(collector, pose);

		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		// The two planner previews run even with no player or level; when the hologram or the tree
		// preview returns true, nothing later in this method draws that frame.
		if (ArchitectHologram.submit(collector, pose)) return;
		if (TreePreview.submit(collector, pose)) return;
		TilePlannerView.submit(collector, pose);
		if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

		// The main hand wins; the off hand is used only when the main hand holds no block item.
		// For example, a sword in the main hand and a chair in the off hand previews the chair
		// with an OFF_HAND context.
		InteractionHand hand = InteractionHand.MAIN_HAND;
		ItemStack stack = mc.player.getMainHandItem();
		if (!(stack.getItem() instanceof BlockItem)) {
			hand = InteractionHand.OFF_HAND;
			stack = mc.player.getOffhandItem();
		}
		if (!(stack.getItem() instanceof BlockItem item)) return;
		Block block = item.getBlock();
		Mount mount = Mount.forItem(item);
		BlockState rackState = mc.level.getBlockState(hit.getBlockPos());
		// Each plan entry is an Object array of position, new state and the state it replaces. A
		// null plan shows nothing, and any plan returned is drawn as valid.
		if (mount != null && rackState.getBlock() instanceof RackBlock rack) {
			List<Object[]> plan = rack.mountPlan(mc.level, hit.getBlockPos(), rackState, mount, hit.getLocation());
			if (plan == null) return;
			List<Cell> mounted = new ArrayList<>();
			for (Object[] c : plan) mounted.add(new Cell((BlockPos) c[0], (BlockState) c[1], (BlockState) c[2]));
			draw(mc, collector, pose, mounted, true);
			return;
		}
		if (!PlacementFootprint.hasHologram(block)) return;

		BlockState targetState = mc.level.getBlockState(hit.getBlockPos());
		// When the railing attaches onto the targeted block, the target's current state becomes
		// under, so only the railing's new parts are ghosted.
		BlockState attached = item instanceof RailingItem rail
				? rail.attachTo(targetState, hit.getBlockPos(), hit.getDirection(), hit.getLocation()) : null;
		List<Cell> cells;
		boolean valid;
		if (attached != null) {
			cells = List.of(new Cell(hit.getBlockPos(), attached, targetState));
			valid = true;
		} else {
			// Exactly the context the real click would be handed, so the ghost can't invent a rule.
			BlockPlaceContext context = item.updatePlacementContext(new BlockPlaceContext(mc.player, hand, stack, hit));
			if (context == null) return;
			// Validity needs both checks, yet cells may still come back for a refused placement
			// through fallback states, so the ghost is then drawn red instead of vanishing.
			valid = context.canPlace() && block.getStateForPlacement(context) != null;
			cells = cells(block, context);
		}
		// An empty list, for example a wall piece aimed at a floor, draws nothing.
		if (cells.isEmpty()) return;

		draw(mc, collector, pose, cells, valid);
	}

	/** Pale cyan where the placement is good, red where it is refused. */
	private static void draw(Minecraft mc, SubmitNodeCollector collector, PoseStack pose,
			List<Cell> cells, boolean valid) {
		// An inflate of 1 skips the scaling step entirely.
		draw(mc, collector, pose, cells, valid, 1f);
	}

	/**
	 * @param inflate Scales each cell about its own centre, else 1.
	 */
	static void draw(Minecraft mc, SubmitNodeCollector collector, PoseStack pose,
			List<Cell> cells, boolean valid, float inflate) {
		// Each cell is translated by its position minus the camera position, so the pose works in
		// camera-relative coordinates.
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		// These multiply the texture colour, and every vertex gets alpha 0.5. The outline colour
		// is ARGB with alpha 0xCC.
		float r = valid ? 0.82f : 1f, g = valid ? 1f : 0.32f, b = valid ? 0.9f : 0.3f;
		int outline = valid ? 0xCCE8FFF0 : 0xCCFF4040;

		for (Cell cell : cells) {
			List<BlockStateModelPart> parts = new ArrayList<>();
			mc.getModelManager().getBlockStateModelSet().get(cell.state()).collectParts(RANDOM, parts);
			// Drop every part the existing block already shows, so only the new parts are ghosted.
			if (cell.under() != null) {
				List<BlockStateModelPart> existing = new ArrayList<>();
				mc.getModelManager().getBlockStateModelSet().get(cell.under()).collectParts(RANDOM, existing);
				// Parts are compared by reference, so a part is dropped only when the very same
				// object appears in the existing block's parts.
				parts.removeIf(part -> existing.stream().anyMatch(e -> e == part));
			}
			pose.pushPose();
			pose.translate(cell.pos().getX() - camera.x, cell.pos().getY() - camera.y, cell.pos().getZ() - camera.z);
			// The cell is moved to its centre, scaled, then moved back. With inflate 1.1, the unit
			// cube spans -0.05 to 1.05 on each axis.
			if (inflate != 1f) {
				pose.translate(0.5f, 0.5f, 0.5f);
				pose.scale(inflate, inflate, inflate);
				pose.translate(-0.5f, -0.5f, -0.5f);
			}
			// Every quad is drawn at full brightness with no overlay, using a normal taken from
			// the quad's own direction.
			collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS), (p, out) -> {
				for (BlockStateModelPart part : parts) {
					for (Direction side : SIDES) {
						for (BakedQuad quad : part.getQuads(side)) {
							Direction n = quad.direction();
							// Each baked quad has exactly four vertices, each carrying a position
							// and a packed UV.
							for (int i = 0; i < 4; i++) {
								Vector3fc v = quad.position(i);
								long uv = quad.packedUV(i);
								out.addVertex(p, v.x(), v.y(), v.z())
										.setColor(r, g, b, 0.5f)
										.setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
										.setOverlay(OverlayTexture.NO_OVERLAY)
										.setLight(FULL_BRIGHT)
										.setNormal(p, (float) n.getStepX(), (float) n.getStepY(), (float) n.getStepZ());
								}
							}
						}
					}
				});
			// Outline the shape the piece adds; over an existing block, only what lies beyond that block's shape.
			VoxelShape shape = cell.under() == null
					? cell.state().getShape(mc.level, cell.pos())
					: Shapes.join(cell.state().getShape(mc.level, cell.pos()),
					cell.under().getShape(mc.level, cell.pos()), BooleanOp.ONLY_FIRST);
			// When the new piece lies wholly inside the existing block's shape, the difference is
			// empty and no outline is drawn.
			if (!shape.isEmpty()) {
				collector.submitShapeOutline(pose, shape, RenderTypes.LINES_TRANSLUCENT, outline, 2.0f, false);
			}
			pose.popPose();
		}
	}

	/**
	 * A packed light value with block and sky light at maximum, so the ghost ignores world
	 * lighting.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * The null entry fetches a part's quads that are tied to no face, and the six directions fetch
	 * the face-culled ones.
	 */
	private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP,
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

	/** Every cell the real placement would write, built by the block's own state logic. */
	private static List<Cell> cells(Block block, BlockPlaceContext context) {
		List<Cell> out = new ArrayList<>();
		BlockPos root = context.getClickedPos();
		// By default the piece faces back toward the player: a player looking north gets a piece
		// facing south.
		Direction facing = context.getHorizontalDirection().getOpposite();
		// A wall-mounted piece faces out from the clicked wall face and can't go on floors or ceilings.
		if (block instanceof FacingFurnitureBlock furniture && furniture.design().mount().equals("wall")) {
			// A wall piece clicked on a floor or ceiling returns an empty list, so submit draws
			// nothing.
			if (!context.getClickedFace().getAxis().isHorizontal()) return out;
			facing = context.getClickedFace();
		}
		if (block instanceof PlacementFootprint footprint) {
			// When the placement is refused, blockedState still gives a state to show the footprint with.
			BlockState placed = block.getStateForPlacement(context);
			// When both the placement state and the blocked state are null, the footprint adds no
			// cells.
			if (placed == null) placed = footprint.blockedState(context);
			if (placed != null) {
				for (PlacementFootprint.Cell cell : footprint.footprint(context, placed))
					out.add(new Cell(cell.pos(), cell.state()));
			}
		} else if (block instanceof MultiFurnitureBlock multi) {
			BlockState placed = multi.getStateForPlacement(context);
			// A refused placement falls back to the default state turned by placementFacing, so
			// the assembly still shows where it would go.
			BlockState rootState = placed != null ? placed : multi.defaultBlockState()
					.setValue(FacingFurnitureBlock.FACING, multi.placementFacing(context));
			Direction turned = rootState.getValue(FacingFurnitureBlock.FACING);
			FurnitureAssemblies.Assembly assembly = multi.assembly();
			for (int i = 0; i < assembly.count(); i++) {
				// Each offset is rotated by the root's facing. Index 0 keeps the root state, and
				// every other index asks the block for its part state.
				out.add(new Cell(root.offset(FurnitureAssemblies.rotate(assembly.offset(i), turned)),
						i == 0 ? rootState : multi.partState(i, rootState)));
			}
		} else if (block instanceof TwinFurnitureBlock twin) {
			// The twin skips getStateForPlacement and uses the facing worked out above. Its
			// extension goes wherever companion puts it.
			BlockState base = twin.defaultBlockState().setValue(FacingFurnitureBlock.FACING, facing);
			out.add(new Cell(root, base));
			out.add(new Cell(twin.companion(base, root), base.setValue(TwinFurnitureBlock.PART,
					TwinFurnitureBlock.Part.EXTENSION)));
		} else if (block instanceof SlidingDoorBlock door) {
			// One cell per section, stacked upward from the click.
			BlockState placed = door.getStateForPlacement(context);
			BlockState base = placed != null ? placed
					: door.defaultBlockState().setValue(FacingFurnitureBlock.FACING, facing);
			for (int i = 0; i < door.height(); i++) {
				// With a height of 3, the cells are root, root+1 and root+2 with sections 0, 1 and
				// 2.
				out.add(new Cell(root.above(i), base.setValue(door.section(), i)));
			}
		} else if (block instanceof RoofRidgeBlock ridge) {
			BlockState placed = ridge.getStateForPlacement(context);
			// A refused ridge or railing placement adds no cell, so no red ghost is shown for it.
			if (placed != null) out.add(new Cell(root, placed));
		} else if (block instanceof RailingBlock railing) {
			BlockState placed = railing.getStateForPlacement(context);
			if (placed != null) out.add(new Cell(root, placed));
		} else if (block instanceof TallDoorBlock tallDoor) {
			// Same as the sliding door: one cell per section, stacked upward.
			BlockState placed = tallDoor.getStateForPlacement(context);
			BlockState base = placed != null ? placed
					: tallDoor.defaultBlockState().setValue(TallDoorBlock.FACING, context.getHorizontalDirection());
			for (int i = 0; i < tallDoor.height(); i++) {
				out.add(new Cell(root.above(i), base.setValue(tallDoor.section(), i)));
			}
		} else if (block instanceof SlidingGateBlock gate) {
			// Two columns, eight sections high, laid out from the gate's root.
			BlockState placed = gate.getStateForPlacement(context);
			if (placed != null) {
				// The gate shows only when the placement is accepted. Its sixteen cells come from
				// positions that cell derives from the gate root, which in turn comes from the
				// clicked position and the placed state.
				BlockPos leafRoot = SlidingGateBlock.root(root, placed);
				for (int y = 0; y < 8; y++) {
					for (int c = 0; c < 2; c++) {
						out.add(new Cell(SlidingGateBlock.cell(leafRoot, placed, c, y),
								placed.setValue(SlidingGateBlock.COLUMN, c)
										.setValue(SlidingGateBlock.SECTION, y)));
					}
				}
			}
		}
		// A block that matches no branch yields an empty list.
		return out;
	}
}
