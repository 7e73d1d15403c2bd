/*
 * Registers the mod's animal entity types, a spawn egg for each AnimalDefinition value and a fixed
 * list of animal sounds through three deferred registers. Every entity constant goes through
 * entity(), which records its holder in TYPES. The static block then builds the eggs from TYPES,
 * and the attribute listener walks the same map. register() attaches all of it to the bus, and
 * sound() fetches a sound by name.
 */
package net.mcreator.bleachcraft.registry;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnglerFishEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.entity.animal.BearEntity;
import net.mcreator.bleachcraft.entity.animal.CapybaraEntity;
import net.mcreator.bleachcraft.entity.animal.ElkEntity;
import net.mcreator.bleachcraft.entity.animal.GreatWhiteSharkEntity;
import net.mcreator.bleachcraft.entity.animal.HammerheadSharkEntity;
import net.mcreator.bleachcraft.entity.animal.OwlEntity;
import net.mcreator.bleachcraft.entity.animal.RaccoonEntity;
import net.mcreator.bleachcraft.entity.animal.RedPandaEntity;
import net.mcreator.bleachcraft.entity.animal.SeaSquidEntity;
import net.mcreator.bleachcraft.entity.animal.SkunkEntity;
import net.mcreator.bleachcraft.entity.animal.SoulKoiEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BleachAnimals {
	public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities("bleachcraft");

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bleachcraft");

	public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "bleachcraft");

	/**
	 * Must stay declared above the entity constants. Static initializers run in textual order, and
	 * entity() writes into this map while those constants are built, so the map would still be
	 * null otherwise.
	 */
	public static final Map<AnimalDefinition, DeferredHolder<EntityType<?>, ? extends EntityType<? extends AbstractBleachAnimalEntity>>> TYPES = new EnumMap<>(
			AnimalDefinition.class);

	public static final Map<AnimalDefinition, DeferredItem<Item>> SPAWN_EGGS = new EnumMap<>(AnimalDefinition.class);

	/**
	 * Keyed by the same string used as the sound's registry path, and read only through sound().
	 */
	private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SOUND_EVENTS = new LinkedHashMap<>();

	public static final DeferredHolder<EntityType<?>, EntityType<BearEntity>> BEAR = entity(AnimalDefinition.BEAR, BearEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<OwlEntity>> OWL = entity(AnimalDefinition.OWL, OwlEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<RaccoonEntity>> RACCOON = entity(AnimalDefinition.RACCOON, RaccoonEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<SkunkEntity>> SKUNK = entity(AnimalDefinition.SKUNK, SkunkEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<ElkEntity>> ELK = entity(AnimalDefinition.ELK, ElkEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<RedPandaEntity>> RED_PANDA = entity(AnimalDefinition.RED_PANDA, RedPandaEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<CapybaraEntity>> CAPYBARA = entity(AnimalDefinition.CAPYBARA, CapybaraEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<AnglerFishEntity>> ANGLER_FISH = entity(AnimalDefinition.ANGLER_FISH,
			AnglerFishEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<SoulKoiEntity>> SOUL_KOI = entity(AnimalDefinition.SOUL_KOI, SoulKoiEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<HammerheadSharkEntity>> HAMMERHEAD_SHARK = entity(AnimalDefinition.HAMMERHEAD_SHARK,
			HammerheadSharkEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<GreatWhiteSharkEntity>> GREAT_WHITE_SHARK = entity(AnimalDefinition.GREAT_WHITE_SHARK,
			GreatWhiteSharkEntity::new);

	public static final DeferredHolder<EntityType<?>, EntityType<SeaSquidEntity>> SEA_SQUID = entity(AnimalDefinition.SEA_SQUID, SeaSquidEntity::new);

	static {
		for (AnimalDefinition definition : AnimalDefinition.values()) {
			// Egg ids append a suffix to the entity id, so a registryId of "elk" yields the item
			// "elk_spawn_egg".
			String id = definition.registryId() + "_spawn_egg";
			// The type lookup sits inside the supplier, so it runs when the egg item is built, not
			// while this class loads.
			SPAWN_EGGS.put(definition, ITEMS.register(id, () -> new SpawnEggItem(new Item.Properties()
					.setId(ResourceKey.create(Registries.ITEM, AnimalDefinition.id(id))).spawnEgg(TYPES.get(definition).get()))));
		}
		for (String name : new String[] { "animal_bear_attack", "animal_bear_ambient", "animal_bear_death", "animal_bear_sleep", "animal_elk_call",
				"animal_owl_attack", "animal_owl_fly", "animal_owl_ambient", "animal_raccoon_ambient", "animal_skunk_spray" }) {
			// Each sound's id is its name under the bleachcraft namespace. It uses a variable
			// range, so its hearing distance scales with the volume it is played at.
			SOUND_EVENTS.put(name, SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AnimalDefinition.id(name))));
		}
	}

	private BleachAnimals() {
	}

	/**
	 * Registers one entity type with the definition's category and size, and records it in TYPES.
	 */
	private static <T extends AbstractBleachAnimalEntity> DeferredHolder<EntityType<?>, EntityType<T>> entity(AnimalDefinition definition,
			EntityType.EntityFactory<T> factory) {
		// Tracking range is counted in chunks and the update interval in ticks, so clients see
		// these animals within 12 chunks and get position updates every 3 ticks.
		DeferredHolder<EntityType<?>, EntityType<T>> result = ENTITY_TYPES.registerEntityType(definition.registryId(), factory, definition.category(),
				builder -> builder.sized(definition.width(), definition.height()).clientTrackingRange(12).updateInterval(3));
		TYPES.put(definition, result);
		return result;
	}

	public static SoundEvent sound(String name) {
		// Only valid once the sound registry has fired. An unknown name makes the map return null,
		// and the following get() then throws a NullPointerException.
		return SOUND_EVENTS.get(name).get();
	}

	/**
	 * Expects the mod event bus, where the registers and the attribute listener fire.
	 */
	public static void register(IEventBus bus) {
		ENTITY_TYPES.register(bus);
		ITEMS.register(bus);
		SOUNDS.register(bus);
		bus.addListener(BleachAnimals::attributes);
	}

	public static void attributes(EntityAttributeCreationEvent event) {
		TYPES.forEach((definition, type) -> event.put(type.get(), AbstractBleachAnimalEntity.attributes(definition).build()));
	}
}
