package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Architect's Tool: a radial picks between modes, and one right-click
 * applies the active mode. Panel actions reach the server as one
 * ARCHITECT payload, which acts on the hand still holding the tool.
 *
 * The hammer and the chisel convert into it in place; the hammer's data is
 * kept, with its roof_mode becoming the tool's mode, and the chisel arrives
 * in TILES.
 */
public final class ArchitectsToolItem extends Item {
    /** Active mode, as {@link ArchitectMode#id()}. */
    public static final String MODE_KEY = "architect_mode";
    /**
     * The active custom planner; empty when the mode's own behavior runs
     * instead (see {@link ArchitectPlanners}).
     */
    public static final String PLANNER_KEY = "architect_planner";

    public static final String NAME = "Architect's Tool";
    /** The registered item, set once registration has run. */
    public static Supplier<Item> ITEM = () -> {
        // Until registration replaces this supplier, any call to ITEM.get() throws, and so does
        // converted().
        throw new IllegalStateException("Architect's Tool not registered");
    };
    /** Opens the radial on the client. */
    public static Runnable OPEN_RADIAL = () -> { };

    /** First end of an in-progress wire, as BlockPos.asLong() (Long.MIN_VALUE = none). */
    public static final String WIRE_FROM = "wire_from";
    /** Its connector and bundle flag, stored beside it. */
    public static final String WIRE_C = "wire_c";
    public static final String WIRE_BUNDLE = "wire_bundle";
    /** Dimension id, so a stored first end is only used in its own dimension. */
    public static final String WIRE_DIM = "wire_dim";
    /** Whether Wire mode auto-links the whole run of poles between two clicks. */
    public static final String WIRE_AUTO = "wire_auto";

    /** How far from the eye a wire can be picked. */
    public static final double WIRE_REACH = 24;

    public ArchitectsToolItem(Item.Properties properties) {
        super(properties);
    }

    /** The tool's active mode; SHAPE when none is stored. */
    public static ArchitectMode mode(ItemStack stack) {
        return ArchitectMode.byId(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getStringOr(MODE_KEY, "shape"));
    }

    /** Switching mode also ends any active planner. */
    public static void setMode(ItemStack stack, ArchitectMode mode) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
            t.putString(MODE_KEY, mode.id());
            // Removing the planner here stops its click handling from outliving the mode it was
            // chosen under.
            t.remove(PLANNER_KEY);
        });
    }

    /** The planner now taking the clicks, or null while the mode's own behavior runs. */
    public static @Nullable String activePlanner(ItemStack stack) {
        String name = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(PLANNER_KEY, "");
        // An empty stored name reads as no planner, the same as a missing key.
        return name.isEmpty() ? null : name;
    }

    public static void setActivePlanner(ItemStack stack, String name) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString(PLANNER_KEY, name));
    }

    /** What the Shape mode paints and lays. */
    public static HammerBrush brush(ItemStack stack) {
        return BuilderHammerItem.brush(stack);
    }

    public static void setBrush(ItemStack stack, HammerBrush brush) {
        BuilderHammerItem.setBrush(stack, brush);
    }

    /** The Tiles mode's span; the same stored value the chisel uses. */
    public static int size(ItemStack stack) {
        return TileBlock.size(stack);
    }

    public static void setSize(ItemStack stack, int size) {
        // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64. It is written under "tile_size",
        // which must be the key TileBlock.size reads.
        int n = Math.max(1, Math.min(64, size));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt("tile_size", n));
    }

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof ArchitectsToolItem;
    }

    public record WireStart(BlockPos pos, String c, boolean bundle) { }

    /** The stored first end of a wire, if it still lies in this dimension and still hosts. */
    public static @Nullable WireStart wireStart(Level level, ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        long packed = tag.getLongOr(WIRE_FROM, Long.MIN_VALUE);
        // Long.MIN_VALUE marks no start. A start stored in another dimension also reads as none.
        if (packed == Long.MIN_VALUE
                || !tag.getStringOr(WIRE_DIM, "").equals(level.dimension().identifier().toString())) {
            return null;
        }
        BlockPos pos = BlockPos.of(packed);
        // Checking isLoaded first avoids reading an unloaded cell. A start whose block no longer
        // hosts wires reads as none, but its stored keys stay until cleared.
        if (!level.isLoaded(pos) || WireLinks.host(level.getBlockState(pos)) == null) {
            return null;
        }
        // A missing connector reads as "", and a missing bundle flag as false.
        return new WireStart(pos, tag.getStringOr(WIRE_C, ""), tag.getBooleanOr(WIRE_BUNDLE, false));
    }

    public static boolean wireAuto(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(WIRE_AUTO, false);
    }

    public static void setWireAuto(ItemStack stack, boolean auto) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putBoolean(WIRE_AUTO, auto));
    }

    public static void setWireStart(ItemStack stack, Level level, @Nullable WireStart start) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
            // All four keys are removed together, so no partial start lingers.
            if (start == null) {
                t.remove(WIRE_FROM);
                t.remove(WIRE_C);
                t.remove(WIRE_BUNDLE);
                t.remove(WIRE_DIM);
            } else {
                t.putLong(WIRE_FROM, start.pos().asLong());
                t.putString(WIRE_C, start.c());
                t.putBoolean(WIRE_BUNDLE, start.bundle());
                // The dimension recorded is the one passed in, which must be the level the start
                // lies in.
                t.putString(WIRE_DIM, level.dimension().identifier().toString());
            }
        });
    }

    /** The hand holding an Architect's Tool, preferring the main hand. */
    public static @Nullable InteractionHand hand(Player player) {
        // When both hands hold the tool, the main hand wins.
        if (is(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        if (is(player.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    @Override
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) {
        // Returning false keeps a player holding the tool from breaking blocks with it.
        return false;
    }

    // ---- conversion from the hammer and chisel ----

    /**
     * Turns a held hammer or chisel into the Architect's Tool in place and says
     * so. Returns true if the held item was one of them. The chisel arrives in
     * TILES; the hammer arrives in the mode its roof_mode names.
     */
    public static boolean convert(Player player, InteractionHand hand) {
        ItemStack old = player.getItemInHand(hand);
        boolean hammer = old.getItem() instanceof BuilderHammerItem;
        boolean chisel = old.getItem() instanceof ChiselItem;
        if (!hammer && !chisel) return false;
        // The client only reports the conversion as handled. Only the server swaps the stack and
        // speaks.
        if (player.level().isClientSide()) return true;
        player.setItemInHand(hand, converted(old));
        BuilderHammerItem.say(player, (hammer ? "BleachCraft Hammer" : "BleachCraft Chisel")
                + " is now an Architect's Tool (hold `, or right-click the air, for its modes)");
        return true;
    }

    /**
     * The old item's tag is kept; roof_mode is replaced by the tool's mode key.
     * A custom name carries over too.
     */
    public static ItemStack converted(ItemStack old) {
        // copyTag works on a copy, so the old stack's data is not changed.
        CompoundTag tag = old.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ArchitectMode mode = old.getItem() instanceof ChiselItem
                ? ArchitectMode.TILES
                : ArchitectMode.fromHammerTool(tag.getStringOr("roof_mode", "paint"));
        // roof_mode is dropped, so the tool's data holds one mode key, not two.
        tag.remove("roof_mode");
        tag.putString(MODE_KEY, mode.id());
        ItemStack tool = new ItemStack(ITEM.get());
        tool.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The new stack gets only the custom data and custom name. No other component of the old
        // stack is carried over.
        if (old.has(DataComponents.CUSTOM_NAME)) tool.set(DataComponents.CUSTOM_NAME, old.get(DataComponents.CUSTOM_NAME));
        return tool;
    }

    // ---- using it ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A handled dial click ends the use before any mode logic.
        if (UniversalToolItem.dial(level, player, hand)) return InteractionResult.SUCCESS;
        // Wire mode's removal works from the air, where there is no block to click.
        if (mode(held) == ArchitectMode.WIRE) {
            if (player.isSecondaryUseActive()) {
                WireLinks.Picked picked = WireLinks.pick(level, player.getEyePosition(), player.getViewVector(1),
                        WIRE_REACH);
                // With no wire picked, a sneak-click in the air falls through and opens the
                // radial.
                if (picked != null) {
                    if (!level.isClientSide()) removeWire(player, level, picked);
                    return InteractionResult.SUCCESS;
                }
            } else if (wireStart(level, held) != null) {
                if (!level.isClientSide()) {
                    setWireStart(held, level, null);
                    BuilderHammerItem.say(player, "Architect's Tool: wire cancelled");
                }
                return InteractionResult.SUCCESS;
            }
        }
        // Otherwise the radial opens on the client.
        if (level.isClientSide()) OPEN_RADIAL.run();
        return InteractionResult.SUCCESS;
    }

    /** Opens the hammer's editor menu for the hand holding the tool. */
    static InteractionResult openEditor(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide()) {
            // The menu is given the hand, so it edits the stack held in that hand.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new HammerMenu(id, inventory, hand),
                    Component.literal(NAME)));
        }
        return InteractionResult.SUCCESS;
    }

    static InteractionResult openChisel(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide()) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new ChiselMenu(id, inventory, hand),
                    Component.literal(NAME + ": tiles")));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // A use with no player does nothing.
        if (player == null) return InteractionResult.PASS;
        // An active planner takes the click first; a null answer falls through.
        String planner = activePlanner(context.getItemInHand());
        if (planner != null) {
            // A null answer means the planner declined this click.
            InteractionResult forwarded = ArchitectPlanners.click(planner, context);
            if (forwarded != null) return forwarded;
        }
        // Faces only works on special blocks and goes through the hammer's faces path.
        if (mode(context.getItemInHand()) == ArchitectMode.FACES) {
            if (context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof SpecialBlock kind) {
                if (!context.getLevel().isClientSide()) {
                    BuilderHammerItem.faces(context, kind, "architect", NAME);
                }
                return InteractionResult.SUCCESS;
            }
            if (!context.getLevel().isClientSide()) {
                BuilderHammerItem.say(player, NAME + ": Faces works on light wells and sky blocks");
            }
            // On other blocks Faces tells the player and passes.
            return InteractionResult.PASS;
        }
        // The click is rebuilt as a BlockHitResult, so clicks and previews share one planner.
        BlockHitResult hit = new BlockHitResult(
                context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside());
        // A size override of 0 means the tool's own Size.
        Plan plan = plan(context.getLevel(), player, context.getItemInHand(), hit, 0);
        if (plan == null) return InteractionResult.PASS;
        if (!context.getLevel().isClientSide()) apply(plan, context);
        return InteractionResult.SUCCESS;
    }

    /** Which action a click maps to. */
    public enum Kind {
        PAINT,      // retint this tile with the brush
        LAY,        // place a fresh tile from the offhand
        PICK,       // copy the tile aimed at into the brush; flip to Shape
        CORNER,     // toggle this tile's corner
        EDGE,       // toggle the edge aimed at
        SOFFIT,     // toggle this tile's underside
        FOLD,       // toggle this tile's fold
        LIFT,       // step this roof block's lift
        FILL,       // fill under this roof block
        CLEAR_FILL,  // remove that fill again
        BARS_FILL,   // fill this arch bars assembly
        BARS_CLEAR,  // clear this arch bars assembly
        RELAY,      // re-lay a tile field at the Size
        RIDGE,      // cycle this ridge's shape
        ADJUST,     // step the aimed block's setting
        CHOOSE_PROPERTY, // choose which setting Adjust steps
        RESHAPE,    // turn this block in its shape family
        OPEN_EDITOR, // sneak-click on a tile in Shape opens the editor
        OPEN_CHISEL, // sneak-click on a tile block in Tiles opens the chisel menu
        WIRE_START,  // remember this pole or connector as one end
        WIRE_CLEAR,  // clicking the first end again cancels it
        WIRE_LINK,   // draw the wires between the two ends
        WIRE_AUTO,   // link the whole run of poles between the two ends
        WIRE_REMOVE; // sneak-click removes the wire aimed at

        /**
         * Whether a plan of this kind changes the world when applied; only these
         * are recorded in the undo history.
         */
        public boolean edits() {
            // Non-editing kinds change only the stack's own data or open a menu. They run directly
            // and never enter the undo history.
            return this != PICK && this != CHOOSE_PROPERTY
                    && this != OPEN_EDITOR && this != OPEN_CHISEL
                    && this != WIRE_START && this != WIRE_CLEAR;
        }
    }

    /**
     * What one click would do: the kind, the block it acts on, the next state
     * where one is known, the edge side, the fill source, the tile size, the
     * cells it touches, and the wire part for the wire modes. The same plan
     * drives both the preview and {@link #apply}.
     */
    public record Plan(Kind kind, BlockPos pos, @Nullable BlockState next, @Nullable Direction side,
                       @Nullable BlockState source, int size, List<BlockPos> touched, @Nullable Wire wire) {
        Plan(Kind kind, BlockPos pos, @Nullable BlockState next, @Nullable Direction side,
             @Nullable BlockState source, int size, List<BlockPos> touched) {
            // This shorter form leaves the wire part null. Apply reads plan.wire() for the WIRE_*
            // kinds, so those kinds must be built with the wire-carrying form.
            this(kind, pos, next, side, source, size, touched, null);
        }
    }

    /** The wire modes' part of a {@link Plan}: the pairs to link, the wire picked for removal, and the run. */
    public record Wire(List<WireLinks.Pair> pairs, WireLinks.@Nullable Picked picked,
                       String connector, boolean bundle, boolean auto, List<BlockPos> run) { }

    private static Plan plan(Kind kind, BlockPos pos, @Nullable BlockState next, @Nullable Direction side,
                             @Nullable BlockState source, int size, List<BlockPos> touched) {
        // immutable() keeps a mutable hit position from moving under a stored plan.
        return new Plan(kind, pos.immutable(), next, side, source, size, touched);
    }

    /** Same, for the variant that carries a wire. */
    private static Plan plan(Kind kind, BlockPos pos, @Nullable BlockState next, @Nullable Direction side,
                             @Nullable BlockState source, int size, List<BlockPos> touched, Wire wire) {
        return new Plan(kind, pos.immutable(), next, side, source, size, touched, wire);
    }

    /**
     * The full plan for a hit. {@code sizeOverride > 0} wins over the tool's
     * Size for a re-lay.
     */
    public static @Nullable Plan plan(Level level, Player player, ItemStack stack,
                                      BlockHitResult hit, int sizeOverride) {
        return plan(level, player, stack, hit, sizeOverride, true);
    }

    /**
     * The preview plan. It skips the tile field scan and uses the cached wire run.
     */
    public static @Nullable Plan preview(Level level, Player player, ItemStack stack, BlockHitResult hit) {
        return plan(level, player, stack, hit, 0, false);
    }

    private static @Nullable Plan plan(Level level, Player player, ItemStack stack,
                                      BlockHitResult hit, int sizeOverride, boolean full) {
        // A miss or an entity hit plans nothing.
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // The offset within the cell, each axis 0..1. A hit at (10.25, 64.5, -3.75) in cell (10,
        // 64, -4) gives (0.25, 0.5, 0.25).
        Vec3 local = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        boolean sneaking = player.isSecondaryUseActive();
        boolean tile = state.getBlock() instanceof RoofTileBlock;
        boolean roof = RoofTileBlock.isRoof(state);
        ArchitectMode mode = mode(stack);
        List<BlockPos> one = List.of(pos.immutable());

        return switch (mode) {
            case SHAPE -> {
                if (tile) {
                    // Sneaking opens the editor; a plain click paints.
                    yield sneaking ? plan(Kind.OPEN_EDITOR, pos, null, null, null, 0, List.<BlockPos>of())
                            : plan(Kind.PAINT, pos, brush(stack).apply(state), null, null, 0, one);
                }
                if (!sneaking && player.getOffhandItem().getItem() instanceof BlockItem item
                        && item.getBlock() instanceof RoofTileBlock laid) {
                    // BlockPlaceContext gives the clicked cell when it is replaceable, and
                    // otherwise the neighbour on the clicked face.
                    BlockPos target = new BlockPlaceContext(
                            player, InteractionHand.MAIN_HAND, stack, hit).getClickedPos();
                    // Only a replaceable cell can take a tile.
                    if (!level.getBlockState(target).canBeReplaced()) yield null;
                    yield plan(Kind.LAY, target, brush(stack).apply(laid.defaultBlockState()),
                            null, null, 0, List.of(target.immutable()));
                }
                yield null;
            }
            case PICK -> tile && !sneaking ? plan(Kind.PICK, pos, null, null, null, 0, List.<BlockPos>of()) : null;
            case CORNER -> tile && !sneaking
                    ? plan(Kind.CORNER, pos, BuilderHammerItem.cornerNext(state, local), null, null, 0, one)
                    : null;
            case EDGE -> {
                if (roof && !sneaking) {
                    // Clicking the underside toggles the soffit; any other face toggles the aimed edge.
                    yield hit.getDirection() == Direction.DOWN
                            ? plan(Kind.SOFFIT, pos, null, null, null, 0, one)
                            : plan(Kind.EDGE, pos, null,
                                    BuilderHammerItem.aimedEdge(player, pos, local), null, 0, one);
                }
                yield null;
            }
            case FOLD -> tile && !sneaking
                    ? plan(Kind.FOLD, pos, BuilderHammerItem.foldNext(state), null, null, 0, one)
                    : null;
            case LIFT -> roof && !sneaking
                    ? plan(Kind.LIFT, pos, BuilderHammerItem.liftNext(state), null, null, 0, one)
                    : null;
            case FILL -> {
                if (roof && !sneaking) {
                    yield RoofTileBlock.filled(level, pos)
                            ? plan(Kind.CLEAR_FILL, pos, null, null, null, 0, one)
                            : plan(Kind.FILL, pos, null, null,
                                    BuilderHammerItem.fillSource(level, pos, player), 0, one);
                }
                if (state.getBlock() instanceof ArchBarsBlock bars && !sneaking) {
                    // Every cell of the assembly is touched, so undo covers all of it.
                    List<BlockPos> parts = barsParts(bars, level, pos, state);
                    yield state.getValue(ArchBarsBlock.FILL)
                            ? plan(Kind.BARS_CLEAR, pos, null, null, null, 0, parts)
                            : plan(Kind.BARS_FILL, pos, null, null,
                                    BuilderHammerItem.archSource(bars, level, pos, state, player), 0, parts);
                }
                yield null;
            }
            case TILES -> {
                if (state.getBlock() instanceof TileBlock) {
                    if (sneaking) {
                        yield plan(Kind.OPEN_CHISEL, pos, null, null, null, 0, List.<BlockPos>of());
                    }
                    // The preview skips the field scan; only the full plan walks it.
                    List<BlockPos> field = full ? tileField(level, pos) : List.<BlockPos>of();
                    // Touched holds the field plus every horizontal neighbour of each field cell.
                    // The LinkedHashSet drops duplicates and keeps the field cells first.
                    LinkedHashSet<BlockPos> touched = new LinkedHashSet<>(field);
                    for (BlockPos at : field) {
                        for (Direction d : Direction.Plane.HORIZONTAL) touched.add(at.relative(d));
                    }
                    yield plan(Kind.RELAY, pos, null, null, null,
                            sizeOverride > 0 ? sizeOverride : size(stack), List.copyOf(touched));
                }
                yield null;
            }
            case WIRE -> wirePlan(level, player, stack, hit, local, sneaking, full);
            case RESHAPE -> {
                // Sneaking steps the shape family backwards.
                BlockState next = ShapeFamilies.next(level, pos, state, sneaking ? -1 : 1, player.getDirection());
                yield next == null ? null : plan(Kind.RESHAPE, pos, next, null, null, 0, one);
            }
            case ADJUST -> {
                // Only blocks in the bleachcraft namespace are adjusted.
                if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("bleachcraft")) yield null;
                // Ridges cycle their own shape before the general adjust applies.
                if (state.getBlock() instanceof RoofRidgeBlock && !sneaking) {
                    BlockState next = BuilderHammerItem.ridgeNext(level, pos, state);
                    // When the ridge has no next shape, the general adjust below applies.
                    if (next != null) yield plan(Kind.RIDGE, pos, next, null, null, 0, one);
                }
                // Choosing a property also needs an adjustable block, so a sneak-click on a block
                // adjustNext refuses plans nothing.
                BlockState next = BuilderHammerItem.adjustNext(stack, state);
                yield next == null ? null
                        : sneaking ? plan(Kind.CHOOSE_PROPERTY, pos, null, null, null, 0, List.<BlockPos>of())
                        : plan(Kind.ADJUST, pos, next, null, null, 0, one);
            }
            // Modes without a case, FACES among them, plan nothing. useOn handles Faces before
            // planning.
            default -> null;
        };
    }

    /**
     * Wire mode's answer to a hit. A sneak-click on a wire nearer than the hit
     * block removes it; otherwise the click starts, cancels or finishes a wire.
     */
    private static Plan wirePlan(Level level, Player player, ItemStack stack, BlockHitResult hit,
                                 Vec3 local, boolean sneaking, boolean full) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (sneaking) {
            // Only a wire in front of the hit block (with half a block of slack) counts.
            Vec3 eye = player.getEyePosition();
            WireLinks.Picked picked = WireLinks.pick(level, eye, player.getViewVector(1), WIRE_REACH);
            // A wire counts only if it lies no more than half a block past the hit point. With the
            // hit 6.0 away, a wire at 6.3 is removed and one at 6.6 is not. Otherwise the
            // sneak-click falls through to the start, cancel and link logic below.
            if (picked != null && picked.along() < eye.distanceTo(hit.getLocation()) + 0.5) {
                // The plan's position is the wire's owner. Both ends are touched, so undo covers
                // the two blocks holding the connection.
                return plan(Kind.WIRE_REMOVE, picked.owner(), null, null, null, 0,
                        List.of(picked.owner(), WireLinks.farOf(level, picked.owner(), picked.link())),
                        new Wire(List.of(), picked, "", false, false, List.of()));
            }
        }

        boolean auto = wireAuto(stack);
        WireStart start = wireStart(level, stack);

        if (auto) {
            // Auto mode works pole to pole, on each pole's head.
            if (!(state.getBlock() instanceof UtilityPoleBlock)) return null;
            BlockPos head = WireLinks.head(level, pos);
            if (head == null) return null;
            // An auto start carries no connector and no bundle.
            if (start == null) return wireOnly(Kind.WIRE_START, head, new Wire(List.of(), null, "", false, true, List.of()));
            if (start.pos().equals(head)) return wireOnly(Kind.WIRE_CLEAR, head, new Wire(List.of(), null, "", false, true, List.of()));
            // A null run means no run of poles was found. It yields no pairs, and apply reports
            // the gap instead of linking.
            List<BlockPos> run = wireRun(level, start.pos(), head, full);
            List<WireLinks.Pair> pairs = run == null ? List.of() : WireLinks.runPairs(level, run);
            // With no pairs, the head alone stands in as the touched cell so the plan still names
            // a block.
            return plan(Kind.WIRE_AUTO, head, null, null, null, 0,
                    WireLinks.touched(pairs).isEmpty() ? List.of(head) : WireLinks.touched(pairs),
                    new Wire(pairs, null, "", false, true, run == null ? List.of() : run));
        }

        WireHost host = WireLinks.host(state);
        // Only wireable hosts with a connector near the hit can take part.
        if (host == null || !host.wireable(state)) return null;
        String c = WireLinks.nearestConnector(level, pos, local);
        if (c == null) return null;
        // Sneaking draws a single wire even from a crossarm.
        boolean bundle = !sneaking && WireLinks.crossarm(level, pos);
        if (start == null) return wireOnly(Kind.WIRE_START, pos, new Wire(List.of(), null, c, bundle, false, List.of()));
        if (start.pos().equals(pos)) return wireOnly(Kind.WIRE_CLEAR, pos, new Wire(List.of(), null, c, bundle, false, List.of()));
        // A bundle is drawn only when both ends are bundles; otherwise one wire.
        List<WireLinks.Pair> pairs = start.bundle() && bundle ? WireLinks.bundle(level, start.pos(), pos)
                : List.of();
        if (pairs.isEmpty()) {
            pairs = List.of(new WireLinks.Pair(start.pos(), start.c(), pos, c,
                    WireLinks.check(level, start.pos(), start.c(), pos, c)));
        }
        return plan(Kind.WIRE_LINK, pos, null, null, null, 0, WireLinks.touched(pairs),
                new Wire(pairs, null, c, start.bundle() && bundle, false, List.of()));
    }

    /** A wire plan that touches no blocks. */
    private static Plan wireOnly(Kind kind, BlockPos pos, Wire wire) {
        return new Plan(kind, pos.immutable(), null, null, null, 0, List.of(), wire);
    }

    /**
     * The preview's reading of an auto run is cached on the level and the two
     * poles it was read between.
     */
    private record RunKey(Level level, BlockPos from, BlockPos to) { }
    /**
     * A single cache entry shared by every caller. A preview between another pair of poles, or in
     * another level, replaces it.
     */
    private static @Nullable RunKey runKey;
    private static @Nullable List<BlockPos> runCached;
    private static long runTime;

    private static @Nullable List<BlockPos> wireRun(Level level, BlockPos from, BlockPos to, boolean fresh) {
        // A full plan always reads the run afresh and leaves the cached preview reading untouched.
        if (fresh) return WireLinks.run(level, from, to);
        RunKey key = new RunKey(level, from, to);
        long now = level.getGameTime();
        // Reread when the pair changes, the reading is older than ten ticks, or time went back.
        if (!key.equals(runKey) || now - runTime > 10 || now < runTime) {
            runCached = WireLinks.run(level, from, to);
            runKey = key;
            runTime = now;
        }
        return runCached;
    }

    /** Undoable removal of one connection, announcing itself like the rest of the tool. */
    static void removeWire(Player player, Level level, WireLinks.Picked picked) {
        BlockPos far = WireLinks.farOf(level, picked.owner(), picked.link());
        // Both ends are recorded, and nothing is refunded on undo.
        ArchitectUndo.record(player, level, List.of(picked.owner(), far),
                "wire remove", ItemStack.EMPTY, () -> {
                    WireLinks.remove(level, picked.owner(), picked.link());
                    BuilderHammerItem.say(player, NAME + ": wire removed");
                });
    }

    /** Every cell of an arch bars assembly. */
    static List<BlockPos> barsParts(ArchBarsBlock bars, BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(ArchBarsBlock.FACING);
        BlockPos root = bars.root(pos, facing);
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < bars.assembly().count(); i++) {
            // Each assembly offset is rotated by the facing and added to the root.
            out.add(root.offset(FurnitureAssemblies.rotate(bars.assembly().offset(i), facing)).immutable());
        }
        return out;
    }

    /**
     * Every connected cell of the same tile block, breadth-first across
     * horizontal neighbours, up to 65536 cells. Unloaded cells are skipped.
     */
    public static List<BlockPos> tileField(BlockGetter level, BlockPos start) {
        Block block = level.getBlockState(start).getBlock();
        ArrayList<BlockPos> field = new ArrayList<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>(List.of(start.immutable()));
        // The cap counts accepted cells only, so the queue may still hold unvisited cells when the
        // walk stops at 65536.
        while (!todo.isEmpty() && field.size() < 65536) {
            BlockPos at = todo.poll();
            // Marking a cell as seen before the checks means a rejected cell is never retried.
            if (!seen.add(at)) continue;
            // Only a Level can say whether a cell is loaded. Any other BlockGetter is read without
            // this check.
            if (level instanceof Level l && !l.isLoaded(at)) continue;
            // Any state of the same block joins the field.
            if (!level.getBlockState(at).is(block)) continue;
            field.add(at);
            // Only horizontal neighbours are followed, so the field never spreads up or down.
            for (Direction side : Direction.Plane.HORIZONTAL) todo.add(at.relative(side));
        }
        return field;
    }

    /** Carry the chosen plan out, recording edits for undo. */
    public static void apply(Plan plan, UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockPos pos = plan.pos();
        // The state is read once, before the action runs. Every action works from the state as it
        // was when applied.
        BlockState state = level.getBlockState(pos);
        // What undo hands back for a laid tile; empty for everything else.
        ItemStack refund = plan.kind() == Kind.LAY && player != null
                ? player.getOffhandItem().copyWithCount(1) : ItemStack.EMPTY;
        // Each kind becomes a Runnable, so the same action can run directly or be handed to
        // ArchitectUndo.record.
        Runnable action = switch (plan.kind()) {
            case PAINT -> () -> BuilderHammerItem.roof(ctx, state, "paint", brush(stack));
            case LAY -> () -> {
                ItemStack offhand = player == null ? ItemStack.EMPTY : player.getOffhandItem();
                if (offhand.getItem() instanceof BlockItem item
                        && item.getBlock() instanceof RoofTileBlock tile
                        && BuilderHammerItem.layTile(level, pos, tile, brush(stack), player)) {
                    BuilderHammerItem.say(player, BuilderHammerItem.describe(level, pos));
                }
            };
            case PICK -> () -> {
                HammerBrush picked = HammerBrush.of(state, level, pos);
                RoofFillBlockEntity data = RoofTileBlock.data(level, pos);
                boolean overridden = data != null
                        && RoofTileBlock.SIDES.stream().anyMatch(side -> data.edge(side) != null);
                // Auto edges are kept only when the copied tile has no edge set on any side.
                setBrush(stack, picked.withAutoEdges(!overridden));
                setMode(stack, ArchitectMode.SHAPE); // the brush is what you now paint with
                BuilderHammerItem.say(player, NAME + ": copied " + brush(stack).describe() + " (Shape)");
            };
            case CORNER -> () -> BuilderHammerItem.roof(ctx, state, "corner", brush(stack));
            case EDGE -> () -> {
                BuilderHammerItem.toggleEdge(level, pos, state, plan.side());
                BuilderHammerItem.say(player, describe(level, pos));
            };
            case SOFFIT -> () -> {
                BuilderHammerItem.toggleSoffit(level, pos, state);
                BuilderHammerItem.say(player, describe(level, pos));
            };
            case FOLD -> () -> BuilderHammerItem.roof(ctx, state, "fold", brush(stack));
            case LIFT -> () -> {
                if (state.getBlock() instanceof RoofTileBlock) {
                    BuilderHammerItem.roof(ctx, state, "lift", brush(stack));
                } else {
                    // A roof block that is not a tile, such as a peak, is lifted by replacing its
                    // state.
                    level.setBlock(pos, BuilderHammerItem.liftNext(state), Block.UPDATE_ALL);
                    BuilderHammerItem.say(player, BuilderHammerItem.describePeak(level, pos));
                }
            };
            case FILL, CLEAR_FILL -> () -> {
                if (BuilderHammerItem.toggleFill(level, pos, state, player)) {
                    BuilderHammerItem.say(player, describe(level, pos));
                }
            };
            case BARS_FILL, BARS_CLEAR -> () -> BuilderHammerItem.archFill(
                    (ArchBarsBlock) state.getBlock(), level, pos, state, player);
            case RELAY -> () -> {
                Block block = state.getBlock();
                if (block instanceof TileBlock tile) {
                    int laid = tile.relay(level, pos, plan.size());
                    BuilderHammerItem.say(player,
                            NAME + ": " + laid + " tiles re-laid at " + plan.size() + " \u00d7 " + plan.size());
                }
            };
            case RIDGE -> () -> BuilderHammerItem.ridgeCycle(level, pos, state, player);
            case ADJUST -> () -> BuilderHammerItem.adjust(level, pos, state, stack, player, false, NAME);
            case CHOOSE_PROPERTY -> () -> BuilderHammerItem.adjust(level, pos, state, stack, player, true, NAME);
            case RESHAPE -> () -> {
                // RESHAPE is planned only with a non-null next state.
                level.setBlock(pos, plan.next(), Block.UPDATE_ALL);
                ShapeFamilies.Family family = ShapeFamilies.of(plan.next().getBlock());
                BuilderHammerItem.say(player, NAME + ": " + plan.next().getBlock().getName().getString()
                        + (family == null ? "" : " (" + ShapeFamilies.SHAPES.get(family.shapeOf(plan.next().getBlock())) + ")"));
            };
            case OPEN_EDITOR -> () -> {
                if (player != null) openEditor(level, player, ctx.getHand());
            };
            case OPEN_CHISEL -> () -> {
                if (player != null) openChisel(level, player, ctx.getHand());
            };
            case WIRE_START -> () -> {
                Wire w = plan.wire();
                setWireStart(stack, level, new WireStart(pos.immutable(), w.connector(), w.bundle()));
                BuilderHammerItem.say(player, NAME + ": wire from "
                        + (w.auto() ? "this pole" : w.connector().replace('_', ' ') + (w.bundle() ? " (all three)" : ""))
                        + "; click the " + (w.auto() ? "last pole" : "other end") + ", or click the air to cancel");
            };
            case WIRE_CLEAR -> () -> {
                setWireStart(stack, level, null);
                BuilderHammerItem.say(player, NAME + ": wire cancelled");
            };
            case WIRE_LINK, WIRE_AUTO -> () -> {
                Wire w = plan.wire();
                // An auto run that found no poles links nothing.
                if (w.auto() && w.run().isEmpty()) {
                    BuilderHammerItem.say(player, NAME + ": no run of poles between them "
                            + "(a gap wider than 32 blocks, or too far)");
                    return;
                }
                // Nothing is applied unless every pair is fine. When no pair is found bad, the
                // message falls back to "nothing to link".
                if (!WireLinks.allFine(w.pairs())) {
                    Optional<WireLinks.Pair> bad = w.pairs().stream().filter(x -> !x.status().fine()).findFirst();
                    BuilderHammerItem.say(player, NAME + ": " + (bad.isPresent() ? bad.get().status().text() : "nothing to link"));
                    return;
                }
                int made = WireLinks.apply(level, w.pairs());
                // The start is cleared only after a successful link. Refused links keep it, so
                // another second end can be tried.
                setWireStart(stack, level, null);
                BuilderHammerItem.say(player, NAME + ": " + (made == 0 ? "already linked"
                        : made + (made == 1 ? " wire" : " wires")
                                + (w.auto() ? " along " + w.run().size() + " poles" : "")));
            };
            case WIRE_REMOVE -> () -> {
                if (player != null) WireLinks.remove(level, pos, plan.wire().picked().link());
                BuilderHammerItem.say(player, NAME + ": wire removed");
            };
        };
        // Edits are recorded only when there is a player. Edits without one, and all non-edits,
        // run directly with no history.
        if (plan.kind().edits() && player != null) {
            // The history label is the kind's lowercased name, for example "clear_fill". The undo
            // message turns its underscores into spaces.
            ArchitectUndo.record(player, level, plan.touched(), plan.kind().name().toLowerCase(Locale.ROOT), refund, action);
        } else {
            action.run();
        }
    }

    /** Peaks report their own description; everything else the hammer's. */
    private static String describe(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof RoofPeakBlock
                ? BuilderHammerItem.describePeak(level, pos)
                : BuilderHammerItem.describe(level, pos);
    }

    /** Apply one panel payload against the hand still holding the tool. */
    static void handle(ServerPlayer player, ArchitectPayload payload) {
        // Undo and redo of the last action across the tools go through the shared ToolHistory.
        if (payload.action().equals("undo_last") || payload.action().equals("redo_last")) {
            boolean undo = payload.action().equals("undo_last");
            BuilderHammerItem.say(player, ToolHistory.describe(
                    undo ? ToolHistory.undoLast(player) : ToolHistory.redoLast(player), undo));
            return;
        }
        if (payload.action().equals("clear")) {
            ToolClear.clear(player);
            return;
        }
        if (payload.action().equals("universal")) {
            UniversalToolItem.pick(player, payload.arg());
            return;
        }
        if (payload.action().equals("mix")) {
            MixBrushItem.handle(player, payload.arg(), payload.value());
            return;
        }
        if (payload.action().equals("tree")) {
            TreeToolItem.handle(player, payload.arg(), payload.value());
            return;
        }
        if (payload.action().equals("palette")) {
            RegionPaletteItem.fill(player, Integer.parseInt(payload.arg()), payload.value());
            return;
        }
        InteractionHand hand = hand(player);
        if (hand == null) return; // tool no longer held; drop quietly
        ItemStack stack = player.getItemInHand(hand);
        switch (payload.action()) {
            case "mode" -> setMode(stack, ArchitectMode.byId(payload.arg()));
            // Only the sign counts: 5 steps forward one, -3 steps back one, and 0 stays put.
            case "step" -> setMode(stack, mode(stack).step(Integer.signum(payload.value())));
            // A preset replaces the brush but keeps its lift, and switches to Shape.
            case "preset" -> {
                // Out-of-range preset indices are ignored.
                if (payload.value() < 0 || payload.value() >= HammerBrush.PRESETS.size()) return;
                HammerBrush.Preset preset = HammerBrush.PRESETS.get(payload.value());
                setBrush(stack, preset.brush().withLift(brush(stack).lift()));
                setMode(stack, ArchitectMode.SHAPE);
                BuilderHammerItem.say(player, NAME + ": " + preset.name());
            }
            case "size" -> {
                setSize(stack, payload.value());
                setMode(stack, ArchitectMode.TILES);
                // The message reads the size back after clamping.
                BuilderHammerItem.say(player, NAME + ": tiles " + size(stack) + " \u00d7 " + size(stack));
            }
            case "edit" -> openEditor(player.level(), player, hand);
            case "chisel" -> openChisel(player.level(), player, hand);
            // Re-lay acts on the tile block the player is looking at.
            case "relay" -> {
                setMode(stack, ArchitectMode.TILES);
                // The re-lay needs a tile block within reach that the player may build on and
                // interact with.
                if (!(player.pick(player.blockInteractionRange(), 1, false) instanceof BlockHitResult hit)
                        || hit.getType() != HitResult.Type.BLOCK
                        || !(player.level().getBlockState(hit.getBlockPos()).getBlock() instanceof TileBlock)
                        || !player.mayBuild()
                        || !player.level().mayInteract(player, hit.getBlockPos())) {
                    BuilderHammerItem.say(player, NAME + ": look at a floor or ceiling tile to re-lay its field");
                    return;
                }
                Plan plan = plan(player.level(), player, stack, hit, 0);
                // Any other plan for the looked-at block is ignored.
                if (plan != null && plan.kind() == Kind.RELAY) {
                    apply(plan, new UseOnContext(player, hand, hit));
                }
            }
            // Switching wire style drops any half-drawn wire.
            case "wire" -> {
                setWireAuto(stack, payload.arg().equals("auto"));
                setWireStart(stack, player.level(), null);
                setMode(stack, ArchitectMode.WIRE);
                BuilderHammerItem.say(player, NAME + ": " + (payload.arg().equals("auto")
                        ? "auto-link: click the first pole, then the last"
                        : "wire: click one end, then the other"));
            }
            // The tool's own undo history, one step at a time.
            case "undo", "redo" -> {
                boolean undo = payload.action().equals("undo");
                // A step refused while history remains says nothing; an empty history says so.
                boolean had = (undo ? ArchitectUndo.size(player) : ArchitectUndo.redoSize(player)) > 0;
                String what = undo ? ArchitectUndo.undo(player) : ArchitectUndo.redo(player);
                if (what == null && had) return;
                BuilderHammerItem.say(player, what == null ? NAME + ": nothing to " + payload.action()
                        : NAME + (undo ? ": undid " : ": redid ") + what.replace('_', ' ')
                                + " (" + ArchitectUndo.size(player) + " to undo, " + ArchitectUndo.redoSize(player) + " to redo)");
            }
            // A planner with click handling takes the world clicks until the mode changes.
            case "plan" -> {
                boolean tracing = ArchitectPlanners.hasClick(payload.arg());
                // The planner is set before the menu opens. A click-handling planner counts as
                // installed even when no menu opens.
                if (tracing) setActivePlanner(stack, payload.arg());
                if (!ArchitectPlanners.openServer(payload.arg(), player, hand) && !tracing) {
                    BuilderHammerItem.say(player, NAME + ": the " + ArchitectPlanners.label(payload.arg()).toLowerCase(Locale.ROOT)
                            + " planner is not installed yet");
                }
            }
            case "special_scope" -> SpecialBlock.setScope(stack, SpecialBlock.Scope.byId(payload.arg()));
            case "special" -> special(player, hand, payload.arg(), payload.value());
            default -> { }
        }
    }

    /**
     * A special-block edit from the panel; {@code arg} is
     * setting:scope:pos:face, and the block must still be editable.
     */
    private static void special(ServerPlayer player, InteractionHand hand, String arg, int value) {
        String[] parts = arg.split(":");
        // Exactly four colon-separated parts are needed, or nothing happens.
        if (parts.length != 4) return;
        BlockPos pos;
        Direction face;
        try {
            // The position arrives packed as a long, and the face as its 3D data value.
            pos = BlockPos.of(Long.parseLong(parts[2]));
            face = Direction.from3DDataValue(Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) { return; }
        ServerLevel level = player.level();
        // Does nothing unless the block is a loaded special block within reach that the player may
        // build on.
        SpecialBlock kind = editable(player, pos);
        if (kind == null) return;
        // Faces sets the mask directly.
        if (parts[0].equals("faces")) {
            // The mask has six bits, one per face, so only 0..63 is accepted.
            if (value >= 0 && value <= 63) faces(player, kind, pos, face, SpecialBlock.Scope.byId(parts[1]), value);
            return;
        }
        // Cube opens the hammer menu on this block, primed with its current faces and the scope.
        if (parts[0].equals("cube")) {
            ItemStack stack = player.getItemInHand(hand);
            // The hammer menu is primed with this block's current faces and the chosen scope.
            BuilderHammerItem.setFaces(stack, SpecialBlock.mask(level.getBlockState(pos)));
            SpecialBlock.setScope(stack, SpecialBlock.Scope.byId(parts[1]));
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new HammerMenu(id, inv, hand, pos, face),
                    Component.literal(NAME)));
            return;
        }
        SpecialBlock.Setting setting = kind.setting(parts[0]);
        // The value must be one the setting's property allows.
        if (setting == null || !setting.property().getPossibleValues().contains(value)) return;
        SpecialBlock.Scope scope = SpecialBlock.Scope.byId(parts[1]);
        IntegerProperty property = setting.property();
        int changed = SpecialBlock.apply("architect", player, level, pos, face, scope,
                setting.label().toLowerCase(Locale.ROOT),
                state -> state.hasProperty(property) ? state.setValue(property, value) : state);
        BuilderHammerItem.say(player, NAME + ": " + setting.label().toLowerCase(Locale.ROOT)
                + " " + setting.text().apply(value) + (changed == 0 ? " (already set)" : " on " + kind.count(changed)));
    }

    /** The special block at pos, if it is loaded, within reach, and the player may build there. */
    static @Nullable SpecialBlock editable(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Loaded is checked before the state is read.
        if (!level.isLoaded(pos)
                || !(level.getBlockState(pos).getBlock() instanceof SpecialBlock kind)) return null;
        // Reach gets one block of slack.
        if (!player.isWithinBlockInteractionRange(pos, 1) || !player.mayBuild()
                || !level.mayInteract(player, pos)) return null;
        return kind;
    }

    /** Sets the faces mask across the scope and reports how many blocks changed. */
    static void faces(ServerPlayer player, SpecialBlock kind, BlockPos pos, Direction face,
                      SpecialBlock.Scope scope, int mask) {
        int n = SpecialBlock.apply("architect", player, player.level(), pos, face, scope, "faces",
                s -> SpecialBlock.withMask(s, mask));
        BuilderHammerItem.say(player, NAME + ": faces " + SpecialBlock.facesText(mask)
                + (n == 0 ? " (already set)" : " on " + kind.count(n)));
    }

    /** The hit point within its cell. */
    public static Vec3 local(BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // The same in-cell offset the planner uses, each axis 0..1.
        return hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
    }
}
