package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Creative-only brush: right-clicking a block fills a region with a random mix of the blocks on
 * your hotbar, drawn in proportion to how many of each you carry (4 planks + 2 cobblestone → 2/3
 * planks, 1/3 cobblestone). The shape is a sphere, cube or disc of a set radius; replace reshapes
 * the blocks that are there, attach paints in front of the face you clicked. The whole stroke is
 * a single undoable history entry.
 */
public final class MixBrushItem extends Item {

    public static final String NAME = "Mix Brush";
    public static final String KEY = "mix_brush";
    /**
     * Radius is clamped to 1..8 both when read and when edited; 8 means a 17-wide box of 4913
     * cells.
     */
    public static final int MAX_RADIUS = 8;
    /** What a stroke is recorded under in the undo history. */
    public static final String HISTORY = "mix_brush";

    public enum Shape {
        SPHERE("Sphere"),
        CUBE("Cube"),
        DISC("Disc");
        public final String label;

        Shape(String label) {
            this.label = label;
        }

        /**
         * Any int wraps, negatives included: -1 gives DISC, 3 gives SPHERE.
         */
        static Shape byIndex(int i) {
            Shape[] v = values();
            return v[Math.floorMod(i, v.length)];
        }
    }

    public record Settings(int radius, Shape shape, boolean replace) {}

    /** The registered item, set once it is registered. */
    public static Supplier<Item> ITEM =
            () -> {
                throw new IllegalStateException("Mix Brush not registered");
            };

    /** Opens the brush menu; client-side only, installed by the client. */
    public static Runnable OPEN = () -> {};

    public MixBrushItem(Properties properties) {
        super(properties);
    }

    /**
     * A stack with no settings reads as radius 3, sphere, replace on; a stored radius outside 1..8
     * is clamped.
     */
    public static Settings settings(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompoundOrEmpty(KEY);
        return new Settings(
                Math.max(1, Math.min(MAX_RADIUS, t.getIntOr("radius", 3))),
                Shape.byIndex(t.getIntOr("shape", 0)),
                t.getBooleanOr("replace", true));
    }

    /**
     * Only the KEY entry of the custom data is rewritten; other entries on the stack are kept.
     */
    static void set(ItemStack stack, Settings s) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag t = new CompoundTag();
        t.putInt("radius", s.radius());
        t.putInt("shape", s.shape().ordinal());
        t.putBoolean("replace", s.replace());
        root.put(KEY, t);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Applies one edit from the brush menu - not checked against distance, the menu is open. */
    static void handle(ServerPlayer player, String what, int value) {
        // A brush in the main hand wins over one in the off hand.
        InteractionHand hand =
                player.getMainHandItem().getItem() instanceof MixBrushItem
                        ? InteractionHand.MAIN_HAND
                        : player.getOffhandItem().getItem() instanceof MixBrushItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) return;
        ItemStack stack = player.getItemInHand(hand);
        Settings s = settings(stack);
        switch (what) {
            case "radius" -> s = new Settings(Math.max(1, Math.min(MAX_RADIUS, value)), s.shape(), s.replace());
            case "shape" -> s = new Settings(s.radius(), Shape.byIndex(value), s.replace());
            // Any non-zero value turns replace on.
            case "replace" -> s = new Settings(s.radius(), s.shape(), value != 0);
            // Unknown settings are ignored and the stack is left untouched.
            default -> {
                return;
            }
        }
        set(stack, s);
    }

    /** The blocks on your hotbar, one stack per block - the ingredients you are mixing. */
    public static List<ItemStack> mix(Player player) {
        List<ItemStack> out = new ArrayList<>();
        // The brush mixes what it is NOT - never itself
        int brush = player.getMainHandItem().getItem() instanceof MixBrushItem
                ? player.getInventory().getSelectedSlot()
                : -1;
        // Slots 0-8 are the hotbar. The same block in two slots appears twice, and its counts add
        // up in the weighting.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack s = player.getInventory().getItem(slot);
            if (slot == brush || !(s.getItem() instanceof BlockItem)) continue;
            out.add(s);
        }
        return out;
    }

    /** Draws one block, in proportion to the stack sizes - 4 planks to 2 cobble reads 2:1. */
    private static BlockState pick(List<ItemStack> mix, int total, RandomSource random) {
        // total must be above zero. With counts 4 and 2, r 0-3 picks the first block and 4-5 the
        // second.
        int r = random.nextInt(total);
        for (ItemStack s : mix) {
            r -= s.getCount();
            if (r < 0) return ((BlockItem) s.getItem()).getBlock().defaultBlockState();
        }
        // Reached only when the counts sum to less than total.
        return ((BlockItem) mix.getLast().getItem()).getBlock().defaultBlockState();
    }

    /**
     * The cells a stroke paints. Pure geometry, no world access: {@code centre} is the clicked
     * block when replacing, or the block in front of the clicked face when attaching.
     */
    public static List<BlockPos> cells(BlockPos centre, Direction face, Settings s) {
        List<BlockPos> out = new ArrayList<>();
        int r = s.radius();
        // The extra half block rounds the sphere out: for r = 3 the limit is 12.25, so (3,1,1) at
        // 11 is in and (3,2,0) at 13 is out.
        double limit = (r + 0.5) * (r + 0.5);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // A disc is the shape flattened onto the plane of the face you struck
                    if (s.shape() == Shape.DISC) {
                        int thin = face.getAxis() == Direction.Axis.X
                                ? dx
                                : face.getAxis() == Direction.Axis.Y ? dy : dz;
                        if (thin != 0) continue;
                    }
                    // A cube keeps all (2r+1)^3 cells; a disc is also cut to this circle.
                    if (s.shape() != Shape.CUBE && dx * dx + dy * dy + dz * dz > limit) continue;
                    out.add(centre.offset(dx, dy, dz));
                }
            }
        }
        return out;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The universal dial takes the click first, when it handles it
        if (UniversalToolItem.dial(level, player, hand)) return InteractionResult.SUCCESS;
        // Right-clicking the air opens the brush menu
        if (level.isClientSide()) OPEN.run();
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (player == null) return InteractionResult.PASS;
        // The client only reports success; the painting happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // instabuild is set in creative mode.
        if (!player.getAbilities().instabuild) {
            BuilderHammerItem.say(player, "Mix Brush: paints in creative only");
            return InteractionResult.FAIL;
        }
        List<ItemStack> mix = mix(player);
        int total = 0;
        for (ItemStack s : mix) total += s.getCount();
        // pick cannot draw from an empty mix, so painting stops here.
        if (total == 0) {
            BuilderHammerItem.say(player, "Mix Brush: put the blocks to mix on the hotbar (the Region Palette fills it)");
            return InteractionResult.FAIL;
        }
        Settings s = settings(context.getItemInHand());
        Direction face = context.getClickedFace();
        BlockPos centre =
                s.replace() ? context.getClickedPos() : context.getClickedPos().relative(face);
        // Decide which cells will change BEFORE recording, so the undo entry holds exactly those,
        // and drop the unloaded ones, the ones the player may not touch and block entities
        List<BlockPos> cells = new ArrayList<>();
        for (BlockPos pos : cells(centre, face, s)) {
            if (!level.isLoaded(pos) || !level.mayInteract(player, pos)) continue;
            if (level.getBlockEntity(pos) != null) continue;
            BlockState state = level.getBlockState(pos);
            // Replace changes only solid full-collision blocks without fluid; attach only fills
            // air or replaceable blocks.
            boolean paintable = s.replace()
                    ? !state.isAir() && state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(level, pos)
                    : state.canBeReplaced() || state.isAir();
            if (paintable) cells.add(pos);
        }
        // Final copy for the lambda.
        final int sum = total;
        final RandomSource random = level.getRandom();
        boolean changed = ArchitectUndo.record(HISTORY, player, level, cells, "mix stroke", ItemStack.EMPTY, () -> {
            // Each cell draws its own block; flag 3 updates neighbours and sends the change to
            // clients.
            for (BlockPos pos : cells) level.setBlock(pos, pick(mix, sum, random), 3);
        });
        // The message is shown only when the record reports a change.
        if (changed) BuilderHammerItem.say(player, "Mix Brush: " + cells.size() + " blocks, " + mix.size() + " in the mix");
        return InteractionResult.SUCCESS;
    }
}
