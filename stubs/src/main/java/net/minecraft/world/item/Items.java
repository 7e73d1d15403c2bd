// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's items that the code names, and a block item for each block of Blocks. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = register("apple");
    public static final Item ARROW = register("arrow");
    public static final Item BAMBOO = register("bamboo", Blocks.BAMBOO);
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CHEST = register("chest", Blocks.CHEST);
    public static final Item COAL = register("coal");
    public static final Item DIAMOND = register("diamond");
    /**
     * Like the other tools, armour and the shield here, this item carries only durability, none of
     * the game's tool, equippable or attribute components.
     */
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    /**
     * The game declares each dye as its own field, such as BLUE_DYE, where this stub reaches them
     * through Dyes.
     */
    public static final Dyes DYE = new Dyes();
    public static final Item EMERALD = register("emerald");
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea");
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().durability(195)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().durability(240)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(new Item.Properties().durability(225)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item NAME_TAG = register("name_tag");
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick");
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().durability(131)));
    /**
     * Unlike the game's sweet berries, this item has no food component, so it cannot be eaten
     * here.
     */
    public static final Item SWEET_BERRIES = register("sweet_berries", Blocks.SWEET_BERRY_BUSH);
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(new Item.Properties().durability(59)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item(new Item.Properties().durability(59)));

    static {
        // The game's other blocks get their block item under the block's own id (liquids have buckets instead).
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            // The game leaves some blocks, such as fire or wall torches, with no item at all; this
            // loop gives every vanilla block without one an item under the block's id.
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id.getNamespace().equals("minecraft") && Item.byBlock(block) == AIR && block != Blocks.AIR
                    && !(block instanceof net.minecraft.world.level.block.LiquidBlock) && !BuiltInRegistries.ITEM.containsKey(id))
                register(id.getPath(), block);
        }
    }

    private Items() {}

    /** The sixteen dyes, one item per colour. */
    public static final class Dyes {
        private final java.util.Map<DyeColor, Item> items = new java.util.EnumMap<>(DyeColor.class);

        private Dyes() {
            for (DyeColor color : DyeColor.values()) items.put(color, register(color.getSerializedName() + "_dye"));
        }

        public Item pick(DyeColor color) { return items.get(color); }
        public Item blue() { return pick(DyeColor.BLUE); }
    }

    private static Item register(String name) { return register(name, new Item(new Item.Properties())); }

    private static Item register(String name, Block block) { return register(name, new BlockItem(block, new Item.Properties())); }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
