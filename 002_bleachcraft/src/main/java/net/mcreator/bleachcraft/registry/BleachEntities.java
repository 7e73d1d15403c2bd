/*
 * Registers every custom entity type of the mod under the bleachcraft namespace and supplies the
 * attribute maps for the living ones. Each static field queues one entity type on a single
 * deferred register, fixing its registry name, constructor, mob category, hitbox size, tracking
 * range and sync rate. The types only exist once ENTITY_TYPES has been attached to the mod event
 * bus and the registry event has fired, so no holder's get() may be called before then.
 * registerAttributes then reads those holders and pairs each type with an attribute map built from
 * that entity's own factory or from a shared definition.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.AcidCloudEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.DangaiCleanerEntity;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.entity.GiftBadZoneEntity;
import net.mcreator.bleachcraft.entity.GiftBallDeluxeBallEntity;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.entity.GiftRingEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaHornedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaMaskedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaPantherEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaTentaclesEntity;
import net.mcreator.bleachcraft.entity.HollowBossDemonEntity;
import net.mcreator.bleachcraft.entity.HollowCyclopsEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.HollowMosquitoEntity;
import net.mcreator.bleachcraft.entity.HollowScorpionEntity;
import net.mcreator.bleachcraft.entity.HollowVastoLordeEntity;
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
import net.mcreator.bleachcraft.story.halloween.HalloweenPortalEntity;
import net.mcreator.bleachcraft.story.halloween.PortalCritterEntity;
import net.mcreator.bleachcraft.story.halloween.QuincyLootCrateEntity;
import net.mcreator.bleachcraft.world.tutorial.TutorialKatanaEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state; the holders are created when the class loads, but each resolves to a
 * real EntityType only after registration runs.
 */
public final class BleachEntities {
	/**
	 * Every holder below is queued on this one register, so the register must be passed to the mod
	 * event bus, or every get() call fails. The string given here becomes the namespace of every
	 * entry, so "submarine" is registered as bleachcraft:submarine.
	 */
	public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities("bleachcraft");
	/**
	 * Entries share the same pattern: sized(width, height) sets the hitbox in blocks,
	 * clientTrackingRange is in chunks, and updateInterval is the number of ticks between position
	 * syncs. For example, 128 chunks is 2048 blocks, but the server caps tracking at (view
	 * distance - 1) * 16 blocks, which is 144 blocks at a view distance of 10. An interval of 1
	 * syncs on every tick.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SubmarineEntity>> SUBMARINE = ENTITY_TYPES.registerEntityType("submarine",
			SubmarineEntity::new, MobCategory.MISC,
			entity -> entity.sized(2.5f, 4.0f).clientTrackingRange(128).updateInterval(1));
	/**
	 * Uses the CREATURE category even though its hitbox is 12.375 blocks on each side. The
	 * category decides which spawn cap and despawn rules apply, not how large the entity is.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BawaBawaEntity>> BAWA_BAWA = ENTITY_TYPES.registerEntityType("bawa_bawa",
			BawaBawaEntity::new, MobCategory.CREATURE,
			entity -> entity.sized(12.375f, 12.375f).clientTrackingRange(128).updateInterval(1));
	/**
	 * Registered as the nested CustomEntity type. Its attributes come from createMenosAttributes
	 * in registerAttributes rather than from a definition-based factory. At 18.8 blocks it is the
	 * tallest mob in this list, which is why it has the widest mob tracking range here, 160
	 * chunks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ProceduralHollowEntity.CustomEntity>> HOLLOW_MENOS = ENTITY_TYPES.registerEntityType("hollow_menos",
			ProceduralHollowEntity.CustomEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(6.0f, 18.8f).clientTrackingRange(160).updateInterval(1));
	/**
	 * Pesche and Dondochakka are CREATURE-category types, yet registerAttributes builds both from
	 * NeutralHollowEntity with a different NeutralHollowDefinition each. Any stat change therefore
	 * belongs in the definition, not in this registration.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<PescheEntity>> HOLLOW_PESCHE = ENTITY_TYPES.registerEntityType("hollow_pesche",
			PescheEntity::new, MobCategory.CREATURE,
			entity -> entity.sized(1.25f, 3.5f).clientTrackingRange(96).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<DondochakkaEntity>> HOLLOW_DONDOCHAKKA = ENTITY_TYPES.registerEntityType("hollow_dondochakka",
			DondochakkaEntity::new, MobCategory.CREATURE,
			entity -> entity.sized(3.5f, 4.0f).clientTrackingRange(96).updateInterval(1));
	/**
	 * notInPeaceful marks the type as not allowed in peaceful difficulty. Only this entry and the
	 * next two call it; the other MONSTER entries, such as the static hollows, do not.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<FishboneDEntity>> HOLLOW_FISHBONE_D = ENTITY_TYPES.registerEntityType("hollow_fishbone_d",
			FishboneDEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.14f, 2.85f).notInPeaceful().clientTrackingRange(128).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderHollowEntity>> HOLLOW_SPIDER = ENTITY_TYPES.registerEntityType("hollow_spider",
			SpiderHollowEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(2.5f, 2.5f).notInPeaceful().clientTrackingRange(128).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<AcidwireEntity>> HOLLOW_ACIDWIRE = ENTITY_TYPES.registerEntityType("hollow_acidwire",
			AcidwireEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(3.0f, 8.0f).notInPeaceful().clientTrackingRange(128).updateInterval(1));
	/**
	 * From here to the boss demon, every type takes its attributes from AbstractStaticHollowEntity
	 * with its own StaticHollowDefinition constant. Adding a new static hollow therefore needs
	 * both a registration here and a matching put in registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HollowDemiMindlessEntity>> HOLLOW_DEMI_MINDLESS = ENTITY_TYPES.registerEntityType("hollow_demi_mindless",
			HollowDemiMindlessEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.2f, 2.6f).clientTrackingRange(128).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowScorpionEntity>> HOLLOW_SCORPION = ENTITY_TYPES.registerEntityType("hollow_scorpion",
			HollowScorpionEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(2.5f, 2.0f).clientTrackingRange(96).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowMosquitoEntity>> HOLLOW_MOSQUITO = ENTITY_TYPES.registerEntityType("hollow_mosquito",
			HollowMosquitoEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(0.85f, 1.35f).clientTrackingRange(96).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowCyclopsEntity>> HOLLOW_CYCLOPS = ENTITY_TYPES.registerEntityType("hollow_cyclops",
			HollowCyclopsEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.4f, 3.2f).clientTrackingRange(96).updateInterval(1));
	/**
	 * The four adjucha types and both vasto types sync every 2 ticks instead of every tick. That
	 * halves their position packets, which is 10 updates per second instead of 20, at the cost of
	 * coarser client-side motion.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaTentaclesEntity>> HOLLOW_ADJUCHA_TENTACLES = ENTITY_TYPES.registerEntityType("hollow_adjucha_tentacles",
			HollowAdjuchaTentaclesEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(3.2f, 4.6f).clientTrackingRange(96).updateInterval(2));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaHornedEntity>> HOLLOW_ADJUCHA_HORNED = ENTITY_TYPES.registerEntityType("hollow_adjucha_horned",
			HollowAdjuchaHornedEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(2.2f, 4.2f).clientTrackingRange(96).updateInterval(2));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaMaskedEntity>> HOLLOW_ADJUCHA_MASKED = ENTITY_TYPES.registerEntityType("hollow_adjucha_masked",
			HollowAdjuchaMaskedEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.2f, 3.5f).clientTrackingRange(96).updateInterval(2));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowAdjuchaPantherEntity>> HOLLOW_ADJUCHA_PANTHER = ENTITY_TYPES.registerEntityType("hollow_adjucha_panther",
			HollowAdjuchaPantherEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.6f, 1.9f).clientTrackingRange(96).updateInterval(2));
	/**
	 * Water and White are separate nested types with the same 0.9 by 2.1 hitbox. Each gets its own
	 * registry name and its own definition constant, so changing the size of one does not change
	 * the other.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HollowVastoLordeEntity.Water>> HOLLOW_VASTO_WATER = ENTITY_TYPES.registerEntityType("hollow_vasto_water",
			HollowVastoLordeEntity.Water::new, MobCategory.MONSTER,
			entity -> entity.sized(0.9f, 2.1f).clientTrackingRange(96).updateInterval(2));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowVastoLordeEntity.White>> HOLLOW_VASTO_WHITE = ENTITY_TYPES.registerEntityType("hollow_vasto_white",
			HollowVastoLordeEntity.White::new, MobCategory.MONSTER,
			entity -> entity.sized(0.9f, 2.1f).clientTrackingRange(96).updateInterval(2));
	public static final DeferredHolder<EntityType<?>, EntityType<HollowBossDemonEntity>> HOLLOW_BOSS_DEMON = ENTITY_TYPES.registerEntityType("hollow_boss_demon",
			HollowBossDemonEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(3.5f, 6.0f).clientTrackingRange(128).updateInterval(1));
	/**
	 * Unlike most types here, the target dummy has a reduced tracking range of 80 chunks. It still
	 * needs an attribute map, which registerAttributes provides through
	 * TargetDummyEntity.createAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TargetDummyEntity>> TARGET_DUMMY = ENTITY_TYPES.registerEntityType("target_dummy",
			TargetDummyEntity::new, MobCategory.CREATURE,
			entity -> entity.sized(0.75f, 1.95f).clientTrackingRange(80).updateInterval(1));
	/**
	 * fireImmune stops the entity from taking fire or lava damage and from rendering as burning.
	 * Most MISC types from here on set it, but not the spirit arrow or the dead boy.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DimensionalPortalEntity>> DIMENSIONAL_PORTAL = ENTITY_TYPES.registerEntityType("dimensional_portal",
			DimensionalPortalEntity::new, MobCategory.MISC,
			entity -> entity.sized(5.6f, 5.6f).clientTrackingRange(128).updateInterval(1).fireImmune());
	/**
	 * The Halloween entries use tiny tracking ranges and a 20-tick interval. For example, 12
	 * chunks is 192 blocks, and 20 ticks means one position sync per second, which only suits
	 * entities that stay still or move slowly.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HalloweenPortalEntity>> HALLOWEEN_PORTAL = ENTITY_TYPES.registerEntityType("halloween_portal",
			HalloweenPortalEntity::new, MobCategory.MISC,
			entity -> entity.sized(6.0f, 8.0f).clientTrackingRange(12).updateInterval(20).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<QuincyLootCrateEntity>> QUINCY_LOOT_CRATE = ENTITY_TYPES.registerEntityType("quincy_loot_crate",
			QuincyLootCrateEntity::new, MobCategory.MISC,
			entity -> entity.sized(0.95f, 0.95f).clientTrackingRange(8).updateInterval(20).fireImmune());
	/**
	 * noSave keeps this entity out of chunk save data, so any critters present vanish when their
	 * chunk unloads or the world reloads. Whatever spawns them has to recreate them if they are
	 * needed again.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<PortalCritterEntity>> PORTAL_CRITTER = ENTITY_TYPES.registerEntityType("portal_critter",
			PortalCritterEntity::new, MobCategory.MISC,
			entity -> entity.sized(0.5f, 0.3f).clientTrackingRange(4).updateInterval(20).noSave().fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<DangaiCleanerEntity>> DANGAI_CLEANER = ENTITY_TYPES.registerEntityType("dangai_cleaner",
			DangaiCleanerEntity::new, MobCategory.MISC,
			entity -> entity.sized(1.0f, 1.0f).clientTrackingRange(256).updateInterval(1).fireImmune());
	/**
	 * Cero has a 0.75 block hitbox and a 160 chunk range with per-tick sync, so fast movement is
	 * sent to distant clients every tick, up to the server view-distance cap.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CeroEntity>> CERO = ENTITY_TYPES.registerEntityType("cero", CeroEntity::new, MobCategory.MISC,
			entity -> entity.sized(0.75f, 0.75f).clientTrackingRange(160).updateInterval(1).fireImmune());
	/**
	 * The registry name differs from the field name. Resources and commands refer to
	 * bleachcraft:projectile_bow_spirit_default, so renaming the string would orphan existing
	 * saves and assets keyed to it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiritArrowEntity>> SPIRIT_ARROW = ENTITY_TYPES.registerEntityType("projectile_bow_spirit_default",
			SpiritArrowEntity::new, MobCategory.MISC,
			entity -> entity.sized(0.5f, 0.5f).clientTrackingRange(64).updateInterval(1));
	public static final DeferredHolder<EntityType<?>, EntityType<GiftBallEntity>> GIFT_BALL = ENTITY_TYPES.registerEntityType("gift_ball", GiftBallEntity::new,
			MobCategory.MISC, entity -> entity.sized(0.8f, 0.8f).clientTrackingRange(96).updateInterval(1).fireImmune());
	/**
	 * The 12 by 12 hitbox makes this the widest MISC type here, so collision and overlap checks
	 * against it cover a large volume.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GiftBallDeluxeBallEntity>> GIFT_BALL_DELUXE_BALL = ENTITY_TYPES.registerEntityType(
			"gift_ball_deluxe_ball", GiftBallDeluxeBallEntity::new, MobCategory.MISC,
			entity -> entity.sized(12f, 12f).clientTrackingRange(128).updateInterval(1).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<GiftRingEntity>> GIFT_RING = ENTITY_TYPES.registerEntityType("gift_ring", GiftRingEntity::new,
			MobCategory.MISC, entity -> entity.sized(2.0f, 0.25f).clientTrackingRange(128).updateInterval(1).fireImmune());
	/**
	 * The 9 by 50 block hitbox and the 256 chunk range make this the tallest entry and one of the
	 * farthest tracked. At normal view distances the server cap, not the 256, is what limits
	 * tracking.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VollstandigPillarEntity>> VOLLSTANDIG_PILLAR = ENTITY_TYPES.registerEntityType(
			"vollstandig_pillar", VollstandigPillarEntity::new, MobCategory.MISC,
			entity -> entity.sized(9f, 50f).clientTrackingRange(256).updateInterval(1).fireImmune());
	/**
	 * The zone and cloud types use a 0.1 block hitbox, so anything they affect over an area must
	 * be found by their own range checks, not by collision with this box. The bad zone alone syncs
	 * every 3 ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GiftBadZoneEntity>> GIFT_BAD_ZONE = ENTITY_TYPES.registerEntityType("gift_bad_zone",
			GiftBadZoneEntity::new, MobCategory.MISC, entity -> entity.sized(0.1f, 0.1f).clientTrackingRange(160).updateInterval(3).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<ReiatsuPoisonEntity>> REIATSU_POISON = ENTITY_TYPES.registerEntityType("reiatsu_poison",
			ReiatsuPoisonEntity::new, MobCategory.MISC, entity -> entity.sized(0.8f, 0.8f).clientTrackingRange(96).updateInterval(1).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<AcidCloudEntity>> ACID_CLOUD = ENTITY_TYPES.registerEntityType("acid_cloud",
			AcidCloudEntity::new, MobCategory.MISC, entity -> entity.sized(0.1f, 0.1f).clientTrackingRange(128).updateInterval(1).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<GiftBereichZoneEntity>> GIFT_BEREICH_ZONE = ENTITY_TYPES.registerEntityType("gift_bereich_zone",
			GiftBereichZoneEntity::new, MobCategory.MISC, entity -> entity.sized(0.1f, 0.1f).clientTrackingRange(256).updateInterval(1).fireImmune());
	/**
	 * The registry name has no underscores, unlike the field name, so any data or asset path must
	 * use sakanadebankaiflower exactly.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SakanadeBankaiFlowerEntity>> SAKANADE_BANKAI_FLOWER = ENTITY_TYPES.registerEntityType(
			"sakanadebankaiflower", SakanadeBankaiFlowerEntity::new, MobCategory.MISC,
			entity -> entity.sized(3.2f, 3.8f).clientTrackingRange(64).updateInterval(1).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<SenbonzakuraKageyoshiEntity>> SENBONZAKURA_KAGEYOSHI = ENTITY_TYPES.registerEntityType(
			"senbonzakura_kageyoshi", SenbonzakuraKageyoshiEntity::new, MobCategory.MISC,
			entity -> entity.sized(9.5f, 6.5f).clientTrackingRange(128).updateInterval(1).fireImmune());
	/**
	 * setShouldReceiveVelocityUpdates(false) stops the server from sending velocity packets for
	 * this entity. Clients then see only position syncs, which fits a visual effect that does not
	 * need to be predicted between ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MenosStompDustVfxEntity>> MENOS_STOMP_DUST_VFX = ENTITY_TYPES.registerEntityType(
			"menos_stomp_dust_vfx", MenosStompDustVfxEntity::new, MobCategory.MISC,
			entity -> entity.sized(1.0f, 1.0f).clientTrackingRange(160).updateInterval(1).setShouldReceiveVelocityUpdates(false).fireImmune());
	/**
	 * With a 64 chunk range and per-tick sync, pickups follow their server position closely for
	 * nearby players. Like the other non-living types here, they get no attribute entry.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SoulsPickupEntity>> SOULS_PICKUP = ENTITY_TYPES.registerEntityType("souls_pickup",
			SoulsPickupEntity::new, MobCategory.MISC, entity -> entity.sized(0.5f, 0.5f).clientTrackingRange(64).updateInterval(1).fireImmune());
	/**
	 * The katana and tenshintai sync only once every 20 ticks, so they suit entities that stay
	 * still. Any movement would look stepped on clients.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TutorialKatanaEntity>> TUTORIAL_KATANA = ENTITY_TYPES.registerEntityType("tutorial_katana",
			TutorialKatanaEntity::new, MobCategory.MISC, entity -> entity.sized(0.6f, 1.5f).clientTrackingRange(64).updateInterval(20).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<TenshintaiEntity>> TENSHINTAI = ENTITY_TYPES.registerEntityType("tenshintai",
			TenshintaiEntity::new, MobCategory.MISC, entity -> entity.sized(1.4f, 2.2f).clientTrackingRange(64).updateInterval(20).fireImmune());
	/**
	 * Registered as a MONSTER but without notInPeaceful, so the peaceful restriction on the three
	 * earlier types does not apply to it. Its attributes come from its own createAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<InnerHollowBeastEntity>> INNER_HOLLOW_BEAST = ENTITY_TYPES.registerEntityType(
			"inner_hollow_beast", InnerHollowBeastEntity::new, MobCategory.MONSTER,
			entity -> entity.sized(1.0f, 2.5f).clientTrackingRange(96).updateInterval(1).fireImmune());
	/**
	 * Yume is a MONSTER with attributes registered below, while its blade is a MISC type synced
	 * every 2 ticks with no attribute entry.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YumeEntity>> YUME = ENTITY_TYPES.registerEntityType("yume", YumeEntity::new,
			MobCategory.MONSTER, entity -> entity.sized(0.6f, 1.8f).clientTrackingRange(96).updateInterval(1).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<YumeBladeEntity>> YUME_BLADE = ENTITY_TYPES.registerEntityType("yume_blade",
			YumeBladeEntity::new, MobCategory.MISC, entity -> entity.sized(0.5f, 1.2f).clientTrackingRange(96).updateInterval(2).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<ExplodeReishiBombEntity>> EXPLODE_REISHI_BOMB = ENTITY_TYPES.registerEntityType(
			"explode_reishi_bomb", ExplodeReishiBombEntity::new, MobCategory.MISC,
			entity -> entity.sized(0.5f, 0.5f).clientTrackingRange(160).updateInterval(1).fireImmune());
	/**
	 * The clone uses the 0.6 by 1.8 hitbox also given to Yume, and is one of the MISC types that
	 * registerAttributes still gives attributes to.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<VisionaryCloneEntity>> VISIONARY_CLONE = ENTITY_TYPES.registerEntityType("visionary_clone",
			VisionaryCloneEntity::new, MobCategory.MISC, entity -> entity.sized(0.6f, 1.8f).clientTrackingRange(128).updateInterval(1).fireImmune());
	/**
	 * The dead boy is noSave and, unlike its neighbours, not fire immune. It is also the last type
	 * that registerAttributes covers, so it is not saved with its chunk and can burn.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DeadBoyEntity>> DEAD_BOY = ENTITY_TYPES.registerEntityType("dead_boy", DeadBoyEntity::new,
			MobCategory.MISC, entity -> entity.sized(0.7f, 1.4f).clientTrackingRange(128).updateInterval(1).noSave());

	/**
	 * The private constructor prevents instances; the class is used only through its static fields
	 * and method.
	 */
	private BleachEntities() {
	}

	/**
	 * Builds one attribute map per living type and hands it to the event, so it must run after
	 * entity registration; calling get() earlier would fail. Types without a put here, such as the
	 * submarine, cero, the zones and the projectiles, get no attribute map from this method. Any
	 * of them that is a living entity would need an entry added.
	 */
	public static void registerAttributes(EntityAttributeCreationEvent event) {
		// Each put pairs a resolved type with a map built from a supplier. build() fixes the map
		// at this point, so later edits to a factory only take effect after a restart.
		event.put(BAWA_BAWA.get(), BawaBawaEntity.createAttributes().build());
		// Two types share one factory that is parameterised by a definition. A missing or wrong
		// definition constant would silently give one hollow another's stats without any
		// registration error.
		event.put(HOLLOW_PESCHE.get(), NeutralHollowEntity.createAttributes(NeutralHollowDefinition.PESCHE).build());
		event.put(HOLLOW_DONDOCHAKKA.get(), NeutralHollowEntity.createAttributes(NeutralHollowDefinition.DONDOCHAKKA).build());
		event.put(HOLLOW_FISHBONE_D.get(), FishboneDEntity.createAttributes().build());
		// The spider uses a factory named attributes() rather than createAttributes(), so a search
		// for createAttributes will not find it.
		event.put(HOLLOW_SPIDER.get(), SpiderHollowEntity.attributes().build());
		event.put(HOLLOW_ACIDWIRE.get(), AcidwireEntity.createAttributes().build());
		// The Menos takes its map from a dedicated static factory, not from a definition constant
		// like the static hollows below.
		event.put(HOLLOW_MENOS.get(), ProceduralHollowEntity.createMenosAttributes().build());
		// All static hollows from here to the boss demon go through one factory, and the
		// definition constant decides every stat. Each constant must match the type it is paired
		// with, as nothing here checks the pairing.
		event.put(HOLLOW_DEMI_MINDLESS.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.DEMI_MINDLESS).build());
		event.put(HOLLOW_SCORPION.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.SCORPION).build());
		event.put(HOLLOW_MOSQUITO.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.MOSQUITO).build());
		event.put(HOLLOW_CYCLOPS.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.CYCLOPS).build());
		event.put(HOLLOW_ADJUCHA_TENTACLES.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_TENTACLES).build());
		event.put(HOLLOW_ADJUCHA_HORNED.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_HORNED).build());
		event.put(HOLLOW_ADJUCHA_MASKED.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_MASKED).build());
		event.put(HOLLOW_ADJUCHA_PANTHER.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.ADJUCHA_PANTHER).build());
		event.put(HOLLOW_VASTO_WATER.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.VASTO_WATER).build());
		event.put(HOLLOW_VASTO_WHITE.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.VASTO_WHITE).build());
		event.put(HOLLOW_BOSS_DEMON.get(), AbstractStaticHollowEntity.createAttributes(StaticHollowDefinition.BOSS_DEMON).build());
		// The remaining types each supply their own createAttributes, so their stats are changed
		// in those classes, not here.
		event.put(TARGET_DUMMY.get(), TargetDummyEntity.createAttributes().build());
		event.put(YUME.get(), YumeEntity.createAttributes().build());
		event.put(INNER_HOLLOW_BEAST.get(), InnerHollowBeastEntity.createAttributes().build());
		event.put(VISIONARY_CLONE.get(), VisionaryCloneEntity.createAttributes().build());
		// The dead boy gets attributes even though it is noSave, because whether an entity is
		// saved has no bearing on whether it needs an attribute map.
		event.put(DEAD_BOY.get(), DeadBoyEntity.createAttributes().build());
	}
}
