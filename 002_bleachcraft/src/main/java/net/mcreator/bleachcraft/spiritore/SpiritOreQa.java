/*
 * Player-run QA steps for spirit ore, reishi cloth and their recipes. Each public step returns
 * result lines built by expect, which compares string forms of actual and wanted values. The steps
 * share state and must run in order: setup clears the pad that mining, hollowDrop and stageView
 * build on. mining records soulsBefore and soulsExpected for the later souls step. smeltAndCraft
 * loads the two furnaces that furnaces reads once smelting has had time to finish. heights scans
 * generated chunks and, in the overworld, skips the y range that setup rebuilt.
 */
package net.mcreator.bleachcraft.spiritore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

/**
 * QA scenarios for spirit ore and reishi cloth, run as a player. Each step returns
 * result lines prefixed with {@code ok}, {@code FAIL} or {@code info}.
 *
 * <ul>
 *   <li><b>setup</b> — freezes time and weather, stops mob spawning, builds the pad and
 *       teleports everyone onto it.</li>
 *   <li><b>mining</b> — mines real ore blocks on the pad and checks the iron pickaxe
 *       drops, Silk Touch, the Fortune raw-ore bonus, the wooden pickaxe gate and the
 *       level-scaled souls pay.</li>
 *   <li><b>souls</b> — checks that the souls pickups from the mining reached the player.</li>
 *   <li><b>smeltAndCraft / furnaces</b> — checks smelting and blasting of raw ore and ore
 *       blocks, and every reishi cloth and storage block craft.</li>
 *   <li><b>hollowDrop</b> — checks that a Demi Hollow drops raw ore and a zombie does not.</li>
 *   <li><b>stageView</b> — lines up the spirit-ore blocks at night for a visual check.</li>
 *   <li><b>heights</b> — counts spirit ore and iron ore around spawn in the overworld or
 *       Hueco Mundo.</li>
 * </ul>
 */
public final class SpiritOreQa {

    /** Test pad, high above the terrain. */
    private static final BlockPos PAD = new BlockPos(0, 200, 0);

    /**
     * Souls balance read at the start of mining; static so the separate souls step can compare
     * against it, and zero if mining has not run since the class loaded.
     */
    private static long soulsBefore;
    /**
     * Total souls the mining step should have paid, set at its end and read only by souls.
     */
    private static long soulsExpected;

    /**
     * Only static steps; never instantiated.
     */
    private SpiritOreQa() {}

    /**
     * Runs the command as the server's own source with feedback suppressed, so nothing reaches
     * chat and a failing command goes unnoticed; the result is ignored.
     */
    private static void cmd(MinecraftServer server, String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
    }

    /**
     * Compares through String.valueOf, so an Integer 1 matches a Long 1 and lists match by their
     * printed form, e.g. [40] against [40]; a null prints as "null".
     */
    private static void expect(List<String> out, String what, Object actual, Object wanted) {
        boolean ok = String.valueOf(actual).equals(String.valueOf(wanted));
        // Produces "ok what: actual" or "FAIL what: actual (wanted X)".
        out.add((ok ? "ok " : "FAIL ") + what + ": " + actual + (ok ? "" : " (wanted " + wanted + ")"));
    }

    // ---- setup --------------------------------------------------------------------------

    public static List<String> setup(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Both spellings of each gamerule are issued; since output is suppressed, the spelling the
        // server does not recognise fails silently.
        for (String c : new String[] {
                "gamerule advance_time false", "gamerule doDaylightCycle false", "time set 6000",
                "weather clear", "gamerule advance_weather false", "gamerule doWeatherCycle false",
                "gamerule doMobSpawning false", "gamerule spawn_mobs false"}) {
            cmd(server, c);
        }
        // Rebuilds a 21 by 21 column around x and z zero in the overworld, whatever dimension the
        // player is in.
        ServerLevel overworld = server.overworld();
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                // From one block below the pad to six above: y 199 becomes a stone floor and y 200
                // to 206 becomes air. That is 21 * 21 * 8 = 3528 block updates, and heights skips
                // the same range.
                for (int y = PAD.getY() - 1; y <= PAD.getY() + 6; y++) {
                    overworld.setBlockAndUpdate(new BlockPos(x, y, z),
                            y < PAD.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Targets the block centre at 0.5, 200, 0.5 with yaw 0 and pitch 15, so mining's check for
        // being within 3 blocks of PAD passes.
        cmd(server, "execute in minecraft:overworld run tp @a 0.5 200 0.5 0 15");
        // Clears leftover items, souls pickups and mobs, so the per-spot counts in later steps
        // start from nothing.
        cmd(server, "kill @e[type=!player]");
        var vars = BleachcraftModVariables.get(player);
        // vars may be null, shown as "none". The scaled value of 1000 exposes the server's
        // item-souls scaling factor.
        return List.of("info player level " + (vars == null ? "none" : vars.Level)
                + ", souls " + Souls.get(player)
                + ", item souls x1 -> " + BleachServerConfig.scaleItemSouls(1000L) + "/1000");
    }

    // ---- ores ---------------------------------------------------------------------------

    private static ItemStack pick(ServerLevel level, ResourceKey<Enchantment> enchantment, int lvl) {
        // A diamond pickaxe so tool tier never blocks a drop; only the enchantment differs between
        // calls.
        ItemStack stack = new ItemStack(Items.DIAMOND_PICKAXE);
        if (enchantment != null) {
            // Resolves the key through the level's enchantment registry; getOrThrow throws if the
            // key is not registered.
            stack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(enchantment), lvl);
        }
        return stack;
    }

    /**
     * Sums stack sizes rather than entities, so merged stacks still count fully. The search box is
     * the block grown by 1.5 on every side.
     */
    private static int count(ServerLevel level, BlockPos pos, Item item) {
        int n = 0;
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5),
                e -> e.getItem().is(item))) {
            n += e.getItem().getCount();
        }
        return n;
    }

    /**
     * One entry per souls pickup entity near the block, in the order the level returns them.
     */
    private static List<Long> pickups(ServerLevel level, BlockPos pos) {
        List<Long> amounts = new ArrayList<>();
        for (SoulsPickupEntity e : level.getEntitiesOfClass(SoulsPickupEntity.class, new AABB(pos).inflate(1.5))) {
            amounts.add(e.amount());
        }
        return amounts;
    }

    /** Places {@code block} at {@code pos} and breaks it through the player's game mode holding {@code tool}. */
    private static boolean mine(ServerPlayer player, BlockPos pos, Block block, ItemStack tool) {
        // Placing first replaces whatever is already there, so a spot can be mined repeatedly.
        ServerLevel level = player.level();
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Overwrites the player's main-hand item; mining empties the hand at the end.
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Breaks through the server game mode, so tool-tier checks, enchantments and loot drops
        // apply; returns whether the block was removed.
        return player.gameMode.destroyBlock(pos);
    }

    public static List<String> mining(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.level();
        // Preconditions left by setup: the player must be in the overworld and within 3 blocks of
        // PAD.
        expect(out, "player on the pad", player.level().dimension() == Level.OVERWORLD
                && player.blockPosition().closerThan(PAD, 3.0), true);
        // Survival is required so that breaking blocks produces drops and tool gating.
        expect(out, "game mode survival", player.gameMode.getGameModeForPlayer().getName(), "survival");

        var vars = BleachcraftModVariables.get(player);
        // Floors the level, e.g. 7.9 gives 7; 0 when the variables are missing.
        int playerLevel = vars == null ? 0 : (int) Math.floor(vars.Level);
        // Expected per-block pay, run through the same server scaling that setup reports.
        long stone = BleachServerConfig.scaleItemSouls(
                SpiritOreBlock.soulsFor(SpiritOre.Variant.STONE, playerLevel));
        long deep = BleachServerConfig.scaleItemSouls(
                SpiritOreBlock.soulsFor(SpiritOre.Variant.DEEPSLATE, playerLevel));
        out.add("info expected souls at level " + playerLevel + ": stone " + stone + ", deepslate " + deep);

        Item raw = SpiritOre.RAW_SPIRIT_ORE.get();
        soulsBefore = Souls.get(player);

        // 1. iron pickaxe — drops + souls for stone and deepslate ore
        BlockPos a = PAD.offset(-6, 0, -4);
        expect(out, "iron pickaxe breaks spirit_ore",
                mine(player, a, SpiritOre.ORES.get(SpiritOre.Variant.STONE).get(),
                        new ItemStack(Items.IRON_PICKAXE)), true);
        expect(out, "spirit_ore drops raw ore", count(level, a, raw), 1);
        // Exactly one pickup with the scaled stone amount; compared as the string "[stone]".
        expect(out, "spirit_ore souls pickup", pickups(level, a), List.of(stone));

        BlockPos b = PAD.offset(-2, 0, -4);
        expect(out, "iron pickaxe breaks deepslate_spirit_ore",
                mine(player, b, SpiritOre.ORES.get(SpiritOre.Variant.DEEPSLATE).get(),
                        new ItemStack(Items.IRON_PICKAXE)), true);
        expect(out, "deepslate_spirit_ore drops raw ore", count(level, b, raw), 1);
        expect(out, "deepslate_spirit_ore souls pickup", pickups(level, b), List.of(deep));

        // 2. Silk Touch drops the ore block itself, no raw ore and no souls
        BlockPos c = PAD.offset(2, 0, -4);
        Block white = SpiritOre.ORES.get(SpiritOre.Variant.WHITE_STONE).get();
        // The Silk Touch result is not checked; only the items and pickups left at c are checked.
        mine(player, c, white, pick(level, Enchantments.SILK_TOUCH, 1));
        expect(out, "Silk Touch drops the white_stone_spirit_ore block",
                count(level, c, white.asItem()), 1);
        expect(out, "Silk Touch drops no raw ore", count(level, c, raw), 0);
        expect(out, "Silk Touch pays no souls", pickups(level, c).size(), 0);

        // 3. Fortune III multiplies the raw-ore roll, never the soul pay
        BlockPos d = PAD.offset(6, 0, -4);
        // One stack is reused for all ten breaks at spot d. Drops accumulate there, so the count
        // after the loop totals all ten.
        ItemStack fortune = pick(level, Enchantments.FORTUNE, 3);
        for (int i = 0; i < 10; i++) {
            mine(player, d, SpiritOre.ORES.get(SpiritOre.Variant.STONE).get(), fortune);
        }
        int fortuneRaw = count(level, d, raw);
        List<Long> fortuneSouls = pickups(level, d);
        out.add("info Fortune III x10: " + fortuneRaw + " raw ore");
        // Passes only if at least one of the ten breaks produced more than one raw ore.
        expect(out, "Fortune III x10 gives more than 10 raw ore", fortuneRaw > 10, true);
        // Requires exactly ten pickups; s == stone unboxes each Long and compares numerically.
        expect(out, "Fortune does not multiply souls (10 pickups of " + stone + ")",
                fortuneSouls.size() == 10 && fortuneSouls.stream().allMatch(s -> s == stone), true);

        // 4. wooden pickaxe tier gate: drops nothing, pays nothing
        BlockPos e = PAD.offset(0, 0, -7);
        // Below the ore's required tier, the break happens but should leave no items and no
        // pickups.
        mine(player, e, SpiritOre.ORES.get(SpiritOre.Variant.STONE).get(), new ItemStack(Items.WOODEN_PICKAXE));
        expect(out, "wooden pickaxe drops no raw ore", count(level, e, raw), 0);
        // Held as a long so the printed value is a plain number like the others.
        long wooden = pickups(level, e).size();
        expect(out, "wooden pickaxe pays no souls", wooden, 0);

        // With stone 40 and deep 60, for example, this is 40 * 11 + 60 = 500; the Silk Touch and
        // wooden spots add nothing.
        soulsExpected = stone * 11 + deep; // one plain and ten Fortune stone ores, one deepslate ore
        // Diagnostic line listing the balance and every pickup still in the level, for when the
        // later souls check fails.
        out.add("info after mining: souls " + Souls.get(player)
                + " (before " + soulsBefore + "), pickups in level " + allPickups(level)
                + ", character " + Souls.activeCharacterId(player));
        // Leaves the hand empty so later steps do not run with the last test tool.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return out;
    }

    /**
     * Walks every entity in the level. Each pickup is formatted as amount@x, y, z, with a homing
     * flag and its owner character.
     */
    private static String allPickups(ServerLevel level) {
        List<String> found = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof SoulsPickupEntity p) {
                found.add(p.amount() + "@" + p.blockPosition().toShortString()
                        + (p.homing() ? " homing" : "") + " char " + p.ownerCharacter());
            }
        }
        return found.toString();
    }

    public static List<String> souls(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.level();
        // Snapshot printed before the checks, for diagnosis.
        out.add("info souls step: player at " + player.blockPosition() + " in " + level.dimension().identifier()
                + ", level " + BleachcraftModVariables.get(player).Level
                + ", souls " + Souls.get(player)
                + ", pickups in level " + allPickups(level)
                + ", character " + Souls.activeCharacterId(player));
        // Both operands come from the static fields. If mining has not run since load, both are
        // zero and the check passes vacuously only when the balance is also unchanged.
        expect(out, "souls gained from mining (11 stone + 1 deepslate)", Souls.get(player) - soulsBefore,
                soulsExpected);
        // A pickup left within 40 blocks of the player means it was not collected.
        expect(out, "souls pickups left", level.getEntitiesOfClass(SoulsPickupEntity.class,
                player.getBoundingBox().inflate(40.0)).size(), 0);
        return out;
    }

    // ---- smelting + crafting ------------------------------------------------------------

    private static final BlockPos FURNACE = PAD.offset(-4, 0, -9);
    /**
     * The two furnaces stand 8 blocks apart, 9 blocks north of the pad.
     */
    private static final BlockPos BLAST = PAD.offset(4, 0, -9);

    public static List<String> smeltAndCraft(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();

        // Setting a fresh block replaces the previous one, so the furnace starts with empty slots.
        level.setBlockAndUpdate(FURNACE, Blocks.FURNACE.defaultBlockState());
        level.setBlockAndUpdate(BLAST, Blocks.BLAST_FURNACE.defaultBlockState());
        for (BlockPos pos : List.of(FURNACE, BLAST)) {
            // Slot 0 takes the input, slot 1 the fuel and slot 2 the output. Each furnace gets one
            // raw ore and one coal; furnaces reads the result later.
            if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
                furnace.setItem(0, new ItemStack(SpiritOre.RAW_SPIRIT_ORE.get()));
                furnace.setItem(1, new ItemStack(Items.COAL));
            } else {
                out.add("FAIL no furnace block entity at " + pos);
            }
        }
        Item ingot = SpiritOre.SPIRIT_INGOT.get();
        RecipeManager recipes = server.getRecipeManager();
        // Raw ore plus the block item of every ore variant; each should smelt and blast to one
        // ingot.
        List<Item> inputs = new ArrayList<>(List.of(SpiritOre.RAW_SPIRIT_ORE.get()));
        SpiritOre.ORES.values().forEach(b -> inputs.add(b.get().asItem()));
        for (Item input : inputs) {
            // Only the path, without the namespace, is used in result labels.
            String id = BuiltInRegistries.ITEM.getKey(input).getPath();
            SingleRecipeInput in = new SingleRecipeInput(new ItemStack(input));
            // Looks up and assembles the recipe without a furnace; "none" means no recipe matched.
            expect(out, "smelting " + id, recipes.getRecipeFor(RecipeType.SMELTING, in, level)
                    .map(h -> describe(h.value().assemble(in))).orElse("none"),
                    describe(new ItemStack(ingot)));
            expect(out, "blasting " + id, recipes.getRecipeFor(RecipeType.BLASTING, in, level)
                    .map(h -> describe(h.value().assemble(in))).orElse("none"),
                    describe(new ItemStack(ingot)));
        }

        Item thread = SpiritOre.REISHI_THREAD.get();
        Item cloth = SpiritOre.REISHI_CLOTH.get();
        // A 1x1 grid holding one ingot should give 5 thread.
        expect(out, "craft 1 ingot", craft(level, 1, 1, new ItemStack(ingot)),
                describe(new ItemStack(thread, 5)));
        expect(out, "craft 2x2 thread", craft(level, 2, 2, new ItemStack(thread), new ItemStack(thread),
                new ItemStack(thread), new ItemStack(thread)), describe(new ItemStack(cloth)));
        // Every DyeColor value is tried: cloth plus dye in a 2-wide, 1-high grid should give the
        // dyed cloth of that colour.
        for (DyeColor color : DyeColor.values()) {
            Item dye = Items.DYE.pick(color);
            expect(out, "craft cloth + " + color.getSerializedName() + " dye",
                    craft(level, 2, 1, new ItemStack(cloth), new ItemStack(dye)),
                    describe(new ItemStack(SpiritOre.DYED_REISHI_CLOTH.get(color).get())));
        }
        // An already-dyed cloth must also accept a new dye, here red to blue.
        expect(out, "craft red cloth + blue dye (re-dye)",
                craft(level, 2, 1, new ItemStack(SpiritOre.DYED_REISHI_CLOTH.get(DyeColor.RED).get()),
                        new ItemStack(Items.DYE.blue())),
                describe(new ItemStack(SpiritOre.DYED_REISHI_CLOTH.get(DyeColor.BLUE).get())));
        // Storage blocks round-trip: nine items in 3x3 give one block, and the block alone gives 9
        // back.
        expect(out, "craft 9 raw ore", craft(level, 3, 3, nine(SpiritOre.RAW_SPIRIT_ORE.get())),
                describe(new ItemStack(SpiritOre.RAW_SPIRIT_BLOCK.get())));
        expect(out, "craft raw block", craft(level, 1, 1, new ItemStack(SpiritOre.RAW_SPIRIT_BLOCK.get())),
                describe(new ItemStack(SpiritOre.RAW_SPIRIT_ORE.get(), 9)));
        expect(out, "craft 9 ingots", craft(level, 3, 3, nine(ingot)),
                describe(new ItemStack(SpiritOre.SPIRIT_BLOCK.get())));
        expect(out, "craft spirit block", craft(level, 1, 1, new ItemStack(SpiritOre.SPIRIT_BLOCK.get())),
                describe(new ItemStack(ingot, 9)));

        // Counts every registered item in the reishi cloth tag. 17 equals the plain cloth plus one
        // dyed cloth for each of the 16 DyeColor values.
        int tagged = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (new ItemStack(item).is(SpiritOre.REISHI_CLOTHS)) {
                tagged++;
            }
        }
        expect(out, "items in #bleachcraft:reishi_cloths", tagged, 17);
        return out;
    }

    /**
     * Nine separate single-item stacks to fill a 3x3 grid.
     */
    private static ItemStack[] nine(Item item) {
        ItemStack[] stacks = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            stacks[i] = new ItemStack(item);
        }
        return stacks;
    }

    /**
     * Items fill the w-by-h grid row by row, so the item count must equal w * h. Returns the
     * assembled result or "none".
     */
    private static String craft(ServerLevel level, int w, int h, ItemStack... items) {
        CraftingInput input = CraftingInput.of(w, h, List.of(items));
        return level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(r -> describe(r.value().assemble(input))).orElse("none");
    }

    /**
     * Renders a stack as "namespace:path xN", or "empty".
     */
    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "empty"
                : BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    /**
     * Needs enough game time after smeltAndCraft for both furnaces to finish. Each output slot
     * should hold exactly one ingot.
     */
    public static List<String> furnaces(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.level();
        String want = describe(new ItemStack(SpiritOre.SPIRIT_INGOT.get()));
        for (BlockPos pos : List.of(FURNACE, BLAST)) {
            // Any block that is not a plain furnace, including a missing one, is labelled "blast
            // furnace"; a missing block entity reports "none".
            String name = level.getBlockState(pos).is(Blocks.FURNACE) ? "furnace" : "blast furnace";
            expect(out, name + " output",
                    level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity f
                            ? describe(f.getItem(2)) : "none",
                    want);
        }
        return out;
    }

    // ---- hollow drops -------------------------------------------------------------------

    /** Forces the drop on ({@link SpiritOreHollowDrops#forceForQa}) and kills a Demi Hollow and a zombie. */
    public static List<String> hollowDrop(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.level();
        Item raw = SpiritOre.RAW_SPIRIT_ORE.get();
        out.add("info drop chances (%): demi " + SpiritOreHollowDrops.chancePercent(HollowRank.DEMI_HOLLOW)
                + ", vasto " + SpiritOreHollowDrops.chancePercent(HollowRank.VASTO_LORDE));
        // Forcing the drop removes the random chance, so the expected counts are exact. The
        // finally block clears the flag even if a step throws.
        SpiritOreHollowDrops.forceForQa = true;
        try {
            LivingEntity hollow = BleachEntities.HOLLOW_DEMI_MINDLESS.get().create(level, EntitySpawnReason.COMMAND);
            LivingEntity zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // The rank is compared by its printed name.
            expect(out, "Demi Hollow rank", SpiritOreHollowDrops.rankOf(hollow), "DEMI_HOLLOW");
            // Spots are 14 blocks apart, so the 4-block search boxes keep each mob's drops
            // separate.
            BlockPos[] at = {PAD.offset(-7, 0, 7), PAD.offset(7, 0, 7)};
            LivingEntity[] mobs = {hollow, zombie};
            for (int i = 0; i < 2; i++) {
                LivingEntity mob = mobs[i];
                // Centres the mob on its pad block before adding it to the level.
                mob.snapTo(at[i].getX() + 0.5, at[i].getY(), at[i].getZ() + 0.5, 0f, 0f);
                level.addFreshEntity(mob);
                // Overwhelming player damage, so the kill counts as a player kill. If the mob
                // still lives, health is forced to zero and death is run with the same source.
                mob.hurtServer(level, level.damageSources().playerAttack(player), 1.0E6f);
                if (mob.isAlive()) {
                    mob.setHealth(0f);
                    mob.die(level.damageSources().playerAttack(player));
                }
                // Sums raw ore stacks within 4 blocks of the spot: 1 wanted for the Hollow and 0
                // for the zombie.
                int got = 0;
                for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(at[i]).inflate(4.0), e -> e.getItem().is(raw))) {
                    got += e.getItem().getCount();
                }
                expect(out, (i == 0 ? "Demi Hollow" : "zombie") + " drops raw spirit ore",
                        got, i == 0 ? 1 : 0);
            }
        } finally {
            SpiritOreHollowDrops.forceForQa = false;
        }
        return out;
    }

    /** Sets night and lines up every ore variant plus the raw and spirit blocks on the pad for a visual check. */
    public static List<String> stageView(ServerPlayer player) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        // Time 18000 is midnight, for judging the blocks in the dark. Dropped items from earlier
        // steps are also removed.
        cmd(server, "time set 18000");
        cmd(server, "kill @e[type=item]");
        List<Block> row = new ArrayList<>();
        // Order follows the ORES map's iteration, then the raw block, then the spirit block.
        SpiritOre.ORES.values().forEach(b -> row.add(b.get()));
        row.add(SpiritOre.RAW_SPIRIT_BLOCK.get());
        row.add(SpiritOre.SPIRIT_BLOCK.get());
        for (int i = 0; i < row.size(); i++) {
            // Laid westward from x 2 at z 4: index 0 at x 2, index 1 at x 1, and so on.
            level.setBlockAndUpdate(PAD.offset(2 - i, 0, 4), row.get(i).defaultBlockState());
        }
        // Teleports back to the pad facing the row, pitched 20.
        cmd(server, "execute in minecraft:overworld run tp @a 0.5 200 0.5 0 20");
        return List.of("info staged " + row.size() + " blocks at night");
    }

    // ---- world heights ------------------------------------------------------------------

    /**
     * Counts spirit ore (by variant and 16-block band) and iron ore in the chunks around
     * spawn of the overworld or Hueco Mundo, and checks which variants appear there.
     */
    public static List<String> heights(ServerPlayer player, boolean hueco) {
        List<String> out = new ArrayList<>();
        MinecraftServer server = player.level().getServer();
        // The Hueco Mundo level can be absent, which is reported as a single FAIL line.
        ServerLevel level = hueco
                ? server.getLevel(BleachDimensions.HUECO_MUNDO) : server.overworld();
        String where = hueco ? "Hueco Mundo" : "overworld";
        if (level == null) {
            out.add("FAIL no " + where + " level");
            return out;
        }
        // Radius 2 scans 5 by 5 = 25 chunks and radius 3 scans 7 by 7 = 49, centred on chunk zero.
        int radius = hueco ? 2 : 3;
        Map<SpiritOre.Variant, Integer> counts = new EnumMap<>(SpiritOre.Variant.class);
        // Per variant, the lowest and highest y found, as {min, max}.
        Map<SpiritOre.Variant, int[]> span = new EnumMap<>(SpiritOre.Variant.class);
        Map<Integer, Integer> bands = new TreeMap<>(); // block y floored to 16 -> spirit ore count
        int iron = 0;
        // The elapsed time includes loading or generating every chunk fetched below.
        long started = System.nanoTime();
        for (int cx = -radius; cx <= radius; cx++) {
            for (int cz = -radius; cz <= radius; cz++) {
                // getChunk returns a full chunk, generating it if needed, which can be slow.
                LevelChunk chunk = level.getChunk(cx, cz);
                LevelChunkSection[] sections = chunk.getSections();
                for (int s = 0; s < sections.length; s++) {
                    LevelChunkSection section = sections[s];
                    if (section.hasOnlyAir()) {
                        continue;
                    }
                    // maybeHas tests the section palette. False reliably excludes a block, so the
                    // section can be skipped without visiting its 4096 blocks; true still needs
                    // the full scan.
                    boolean spirit = section.maybeHas(st -> st.getBlock() instanceof SpiritOreBlock);
                    boolean hasIron = section.maybeHas(st -> st.is(Blocks.IRON_ORE)
                            || st.is(Blocks.DEEPSLATE_IRON_ORE));
                    if (!(spirit || hasIron)) {
                        continue;
                    }
                    // Converts the section index into a world y. For example, index 0 in a level
                    // whose bottom section is -4 gives -64.
                    int baseY = level.getSectionYFromSectionIndex(s) * 16;
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState state = section.getBlockState(x, y, z);
                                // Overworld only: skips y 199 to 206 so blocks placed by the other
                                // steps are not counted as generated ore.
                                if (!hueco && baseY + y >= PAD.getY() - 1 && baseY + y <= PAD.getY() + 6) {
                                    continue; // the pad area built by setup
                                }
                                if (state.getBlock() instanceof SpiritOreBlock ore) {
                                    SpiritOre.Variant variant = ore.variant();
                                    counts.merge(variant, 1, Integer::sum);
                                    int[] range = span.computeIfAbsent(variant,
                                            k -> new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE});
                                    range[0] = Math.min(range[0], baseY + y);
                                    range[1] = Math.max(range[1], baseY + y);
                                    // floorDiv keeps negative heights in the right band: y -5 goes
                                    // to band -16, whereas plain division would put it in band 0.
                                    bands.merge(Math.floorDiv(baseY + y, 16) * 16, 1, Integer::sum);
                                } else if (state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)) {
                                    iron++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Same value as the loop bounds cover, for the summary line.
        int chunks = (2 * radius + 1) * (2 * radius + 1);
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        StringBuilder variants = new StringBuilder();
        // Each entry reads "id count (y min..max), " and keeps its trailing separator.
        counts.forEach((v, n) -> variants.append(v.id).append(' ').append(n)
                .append(" (y ").append(span.get(v)[0]).append("..").append(span.get(v)[1]).append("), "));
        out.add("info " + where + " " + chunks + " chunks (y " + level.getMinY() + ".." + level.getMaxY()
                + ") in " + (System.nanoTime() - started) / 1_000_000L + " ms: spirit ore "
                + total + ", iron ore " + iron + "; " + variants);
        out.add("info " + where + " spirit ore by 16-block band (band start: blocks): " + bands);
        if (hueco) {
            // In Hueco Mundo either white variant is enough to pass.
            int white = counts.getOrDefault(SpiritOre.Variant.WHITE_STONE, 0)
                    + counts.getOrDefault(SpiritOre.Variant.WHITE_DEEPSLATE, 0);
            expect(out, "Hueco Mundo has white stone/deepslate spirit ore", white > 0, true);
        } else {
            expect(out, "overworld has spirit_ore",
                    counts.getOrDefault(SpiritOre.Variant.STONE, 0) > 0, true);
            expect(out, "overworld has deepslate_spirit_ore",
                    counts.getOrDefault(SpiritOre.Variant.DEEPSLATE, 0) > 0, true);
            // The white variants' counts are summed and must be zero in the overworld.
            expect(out, "overworld has no white variants",
                    counts.getOrDefault(SpiritOre.Variant.WHITE_STONE, 0)
                            + counts.getOrDefault(SpiritOre.Variant.WHITE_DEEPSLATE, 0), 0);
            // "n/a" instead of an infinite ratio when no iron was found. Locale.ROOT keeps the
            // decimal point as '.'.
            out.add("info overworld spirit/iron ratio " + (iron == 0 ? "n/a"
                    : String.format(Locale.ROOT, "%.2f", (double) total / iron)));
        }
        return out;
    }
}
