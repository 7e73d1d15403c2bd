/*
 * Configures how GeckoLib draws the humanoid player: it picks the body geometry and texture, names
 * the default animation file, and decides which baked animation file each named clip is read from.
 * Body geometry and texture come from a HumanoidPlayerRenderSnapshot stored on the render state
 * under APPEARANCE, and both fall back to the non-female, covered variants when no snapshot is
 * attached. Clip lookup in getBakedAnimation is a single ordered chain of name tests where the
 * first match wins, so a name never reaches tests further down. Almost every branch runs the clip
 * through ZanpakutoCurveCompatibility.correctCatmull and then
 * PlayerRootTranslation.withNeutralFallback. Character-selection and flight clips skip the root
 * fallback, and the final catch-all uses the superclass lookup with
 * ZanpakutoCurveCompatibility.correct instead of correctCatmull.
 */
package net.mcreator.bleachcraft.client.model.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.client.render.player.CharacterSelectionAnimation;
import net.mcreator.bleachcraft.client.render.player.EromielBowClips;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.player.PlayerFlightLocomotion;
import net.mcreator.bleachcraft.client.render.player.PlayerRootTranslation;
import net.mcreator.bleachcraft.client.render.player.ZanpakutoCurveCompatibility;
import net.minecraft.resources.Identifier;

/**
 * Final GeckoLib model for HumanoidPlayerAnimatable. It keeps no instance state, so its output
 * depends only on the render state's appearance data and the requested clip name.
 */
public final class HumanoidPlayerModel extends GeoModel<HumanoidPlayerAnimatable> {
	/**
	 * Key under which the renderer attaches the per-frame appearance snapshot to the
	 * GeoRenderState. The getters below read it back with getGeckolibData and treat null as "no
	 * snapshot".
	 */
	public static final DataTicket<HumanoidPlayerRenderSnapshot> APPEARANCE = DataTicket
			.create("bleachcraft_humanoid_appearance", HumanoidPlayerRenderSnapshot.class);

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		// A null snapshot makes the flag false, so a render state without appearance data gets the
		// non-female body geometry rather than failing.
		HumanoidPlayerRenderSnapshot appearance = renderState.getGeckolibData(APPEARANCE);
		return HumanoidPlayerAssetCatalog.bodyRuntimeModel(appearance != null && appearance.female());
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		HumanoidPlayerRenderSnapshot appearance = renderState.getGeckolibData(APPEARANCE);
		// Both flags default to false when the snapshot is absent, giving the non-female, covered
		// texture. With a snapshot where female is true and uncoveredBase is false, the call is
		// bodyTexture(true, false).
		return HumanoidPlayerAssetCatalog.bodyTexture(appearance != null && appearance.female(),
				appearance != null && appearance.uncoveredBase());
	}

	@Override
	public Identifier getAnimationResource(HumanoidPlayerAnimatable animatable) {
		// The same animation resource is returned for every animatable. getBakedAnimation sends
		// most clip names to other files, and it reaches this resource only through the superclass
		// call in its final branch.
		return HumanoidPlayerAssetCatalog.ANIMATION;
	}

	@Override
	public Animation getBakedAnimation(HumanoidPlayerAnimatable animatable, String name) {
		// Character-selection clips are checked first and read from the file
		// CharacterSelectionAnimation.resource gives for that name. They get only the Catmull
		// correction and no root-translation fallback, so any root motion in them is left as
		// authored.
		if (CharacterSelectionAnimation.contains(name))
			return ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations().getAnimation(
					CharacterSelectionAnimation.resource(name), new Identifier[0], name));
		// The greatsword, bork and staff stance clips all live in one shared locomotion file and
		// are looked up there by their full name.
		if (name.startsWith("greatsword_stance_") || name.startsWith("bork_stance_") || name.startsWith("staff_stance_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_greatsword_locomotion"),
							new Identifier[0], name)));
		if (name.startsWith("quincy_ready_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_ready"), new Identifier[0],
							name)));
		// Eromiel bow clips use the resource declared by EromielBowClips rather than a literal
		// path. This keeps the file reference in the same place as that clip set.
		if (name.startsWith("quincy_eromiel_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(EromielBowClips.ANIMATION, new Identifier[0],
							name)));
		// Longbow, spiderweb and x-bow clips share a single variant locomotion file.
		if (name.startsWith("quincy_longbow_") || name.startsWith("quincy_spiderweb_") || name.startsWith("quincy_x_bow_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_variant_locomotion"),
							new Identifier[0], name)));
		// Within the uryu_bow_ family, the file depends on a longer prefix.
		// "uryu_bow_locomotion_walk" is read from player_quincy_bow_locomotion, while any other
		// name, such as "uryu_bow_draw", is read from QUINCY_BOW_ANIMATION.
		if (name.startsWith("uryu_bow_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(name.startsWith("uryu_bow_locomotion_")
							? Identifier.fromNamespaceAndPath("bleachcraft", "player_quincy_bow_locomotion")
							: HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION, new Identifier[0], name)));
		if (name.startsWith("kendo_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.KENDO_ANIMATION,
							new Identifier[0], name)));
		// "arrancar_kendo_" names do not start with "kendo_", so the kendo test above never
		// captures them, and they reach this separate file.
		if (name.startsWith("arrancar_kendo_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.ARRANCAR_KENDO_ANIMATION,
							new Identifier[0], name)));
		if (name.startsWith("senbon_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.SENBONZAKURA_ANIMATION,
							new Identifier[0], name)));
		if (name.startsWith("hyorin_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.HYORINMARU_ANIMATION,
							new Identifier[0], name)));
		if (name.startsWith("hozuki_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.HOZUKIMARU_ANIMATION,
							new Identifier[0], name)));
		if (name.startsWith("shinso_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.SHINSO_ANIMATION,
							new Identifier[0], name)));
		// This is an exact-name match for one clip, which is served from the Zangetsu bankai file
		// and not from the general zangetsu file used further down.
		if (name.equals("katana_zangetsu_bankai"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_zangetsu_bankai"), new Identifier[0],
							name)));
		if (name.startsWith("vizard_mask_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_vizard_mask"), new Identifier[0],
							name)));
		// Any name starting with "zangetsu_" ends here, so none of the set-membership tests below
		// can claim such a name.
		if (name.startsWith("zangetsu_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION,
							new Identifier[0], name)));
		// From here on, several branches test membership in the asset catalog's clip sets instead
		// of a prefix. A name in more than one set goes to whichever set is tested first.
		if (HumanoidPlayerAssetCatalog.RES_RELEASE_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.RES_RELEASE_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.TIBURON_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.TIBURON_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.PANTERA_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.PANTERA_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.TIGRE_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.TIGRE_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.GIRALDA_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.GIRALDA_ANIMATION,
							new Identifier[0], name)));
		// Names accepted by MurcielagoMoves.isMurcielagoClip go to the main Murcielago file.
		if (MurcielagoMoves.isMurcielagoClip(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.MURCIELAGO_ANIMATION,
							new Identifier[0], name)));
		// "murcielago_idle" has its own file, but it is only reached when isMurcielagoClip above
		// returns false for that name.
		if ("murcielago_idle".equals(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.MURCIELAGO_IDLE_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.HOLLOW_ARTS_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.GRIMMJOW_BRAWL_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.GRIMMJOW_BRAWL_ANIMATION,
							new Identifier[0], name)));
		if (HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(HumanoidPlayerAssetCatalog.LOS_LOBOS_ANIMATION,
							new Identifier[0], name)));
		// Clips starting with these four prefixes are all read from one shared NPC duel file.
		if (name.startsWith("yoru_") || name.startsWith("cand_")
				|| name.startsWith("sansen_pinned_") || name.startsWith("frac_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_npc_duel"), new Identifier[0], name)));
		// Each of the following prefix branches maps one prefix to one fixed file under the
		// bleachcraft namespace, with the same corrections applied.
		if (name.startsWith("heilig_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_heilig"), new Identifier[0], name)));
		if (name.startsWith("explode_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_explode"), new Identifier[0], name)));
		if (name.startsWith("deathdealing_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_deathdealing"), new Identifier[0], name)));
		if (name.startsWith("visionary_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_visionary"), new Identifier[0], name)));
		if (name.startsWith("kido_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_kido"), new Identifier[0], name)));
		if (name.startsWith("underbelly_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_underbelly"), new Identifier[0], name)));
		if (name.startsWith("zombie_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_zombie"), new Identifier[0], name)));
		if (name.startsWith("giselle_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_giselle"), new Identifier[0], name)));
		if (name.startsWith("ginto_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_ginto"), new Identifier[0], name)));
		if (name.startsWith("vollstandig_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_vollstandig"), new Identifier[0], name)));
		if (name.startsWith("yume_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_yume"), new Identifier[0], name)));
		if (name.startsWith("tutorial_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_tutorial"), new Identifier[0], name)));
		if (name.startsWith("bonfire_"))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_bonfire"), new Identifier[0], name)));
		// Meditation clips are tested after all the prefix branches above. A meditation name that
		// began with one of those prefixes would be read from that earlier file instead of
		// player_meditate.
		if (HumanoidWeaponAnimations.isMeditationClip(name))
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations().getAnimation(
							Identifier.fromNamespaceAndPath("bleachcraft", "player_meditate"), new Identifier[0], name)));
		// Flight clips come from PlayerFlightLocomotion.RESOURCE and, like character-selection
		// clips, get no root-translation fallback. "flight_preview" is excluded here, so it falls
		// through to the catch-all below.
		if (name.startsWith("flight_") && !name.equals("flight_preview"))
			return ZanpakutoCurveCompatibility.correctCatmull(GeckoLibResources.getBakedAnimations().getAnimation(
					PlayerFlightLocomotion.RESOURCE, new Identifier[0], name));
		// Catch-all for every name no test above matched, including "flight_preview". It asks the
		// superclass for the clip, applies ZanpakutoCurveCompatibility.correct rather than
		// correctCatmull, and then adds the root-translation fallback.
		return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correct(super.getBakedAnimation(animatable, name)));
	}
}
