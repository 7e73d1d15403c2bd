/*
 * Declares the mod's items in one NeoForge deferred item register under the bleachcraft namespace:
 * sword and weapon items, plain placeholder items, soul-tier items, spawn eggs, bows, guns, a
 * four-piece armor set and block items for world blocks. Each public field is filled during class
 * initialization by giving ITEMS a name and a supplier. The supplier builds the item only later,
 * when the item registry event runs, so the blocks and entity types it reads are looked up at that
 * point and not at class load. Every item is built from properties(id), which puts the same
 * bleachcraft:id key on the item that its registry name carries. Small helpers cover the repeated
 * shapes, and static blocks at the end call other classes' registerItems once all fields here are
 * set.
 */
package net.mcreator.bleachcraft.registry;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.daten.DatenItem;
import net.mcreator.bleachcraft.item.ArrancarMaskRerollItem;
import net.mcreator.bleachcraft.item.AsauchiItem;
import net.mcreator.bleachcraft.item.AsauchiZangetsuItem;
import net.mcreator.bleachcraft.item.BankaiHozukimaruItem;
import net.mcreator.bleachcraft.item.BankaiShinsoItem;
import net.mcreator.bleachcraft.item.BankaiZangetsuItem;
import net.mcreator.bleachcraft.item.ColmilloLosLobosSwordItem;
import net.mcreator.bleachcraft.item.DeathdealingStaffItem;
import net.mcreator.bleachcraft.item.DenreishinkiItem;
import net.mcreator.bleachcraft.item.HogyokuFragmentItem;
import net.mcreator.bleachcraft.item.QuincyGunItem;
import net.mcreator.bleachcraft.item.ResurreccionLosLobosGunItem;
import net.mcreator.bleachcraft.item.ShikaiHozukimaruItem;
import net.mcreator.bleachcraft.item.ShikaiShinsoItem;
import net.mcreator.bleachcraft.item.ShikaiZangetsuItem;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.item.SpiritSwordBambiettaItem;
import net.mcreator.bleachcraft.item.TiburonResWeaponItem;
import net.mcreator.bleachcraft.item.ZanpakutoArroganteItem;
import net.mcreator.bleachcraft.item.ZanpakutoCustomItem;
import net.mcreator.bleachcraft.item.ZanpakutoHyorinmaruItem;
import net.mcreator.bleachcraft.item.ZanpakutoLosLobosItem;
import net.mcreator.bleachcraft.item.ZanpakutoNozarashiItem;
import net.mcreator.bleachcraft.item.ZanpakutoPanteraItem;
import net.mcreator.bleachcraft.item.ZanpakutoSakanadeItem;
import net.mcreator.bleachcraft.item.ZanpakutoSenbonzakuraItem;
import net.mcreator.bleachcraft.souls.SoulItem;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.mcreator.bleachcraft.spiritore.SpiritOre;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All state lives in static final fields set during class initialization, so the first access to
 * any field runs every registration below, in source order.
 */
public final class BleachItems {

    /**
     * ITEMS must stay declared above every other field. The helpers such as registerItem read it
     * while later fields initialize, and if it were declared below them they would see null and
     * class initialization would fail.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bleachcraft");

    /**
     * The class is never instantiated; the private constructor keeps it a pure holder of static
     * entries.
     */
    private BleachItems() {
    }

    // ============ ZANPAKUTO ============
    public static final DeferredItem<Item> ASAUCHI = ITEMS.register("asauchi",
            () -> new AsauchiItem(properties("asauchi")));

    /**
     * Each entry passes the same string as the registry name and as the id given to properties, so
     * the key inside the item matches its registry entry. For example, "asauchi_zangetsu" yields
     * bleachcraft:asauchi_zangetsu for both.
     */
    public static final DeferredItem<Item> ASAUCHI_ZANGETSU = ITEMS.register("asauchi_zangetsu",
            () -> new AsauchiZangetsuItem(properties("asauchi_zangetsu")));

    public static final DeferredItem<Item> ZANPAKUTO_NOZARASHI = ITEMS.register("zanpakuto_nozarashi",
            () -> new ZanpakutoNozarashiItem(properties("zanpakuto_nozarashi")));

    public static final DeferredItem<Item> ZANPAKUTO_PANTERA = ITEMS.register("zanpakuto_pantera",
            () -> new ZanpakutoPanteraItem(properties("zanpakuto_pantera")));

    public static final DeferredItem<Item> ZANPAKUTO_SAKANADE = ITEMS.register("zanpakuto_sakanade",
            () -> new ZanpakutoSakanadeItem(properties("zanpakuto_sakanade")));

    public static final DeferredItem<Item> ZANPAKUTO_SENBONZAKURA = ITEMS.register("zanpakuto_senbonzakura",
            () -> new ZanpakutoSenbonzakuraItem(properties("zanpakuto_senbonzakura")));

    public static final DeferredItem<Item> ZANPAKUTO_HYORINMARU = ITEMS.register("zanpakuto_hyorinmaru",
            () -> new ZanpakutoHyorinmaruItem(properties("zanpakuto_hyorinmaru")));

    public static final DeferredItem<Item> ZANPAKUTO_LOS_LOBOS = ITEMS.register("zanpakuto_los_lobos",
            () -> new ZanpakutoLosLobosItem(properties("zanpakuto_los_lobos")));

    public static final DeferredItem<Item> ZANPAKUTO_ARROGANTE = ITEMS.register("zanpakuto_arrogante",
            () -> new ZanpakutoArroganteItem(properties("zanpakuto_arrogante")));

    public static final DeferredItem<Item> ZANPAKUTO_CUSTOM = ITEMS.register("zanpakuto_custom",
            () -> new ZanpakutoCustomItem(properties("zanpakuto_custom")));

    /**
     * Typed as DeferredItem<DenreishinkiItem> rather than DeferredItem<Item>, so callers get the
     * subclass from get() without a cast.
     */
    public static final DeferredItem<DenreishinkiItem> DENREISHINKI = ITEMS.register("denreishinki",
            () -> new DenreishinkiItem(properties("denreishinki")));

    /**
     * Also kept typed to its own class for the same reason, unlike the Item-typed holders around
     * it.
     */
    public static final DeferredItem<DatenItem> DATEN = ITEMS.register("daten",
            () -> new DatenItem(properties("daten")));

    // ============ DEBUG ============
    public static final DeferredItem<Item> SHIKAI_ZANGETSU = ITEMS.register("shikai_zangetsu",
            () -> new ShikaiZangetsuItem(properties("shikai_zangetsu")));

    // ============ PLACEHOLDERS ============
    public static final DeferredItem<Item> SHIKAI_NOZARASHI = registerItem("shikai_nozarashi");
    /**
     * These entries go through registerItem, so each becomes a bare Item with only its id set and
     * no behavior of its own.
     */
    public static final DeferredItem<Item> SHIKAI_SAKANADE = registerItem("shikai_sakanade");
    public static final DeferredItem<Item> SHIKAI_SENBONZAKURA_BLADED = registerItem("shikai_senbonzakura_bladed");
    public static final DeferredItem<Item> SHIKAI_SENBONZAKURA_UNBLADED = registerItem("shikai_senbonzakura_unbladed");
    public static final DeferredItem<Item> SHIKAI_HYORINMARU = registerItem("shikai_hyorinmaru");

    /**
     * Like the shikai entries above, these bankai names are bare Items from registerItem; only the
     * Zangetsu, Hozukimaru and Shinso forms below get their own classes.
     */
    public static final DeferredItem<Item> BANKAI_NOZARASHI = registerItem("bankai_nozarashi");
    public static final DeferredItem<Item> BANKAI_SAKANADE = registerItem("bankai_sakanade");
    public static final DeferredItem<Item> BANKAI_SENBONZAKURA = registerItem("bankai_senbonzakura");
    public static final DeferredItem<Item> BANKAI_SENBONZAKURA_INVIS = registerItem("bankai_senbonzakura_invis");
    public static final DeferredItem<Item> BANKAI_HYORINMARU = registerItem("bankai_hyorinmaru");

    /**
     * Built from its own class with default properties, unlike the bankai entries above it.
     */
    public static final DeferredItem<Item> BANKAI_ZANGETSU = ITEMS.register("bankai_zangetsu",
            () -> new BankaiZangetsuItem(properties("bankai_zangetsu")));

    /**
     * Hozukimaru and Shinso each have separate classes for their shikai and bankai forms, all
     * built from bare properties(id).
     */
    public static final DeferredItem<Item> SHIKAI_HOZUKIMARU = ITEMS.register("shikai_hozukimaru",
            () -> new ShikaiHozukimaruItem(properties("shikai_hozukimaru")));
    public static final DeferredItem<Item> BANKAI_HOZUKIMARU = ITEMS.register("bankai_hozukimaru",
            () -> new BankaiHozukimaruItem(properties("bankai_hozukimaru")));
    public static final DeferredItem<Item> SHIKAI_SHINSO = ITEMS.register("shikai_shinso",
            () -> new ShikaiShinsoItem(properties("shikai_shinso")));
    public static final DeferredItem<Item> BANKAI_SHINSO = ITEMS.register("bankai_shinso",
            () -> new BankaiShinsoItem(properties("bankai_shinso")));

    // ============ RPG WEAPONS ============
    public static final DeferredItem<Item> RESURRECCION_LOS_LOBOS_GUN = ITEMS.register("resurreccion_los_lobos_gun",
            () -> new ResurreccionLosLobosGunItem(properties("resurreccion_los_lobos_gun")));

    /**
     * Like the other weapons in this group, it gets bare properties here, so any stack size,
     * rarity or fire resistance is left to the item class or the vanilla defaults.
     */
    public static final DeferredItem<Item> COLMILLO_LOS_LOBOS_SWORD = ITEMS.register("colmillo_los_lobos_sword",
            () -> new ColmilloLosLobosSwordItem(properties("colmillo_los_lobos_sword")));

    public static final DeferredItem<Item> TIBURON_RES_WEAPON = ITEMS.register("tiburon_res_weapon",
            () -> new TiburonResWeaponItem(properties("tiburon_res_weapon")));

    public static final DeferredItem<Item> DEATHDEALING_STAFF = ITEMS.register("deathdealing_staff",
            () -> new DeathdealingStaffItem(properties("deathdealing_staff")));

    /**
     * A plain Item with no class of its own. stacksTo(64) matches the vanilla maximum,
     * fireResistant keeps a dropped stack from burning in fire or lava, and EPIC sets the name
     * color.
     */
    public static final DeferredItem<Item> CLAN_REROLL = ITEMS.register("clan_reroll",
            () -> new Item(properties("clan_reroll").stacksTo(64).fireResistant().rarity(Rarity.EPIC)));

    /**
     * Same shape as the clan reroll item but with UNCOMMON rarity.
     */
    public static final DeferredItem<Item> REISHI_SEWING_NEEDLE = ITEMS.register("reishi_sewing_needle",
            () -> new Item(properties("reishi_sewing_needle").stacksTo(64).fireResistant().rarity(Rarity.UNCOMMON)));

    /**
     * No stacksTo call here, so the stack limit stays at the default unless the item class changes
     * it.
     */
    public static final DeferredItem<Item> ARRANCAR_MASK_REROLL = ITEMS.register("arrancar_mask_reroll",
            () -> new ArrancarMaskRerollItem(properties("arrancar_mask_reroll").fireResistant().rarity(Rarity.UNCOMMON)));

    /**
     * Uses the same stack, fire and EPIC settings as the clan reroll item, but is built from its
     * own class.
     */
    public static final DeferredItem<Item> HOGYOKU_FRAGMENT = ITEMS.register("hogyoku_fragment",
            () -> new HogyokuFragmentItem(properties("hogyoku_fragment").stacksTo(64).fireResistant().rarity(Rarity.EPIC)));

    // ============ SOUL ITEMS ============
    public static final Map<SoulItemTier, DeferredItem<Item>> SOUL_ITEMS = registerSoulItems();

    // ============ SPAWN EGGS ============
    public static final DeferredItem<Item> TARGET_DUMMY_SPAWN_EGG = registerSpawnEgg(
            "target_dummy_spawn_egg", BleachEntities.TARGET_DUMMY::get, 0x6E5D50, 0xCFC8BD);

    /**
     * The method reference reads the BleachEntities holder field now, which initializes that
     * class. The get() call on it is deferred until registerSpawnEgg's supplier runs.
     */
    public static final DeferredItem<Item> BAWA_BAWA_SPAWN_EGG = registerSpawnEgg(
            "bawa_bawa_spawn_egg", BleachEntities.BAWA_BAWA::get, 0x61536E, 0xEAE1CE);

    public static final DeferredItem<Item> HOLLOW_PESCHE_SPAWN_EGG = registerSpawnEgg(
            "hollow_pesche_spawn_egg", BleachEntities.HOLLOW_PESCHE::get, 0xEEE5C9, 0x6A447B);

    public static final DeferredItem<Item> HOLLOW_FISHBONE_D_SPAWN_EGG = registerSpawnEgg(
            "hollow_fishbone_d_spawn_egg", BleachEntities.HOLLOW_FISHBONE_D::get, 0x604954, 0xEEE9D9);

    public static final DeferredItem<Item> HOLLOW_SPIDER_SPAWN_EGG = registerSpawnEgg(
            "hollow_spider_spawn_egg", BleachEntities.HOLLOW_SPIDER::get, 0x261A2D, 0xE3DBD2);

    public static final DeferredItem<Item> HOLLOW_ACIDWIRE_SPAWN_EGG = registerSpawnEgg(
            "hollow_acidwire_spawn_egg", BleachEntities.HOLLOW_ACIDWIRE::get, 0x8B3855, 0xEDE5D6);

    public static final DeferredItem<Item> HOLLOW_DONDOCHAKKA_SPAWN_EGG = registerSpawnEgg(
            "hollow_dondochakka_spawn_egg", BleachEntities.HOLLOW_DONDOCHAKKA::get, 0xD7B757, 0x342423);

    public static final DeferredItem<Item> HOLLOW_DEMI_MINDLESS_SPAWN_EGG = registerSpawnEgg(
            "hollow_demi_mindless_spawn_egg", BleachEntities.HOLLOW_DEMI_MINDLESS::get, 0x2C2722, 0xE8E0D4);

    public static final DeferredItem<Item> HOLLOW_SCORPION_SPAWN_EGG = registerSpawnEgg(
            "hollow_scorpion_spawn_egg", BleachEntities.HOLLOW_SCORPION::get, 0x2B2119, 0xD8CFB8);

    public static final DeferredItem<Item> HOLLOW_MOSQUITO_SPAWN_EGG = registerSpawnEgg(
            "hollow_mosquito_spawn_egg", BleachEntities.HOLLOW_MOSQUITO::get, 0x1F1B22, 0xB49AC8);

    public static final DeferredItem<Item> HOLLOW_ADJUCHA_TENTACLES_SPAWN_EGG = registerSpawnEgg(
            "hollow_adjucha_tentacles_spawn_egg", BleachEntities.HOLLOW_ADJUCHA_TENTACLES::get, 0x33251F, 0x7E2632);

    public static final DeferredItem<Item> HOLLOW_ADJUCHA_HORNED_SPAWN_EGG = registerSpawnEgg(
            "hollow_adjucha_horned_spawn_egg", BleachEntities.HOLLOW_ADJUCHA_HORNED::get, 0x3B322B, 0xD4C7A8);

    public static final DeferredItem<Item> HOLLOW_CYCLOPS_SPAWN_EGG = registerSpawnEgg(
            "hollow_cyclops_spawn_egg", BleachEntities.HOLLOW_CYCLOPS::get, 0x1E2020, 0xF0E9D6);

    /**
     * Last spawn egg; each egg follows the same pattern of id, entity holder and two unused color
     * values.
     */
    public static final DeferredItem<Item> HOLLOW_BOSS_DEMON_SPAWN_EGG = registerSpawnEgg(
            "hollow_boss_demon_spawn_egg", BleachEntities.HOLLOW_BOSS_DEMON::get, 0x120E0E, 0xB52A18);


    // ============ BOW VARIANTS ============
    public static final DeferredItem<Item> BOW_SPIRIT_DEFAULT = ITEMS.register("bow_spirit_default",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_default"), SpiritBowItem.Variant.DEFAULT));
    /**
     * All seven bows share SpiritBowItem and differ only by the Variant passed in.
     * spiritBowProperties limits each to a stack of one.
     */
    public static final DeferredItem<Item> BOW_SPIRIT_LONGBOW = ITEMS.register("bow_spirit_longbow",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_longbow"), SpiritBowItem.Variant.LONGBOW));
    public static final DeferredItem<Item> BOW_SPIRIT_SPIDERWEB = ITEMS.register("bow_spirit_spiderweb",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_spiderweb"), SpiritBowItem.Variant.SPIDERWEB));
    public static final DeferredItem<Item> BOW_SPIRIT_X_BOW = ITEMS.register("bow_spirit_x_bow",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_x_bow"), SpiritBowItem.Variant.X_BOW));
    public static final DeferredItem<Item> BOW_SPIRIT_ASKIN = ITEMS.register("bow_spirit_askin",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_askin"), SpiritBowItem.Variant.ASKIN));
    public static final DeferredItem<Item> BOW_SPIRIT_EROMIEL = ITEMS.register("bow_spirit_eromiel",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_eromiel"), SpiritBowItem.Variant.EROMIEL));
    public static final DeferredItem<Item> BOW_SPIRIT_ZOMBIE = ITEMS.register("bow_spirit_zombie",
            () -> new SpiritBowItem(spiritBowProperties("bow_spirit_zombie"), SpiritBowItem.Variant.ZOMBIE));

    // ============ SpiritSwordBambiettaItem ============
    public static final DeferredItem<Item> SPIRITSWORD_BAMBIETTA = ITEMS.register(
            "spiritsword_bambietta",
            () -> new SpiritSwordBambiettaItem(properties("spiritsword_bambietta"))
    );

    // ============ QuincyGunItem ============
    public static final DeferredItem<Item> GUN_QUINCY_AK47 = ITEMS.register("gun_quincy_ak47",
            () -> new QuincyGunItem(properties("gun_quincy_ak47").fireResistant(),
                    QuincyGunItem.Variant.AK47));

    /**
     * The four guns share QuincyGunItem and differ by Variant. Each adds fireResistant on top of
     * the base properties before the item is built.
     */
    public static final DeferredItem<Item> GUN_QUINCY_GARAND = ITEMS.register("gun_quincy_garand",
            () -> new QuincyGunItem(properties("gun_quincy_garand").fireResistant(),
                    QuincyGunItem.Variant.GARAND));

    public static final DeferredItem<Item> GUN_QUINCY_VSS = ITEMS.register("gun_quincy_vss",
            () -> new QuincyGunItem(properties("gun_quincy_vss").fireResistant(),
                    QuincyGunItem.Variant.VSS));

    public static final DeferredItem<Item> GUN_QUINCY_GLOCK = ITEMS.register("gun_quincy_glock",
            () -> new QuincyGunItem(properties("gun_quincy_glock").fireResistant(),
                    QuincyGunItem.Variant.GLOCK));

    // ============ ARMOR ============
    public static final DeferredItem<Item> BANKAINOZARASHIARMOR_HELMET = registerNozarashiBankaiArmor(
            "bankainozarashiarmor_helmet", ArmorType.HELMET, BleachArmorMaterials.NOZARASHI_BANKAI_HEAD);

    /**
     * Each armor piece gets its slot from ArmorType, and its attributes from the shared
     * NOZARASHI_BANKAI material, inside registerNozarashiBankaiArmor. The third argument only
     * picks the equipment asset key used for its look.
     */
    public static final DeferredItem<Item> BANKAINOZARASHIARMOR_CHESTPLATE = registerNozarashiBankaiArmor(
            "bankainozarashiarmor_chestplate", ArmorType.CHESTPLATE, BleachArmorMaterials.NOZARASHI_BANKAI_BODY);

    public static final DeferredItem<Item> BANKAINOZARASHIARMOR_LEGGINGS = registerNozarashiBankaiArmor(
            "bankainozarashiarmor_leggings", ArmorType.LEGGINGS, BleachArmorMaterials.NOZARASHI_BANKAI_LEGS);

    public static final DeferredItem<Item> BANKAINOZARASHIARMOR_BOOTS = registerNozarashiBankaiArmor(
            "bankainozarashiarmor_boots", ArmorType.BOOTS, BleachArmorMaterials.NOZARASHI_BANKAI_BODY);

    // ============ SILBERN / SCHATTEN PALETTE ============
    public static final DeferredItem<Item> SILBERN_SAKURA_LEAVES    = registerBlockItem("silbern_sakura_leaves",    BleachBlocks.SILBERN_SAKURA_LEAVES);
    /**
     * Block items take the block holder and call get() only inside the supplier. This works
     * because NeoForge registers blocks before items, so the block exists by the time the item is
     * built.
     */
    public static final DeferredItem<Item> SILBERN_FROST_LEAVES     = registerBlockItem("silbern_frost_leaves",     BleachBlocks.SILBERN_FROST_LEAVES);
    public static final DeferredItem<Item> SCHATTEN_SAKURA_LEAVES   = registerBlockItem("schatten_sakura_leaves",   BleachBlocks.SCHATTEN_SAKURA_LEAVES);
    public static final DeferredItem<Item> SCHATTEN_SNOW            = registerBlockItem("schatten_snow",            BleachBlocks.SCHATTEN_SNOW);
    public static final DeferredItem<Item> SCHATTEN_ICE             = registerBlockItem("schatten_ice",             BleachBlocks.SCHATTEN_ICE);

    // ============ WHITE SANDS MUNDO PALETTE ============
    public static final DeferredItem<Item> WHITE_SAND               = registerBlockItem("white_sand",               BleachBlocks.WHITE_SAND);
    // ============ HUECO MUNDO PALETTE (ERUPTING VENT) ============
    public static final DeferredItem<Item> ERUPTING_HYDROTHERMAL_VENT =
            registerBlockItem("erupting_hydrothermal_vent", BleachBlocks.ERUPTING_HYDROTHERMAL_VENT);
    /**
     * The registry names here repeat the block's name, and the item's key comes from that same
     * string through properties.
     */
    public static final DeferredItem<Item> WHITE_CACTUS             = registerBlockItem("white_cactus",             BleachBlocks.WHITE_CACTUS);
    public static final DeferredItem<Item> WHITE_DEAD_BUSH          = registerBlockItem("white_dead_bush",          BleachBlocks.WHITE_DEAD_BUSH);
    // Soullands deadlands palette.
    public static final DeferredItem<Item> SOULLANDS_DEAD_BUSH      = registerBlockItem("soullands_dead_bush",      BleachBlocks.SOULLANDS_DEAD_BUSH);
    // ============ DESERT SANDS MUNDO (Desert) PALETTE ============
    public static final DeferredItem<Item> WHITE_SANDSTONE          = registerBlockItem("white_sandstone",          BleachBlocks.WHITE_SANDSTONE);
    // Packed-salt surface crust.
    public static final DeferredItem<Item> SALT_CRUST                = registerBlockItem("salt_crust",                BleachBlocks.SALT_CRUST);
    // ============ RO:ILLE ERODED SILICA ============
    // Weathered/eroded quartz.
    public static final DeferredItem<Item> WEATHERED_QUARTZ          = registerBlockItem("weathered_quartz", BleachBlocks.WEATHERED_QUARTZ);
    // ============ TITLE-CARD FORTRESS: THE DANGAI ============
    // Dangai blocks and the Zangetsu skyscraper palette.
    public static final DeferredItem<Item> DANGAI_WALL               = registerBlockItem("dangai_wall", BleachBlocks.DANGAI_WALL);
    public static final DeferredItem<Item> DANGAI_FLOOR              = registerBlockItem("dangai_floor", BleachBlocks.DANGAI_FLOOR);
    public static final DeferredItem<Item> DANGAI_CEILING            = registerBlockItem("dangai_ceiling", BleachBlocks.DANGAI_CEILING);
    /**
     * The Zangetsu skyscraper pieces are separate blocks, each needing its own block item to be
     * placed from an inventory.
     */
    public static final DeferredItem<Item> ZANGETSU_SKYSCRAPER_PANEL = registerBlockItem("zangetsu_skyscraper_panel", BleachBlocks.ZANGETSU_SKYSCRAPER_PANEL);
    public static final DeferredItem<Item> ZANGETSU_SKYSCRAPER_WINDOW = registerBlockItem("zangetsu_skyscraper_window", BleachBlocks.ZANGETSU_SKYSCRAPER_WINDOW);
    public static final DeferredItem<Item> ZANGETSU_SKYSCRAPER_TRIM  = registerBlockItem("zangetsu_skyscraper_trim", BleachBlocks.ZANGETSU_SKYSCRAPER_TRIM);
    public static final DeferredItem<Item> ZANGETSU_SKYSCRAPER_LIT_WINDOW = registerBlockItem("zangetsu_skyscraper_lit_window", BleachBlocks.ZANGETSU_SKYSCRAPER_LIT_WINDOW);

    // ============ EVERMORROW FLOURISH PALETTE ============
    public static final DeferredItem<Item> DEAD_SHRUB_LEAVES  = registerBlockItem("dead_shrub_leaves",  BleachBlocks.DEAD_SHRUB_LEAVES);
    /**
     * Turf, loam and leaves are three separate blocks with three separate items.
     */
    public static final DeferredItem<Item> GOLDEN_REISHI_TURF  = registerBlockItem("golden_reishi_turf",  BleachBlocks.GOLDEN_REISHI_TURF);
    public static final DeferredItem<Item> GOLDEN_REISHI_LOAM  = registerBlockItem("golden_reishi_loam",  BleachBlocks.GOLDEN_REISHI_LOAM);
    public static final DeferredItem<Item> GOLDEN_REISHI_LEAVES = registerBlockItem("golden_reishi_leaves", BleachBlocks.GOLDEN_REISHI_LEAVES);

    // ============ AUTUMN SLATE VAULT PALETTE ============
    public static final DeferredItem<Item> RED_MAPLE_LEAVES    = registerBlockItem("red_maple_leaves",    BleachBlocks.RED_MAPLE_LEAVES);

    // ============ SEIRETE BARRENS PALETTE ============
    public static final DeferredItem<Item> DUSKY_LEAVES        = registerBlockItem("dusky_leaves",        BleachBlocks.DUSKY_LEAVES);

    // ============ LUNAR FIELDS OF AEDIFICIUM PALETTE ============
    public static final DeferredItem<Item> SILVER_LEAVES       = registerBlockItem("silver_leaves",       BleachBlocks.SILVER_LEAVES);

    // ============ EMPTY TOWN OF THE MIRROR REVERSE PALETTE ============
    public static final DeferredItem<Item> WHITE_BLOSSOM_LEAVES = registerBlockItem("white_blossom_leaves", BleachBlocks.WHITE_BLOSSOM_LEAVES);

    // ============ SIERRA MUNDI DE TRES LADOS PALETTE ============
    public static final DeferredItem<Item> FIR_LEAVES          = registerBlockItem("fir_leaves",          BleachBlocks.FIR_LEAVES);
    /**
     * Registered after the fir leaves; both are ordinary block items.
     */
    public static final DeferredItem<Item> PINE_NEEDLES        = registerBlockItem("pine_needles",        BleachBlocks.PINE_NEEDLES);

    // ============ PALE REISHI TERROIR ============
    public static final DeferredItem<Item> PALE_REISHI_STONE          = registerBlockItem("pale_reishi_stone",          BleachBlocks.PALE_REISHI_STONE);
    /**
     * The weathered variant is its own block and so needs its own item.
     */
    public static final DeferredItem<Item> WEATHERED_PALE_REISHI_STONE = registerBlockItem("weathered_pale_reishi_stone", BleachBlocks.WEATHERED_PALE_REISHI_STONE);

    // ============ KARAKURA TOWN ============
    public static final DeferredItem<Item> JACARANDA_SPIRIT_LEAVES = registerBlockItem("jacaranda_spirit_leaves", BleachBlocks.JACARANDA_SPIRIT_LEAVES);

    // ============ SOULLANDS / SWORD CEMETERY ============
    // Autumn-red/orange Reishi canopy leaves.
    public static final DeferredItem<Item> AUTUMN_REISHI_LEAVES = registerBlockItem("autumn_reishi_leaves", BleachBlocks.AUTUMN_REISHI_LEAVES);

    // Items from other registries, registered after all item fields above.
    // Hueco Mundo geology building blocks.
    static {
        // Static blocks run in source order after every field initializer above them. By the time
        // this call runs, ITEMS and all item fields of this class are already set.
        HuecoGeologyBlocks.registerItems();
    }

    // Flora items.
    static {
        // Runs after the Hueco geology call, because static blocks execute in the order they
        // appear.
        BleachFlora.registerItems();
    }

    // Reishi Bonfire items.
    static {
        // Runs third in this chain of static blocks.
        ReishiBonfires.registerItems();
    }

    // Silbern palette items.
    static {
        // Runs after the bonfire call and before the spirit ore call.
        SilbernPaletteBlocks.registerItems();
    }

    // Spirit ore items.
    static {
        // Last step of class initialization; nothing in this class runs after it.
        SpiritOre.registerItems();
    }

    // ============ HELPERS ============

    /** Simple item with default properties. */
    private static DeferredItem<Item> registerItem(String id) {
        // The id is used twice, once as the registry name and once for the item's own key through
        // properties, so the two always match.
        return ITEMS.register(id, () -> new Item(properties(id)));
    }

    /** Spawn egg for an entity; the colors are not used. */
    private static DeferredItem<Item> registerSpawnEgg(String id, Supplier<? extends EntityType<?>> entityType,
                                                        int primaryColor, int secondaryColor) {
        // entityType.get() is called inside the supplier, not when the field is created. Entity
        // holders can only be read once they are registered, which happens before items are built.
        // primaryColor and secondaryColor are accepted but never read.
        return ITEMS.register(id, () -> new SpawnEggItem(properties(id).spawnEgg(entityType.get())));
    }

    /** Nozarashi Bankai armor piece (same material for all slots). */
    private static DeferredItem<Item> registerNozarashiBankaiArmor(String id, ArmorType armorType,
                                                                     ResourceKey<EquipmentAsset> assetId) {
        // The item carries the material's attributes for this armor type and an EQUIPPABLE
        // component. That component binds it to the type's slot, plays the material's equip sound
        // and renders the given asset. It is limited to a stack of one and made fire resistant.
        return ITEMS.register(id, () -> new Item(properties(id)
                .attributes(BleachArmorMaterials.NOZARASHI_BANKAI.createAttributes(armorType))
                .component(DataComponents.EQUIPPABLE,
                        Equippable.builder(armorType.getSlot())
                                .setEquipSound(BleachArmorMaterials.NOZARASHI_BANKAI.equipSound())
                                .setAsset(assetId)
                                .build())
                .stacksTo(1)
                .fireResistant()));
    }

    /** BlockItem from a DeferredBlock holder. */
    private static DeferredItem<Item> registerBlockItem(String id, DeferredBlock<? extends Block> block) {
        // useBlockDescriptionPrefix makes the item take its translation key from the block, so the
        // item and block share one display name.
        return ITEMS.register(id, () -> new BlockItem(block.get(), properties(id)
                .useBlockDescriptionPrefix()));
    }

    /**
     * Every item here is built from these properties. Item.Properties needs its id set before the
     * item is constructed, and this method does that.
     */
    private static Item.Properties properties(String id) {
        // The namespace is written out again here and must stay equal to the one given to ITEMS;
        // otherwise the item's key and its registry entry would differ.
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("bleachcraft", id)));
    }

    private static Map<SoulItemTier, DeferredItem<Item>> registerSoulItems() {
        // EnumMap keeps entries in the enum's declaration order and holds at most one item per
        // tier.
        Map<SoulItemTier, DeferredItem<Item>> items = new EnumMap<>(SoulItemTier.class);
        // Registers one item per tier constant. With three tiers, for example, three items are
        // registered and the map ends up with three entries. If two tiers returned the same id(),
        // the second register call would throw as a duplicate name.
        for (SoulItemTier tier : SoulItemTier.values()) {
            // The loop variable is a fresh effectively-final value on each pass, so each supplier
            // keeps its own tier. Stack size and rarity both come from that tier when the item is
            // built.
            items.put(tier, ITEMS.register(tier.id(), () -> new SoulItem(tier,
                    properties(tier.id())
                            .stacksTo(tier.stackSize())
                            .fireResistant()
                            .rarity(tier.vanillaRarity()))));
        }
        // Returned read-only, so callers of SOUL_ITEMS can look up tiers but cannot add or remove
        // entries.
        return Collections.unmodifiableMap(items);
    }

    // ============ SPIRIT BOW PROPERTIES ============
    private static Item.Properties spiritBowProperties(String id) {
        // Starts from the shared properties(id), so the key rule still holds, and caps every
        // spirit bow at a stack of one.
        return properties(id).stacksTo(1);
    }
}
