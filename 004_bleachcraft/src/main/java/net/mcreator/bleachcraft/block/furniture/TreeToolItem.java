package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Tree Tool: places generated trees in creative mode.
 *
 * <p>Right-click a block and a tree of the chosen species, size, seed and lean grows there.
 * The settings are stored on the item; sneak-right-click or use in the air opens them.
 *
 * <p>Unless the seed is locked, every planted tree rolls a new seed, so the next tree of the
 * same type has a different shape.
 */
public final class TreeToolItem extends Item {
    public static final String NAME = "Tree Tool";
    public static final String KEY = "tree_tool";
    public static final String HISTORY = "tree_tool";
    /**
     * Seeds run from 0 to 999,999; read and typed values are wrapped with floorMod, so -1 becomes
     * 999,999.
     */
    public static final int MAX_SEED = 1_000_000;
    /**
     * Indexed by Settings.species, which ranges over TreeShapes.Species.values(). Keep one name
     * per species, in the same order, or the planting message goes out of bounds.
     */
    public static final String[] SPECIES_NAMES = {"Sakura", "Matsu pine", "Ginkgo", "Maple", "Hueco Mundo quartz", "Silbern frost", "Forest of Menos giant"};

    /** The chosen shape: species, size, seed, lean, and whether the seed survives planting. */
    public record Settings(int species, int size, int seed, int lean, boolean lock) {
        public TreeShapes.Species speciesOf() {
            return TreeShapes.Species.of(species);
        }
    }

    /**
     * Fails on any use until registration replaces it.
     */
    public static Supplier<Item> ITEM = () -> {
        throw new IllegalStateException("Tree Tool not registered");
    };

    public TreeToolItem(Properties properties) {
        super(properties);
    }

    /**
     * Always returns in-range values, whatever the stack holds. With no stored tag the result is
     * species 0, size 1, seed 1, lean 0, unlocked. Size is clamped to 0..2 and lean to 0..4.
     * Species and seed wrap, so species -1 becomes the last species.
     */
    public static Settings settings(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
        return new Settings(Math.floorMod(tag.getIntOr("species", 0), TreeShapes.Species.values().length), Math.max(0, Math.min(2, tag.getIntOr("size", 1))), Math.floorMod(tag.getIntOr("seed", 1), MAX_SEED), Math.max(0, Math.min(4, tag.getIntOr("lean", 0))), tag.getBooleanOr("lock", false));
    }

    /**
     * Works on a copy of the whole custom data, so other keys on the stack are kept and only KEY
     * is replaced. Values are written as given; settings() clamps them on read.
     */
    static void set(ItemStack stack, Settings s) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = new CompoundTag();
        tag.putInt("species", s.species());
        tag.putInt("size", s.size());
        tag.putInt("seed", s.seed());
        tag.putInt("lean", s.lean());
        tag.putBoolean("lock", s.lock());
        root.put(KEY, tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Server applies one settings change sent by the client. */
    static void handle(ServerPlayer player, String what, int value) {
        // The main hand wins when both hands hold the tool; with neither, the change is dropped.
        InteractionHand hand = player.getMainHandItem().getItem() instanceof TreeToolItem ? InteractionHand.MAIN_HAND : player.getOffhandItem().getItem() instanceof TreeToolItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        Settings s = settings(stack);
        // Each case clamps with the same bounds as settings(). An unknown key returns before
        // anything is written.
        switch (what) {
            case "species":
                s = new Settings(Math.floorMod(value, TreeShapes.Species.values().length), s.size(), s.seed(), s.lean(), s.lock());
                break;
            case "size":
                s = new Settings(s.species(), Math.max(0, Math.min(2, value)), s.seed(), s.lean(), s.lock());
                break;
            case "seed":
                s = new Settings(s.species(), s.size(), Math.floorMod(value, MAX_SEED), s.lean(), s.lock());
                break;
            case "newseed":
                // The seed is rolled on the server; value is ignored.
                s = new Settings(s.species(), s.size(), player.getRandom().nextInt(MAX_SEED), s.lean(), s.lock());
                break;
            case "lean":
                s = new Settings(s.species(), s.size(), s.seed(), Math.max(0, Math.min(4, value)), s.lock());
                break;
            case "lock":
                // Any non-zero value locks.
                s = new Settings(s.species(), s.size(), s.seed(), s.lean(), value != 0);
                break;
            default:
                return;
        }
        set(stack, s);
    }

    /**
     * The block whose cell is the tree's trunk base: the one clicked if it may be replaced
     * (air, grass), else the neighbour across the clicked face.
     */
    public static BlockPos base(BlockGetter level, BlockPos pos, Direction face) {
        return level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(face);
    }

    /** Which way the trunk leans: the direction the player is facing. */
    public static Direction toward(Player player) {
        return player.getDirection();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // When dial handles the use, the settings screen is not opened.
        if (UniversalToolItem.dial(level, player, hand)) {
            return InteractionResult.SUCCESS;
        }
        if (level.isClientSide()) {
            OPEN.run();
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Sneak-use opens the settings instead of planting.
        if (player.isSecondaryUseActive()) {
            if (level.isClientSide()) {
                OPEN.run();
            }
            return InteractionResult.SUCCESS;
        }
        // The client only reports success; all block changes happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!player.getAbilities().instabuild) {
            BuilderHammerItem.say(player, "Tree Tool: grows trees in creative only");
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        Settings s = settings(stack);
        BlockPos base = base(level, context.getClickedPos(), context.getClickedFace());
        // Keys are offsets from base, not world positions.
        Map<BlockPos, BlockState> tree = TreeShapes.generate(s.speciesOf(), s.size(), s.seed(), s.lean(), toward(player));
        // Only cells we may really build in: loaded, allowed, replaceable and without a block
        // entity. The rest are skipped, not forced, so a tree never replaces a container.
        ArrayList<BlockPos> cells = new ArrayList<>();
        // Kept parallel to cells: states.get(i) is placed at cells.get(i).
        ArrayList<BlockState> states = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : tree.entrySet()) {
            BlockPos pos = base.offset(e.getKey());
            if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos) || !level.mayInteract(player, pos) || level.getBlockEntity(pos) != null || !level.getBlockState(pos).canBeReplaced()) {
                continue;
            }
            cells.add(pos);
            states.add(e.getValue());
        }
        // Nothing placed, so no undo entry is made and the seed is not rerolled.
        if (cells.isEmpty()) {
            BuilderHammerItem.say(player, "Tree Tool: no room for a tree there");
            return InteractionResult.FAIL;
        }
        // Flag 3 updates neighbours and sends the change to clients. The seed only rerolls when
        // record reports a change.
        boolean changed = ArchitectUndo.record(HISTORY, player, level, cells, "tree", ItemStack.EMPTY, () -> {
            for (int i = 0; i < cells.size(); i++) {
                level.setBlock(cells.get(i), states.get(i), 3);
            }
        });
        if (changed) {
            // The blocked count is the cells skipped by the filter above.
            BuilderHammerItem.say(player, "Tree Tool: " + SPECIES_NAMES[s.species()] + ", " + TreeShapes.SIZE_NAMES[s.size()] + ", " + cells.size() + " blocks" + (cells.size() < tree.size() ? " (" + (tree.size() - cells.size()) + " blocked)" : ""));
            if (!s.lock()) {
                // Next tree of the same type: same settings, new seed.
                set(stack, new Settings(s.species(), s.size(), player.getRandom().nextInt(MAX_SEED), s.lean(), false));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Opens the settings screen; set on the client. */
    public static Runnable OPEN = () -> {};
}
