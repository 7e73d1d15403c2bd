/*
 * Registers the mod's entity types and wires up their setup. Each static field hands a configured
 * EntityType.Builder to register, which defers building until the deferred registry fires; the
 * resulting RegistryObject handles are then read on two mod-bus events. On common setup, each type
 * except SPIRITARROW has its static init run on the main thread. On attribute creation, those same
 * types get the attribute map from their createAttributes. Adding a creature takes a field here, a
 * line in init and a line in registerAttributes.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.entity.BadhollowEntity;
import net.mcreator.bleachcraft.entity.DellEntity;
import net.mcreator.bleachcraft.entity.Diesbone2Entity;
import net.mcreator.bleachcraft.entity.DiesboneEntity;
import net.mcreator.bleachcraft.entity.DoghollowEntity;
import net.mcreator.bleachcraft.entity.FishboneDEntity;
import net.mcreator.bleachcraft.entity.FishhollowEntity;
import net.mcreator.bleachcraft.entity.GillianEntity;
import net.mcreator.bleachcraft.entity.GrimmjowEntity;
import net.mcreator.bleachcraft.entity.IceEntity;
import net.mcreator.bleachcraft.entity.IchigoEntity;
import net.mcreator.bleachcraft.entity.InoueorihimeEntity;
import net.mcreator.bleachcraft.entity.IshidauryuEntity;
import net.mcreator.bleachcraft.entity.RedhollowEntity;
import net.mcreator.bleachcraft.entity.RukiaEntity;
import net.mcreator.bleachcraft.entity.SadoyasutoraEntity;
import net.mcreator.bleachcraft.entity.SkeletonhollowEntity;
import net.mcreator.bleachcraft.entity.SpiritarrowEntity;
import net.mcreator.bleachcraft.entity.SwordhollowEntity;
import net.mcreator.bleachcraft.entity.TosenEntity;
import net.mcreator.bleachcraft.entity.YamamotogenryusaisigekuniEntity;
import net.mcreator.bleachcraft.entity.ZarakiEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Subscribing on the MOD bus is what lets the static init and registerAttributes methods receive
 * the common setup and attribute creation events, which are posted on that bus; a FORGE-bus
 * subscription would never see them.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class BleachcraftModEntities {
	/**
	 * Must stay above the entity fields: static fields initialise in textual order, so the
	 * register calls below would otherwise find REGISTRY still null. Entries only come into being
	 * once this register is attached to the mod event bus.
	 */
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "bleachcraft");
	/**
	 * Template for each entry: the constructor reference appears twice, once as the normal factory
	 * and once as the custom client factory, so the entity class needs a constructor matching
	 * each. Velocity updates, tracking range 64 and update interval 3 are shared by every creature
	 * entry. The float pair passed to m_20699_ varies: 2f, 4f for this type against 0.6f, 1.8f for
	 * most.
	 */
	public static final RegistryObject<EntityType<FishboneDEntity>> FISHBONE_D = register("fishbone_d", EntityType.Builder.<FishboneDEntity>m_20704_(FishboneDEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(FishboneDEntity::new).m_20699_(2f, 4f));
	public static final RegistryObject<EntityType<SkeletonhollowEntity>> SKELETONHOLLOW = register("skeletonhollow",
			EntityType.Builder.<SkeletonhollowEntity>m_20704_(SkeletonhollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(SkeletonhollowEntity::new)
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<FishhollowEntity>> FISHHOLLOW = register("fishhollow",
			EntityType.Builder.<FishhollowEntity>m_20704_(FishhollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(FishhollowEntity::new)
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<DoghollowEntity>> DOGHOLLOW = register("doghollow",
			EntityType.Builder.<DoghollowEntity>m_20704_(DoghollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(DoghollowEntity::new).m_20699_(0.6f, 1.8f));
	/**
	 * Same settings as the neighbouring entries except the second float, which is 1f instead of
	 * 1.8f.
	 */
	public static final RegistryObject<EntityType<RedhollowEntity>> REDHOLLOW = register("redhollow",
			EntityType.Builder.<RedhollowEntity>m_20704_(RedhollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(RedhollowEntity::new).m_20699_(0.6f, 1f));
	/**
	 * ICHIGO is the first entry filed under MobCategory.AMBIENT. The game keeps spawn caps per
	 * category, so moving a type between AMBIENT and MONSTER changes which cap it counts against.
	 */
	public static final RegistryObject<EntityType<IchigoEntity>> ICHIGO = register("ichigo",
			EntityType.Builder.<IchigoEntity>m_20704_(IchigoEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(IchigoEntity::new).m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<ZarakiEntity>> ZARAKI = register("zaraki",
			EntityType.Builder.<ZarakiEntity>m_20704_(ZarakiEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(ZarakiEntity::new).m_20699_(0.6f, 1.8f));
	/**
	 * ICE adds an m_20719_ call before the float pair. Only ICE, YAMAMOTOGENRYUSAISIGEKUNI,
	 * DIESBONE and DIESBONE_2 carry it, so keep it when copying one of these four.
	 */
	public static final RegistryObject<EntityType<IceEntity>> ICE = register("ice",
			EntityType.Builder.<IceEntity>m_20704_(IceEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(IceEntity::new).m_20719_().m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<RukiaEntity>> RUKIA = register("rukia",
			EntityType.Builder.<RukiaEntity>m_20704_(RukiaEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(RukiaEntity::new).m_20699_(0.6f, 1.8f));
	/**
	 * GILLIAN's pair, 2f and 6.5f, has the largest second value in this list.
	 */
	public static final RegistryObject<EntityType<GillianEntity>> GILLIAN = register("gillian",
			EntityType.Builder.<GillianEntity>m_20704_(GillianEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(GillianEntity::new).m_20699_(2f, 6.5f));
	public static final RegistryObject<EntityType<DellEntity>> DELL = register("dell",
			EntityType.Builder.<DellEntity>m_20704_(DellEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(DellEntity::new).m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<YamamotogenryusaisigekuniEntity>> YAMAMOTOGENRYUSAISIGEKUNI = register("yamamotogenryusaisigekuni",
			EntityType.Builder.<YamamotogenryusaisigekuniEntity>m_20704_(YamamotogenryusaisigekuniEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
					.setCustomClientFactory(YamamotogenryusaisigekuniEntity::new).m_20719_().m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<DiesboneEntity>> DIESBONE = register("diesbone",
			EntityType.Builder.<DiesboneEntity>m_20704_(DiesboneEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(DiesboneEntity::new).m_20719_()
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<Diesbone2Entity>> DIESBONE_2 = register("diesbone_2",
			EntityType.Builder.<Diesbone2Entity>m_20704_(Diesbone2Entity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Diesbone2Entity::new).m_20719_()
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<SwordhollowEntity>> SWORDHOLLOW = register("swordhollow",
			EntityType.Builder.<SwordhollowEntity>m_20704_(SwordhollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(SwordhollowEntity::new)
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<BadhollowEntity>> BADHOLLOW = register("badhollow",
			EntityType.Builder.<BadhollowEntity>m_20704_(BadhollowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(BadhollowEntity::new).m_20699_(3f, 4f));
	public static final RegistryObject<EntityType<TosenEntity>> TOSEN = register("tosen",
			EntityType.Builder.<TosenEntity>m_20704_(TosenEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(TosenEntity::new).m_20699_(0.6f, 1.8f));
	/**
	 * SPIRITARROW differs from the creature entries. It uses MobCategory.MISC and update interval
	 * 1 rather than 3. It is also left out of both init and registerAttributes below, so it gets
	 * no static setup call and no attribute map.
	 */
	public static final RegistryObject<EntityType<SpiritarrowEntity>> SPIRITARROW = register("spiritarrow",
			EntityType.Builder.<SpiritarrowEntity>m_20704_(SpiritarrowEntity::new, MobCategory.MISC).setCustomClientFactory(SpiritarrowEntity::new).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(1)
					.m_20699_(0.5f, 0.5f));
	public static final RegistryObject<EntityType<IshidauryuEntity>> ISHIDAURYU = register("ishidauryu",
			EntityType.Builder.<IshidauryuEntity>m_20704_(IshidauryuEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(IshidauryuEntity::new)
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<SadoyasutoraEntity>> SADOYASUTORA = register("sadoyasutora",
			EntityType.Builder.<SadoyasutoraEntity>m_20704_(SadoyasutoraEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(SadoyasutoraEntity::new)
					.m_20699_(0.6f, 1.8f));
	public static final RegistryObject<EntityType<InoueorihimeEntity>> INOUEORIHIME = register("inoueorihime",
			EntityType.Builder.<InoueorihimeEntity>m_20704_(InoueorihimeEntity::new, MobCategory.AMBIENT).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(InoueorihimeEntity::new)
					.m_20699_(0.6f, 1.8f));
	/**
	 * GRIMMJOW is MONSTER, while SADOYASUTORA, which shares its geometry and animation files in
	 * the model classes, is AMBIENT.
	 */
	public static final RegistryObject<EntityType<GrimmjowEntity>> GRIMMJOW = register("grimmjow",
			EntityType.Builder.<GrimmjowEntity>m_20704_(GrimmjowEntity::new, MobCategory.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(GrimmjowEntity::new).m_20699_(0.6f, 1.8f));

	/**
	 * Registers a deferred entry under registryname and returns its handle. The builder is
	 * captured now, but its m_20712_ call, which also receives registryname, runs only when the
	 * supplier is invoked during registration.
	 */
	private static <T extends Entity> RegistryObject<EntityType<T>> register(String registryname, EntityType.Builder<T> entityTypeBuilder) {
		// The cast back to EntityType<T> is unchecked; it holds because the builder was typed with
		// the same T.
		return REGISTRY.register(registryname, () -> (EntityType<T>) entityTypeBuilder.m_20712_(registryname));
	}

	/**
	 * Runs once on common setup. The entity init calls are queued through enqueueWork, so they
	 * execute on the main thread after the parallel setup phase rather than on the worker thread
	 * that delivered the event.
	 */
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> {
			// The order mirrors the field list, with no entry for SPIRITARROW.
			FishboneDEntity.init();
			SkeletonhollowEntity.init();
			FishhollowEntity.init();
			DoghollowEntity.init();
			RedhollowEntity.init();
			IchigoEntity.init();
			ZarakiEntity.init();
			IceEntity.init();
			RukiaEntity.init();
			GillianEntity.init();
			DellEntity.init();
			YamamotogenryusaisigekuniEntity.init();
			DiesboneEntity.init();
			Diesbone2Entity.init();
			SwordhollowEntity.init();
			BadhollowEntity.init();
			TosenEntity.init();
			IshidauryuEntity.init();
			SadoyasutoraEntity.init();
			InoueorihimeEntity.init();
			GrimmjowEntity.init();
		});
	}

	/**
	 * Supplies one attribute map per creature type. Each createAttributes result has m_22265_
	 * called on it before it goes to event.put, keyed by the registered type.
	 */
	@SubscribeEvent
	public static void registerAttributes(EntityAttributeCreationEvent event) {
		// get() resolves here because this event is posted after entity types are registered;
		// calling it while the static fields are being set up would fail because the entry does
		// not exist yet.
		event.put(FISHBONE_D.get(), FishboneDEntity.createAttributes().m_22265_());
		event.put(SKELETONHOLLOW.get(), SkeletonhollowEntity.createAttributes().m_22265_());
		event.put(FISHHOLLOW.get(), FishhollowEntity.createAttributes().m_22265_());
		event.put(DOGHOLLOW.get(), DoghollowEntity.createAttributes().m_22265_());
		event.put(REDHOLLOW.get(), RedhollowEntity.createAttributes().m_22265_());
		event.put(ICHIGO.get(), IchigoEntity.createAttributes().m_22265_());
		event.put(ZARAKI.get(), ZarakiEntity.createAttributes().m_22265_());
		event.put(ICE.get(), IceEntity.createAttributes().m_22265_());
		event.put(RUKIA.get(), RukiaEntity.createAttributes().m_22265_());
		event.put(GILLIAN.get(), GillianEntity.createAttributes().m_22265_());
		event.put(DELL.get(), DellEntity.createAttributes().m_22265_());
		event.put(YAMAMOTOGENRYUSAISIGEKUNI.get(), YamamotogenryusaisigekuniEntity.createAttributes().m_22265_());
		event.put(DIESBONE.get(), DiesboneEntity.createAttributes().m_22265_());
		event.put(DIESBONE_2.get(), Diesbone2Entity.createAttributes().m_22265_());
		event.put(SWORDHOLLOW.get(), SwordhollowEntity.createAttributes().m_22265_());
		event.put(BADHOLLOW.get(), BadhollowEntity.createAttributes().m_22265_());
		event.put(TOSEN.get(), TosenEntity.createAttributes().m_22265_());
		event.put(ISHIDAURYU.get(), IshidauryuEntity.createAttributes().m_22265_());
		event.put(SADOYASUTORA.get(), SadoyasutoraEntity.createAttributes().m_22265_());
		event.put(INOUEORIHIME.get(), InoueorihimeEntity.createAttributes().m_22265_());
		// A new creature type added above needs its own put here as well as an init call. This
		// method gives no attributes to any type it does not list.
		event.put(GRIMMJOW.get(), GrimmjowEntity.createAttributes().m_22265_());
	}
}
