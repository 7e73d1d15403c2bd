/*
 * Declares every custom mob effect of the mod in one Forge deferred register under the bleachcraft
 * namespace. Each static field pairs a registry path with a supplier that constructs the matching
 * effect class. Nothing is built when the class loads, only when Forge fires the mob-effect
 * registry event for REGISTRY once it has been attached to the mod event bus. Other code reaches
 * the effects through each field's get(), which only works after that event, so the fields are
 * handles rather than the effects themselves.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.potion.BackstepcooltimeMobEffect;
import net.mcreator.bleachcraft.potion.BankaienmakorogiMobEffect;
import net.mcreator.bleachcraft.potion.BankaizangetsuMobEffect;
import net.mcreator.bleachcraft.potion.BankaizangetsueffectMobEffect;
import net.mcreator.bleachcraft.potion.BankaizankanotachiMobEffect;
import net.mcreator.bleachcraft.potion.ByakurenMobEffect;
import net.mcreator.bleachcraft.potion.ChargeMobEffect;
import net.mcreator.bleachcraft.potion.ContinuousattackMobEffect;
import net.mcreator.bleachcraft.potion.CooltimeMobEffect;
import net.mcreator.bleachcraft.potion.DasheffectMobEffect;
import net.mcreator.bleachcraft.potion.GetsugatenshoMobEffect;
import net.mcreator.bleachcraft.potion.GuranreiseroMobEffect;
import net.mcreator.bleachcraft.potion.HakurenMobEffect;
import net.mcreator.bleachcraft.potion.HollowMobEffect;
import net.mcreator.bleachcraft.potion.HollowingMobEffect;
import net.mcreator.bleachcraft.potion.HollowingcooltimeMobEffect;
import net.mcreator.bleachcraft.potion.JuhakuMobEffect;
import net.mcreator.bleachcraft.potion.MagmasetMobEffect;
import net.mcreator.bleachcraft.potion.Morshon0MobEffect;
import net.mcreator.bleachcraft.potion.OffsetMobEffect;
import net.mcreator.bleachcraft.potion.RekasouzanMobEffect;
import net.mcreator.bleachcraft.potion.ShikairyujinchakaMobEffect;
import net.mcreator.bleachcraft.potion.ShockwaveMobEffect;
import net.mcreator.bleachcraft.potion.ShockwaveenmakorogiMobEffect;
import net.mcreator.bleachcraft.potion.SlashedMobEffect;
import net.mcreator.bleachcraft.potion.SneekMobEffect;
import net.mcreator.bleachcraft.potion.SodenoshirayukishikaieffectMobEffect;
import net.mcreator.bleachcraft.potion.TekiMobEffect;
import net.mcreator.bleachcraft.potion.TenchihaijinMobEffect;
import net.mcreator.bleachcraft.potion.TukishiroMobEffect;
import net.mcreator.bleachcraft.potion.WeakattackcooltimeMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModMobEffects {
	/**
	 * Forge fills this register into the mob-effect registry during the mod's registry phase. Each
	 * name passed to register below becomes the path of an id in the bleachcraft namespace, so
	 * "teki" becomes bleachcraft:teki. Names must be unique within this register and use only
	 * characters valid in a resource location path, and DeferredRegister rejects a repeated name
	 * when it is registered.
	 */
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "bleachcraft");
	/**
	 * The supplier runs once, when the registry event fires, so each effect is a single shared
	 * instance, and calling TEKI.get() before then throws rather than returning null. Renaming the
	 * string changes the id that commands and data files must use.
	 */
	public static final RegistryObject<MobEffect> TEKI = REGISTRY.register("teki", () -> new TekiMobEffect());
	public static final RegistryObject<MobEffect> WEAKATTACKCOOLTIME = REGISTRY.register("weakattackcooltime", () -> new WeakattackcooltimeMobEffect());
	public static final RegistryObject<MobEffect> BANKAIZANGETSU = REGISTRY.register("bankaizangetsu", () -> new BankaizangetsuMobEffect());
	public static final RegistryObject<MobEffect> GETSUGATENSHO = REGISTRY.register("getsugatensho", () -> new GetsugatenshoMobEffect());
	public static final RegistryObject<MobEffect> OFFSET = REGISTRY.register("offset", () -> new OffsetMobEffect());
	public static final RegistryObject<MobEffect> COOLTIME = REGISTRY.register("cooltime", () -> new CooltimeMobEffect());
	public static final RegistryObject<MobEffect> BANKAIZANGETSUEFFECT = REGISTRY.register("bankaizangetsueffect", () -> new BankaizangetsueffectMobEffect());
	public static final RegistryObject<MobEffect> HOLLOW = REGISTRY.register("hollow", () -> new HollowMobEffect());
	public static final RegistryObject<MobEffect> HOLLOWING = REGISTRY.register("hollowing", () -> new HollowingMobEffect());
	public static final RegistryObject<MobEffect> HOLLOWINGCOOLTIME = REGISTRY.register("hollowingcooltime", () -> new HollowingcooltimeMobEffect());
	public static final RegistryObject<MobEffect> SLASHED = REGISTRY.register("slashed", () -> new SlashedMobEffect());
	public static final RegistryObject<MobEffect> SNEEK = REGISTRY.register("sneek", () -> new SneekMobEffect());
	/**
	 * The supplier is only wrapped onto the next line for width and registers the same way as the
	 * others.
	 */
	public static final RegistryObject<MobEffect> SODENOSHIRAYUKISHIKAIEFFECT = REGISTRY.register("sodenoshirayukishikaieffect",
			() -> new SodenoshirayukishikaieffectMobEffect());
	public static final RegistryObject<MobEffect> TUKISHIRO = REGISTRY.register("tukishiro", () -> new TukishiroMobEffect());
	public static final RegistryObject<MobEffect> DASHEFFECT = REGISTRY.register("dasheffect", () -> new DasheffectMobEffect());
	public static final RegistryObject<MobEffect> BYAKUREN = REGISTRY.register("byakuren", () -> new ByakurenMobEffect());
	public static final RegistryObject<MobEffect> HAKUREN = REGISTRY.register("hakuren", () -> new HakurenMobEffect());
	public static final RegistryObject<MobEffect> JUHAKU = REGISTRY.register("juhaku", () -> new JuhakuMobEffect());
	/**
	 * The field and the registry path keep the underscore of morshon_0 while the effect class name
	 * drops it, so the class name cannot be derived from the path here.
	 */
	public static final RegistryObject<MobEffect> MORSHON_0 = REGISTRY.register("morshon_0", () -> new Morshon0MobEffect());
	public static final RegistryObject<MobEffect> BACKSTEPCOOLTIME = REGISTRY.register("backstepcooltime", () -> new BackstepcooltimeMobEffect());
	public static final RegistryObject<MobEffect> CHARGE = REGISTRY.register("charge", () -> new ChargeMobEffect());
	public static final RegistryObject<MobEffect> SHIKAIRYUJINCHAKA = REGISTRY.register("shikairyujinchaka", () -> new ShikairyujinchakaMobEffect());
	public static final RegistryObject<MobEffect> REKASOUZAN = REGISTRY.register("rekasouzan", () -> new RekasouzanMobEffect());
	public static final RegistryObject<MobEffect> BANKAIZANKANOTACHI = REGISTRY.register("bankaizankanotachi", () -> new BankaizankanotachiMobEffect());
	public static final RegistryObject<MobEffect> MAGMASET = REGISTRY.register("magmaset", () -> new MagmasetMobEffect());
	public static final RegistryObject<MobEffect> TENCHIHAIJIN = REGISTRY.register("tenchihaijin", () -> new TenchihaijinMobEffect());
	public static final RegistryObject<MobEffect> SHOCKWAVE = REGISTRY.register("shockwave", () -> new ShockwaveMobEffect());
	public static final RegistryObject<MobEffect> BANKAIENMAKOROGI = REGISTRY.register("bankaienmakorogi", () -> new BankaienmakorogiMobEffect());
	public static final RegistryObject<MobEffect> CONTINUOUSATTACK = REGISTRY.register("continuousattack", () -> new ContinuousattackMobEffect());
	public static final RegistryObject<MobEffect> SHOCKWAVEENMAKOROGI = REGISTRY.register("shockwaveenmakorogi", () -> new ShockwaveenmakorogiMobEffect());
	/**
	 * A new effect follows the same form: a unique path, a supplier that builds a fresh instance,
	 * and a public static field so other code can reach it through get().
	 */
	public static final RegistryObject<MobEffect> GURANREISERO = REGISTRY.register("guranreisero", () -> new GuranreiseroMobEffect());
}
