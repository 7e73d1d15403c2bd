/*
 * Declares every BleachCraft entity type on one deferred register in the "bleachcraft" namespace,
 * then supplies default attribute maps for the living ones. Each constant is a DeferredHolder. Its
 * builder lambda fixes the hitbox width and height in blocks, the spawn category, the client
 * tracking range and the number of ticks between position packets. The holders resolve only once
 * ENTITY_TYPES has been attached to the mod event bus and registration has run. registerAttributes
 * must be subscribed to EntityAttributeCreationEvent, which fires after entity types are
 * registered, so the get() calls it makes find bound holders.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.AcidCloudEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.DangaiCleanerEntity;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.entity.GiftBadZoneEntity;
import net.mcreator.bleachcraft.entity.GiftBallDeluxeBallEntity;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.entity.GiftRingEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaHornedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaTentaclesEntity;
import net.mcreator.bleachcraft.entity.HollowBossDemonEntity;
import net.mcreator.bleachcraft.entity.HollowCyclopsEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.HollowMosquitoEntity;
import net.mcreator.bleachcraft.entity.HollowScorpionEntity;
import net.mcreator.bleachcraft.entity.MenosStompDustVfxEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.ReiatsuPoisonEntity;
import net.mcreator.bleachcraft.entity.SakanadeBankaiFlowerEntity;
import net.mcreator.bleachcraft.entity.SenbonzakuraKageyoshiEntity;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.entity.TenshintaiEntity;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.yume.YumeBladeEntity;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.mcreator.bleachcraft.story.boss.InnerHollowBeastEntity;
import net.mcreator.bleachcraft.world.tutorial.TutorialKatanaEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All BleachCraft entity types; attributes are attached when the attribute event is fired. */
public final class BleachEntities {

    /**
     * Nothing here is registered until this register is attached to the mod event bus; until then,
     * get() on any holder below throws. The name strings become registry ids under "bleachcraft",
     * which saved worlds and summon commands refer to, so renaming one orphans existing entities
     * of that type.
     */
    public static final DeferredRegister.Entities ENTITY_TYPES =
            DeferredRegister.createEntities("bleachcraft");

    /**
     * clientTrackingRange is given in chunks. The tracker multiplies it by 16 and clamps the
     * result to the server view distance, so 128 is 2048 blocks before that clamp.
     * updateInterval(1) sends position and motion every tick. MISC keeps the type out of natural
     * mob caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineEntity>> SUBMARINE = ENTITY_TYPES.registerEntityType("submarine", SubmarineEntity::new,
            MobCategory.MISC, builder -> builder.sized(2.5f, 4f).clientTrackingRange(128).updateInterval(1));

    /**
     * A cube 12.375 blocks on each side, the largest living hitbox here. The CREATURE category
     * places it under the passive mob cap rather than the monster one.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BawaBawaEntity>> BAWA_BAWA = ENTITY_TYPES.registerEntityType("bawa_bawa", BawaBawaEntity::new,
            MobCategory.CREATURE, builder -> builder.sized(12.375f, 12.375f).clientTrackingRange(128).updateInterval(1));

    /**
     * The registered class is the nested CustomEntity, but its attributes come from
     * ProceduralHollowEntity.createMenosAttributes in registerAttributes. The 6 by 18.8 block box
     * is taller than any other living type in this list.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProceduralHollowEntity.CustomEntity>> HOLLOW_MENOS = ENTITY_TYPES.registerEntityType("hollow_menos", ProceduralHollowEntity.CustomEntity::new,
            MobCategory.MONSTER, builder -> builder.sized(6f, 18.8f).clientTrackingRange(160).updateInterval(1));

    /** Pesche: a neutral Hollow (see {@link NeutralHollowEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<PescheEntity>> HOLLOW_PESCHE = ENTITY_TYPES.registerEntityType("hollow_pesche",
            PescheEntity::new, MobCategory.CREATURE, builder -> builder.sized(1.25f, 3.5f).clientTrackingRange(96).updateInterval(1));

    /** Dondochakka: a neutral Hollow (see {@link NeutralHollowEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<DondochakkaEntity>> HOLLOW_DONDOCHAKKA = ENTITY_TYPES.registerEntityType("hollow_dondochakka",
            DondochakkaEntity::new, MobCategory.CREATURE, builder -> builder.sized(3.5f, 4f).clientTrackingRange(96).updateInterval(1));

    /** Fish Bone D: a hostile Hollow, absent in peaceful. */
    public static final DeferredHolder<EntityType<?>, EntityType<FishboneDEntity>> HOLLOW_FISHBONE_D = ENTITY_TYPES.registerEntityType("hollow_fishbone_d",
            FishboneDEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(3f, 7.5f).notInPeaceful().clientTrackingRange(128).updateInterval(1));

    /** Spider Hollow: a hostile Hollow, absent in peaceful. */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiderHollowEntity>> HOLLOW_SPIDER = ENTITY_TYPES.registerEntityType("hollow_spider",
            SpiderHollowEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(2.5f, 2.5f).notInPeaceful().clientTrackingRange(128).updateInterval(1));

    /** Acidwire: a hostile worm Hollow, absent in peaceful. */
    public static final DeferredHolder<EntityType<?>, EntityType<AcidwireEntity>> HOLLOW_ACIDWIRE = ENTITY_TYPES.registerEntityType("hollow_acidwire",
            AcidwireEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(3f, 8f).notInPeaceful().clientTrackingRange(128).updateInterval(1));

    /**
     * From here through HOLLOW_BOSS_DEMON, every type is a static Hollow whose attributes come
     * from one shared factory keyed by a StaticHollowDefinition constant. None of these builders
     * calls notInPeaceful, unlike the three hostile Hollows above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowDemiMindlessEntity>> HOLLOW_DEMI_MINDLESS = ENTITY_TYPES.registerEntityType("hollow_demi_mindless",
            HollowDemiMindlessEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(1.2f, 2.6f).clientTrackingRange(128).updateInterval(1));

    /**
     * Wider than tall (2.5 by 2 blocks), so it fits under two-block ceilings but needs a
     * 3-block-wide gap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowScorpionEntity>> HOLLOW_SCORPION = ENTITY_TYPES.registerEntityType("hollow_scorpion",
            HollowScorpionEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(2.5f, 2f).clientTrackingRange(96).updateInterval(1));

    /**
     * A 0.85-block-wide box lets it pass through one-block openings, which most Hollows here
     * cannot.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowMosquitoEntity>> HOLLOW_MOSQUITO = ENTITY_TYPES.registerEntityType("hollow_mosquito",
            HollowMosquitoEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(0.85f, 1.35f).clientTrackingRange(96).updateInterval(1));

    /**
     * The 3.2-block height needs four clear blocks of vertical space to move indoors.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowCyclopsEntity>> HOLLOW_CYCLOPS = ENTITY_TYPES.registerEntityType("hollow_cyclops",
            HollowCyclopsEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(1.4f, 3.2f).clientTrackingRange(96).updateInterval(1));

    /**
     * updateInterval(2) sends position every other tick, halving its network traffic compared with
     * the interval-1 types. Clients see coarser movement in exchange.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaTentaclesEntity>> HOLLOW_ADJUCHA_TENTACLES = ENTITY_TYPES.registerEntityType("hollow_adjucha_tentacles",
            HollowAdjuchaTentaclesEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(3.2f, 4.6f).clientTrackingRange(96).updateInterval(2));

    /**
     * Shares the two-tick update interval of the tentacled Adjucha above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaHornedEntity>> HOLLOW_ADJUCHA_HORNED = ENTITY_TYPES.registerEntityType("hollow_adjucha_horned",
            HollowAdjuchaHornedEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(2.2f, 4.2f).clientTrackingRange(96).updateInterval(2));

    /**
     * A 3.5 by 6 block box tracked at 128 chunks, matching the hostile named Hollows rather than
     * the other static ones at 96.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowBossDemonEntity>> HOLLOW_BOSS_DEMON = ENTITY_TYPES.registerEntityType("hollow_boss_demon",
            HollowBossDemonEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(3.5f, 6f).clientTrackingRange(128).updateInterval(1));

    /**
     * Sized 0.75 by 1.95 blocks, close to a player's hitbox. It is CREATURE, not MONSTER, so it
     * counts toward the passive cap if it ever spawns naturally.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TargetDummyEntity>> TARGET_DUMMY = ENTITY_TYPES.registerEntityType("target_dummy",
            TargetDummyEntity::new, MobCategory.CREATURE,
            builder -> builder.sized(0.75f, 1.95f).clientTrackingRange(80).updateInterval(1));

    /**
     * fireImmune means fire and lava neither damage it nor set it burning. The 5.6-block cube
     * gives it a large area for collision and targeting.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DimensionalPortalEntity>> DIMENSIONAL_PORTAL = ENTITY_TYPES.registerEntityType("dimensional_portal",
            DimensionalPortalEntity::new, MobCategory.MISC,
            builder -> builder.sized(5.6f, 5.6f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /**
     * Tracked at 256 chunks, so after clamping it reaches the full server view distance. The
     * 1-block box keeps its own collision footprint small.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DangaiCleanerEntity>> DANGAI_CLEANER = ENTITY_TYPES.registerEntityType("dangai_cleaner",
            DangaiCleanerEntity::new, MobCategory.MISC,
            builder -> builder.sized(1f, 1f).clientTrackingRange(256).updateInterval(1).fireImmune());

    /** The Cero projectile. */
    public static final DeferredHolder<EntityType<?>, EntityType<CeroEntity>> CERO = ENTITY_TYPES.registerEntityType("cero",
            CeroEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.75f, 0.75f).clientTrackingRange(160).updateInterval(1).fireImmune());

    /**
     * The registry id "projectile_bow_spirit_default" differs from the constant name. Saved arrows
     * and commands use the string, not SPIRIT_ARROW.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritArrowEntity>> SPIRIT_ARROW = ENTITY_TYPES.registerEntityType("projectile_bow_spirit_default",
            SpiritArrowEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(64).updateInterval(1));

    /**
     * A 0.8-block projectile-sized box, fire immune, sent every tick for smooth client flight.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiftBallEntity>> GIFT_BALL = ENTITY_TYPES.registerEntityType("gift_ball",
            GiftBallEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.8f, 0.8f).clientTrackingRange(96).updateInterval(1).fireImmune());

    /**
     * The 12-block cube is the deluxe form, compared with GIFT_BALL's 0.8 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiftBallDeluxeBallEntity>> GIFT_BALL_DELUXE_BALL = ENTITY_TYPES.registerEntityType("gift_ball_deluxe_ball",
            GiftBallDeluxeBallEntity::new, MobCategory.MISC,
            builder -> builder.sized(12f, 12f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /**
     * A 2-block-wide but 0.25-block-tall box, flat like a ring lying horizontally.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiftRingEntity>> GIFT_RING = ENTITY_TYPES.registerEntityType("gift_ring",
            GiftRingEntity::new, MobCategory.MISC,
            builder -> builder.sized(2f, 0.25f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /**
     * A 9 by 50 block column, the tallest box in the register. Tracking at 256 chunks keeps it
     * visible as far as the server view distance allows.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VollstandigPillarEntity>> VOLLSTANDIG_PILLAR = ENTITY_TYPES.registerEntityType("vollstandig_pillar",
            VollstandigPillarEntity::new, MobCategory.MISC,
            builder -> builder.sized(9f, 50f).clientTrackingRange(256).updateInterval(1).fireImmune());

    /**
     * The 0.1-block box is nearly a point, so it rarely blocks movement or hits. updateInterval(3)
     * sends its position only every third tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiftBadZoneEntity>> GIFT_BAD_ZONE = ENTITY_TYPES.registerEntityType("gift_bad_zone",
            GiftBadZoneEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.1f, 0.1f).clientTrackingRange(160).updateInterval(3).fireImmune());

    /**
     * Same 0.8-block size and 96-chunk tracking as GIFT_BALL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReiatsuPoisonEntity>> REIATSU_POISON = ENTITY_TYPES.registerEntityType("reiatsu_poison",
            ReiatsuPoisonEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.8f, 0.8f).clientTrackingRange(96).updateInterval(1).fireImmune());

    /** The lingering acid cloud (see {@link AcidCloudEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<AcidCloudEntity>> ACID_CLOUD = ENTITY_TYPES.registerEntityType("acid_cloud",
            AcidCloudEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.1f, 0.1f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /**
     * A near-point 0.1-block box like GIFT_BAD_ZONE, but synced every tick and tracked at 256
     * chunks instead of 160.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiftBereichZoneEntity>> GIFT_BEREICH_ZONE = ENTITY_TYPES.registerEntityType("gift_bereich_zone",
            GiftBereichZoneEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.1f, 0.1f).clientTrackingRange(256).updateInterval(1).fireImmune());

    /** Sakanade's bankai release flower. */
    public static final DeferredHolder<EntityType<?>, EntityType<SakanadeBankaiFlowerEntity>> SAKANADE_BANKAI_FLOWER = ENTITY_TYPES.registerEntityType("sakanadebankaiflower",
            SakanadeBankaiFlowerEntity::new, MobCategory.MISC,
            builder -> builder.sized(3.2f, 3.8f).clientTrackingRange(64).updateInterval(1).fireImmune());

    /**
     * The 9.5-block width exceeds its 6.5-block height, the widest non-living box besides the
     * deluxe ball and the pillar.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SenbonzakuraKageyoshiEntity>> SENBONZAKURA_KAGEYOSHI = ENTITY_TYPES.registerEntityType("senbonzakura_kageyoshi",
            SenbonzakuraKageyoshiEntity::new, MobCategory.MISC,
            builder -> builder.sized(9.5f, 6.5f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /** The Menos stomp's dust VFX entity; it receives no velocity updates. */
    public static final DeferredHolder<EntityType<?>, EntityType<MenosStompDustVfxEntity>> MENOS_STOMP_DUST_VFX = ENTITY_TYPES.registerEntityType("menos_stomp_dust_vfx",
            MenosStompDustVfxEntity::new, MobCategory.MISC,
            builder -> builder.sized(1f, 1f).clientTrackingRange(160).updateInterval(1)
                    .setShouldReceiveVelocityUpdates(false).fireImmune());

    /**
     * A 0.5-block pickup box tracked at 64 chunks, sent to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulsPickupEntity>> SOULS_PICKUP = ENTITY_TYPES.registerEntityType("souls_pickup",
            SoulsPickupEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(64).updateInterval(1).fireImmune());

    /** The tutorial hall's katana. */
    public static final DeferredHolder<EntityType<?>, EntityType<TutorialKatanaEntity>> TUTORIAL_KATANA = ENTITY_TYPES.registerEntityType("tutorial_katana",
            TutorialKatanaEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.6f, 1.5f).clientTrackingRange(64).updateInterval(20).fireImmune());

    /**
     * Like TUTORIAL_KATANA, updateInterval(20) sends its position once per second, which only
     * suits entities that move little.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TenshintaiEntity>> TENSHINTAI = ENTITY_TYPES.registerEntityType("tenshintai",
            TenshintaiEntity::new, MobCategory.MISC,
            builder -> builder.sized(1.4f, 2.2f).clientTrackingRange(64).updateInterval(20).fireImmune());

    /**
     * A MONSTER with a player-like 1 by 2.5 block box. It is fire immune and gets attributes from
     * its own createAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InnerHollowBeastEntity>> INNER_HOLLOW_BEAST = ENTITY_TYPES.registerEntityType("inner_hollow_beast",
            InnerHollowBeastEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(1f, 2.5f).clientTrackingRange(96).updateInterval(1).fireImmune());

    /**
     * Player-sized (0.6 by 1.8 blocks) and fire immune. Its attributes are put in
     * registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YumeEntity>> YUME = ENTITY_TYPES.registerEntityType("yume",
            YumeEntity::new, MobCategory.MONSTER,
            builder -> builder.sized(0.6f, 1.8f).clientTrackingRange(96).updateInterval(1).fireImmune());

    /**
     * A MISC companion to YUME with a two-tick update interval. It gets no attribute map, so its
     * class must not be a LivingEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YumeBladeEntity>> YUME_BLADE = ENTITY_TYPES.registerEntityType("yume_blade",
            YumeBladeEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.5f, 1.2f).clientTrackingRange(96).updateInterval(2).fireImmune());

    /**
     * A 0.5-block box tracked at 160 chunks, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ExplodeReishiBombEntity>> EXPLODE_REISHI_BOMB = ENTITY_TYPES.registerEntityType("explode_reishi_bomb",
            ExplodeReishiBombEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.5f, 0.5f).clientTrackingRange(160).updateInterval(1).fireImmune());

    /**
     * Player-sized like YUME and registered as MISC, yet it has an attribute map in
     * registerAttributes, so its class is a living entity despite the category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VisionaryCloneEntity>> VISIONARY_CLONE = ENTITY_TYPES.registerEntityType("visionary_clone",
            VisionaryCloneEntity::new, MobCategory.MISC,
            builder -> builder.sized(0.6f, 1.8f).clientTrackingRange(128).updateInterval(1).fireImmune());

    /**
     * Only static constants and one static method live here, so no instance is ever needed.
     */
    private BleachEntities() {
    }

    /**
     * Every living entity type needs a default attribute map put here before one can be created;
     * types absent from this list must not be LivingEntity subclasses. Each get() returns the
     * registered EntityType, and each build() turns the supplier builder from the entity class
     * into the map stored for that type. Nineteen types are covered in total.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(BAWA_BAWA.get(), BawaBawaEntity.createAttributes().build());
        // Both neutral Hollows share NeutralHollowEntity.createAttributes and differ only in the
        // NeutralHollowDefinition constant passed. A new neutral type therefore needs a new
        // constant plus a line here.
        event.put(HOLLOW_PESCHE.get(), NeutralHollowEntity.createAttributes(NeutralHollowDefinition.PESCHE).build());
        event.put(HOLLOW_DONDOCHAKKA.get(),
                NeutralHollowEntity.createAttributes(NeutralHollowDefinition.DONDOCHAKKA).build());
        // Each of the three hostile Hollows with their own class supplies its own static factory;
        // the spider's is named attributes() rather than createAttributes().
        event.put(HOLLOW_FISHBONE_D.get(), FishboneDEntity.createAttributes().build());
        event.put(HOLLOW_SPIDER.get(), SpiderHollowEntity.attributes().build());
        event.put(HOLLOW_ACIDWIRE.get(), AcidwireEntity.createAttributes().build());
        // Menos attributes come from a dedicated factory rather than from a definition constant.
        event.put(HOLLOW_MENOS.get(), ProceduralHollowEntity.createMenosAttributes().build());
        event.put(HOLLOW_DEMI_MINDLESS.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.DEMI_MINDLESS).build());
        event.put(HOLLOW_SCORPION.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.SCORPION).build());
        event.put(HOLLOW_MOSQUITO.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.MOSQUITO).build());
        event.put(HOLLOW_CYCLOPS.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.CYCLOPS).build());
        event.put(HOLLOW_ADJUCHA_TENTACLES.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_TENTACLES).build());
        event.put(HOLLOW_ADJUCHA_HORNED.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_HORNED).build());
        event.put(HOLLOW_BOSS_DEMON.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.BOSS_DEMON).build());
        // The target dummy needs attributes like any living entity, even though it is a CREATURE
        // that players hit for testing.
        event.put(TARGET_DUMMY.get(), TargetDummyEntity.createAttributes().build());
        event.put(YUME.get(), YumeEntity.createAttributes().build());
        event.put(INNER_HOLLOW_BEAST.get(), InnerHollowBeastEntity.createAttributes().build());
        // VISIONARY_CLONE is the only MISC-category type given attributes, because its class is
        // living.
        event.put(VISIONARY_CLONE.get(), VisionaryCloneEntity.createAttributes().build());
    }
}
