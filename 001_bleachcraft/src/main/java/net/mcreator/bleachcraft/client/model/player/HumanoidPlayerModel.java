/*
 * Supplies the GeckoLib model, texture and animations for the humanoid player renderer. Model and
 * texture choice reads a HumanoidPlayerRenderSnapshot that must already be stored in the render
 * state under APPEARANCE. If it is missing, both lookups fall back to the non-female, covered
 * body. Animation lookup is a first-match chain: a clip name's prefix, exact value or catalog set
 * picks the animation file that is baked, and the result passes through
 * ZanpakutoCurveCompatibility. Most branches then also pass through
 * PlayerRootTranslation.withNeutralFallback.
 */
package net.mcreator.bleachcraft.client.model.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.client.render.player.CharacterSelectionAnimation;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.player.PlayerFlightLocomotion;
import net.mcreator.bleachcraft.client.render.player.PlayerRootTranslation;
import net.mcreator.bleachcraft.client.render.player.ZanpakutoCurveCompatibility;
import net.minecraft.resources.Identifier;

/**
 * Holds no state of its own; every lookup depends only on the render state or the clip name passed
 * in, so one instance can serve every player.
 */
public final class HumanoidPlayerModel extends GeoModel<HumanoidPlayerAnimatable> {
	/**
	 * Key under which the per-frame appearance snapshot is attached to the GeoRenderState. Both
	 * getModelResource and getTextureResource read it back through this same ticket, so the code
	 * that fills the render state must use this constant.
	 */
	public static final DataTicket<HumanoidPlayerRenderSnapshot> APPEARANCE = DataTicket.create("bleachcraft_humanoid_appearance", HumanoidPlayerRenderSnapshot.class);

	/**
	 * Picks the body geometry. A null snapshot counts as not female, so a render state without
	 * APPEARANCE data still gets a model instead of failing.
	 */
	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		HumanoidPlayerRenderSnapshot snapshot = renderState.getGeckolibData(APPEARANCE);
		return HumanoidPlayerAssetCatalog.bodyRuntimeModel(snapshot != null && snapshot.female());
	}

	/**
	 * Picks the body texture from two flags, female and uncoveredBase, each forced to false when
	 * no snapshot is attached. For example, a null snapshot resolves to bodyTexture(false, false).
	 */
	public Identifier getTextureResource(GeoRenderState renderState) {
		HumanoidPlayerRenderSnapshot snapshot = renderState.getGeckolibData(APPEARANCE);
		return HumanoidPlayerAssetCatalog.bodyTexture(snapshot != null && snapshot.female(), snapshot != null && snapshot.uncoveredBase());
	}

	/**
	 * Ignores the animatable and returns one catalog file. The final fallback in getBakedAnimation
	 * reaches this file through super.getBakedAnimation.
	 */
	@Override
	public Identifier getAnimationResource(HumanoidPlayerAnimatable animatable) {
		return HumanoidPlayerAssetCatalog.ANIMATION;
	}

	/**
	 * Maps a clip name to its baked animation by testing the name in a fixed order and returning
	 * on the first match. A name that fits an earlier test never reaches a later one. For example,
	 * a member of one of the catalog clip sets that also began with "kido_" would be loaded from
	 * player_kido.
	 */
	@Override
	public Animation getBakedAnimation(HumanoidPlayerAnimatable animatable, String name) {
		// Character-selection clips come from the resource that CharacterSelectionAnimation names
		// for that clip. They are only curve-corrected and skip the neutral root-translation
		// fallback that most other branches add.
		if (CharacterSelectionAnimation.contains(name))
			return ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(CharacterSelectionAnimation.resource(name), new Identifier[0], name));
		// Three weapon stance families share one locomotion file. Each clip is found in that file
		// by its full name.
		if (name.startsWith("greatsword_stance_") || name.startsWith("bork_stance_") || name.startsWith("staff_stance_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_greatsword_locomotion"), new Identifier[0], name)));
		if (name.startsWith("quincy_ready_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_ready"), new Identifier[0], name)));
		if (name.startsWith("quincy_longbow_") || name.startsWith("quincy_spiderweb_") || name.startsWith("quincy_x_bow_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_variant_locomotion"), new Identifier[0], name)));
		// Uryu bow clips are split by a longer prefix. "uryu_bow_locomotion_walk" is read from
		// player_quincy_bow_locomotion, while "uryu_bow_draw" is read from the catalog's
		// QUINCY_BOW_ANIMATION.
		if (name.startsWith("uryu_bow_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(name.startsWith("uryu_bow_locomotion_")
							? Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_locomotion")
							: HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION, new Identifier[0], name)));
		// The "kendo_" test does not catch "arrancar_kendo_" clips, because startsWith matches
		// only at the start of the name. Those clips reach the next branch.
		if (name.startsWith("kendo_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.KENDO_ANIMATION, new Identifier[0], name)));
		if (name.startsWith("arrancar_kendo_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.ARRANCAR_KENDO_ANIMATION, new Identifier[0], name)));
		if (name.startsWith("senbon_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.SENBONZAKURA_ANIMATION, new Identifier[0], name)));
		if (name.startsWith("hyorin_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.HYORINMARU_ANIMATION, new Identifier[0], name)));
		// Exact match on a single clip name. This name starts with "katana_", so the "zangetsu_"
		// prefix test further down would not catch it either.
		if (name.equals("katana_zangetsu_bankai"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_zangetsu_bankai"), new Identifier[0], name)));
		if (name.startsWith("vizard_mask_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_vizard_mask"), new Identifier[0], name)));
		if (name.startsWith("zangetsu_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION, new Identifier[0], name)));
		// Catalog clip sets are checked by membership, after all the prefix tests above. Their
		// names are only reached here if none of the earlier prefixes matched.
		if (HumanoidPlayerAssetCatalog.RES_RELEASE_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.RES_RELEASE_ANIMATION, new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.TIBURON_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.TIBURON_ANIMATION, new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.PANTERA_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.PANTERA_ANIMATION, new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.HOLLOW_ARTS_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION, new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.GRIMMJOW_BRAWL_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.GRIMMJOW_BRAWL_ANIMATION, new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(HumanoidPlayerAssetCatalog.LOS_LOBOS_ANIMATION, new Identifier[0], name)));
		// Three unrelated prefixes are served by one shared duel animation file.
		if (name.startsWith("yoru_") || name.startsWith("cand_") || name.startsWith("sansen_pinned_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_npc_duel"), new Identifier[0], name)));
		if (name.startsWith("heilig_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_heilig"), new Identifier[0], name)));
		if (name.startsWith("explode_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_explode"), new Identifier[0], name)));
		if (name.startsWith("deathdealing_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_deathdealing"), new Identifier[0], name)));
		if (name.startsWith("visionary_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_visionary"), new Identifier[0], name)));
		if (name.startsWith("kido_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_kido"), new Identifier[0], name)));
		if (name.startsWith("ginto_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_ginto"), new Identifier[0], name)));
		if (name.startsWith("vollstandig_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_vollstandig"), new Identifier[0], name)));
		if (name.startsWith("yume_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_yume"), new Identifier[0], name)));
		if (name.startsWith("tutorial_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_tutorial"), new Identifier[0], name)));
		if (name.startsWith("bonfire_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_bonfire"), new Identifier[0], name)));
		// Meditation clips are recognised by HumanoidWeaponAnimations rather than by a prefix
		// here. That test runs after every specific prefix, so only names left over from the
		// earlier branches reach it.
		if (HumanoidWeaponAnimations.isMeditationClip(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(Identifier.fromNamespaceAndPath("bleachcraft", "player_meditate"), new Identifier[0], name)));
		// Flight clips are loaded from the flight locomotion resource and returned without the
		// neutral root-translation fallback. "flight_preview" is excluded, so it falls through to
		// the default path below and gets the fallback.
		if (name.startsWith("flight_") && !name.equals("flight_preview"))
			return ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations()
					.getAnimation(PlayerFlightLocomotion.RESOURCE, new Identifier[0], name));
		// Default path: super resolves the name through getAnimationResource, that is the
		// catalog's ANIMATION file. It uses ZanpakutoCurveCompatibility.correct instead of
		// correctCatmull, which every earlier branch uses.
		return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correct(super.getBakedAnimation(animatable, name)));
	}
}
