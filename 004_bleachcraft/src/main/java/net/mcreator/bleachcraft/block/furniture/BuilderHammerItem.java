package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** The architect's hammer. Click -> the selected tool acts on the clicked block; crouch-click on a roof tile
 * opens the GUI. It never breaks blocks. */
public final class BuilderHammerItem extends Item {

	/** The hammer's tools, in order. */
	public static final List<String> TOOLS = List.of("paint", "corner", "edge", "fold", "lift", "fill", "pick", "faces");

	private static final String FACES_KEY = "faces_mask";

	public BuilderHammerItem(Properties properties) {
		super(properties);
	}

	static CompoundTag data(ItemStack stack) {
		// Reads a copy. Changes to the returned tag are not stored; writes go through
		// CustomData.update.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	public static String tool(ItemStack stack) {
		var t = data(stack).getStringOr("roof_mode", "paint");
		// A missing or unknown stored name reads as paint.
		return TOOLS.contains(t) ? t : "paint";
	}

	public static void setTool(ItemStack stack, String tool) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("roof_mode", tool));
	}

	public static HammerBrush brush(ItemStack stack) {
		var d = data(stack);
		// A missing brush gives DEFAULT rather than whatever unpack(0) would build.
		return d.contains("brush") ? HammerBrush.unpack(d.getIntOr("brush", 0)) : HammerBrush.DEFAULT;
	}

	public static void setBrush(ItemStack stack, HammerBrush brush) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt("brush", brush.pack()));
	}

	/** The in-hand faces mask (six bits), defaulting to 1. */
	public static int faces(ItemStack stack) {
		// Only the low six bits count. A stored 0x41 reads as 1.
		return data(stack).getIntOr(FACES_KEY, 1) & 0x3f;
	}

	public static void setFaces(ItemStack stack, int mask) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt(FACES_KEY, mask & 0x3f));
	}

	@Override
	public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) {
		// Returning false keeps left-click from breaking any block.
		return false;
	}

	private static InteractionResult open(Level level, Player player, InteractionHand hand) {
		if (!level.isClientSide())
			player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new HammerMenu(id, inventory, hand),
					Component.literal("BleachCraft Hammer")));
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Crouch-use first tries converting the tool; otherwise use opens the GUI.
		if (player.isSecondaryUseActive() && ArchitectsToolItem.convert(player, hand))
			return InteractionResult.SUCCESS;
		// Without a successful conversion, every use in the air opens the GUI, crouching or not.
		return open(level, player, hand);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		var player = context.getPlayer();
		// Client-side and player-less uses skip undo recording and act directly.
		if (player == null || context.getLevel().isClientSide())
			return act(context);
		var stack = context.getItemInHand();
		// The faces tool works on any SpecialBlock and is recorded by SpecialBlock.apply itself.
		if (tool(stack).equals("faces")
				&& context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof SpecialBlock kind) {
			faces(context, kind, "hammer", "Hammer");
			return InteractionResult.SUCCESS;
		}
		// The hammer paints from the offhand, so record that too: undoing the paint must give the tile back.
		var off = player.getOffhandItem();
		// Only paint with a roof tile in the offhand records a one-tile refund. Other tools
		// consume nothing.
		var used = tool(stack).equals("paint") && off.getItem() instanceof BlockItem bi
				&& bi.getBlock() instanceof RoofTileBlock ? off.copyWithCount(1) : ItemStack.EMPTY;
		var before = off.getCount();
		// Record every block within 2 of the click for undo, then run the action.
		var around = new ArrayList<BlockPos>();
		// This is the 5x5x5 box, 125 positions. betweenClosed yields one reused mutable position,
		// so each is made immutable before it is stored.
		for (var at : BlockPos.betweenClosed(context.getClickedPos().offset(-2, -2, -2), context.getClickedPos().offset(2, 2, 2)))
			around.add(at.immutable());
		// The lambda can't assign a local, so the result goes through a one-element array. PASS
		// stands if the action never runs.
		var out = new InteractionResult[] { InteractionResult.PASS };
		// record copies the refund before the action runs, so an edit that took nothing from the
		// offhand has its recorded refund emptied afterwards: there is nothing to give back.
		if (ArchitectUndo.record("hammer", player, context.getLevel(), around, tool(stack), used, () -> out[0] = act(context))
				&& !used.isEmpty() && off.getCount() == before)
			ToolHistory.last(player.getUUID(), ToolHistory.HAMMER).used().setCount(0);
		return out[0];
	}

	private InteractionResult act(UseOnContext context) {
		var level = context.getLevel();
		var pos = context.getClickedPos();
		var state = level.getBlockState(pos);
		var player = context.getPlayer();
		var stack = context.getItemInHand();
		var sneaking = player != null && player.isSecondaryUseActive();
		// Decides which blocks the later property tools may touch: only those registered under the
		// bleachcraft namespace.
		boolean ours = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("bleachcraft");

		// ---- roof tiles ----
		if (state.getBlock() instanceof RoofTileBlock) {
			// On a tile, crouching always opens the GUI, before any tool is considered.
			if (sneaking && player != null)
				return open(level, player, context.getHand());
			if (level.isClientSide())
				return InteractionResult.SUCCESS;
			if (tool(stack).equals("faces")) {
				say(player, "Faces: right-click a light well or sky block");
				return InteractionResult.SUCCESS;
			}
			// A click on the underside toggles the soffit, whatever the tool except pick.
			if (context.getClickedFace() == Direction.DOWN && !tool(stack).equals("pick")) {
				toggleSoffit(level, pos, state);
				say(player, describe(level, pos));
				return InteractionResult.SUCCESS;
			}
			roof(context, state, tool(stack), brush(stack));
			return InteractionResult.SUCCESS;
		}
		// Peaks: the underside toggles the soffit, the edge tool toggles an edge -- as on a tile.
		if (state.getBlock() instanceof RoofPeakBlock && !sneaking
				&& (context.getClickedFace() == Direction.DOWN || tool(stack).equals("edge"))) {
			if (level.isClientSide())
				return InteractionResult.SUCCESS;
			if (context.getClickedFace() == Direction.DOWN)
				toggleSoffit(level, pos, state);
			else
				toggleEdge(level, pos, state, aimedEdge(player, pos, context.getClickLocation().subtract(pos.getX(), pos.getY(), pos.getZ())));
			say(player, describePeak(level, pos));
			return InteractionResult.SUCCESS;
		}

		// Paint with a roof tile in the offhand lays a new tile where an item would be placed.
		if (player != null && !sneaking && tool(stack).equals("paint")) {
			var offhand = player.getOffhandItem();
			if (offhand.getItem() instanceof BlockItem bi && bi.getBlock() instanceof RoofTileBlock tile) {
				if (level.isClientSide())
					return InteractionResult.SUCCESS;
				var target = layTarget(context);
				if (target == null || !layTile(level, target, tile, brush(stack), player))
					return InteractionResult.FAIL;
				say(player, describe(level, target));
				return InteractionResult.SUCCESS;
			}
		}

		// The tools below work on OUR blocks only.
		if (!ours)
			return player != null && sneaking ? open(level, player, context.getHand()) : InteractionResult.PASS;
		// Bars: the fill tool fills the corners; a second click clears them.
		if (state.getBlock() instanceof ArchBarsBlock bars && !sneaking && tool(stack).equals("fill")) {
			if (level.isClientSide())
				return InteractionResult.SUCCESS;
			archFill(bars, level, pos, state, player);
			return InteractionResult.SUCCESS;
		}
		// Everything below runs on the server only.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		// Ridge: a plain click steps through its segment cycle.
		if (state.getBlock() instanceof RoofRidgeBlock && !sneaking && ridgeCycle(level, pos, state, player))
			return InteractionResult.SUCCESS;
		// Any of our other blocks: plain click cycles the chosen property, crouch-click picks the next property.
		return adjust(level, pos, state, stack, player, sneaking, "Hammer")
				? InteractionResult.SUCCESS : InteractionResult.PASS;
	}

	/** Faces tool: crouch-use copies the clicked block's faces, else the hammer's set is applied over its scope. */
	static void faces(UseOnContext context, SpecialBlock kind, String history, String who) {
		var player = context.getPlayer();
		var level = context.getLevel();
		var pos = context.getClickedPos();
		var stack = context.getItemInHand();
		if (player != null && player.isSecondaryUseActive()) {
			// Crouch-use stores the clicked block's mask in the hammer and changes no block.
			var mask = SpecialBlock.mask(level.getBlockState(pos));
			setFaces(stack, mask);
			say(player, who + ": copied the faces of the " + kind.one() + " (" + SpecialBlock.facesText(mask) + ")");
			return;
		}
		var mask = faces(stack);
		int n = SpecialBlock.apply(history, player, level, pos, context.getClickedFace(), SpecialBlock.scope(stack), "faces",
				s -> SpecialBlock.withMask(s, mask));
		say(player, n == 0 ? who + ": faces " + SpecialBlock.facesText(mask) + " (already set)"
				: who + ": faces " + SpecialBlock.facesText(mask) + " on " + kind.count(n));
	}

	/** Which corner a hit local x/z lands in. */
	public static IntegerProperty nearestCorner(Vec3 local) {
		// Takes local hit coordinates in 0..1. North is toward lower z, so x 0.2, z 0.3 picks NW.
		return local.x < 0.5 ? (local.z < 0.5 ? RoofTileBlock.NW : RoofTileBlock.SW)
				: (local.z < 0.5 ? RoofTileBlock.NE : RoofTileBlock.SE);
	}

	/** Bump whichever corner the hit landed on by one (wrapping 2 -> 0). */
	public static BlockState cornerNext(BlockState state, Vec3 local) {
		var p = nearestCorner(local);
		// Corners take 0, 1 and 2. A corner at 2 steps back to 0.
		return state.setValue(p, (state.getValue(p) + 1) % 3);
	}

	public static BlockState foldNext(BlockState state) {
		return state.setValue(RoofTileBlock.SPLIT, state.getValue(RoofTileBlock.SPLIT).other());
	}

	public static BlockState liftNext(BlockState state) {
		return state.setValue(RoofTileBlock.LIFT, !state.getValue(RoofTileBlock.LIFT));
	}

	/** Flip a side open or closed. A value matching the rule clears the override; anything else is stored. */
	public static void toggleEdge(Level level, BlockPos pos, BlockState state, Direction side) {
		boolean open = !RoofTileBlock.open(state, level, pos, side);
		// An override is stored only when it differs from the rule, and null clears it. If the
		// rule says open, toggling stores false; toggling again stores null.
		RoofTileBlock.setEdge(level, pos, side, open == RoofTileBlock.rule(state, level, pos, side) ? null : open);
	}

	/** Flip the soffit of a tile or a peak; a value matching the rule clears the override. */
	public static void toggleSoffit(Level level, BlockPos pos, BlockState state) {
		boolean on = !RoofTileBlock.soffit(state, level, pos);
		RoofTileBlock.setSoffit(level, pos, on == RoofTileBlock.soffitRule(state, level, pos) ? null : on);
	}

	/** Clear a filled tile, or fill it from {@link #fillSource}. */
	public static boolean toggleFill(Level level, BlockPos pos, BlockState state, Player player) {
		// The filled check comes first, so a second click on a filled tile clears it, whatever is
		// held.
		if (RoofTileBlock.filled(level, pos)) {
			RoofTileBlock.setFill(level, pos, state, null);
			return true;
		}
		var source = fillSource(level, pos, player);
		if (source == null) {
			say(player, "Hold a full block in your off hand, or build the wall under the tile, to fill it");
			return false;
		}
		RoofTileBlock.setFill(level, pos, state, source);
		return true;
	}

	/** Clear the bars' corner fill, or fill it from {@link #archSource}. */
	public static void archFill(ArchBarsBlock bars, Level level, BlockPos pos, BlockState state, Player player) {
		if (state.getValue(ArchBarsBlock.FILL)) {
			bars.setFill(level, pos, state, null);
			say(player, "Bars: corner fill cleared");
			return;
		}
		var source = archSource(bars, level, pos, state, player);
		if (source == null)
			say(player, "Hold a full block in your off hand, or build the wall beside the bars, to fill the corners");
		else {
			bars.setFill(level, pos, state, source);
			say(player, "Bars: corners filled with " + source.getBlock().getName().getString());
		}
	}

	/** The block a bars fill copies: a fillable off-hand block, else the wall beside the bars. */
	public static BlockState archSource(ArchBarsBlock bars, Level level, BlockPos pos, BlockState state, Player player) {
		if (player != null && player.getOffhandItem().getItem() instanceof BlockItem bi
				&& RoofTileBlock.fillable(bi.getBlock().defaultBlockState(), level, pos))
			return bi.getBlock().defaultBlockState();
		return bars.wallBlock(level, pos, state);
	}

	/** Where an item would be placed by this click, or null when that spot can't be replaced. */
	public static BlockPos layTarget(UseOnContext context) {
		var target = new BlockPlaceContext(context).getClickedPos();
		return context.getLevel().getBlockState(target).canBeReplaced() ? target : null;
	}

	/** Lay one brush tile into a replaceable slot, with the brush's edges. */
	public static boolean layTile(Level level, BlockPos target, RoofTileBlock tile, HammerBrush brush, Player player) {
		// Flag 3 notifies neighbours and sends the change to clients. Nothing is consumed if
		// placement fails.
		if (!level.setBlock(target, brush.apply(tile.defaultBlockState()), 3))
			return false;
		brush.applyEdges(level, target);
		// Creative players keep their offhand tile.
		if (player != null && !player.isCreative())
			player.getOffhandItem().shrink(1);
		return true;
	}

	/** The ridge's next segment in its cycle, wrapping; null when the cycle is empty. */
	public static BlockState ridgeNext(BlockGetter level, BlockPos pos, BlockState state) {
		var cycle = RidgeFit.cycle(level, pos, state);
		// A state missing from the cycle has index -1, so (-1 + 1) % size picks the first entry.
		return cycle.isEmpty() ? null : cycle.get((cycle.indexOf(state) + 1) % cycle.size());
	}

	public static boolean ridgeCycle(Level level, BlockPos pos, BlockState state, Player player) {
		var cycle = RidgeFit.cycle(level, pos, state);
		if (cycle.isEmpty())
			return false;
		// Same wrap as ridgeNext. With a cycle of 4, the last entry steps to index 0.
		var next = cycle.get((cycle.indexOf(state) + 1) % cycle.size());
		// Flag 18 sends the change to clients without updating neighbour shapes.
		level.setBlock(pos, next, 18);
		// The position is shown 1-based, so the first segment reads "1/4".
		say(player, "Ridge cap " + (cycle.indexOf(next) + 1) + "/" + cycle.size() + ": " + RoofRidgeBlock.variant(next).getSerializedName());
		return true;
	}

	/** The properties the adjust mode steps through: every declared property but CUSTOM. */
	public static List<Property<?>> stepProperties(BlockState state) {
		var props = new ArrayList<Property<?>>(state.getProperties());
		// CUSTOM is never offered, so adjust can't cycle it.
		props.remove(RoofTileBlock.CUSTOM);
		return props;
	}

	/** The property the crouch-click picker chose, read by name; the block's first property when unset or absent. */
	public static Property<?> chosenProperty(ItemStack stack, BlockState state) {
		var props = stepProperties(state);
		if (props.isEmpty())
			return null;
		// A stored name the clicked block lacks falls back to its first property.
		var chosen = data(stack).getStringOr("property", props.get(0).getName());
		return props.stream().filter(p -> p.getName().equals(chosen)).findFirst().orElse(props.get(0));
	}

	/** One step of the adjust mode: chosen property -> next value -> wraps. Null for a propertyless block. */
	@SuppressWarnings("unchecked")
	public static BlockState adjustNext(ItemStack stack, BlockState state) {
		var property = (Property<? extends Comparable<?>>) chosenProperty(stack, state);
		return property == null ? null : state.cycle(property);
	}

	/**
	 * @return true if anything was done -- plain use passes on false.
	 */
	public static boolean adjust(Level level, BlockPos pos, BlockState state, ItemStack stack, Player player, boolean sneaking, String who) {
		var props = stepProperties(state);
		if (props.isEmpty())
			return false;
		var property = chosenProperty(stack, state);
		if (sneaking) {
			// Step the picker to the next property.
			property = props.get((props.indexOf(property) + 1) % props.size());
			// The picker wraps. With three properties, the third steps to the first.
			String name = property.getName();
			// Copied into a local so the update lambda captures an effectively final value.
			CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("property", name));
			say(player, who + ": " + property.getName() + " = " + value(state, property));
		} else {
			var next = state.cycle(property);
			// Flag 18 again: the client sees the change, but neighbour shapes are not updated.
			level.setBlock(pos, next, 18);
			say(player, property.getName() + " = " + value(next, property));
		}
		return true;
	}

	/** Roof tile with the tool armed: each tool changes the clicked tile its own way. */
	static void roof(UseOnContext context, BlockState state, String tool, HammerBrush brush) {
		var level = context.getLevel();
		var pos = context.getClickedPos();
		var player = context.getPlayer();
		var local = context.getClickLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
		BlockState newState;
		switch (tool) {
			case "paint" -> {
				// Restamp the in-hand brush over the whole tile, edges included.
				level.setBlock(pos, brush.apply(state), 3);
				// Paint writes the block itself, so newState stays null to skip the second
				// setBlock below.
				brush.applyEdges(level, pos);
				newState = null;
			}
			case "fold" -> newState = foldNext(state);
			case "lift" -> newState = liftNext(state);
			case "edge" -> {
				toggleEdge(level, pos, state, aimedEdge(player, pos, local));
				newState = null;
			}
			case "fill" -> {
				toggleFill(level, pos, state, player);
				newState = null;
			}
			case "pick" -> {
				// Copy the hit tile into the brush, keeping the brush's auto-edges setting.
				if (player != null) {
					var out = context.getItemInHand();
					setBrush(out, HammerBrush.of(state, level, pos).withAutoEdges(brush.autoEdges()));
					say(player, "Hammer: copied " + HammerBrush.of(state, level, pos).describe());
				}
				newState = null;
			}
			default -> newState = cornerNext(state, local);
		}
		if (newState != null)
			level.setBlock(pos, newState, 3);
		// Pick reports its own message, so it skips the tile read-back.
		if (!tool.equals("pick"))
			say(player, describe(level, pos));
	}

	/** The block a tile fill copies: a fillable off-hand block, else a fillable block below; null if neither. */
	public static BlockState fillSource(Level level, BlockPos pos, Player player) {
		if (player != null && player.getOffhandItem().getItem() instanceof BlockItem bi) {
			var s = bi.getBlock().defaultBlockState();
			if (RoofTileBlock.fillable(s, level, pos))
				return s;
		}
		var below = level.getBlockState(pos.below());
		// The block below is judged at its own position, not the tile's.
		return RoofTileBlock.fillable(below, level, pos.below()) ? below : null;
	}

	/** Which side you mean by clicking HERE: the edge nearest the hit point -- but only once the point sits
	 * close enough to one. Past that, the side you're looking towards. */
	public static Direction aimedEdge(Player player, BlockPos pos, Vec3 local) {
		if (player != null) {
			var look = player.getLookAngle();
			double dn = local.z, ds = 1 - local.z, dw = local.x, de = 1 - local.x;
			double m = Math.min(Math.min(dn, ds), Math.min(dw, de));
			// Past 0.25 from every edge means the hit is in the central half. At local (0.5, 0.5),
			// m is 0.5 and the horizontal look direction decides; at (0.1, 0.5), m is 0.1 and the
			// nearest edge gives WEST.
			if (m > 0.25)
				return Direction.getApproximateNearest(look.x, 0, look.z);
		}
		return nearestEdge(local.x, local.z);
	}

	private static Direction nearestEdge(double x, double z) {
		double n = z, s = 1 - z, w = x, e = 1 - x;
		double m = Math.min(Math.min(n, s), Math.min(w, e));
		// Ties go north, then south, then west, then east. The corner (0, 0) yields NORTH.
		return m == n ? Direction.NORTH : m == s ? Direction.SOUTH : m == w ? Direction.WEST : Direction.EAST;
	}

	static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}

	/** The block's currently open side letters, from the effective openness; "none" when there are none. */
	static String openSides(BlockGetter level, BlockPos pos) {
		var s = level.getBlockState(pos);
		var data = RoofTileBlock.data(level, pos);
		var open = new StringBuilder();
		for (var side : RoofTileBlock.SIDES)
			if (RoofTileBlock.open(s, level, pos, side)) {
				// `*` means this is an explicit override, not the default.
				open.append(Character.toUpperCase(side.getName().charAt(0)));
				if (data != null && data.edge(side) != null)
					open.append('*');
			}
		return open.isEmpty() ? "none" : open.toString();
	}

	/** The tile's read-back: four corners, fold, lift, open sides, fill and soffit. */
	public static String describe(BlockGetter level, BlockPos pos) {
		var s = level.getBlockState(pos);
		var data = RoofTileBlock.data(level, pos);
		var open = new StringBuilder();
		for (var side : RoofTileBlock.SIDES)
			if (RoofTileBlock.open(s, level, pos, side)) {
				// `*` means this is an explicit override, not the default.
				open.append(Character.toUpperCase(side.getName().charAt(0)));
				if (data != null && data.edge(side) != null)
					open.append('*');
			}
		// A star after the soffit value marks a stored override rather than the rule's value.
		boolean soffitSet = data != null && data.soffit() != null;
		return "nw " + s.getValue(RoofTileBlock.NW) + " ne " + s.getValue(RoofTileBlock.NE)
				+ " se " + s.getValue(RoofTileBlock.SE) + " sw " + s.getValue(RoofTileBlock.SW)
				+ " | fold " + s.getValue(RoofTileBlock.SPLIT).getSerializedName()
				+ " | lift " + (s.getValue(RoofTileBlock.LIFT) ? "on" : "off")
				+ " | open " + (open.isEmpty() ? "none" : open)
				+ " | fill " + (RoofTileBlock.filled(level, pos) ? "on" : "off")
				+ " | soffit " + (RoofTileBlock.soffit(s, level, pos) ? "on" : "off") + (soffitSet ? "*" : "");
	}

	/** A peak's read-back: the open sides and the soffit. */
	public static String describePeak(BlockGetter level, BlockPos pos) {
		return "Peak | open " + openSides(level, pos)
				+ " | soffit " + (RoofTileBlock.soffit(level.getBlockState(pos), level, pos) ? "on" : "off");
	}

	/** Show the text above the hotbar. */
	static void say(Player player, String text) {
		// With no player, the message is dropped.
		if (player != null)
			player.sendOverlayMessage(Component.literal(text));
	}
}
