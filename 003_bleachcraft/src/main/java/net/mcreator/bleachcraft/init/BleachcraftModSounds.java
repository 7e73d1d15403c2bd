/*
 * Declares the mod's twelve sound events in a Forge deferred register under the bleachcraft
 * namespace. Each entry's supplier builds its SoundEvent from a ResourceLocation whose path
 * repeats the registry name, so the event's location and its registry id match. Nothing is built
 * until Forge fires the sound registry event for REGISTRY.
 */
package net.mcreator.bleachcraft.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModSounds {
	/**
	 * Code that plays these sounds reads them through get(), which works only after registration
	 * and throws before then.
	 */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "bleachcraft");
	/**
	 * SoundEvent.m_262824_ receives the location bleachcraft:ken3, while the registry name is also
	 * ken3. If the two strings drift apart, the event's location no longer matches its registry
	 * id, so both must change together when renaming.
	 */
	public static final RegistryObject<SoundEvent> KEN3 = REGISTRY.register("ken3", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "ken3")));
	public static final RegistryObject<SoundEvent> SOUSAI = REGISTRY.register("sousai", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "sousai")));
	public static final RegistryObject<SoundEvent> MENOSU = REGISTRY.register("menosu", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "menosu")));
	public static final RegistryObject<SoundEvent> HONO2 = REGISTRY.register("hono2", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "hono2")));
	public static final RegistryObject<SoundEvent> HONO1 = REGISTRY.register("hono1", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "hono1")));
	public static final RegistryObject<SoundEvent> HONO3 = REGISTRY.register("hono3", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "hono3")));
	public static final RegistryObject<SoundEvent> ENMAKOROGI = REGISTRY.register("enmakorogi", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "enmakorogi")));
	public static final RegistryObject<SoundEvent> KEN1 = REGISTRY.register("ken1", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "ken1")));
	public static final RegistryObject<SoundEvent> KIDAN1 = REGISTRY.register("kidan1", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "kidan1")));
	public static final RegistryObject<SoundEvent> KARUI2 = REGISTRY.register("karui2", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "karui2")));
	public static final RegistryObject<SoundEvent> OMOI3 = REGISTRY.register("omoi3", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "omoi3")));
	/**
	 * The game looks up the sound files for each of these ids by its path in the mod's
	 * sounds.json.
	 */
	public static final RegistryObject<SoundEvent> SHUNKANIDO = REGISTRY.register("shunkanido", () -> SoundEvent.m_262824_(new ResourceLocation("bleachcraft", "shunkanido")));
}
