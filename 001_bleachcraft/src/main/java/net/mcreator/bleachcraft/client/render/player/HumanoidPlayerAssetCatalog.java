/*
 * Holds fixed asset identifiers for the humanoid player renderer, all in the bleachcraft
 * namespace: body geometry and textures, animation ids with their clip names grouped per set, and
 * position-addressed lists of hair, eye, mouth and marking overlays. Each overlay pairs a geometry
 * file with a texture and an optional root bone name. OverlayAsset.runtimeModel derives from the
 * geometry path a short id of the same form as the *_RUNTIME_MODEL constants. The body helpers
 * choose between the male and female constants. Everything is built once during class
 * initialization, in the textual order of the static fields, and the lists and sets are
 * unmodifiable.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class HumanoidPlayerAssetCatalog {
	/**
	 * Geometry source paths under geo/; each runtime id below is the same file name with the
	 * directory and the .geo.json suffix dropped, the form runtimeModel produces.
	 */
	public static final Identifier MALE_MODEL = id("geo/playermodel_male.geo.json");
	public static final Identifier FEMALE_MODEL = id("geo/playermodel_female.geo.json");
	public static final Identifier LEFT_LEG_MODEL = id("geo/playermodel_leftleg.geo.json");
	public static final Identifier MALE_RUNTIME_MODEL = id("playermodel_male");
	public static final Identifier FEMALE_RUNTIME_MODEL = id("playermodel_female");
	public static final Identifier LEFT_LEG_RUNTIME_MODEL = id("playermodel_leftleg");
	/**
	 * Four body textures, one per combination of the female and uncovered flags read by
	 * bodyTexture.
	 */
	public static final Identifier MALE_TEXTURE = id("geo/playermodelbasegrayscale.png");
	public static final Identifier FEMALE_TEXTURE = id("geo/playermodelbase_female.png");
	public static final Identifier MALE_UNCOVERED_TEXTURE = id("geo/playermodelbase_uncovered.png");
	public static final Identifier FEMALE_UNCOVERED_TEXTURE =
			id("geo/playermodelbase_female_uncovered.png");

	/**
	 * ANIMATION_SOURCE is the path of the animation file, while ANIMATION and the other
	 * *_ANIMATION ids below are bare names with no directory or extension.
	 */
	public static final Identifier ANIMATION_SOURCE =
			id("animations/player.animation.json");
	public static final Identifier ANIMATION = id("player");
	public static final Identifier QUINCY_BOW_ANIMATION = id("player_quincy_bow");
	public static final Identifier KENDO_ANIMATION = id("player_kendo");
	public static final Identifier ARRANCAR_KENDO_ANIMATION = id("player_arrancar_kendo");
	public static final Identifier SENBONZAKURA_ANIMATION = id("player_senbonzakura");
	public static final Identifier HYORINMARU_ANIMATION = id("player_hyorinmaru");
	public static final Identifier ZANGETSU_ANIMATION = id("player_zangetsu");
	public static final Identifier TIBURON_ANIMATION = id("player_tiburon");
	public static final Identifier RES_RELEASE_ANIMATION = id("player_res_release");
	/**
	 * Clip-name sets are built with Set.of, which throws IllegalArgumentException on a repeated
	 * element, so a name duplicated inside one set makes class initialization fail; the same name
	 * may appear in two sets, as pantera_release does here and in PANTERA_CLIPS.
	 */
	public static final Set<String> RES_RELEASE_CLIPS = Set.of(
			"tiburon_transform",
			"pantera_release",
			"res_starrk_transform_start_cut",
			"res_starrk_transform_idle",
			"res_starrk_transform");
	public static final Set<String> TIBURON_CLIPS = Set.of(
			"tiburon_idle",
			"tiburon_walk",
			"tiburon_run",
			"tiburon_lagota",
			"tiburon_ola_azul",
			"tiburon_trident",
			"tiburon_tsunami",
			"tiburon_cascada",
			"tiburon_melee_1",
			"tiburon_melee_2",
			"tiburon_melee_3",
			"tiburon_melee_4");
	public static final Identifier PANTERA_ANIMATION = id("player_pantera");
	public static final Set<String> PANTERA_CLIPS = Set.of(
			"pantera_release",
			"pantera_pierce",
			"pantera_garra",
			"pantera_strike",
			"pantera_roar",
			"pantera_desgarron");
	public static final Identifier LOS_LOBOS_ANIMATION =
			id("player_loslobos");
	public static final Set<String> LOS_LOBOS_CLIPS = Set.of(
			"starrk_idle_loop",
			"starrk_walk",
			"starrk_run",
			"starrk_shoot_1",
			"starrk_shoot_2",
			"starrk_shoot_3",
			"starrk_shoot_4",
			"starrk_reload",
			"loslobos_wolfsummon",
			"loslobos_cerotrigger_start",
			"loslobos_cerotrigger_loop",
			"loslobos_cerotrigger_end",
			"loslobos_carrera",
			"loslobos_metralleta_start",
			"loslobos_metralleta_loop",
			"loslobos_metralleta_end",
			"loslobos_stance_swords",
			"loslobos_stance_guns",
			"loslobos_swords_idle",
			"loslobos_swords_walk",
			"loslobos_swords_run",
			"loslobos_melee_1",
			"loslobos_melee_2",
			"loslobos_melee_3",
			"loslobos_fangedstrike",
			"loslobos_bladedance",
			"loslobos_carrera_swords",
			"loslobos_judgingstrikes");
	public static final Identifier HOLLOW_ARTS_ANIMATION = id("player_hollow_arts");
	public static final Set<String> HOLLOW_ARTS_CLIPS = Set.of(
			"hollow_cero",
			"hollow_bala",
			"hollow_sonido",
			"hollow_gran_rey",
			"hollow_oscuras",
			"hollow_escalon_1",
			"hollow_escalon_2",
			"hollow_escalon_3",
			"hollow_hierro");
	public static final Identifier GRIMMJOW_BRAWL_ANIMATION =
			id("player_grimmjow_brawl");
	public static final Set<String> GRIMMJOW_BRAWL_CLIPS = Set.of(
			"grimmjow_head_kick",
			"grimmjow_leg_drop",
			"grimmjow_launch_kick",
			"grimmjow_hammer",
			"grimmjow_spear_hand",
			"grimmjow_flurry");

	/**
	 * Hair overlays, addressed by position, with HAIR_COUNT as their number. List.of keeps equal
	 * entries as separate positions but throws on a null element, so each slot needs a real
	 * OverlayAsset; entries built with the two-argument overlay carry a null root bone.
	 */
	public static final List<OverlayAsset> HAIR = List.of(
			overlay("geo/hair_ichigo.geo.json", "player/hair/ichigohair.png"),
			overlay("geo/hair_byakuya.geo.json", "player/hair/byakuyahair.png"),
			overlay("geo/hair_rukia.geo.json", "player/hair/rukiahair.png"),
			overlay("geo/hair_soifon.geo.json", "player/hair/soifonhair.png"),
			overlay("geo/hair_kenpachi.geo.json", "player/hair/kenpachihair.png"),
			overlay("geo/hair_aizen.geo.json", "player/hair/aizenhair.png"),
			overlay("geo/hair_yamamoto.geo.json", "player/hair/yamamotohair.png"),
			overlay("geo/hair_yhwach.geo.json", "player/hair/yhwachhair.png"),
			overlay("geo/hair_yoruichi.geo.json", "player/hair/yoruichihair.png"),
			overlay("geo/hair_bambietta.geo.json", "player/hair/bambiettahair.png"),
			overlay("geo/hair_jugram.geo.json", "player/hair/jugramhair.png"),
			overlay("geo/hair_gremmy.geo.json", "player/hair/gremmyhair.png"),
			overlay("geo/hair_askin.geo.json", "player/hair/askinhair.png"),
			overlay("geo/hair_candice.geo.json", "player/hair/candicehair.png"),
			overlay("geo/hair_geto.geo.json", "player/hair/getohair.png"),
			overlay("geo/hair_choso.geo.json", "player/hair/chosohair.png"),
			overlay("geo/hair_gojo.geo.json", "player/hair/gojohair.png"),
			overlay("geo/hair_megumi.geo.json", "player/hair/megumihair.png"),
			overlay("geo/hair_kashimo.geo.json", "player/hair/kashimohair.png"),
			overlay("geo/hair_hana.geo.json", "player/hair/hanahair.png"),
			overlay("geo/hair_utahime.geo.json", "player/hair/utahimehair.png"),
			overlay("geo/hair_kirara.geo.json", "player/hair/kirarahair.png"),
			overlay("geo/hair_yoru.geo.json", "player/hair/yoruhair.png"),
			overlay("geo/hair_tosen.geo.json", "player/hair/tosenhair.png"),
			overlay("geo/hair_byakuya.geo.json", "player/hair/byakuyahair.png"),
			overlay("geo/hair_ichigo.geo.json", "player/hair/ichigohair.png"),
			overlay("geo/hair_oetsu.geo.json", "player/hair/oetsuhair.png"),
			overlay("geo/hair_lillebarro.geo.json", "player/hair/lillebarrohair.png"),
			overlay("geo/hair_renji.geo.json", "player/hair/renjihair.png"),
			overlay("geo/hair_uryu.geo.json", "player/hair/uryuhair.png"),
			overlay("geo/hair_ryuken.geo.json", "player/hair/ryukenhair.png"),
			overlay("geo/hair_najahkoop.geo.json", "player/hair/najahkoophair.png"),
			overlay("geo/hair_aizen_sealed.geo.json", "player/hair/aizenhair.png"));

	/**
	 * Entries with a third argument name a root bone inside a shared face model, so
	 * geo/face_gojo.geo.json serves as gojo_eyes here and as gojo_face in MOUTHS, each taking a
	 * different bone from one file.
	 */
	public static final List<OverlayAsset> EYES = List.of(
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/face_byakuya.geo.json", "player/faces/eyes_byakuya.png", "byakuya_eyes"),
			overlay("geo/eyes_rukia.geo.json", "player/eyes/eyes_rukia.png"),
			overlay("geo/eyes_soifon.geo.json", "player/eyes/eyes_soifon.png"),
			overlay("geo/eyes_kenpachi.geo.json", "player/eyes/eyes_kenpachi.png"),
			overlay("geo/eyes_aizen.geo.json", "player/eyes/eyes_aizen.png"),
			overlay("geo/eyes_yoruichi.geo.json", "player/eyes/eyes_yoruichi.png"),
			overlay("geo/eyes_bambietta.geo.json", "player/eyes/eyes_bambietta.png"),
			overlay("geo/eyes_gremmy.geo.json", "player/eyes/eyes_gremmy.png"),
			overlay("geo/eyes_candice.geo.json", "player/eyes/eyes_candice.png"),
			overlay("geo/eyes_askin.geo.json", "player/eyes/eyes_askin.png"),
			overlay("geo/eyes_grimmjow.geo.json", "player/eyes/eyes_grimmjow.png"),
			overlay("geo/eyes_jugram.geo.json", "player/eyes/eyes_jugram.png"),
			overlay("geo/face_gojo.geo.json", "player/faces/eyes_gojo.png", "gojo_eyes"),
			overlay("geo/face_choso.geo.json", "player/faces/eyes_choso.png", "choso_eyes"),
			overlay("geo/eyes_starrk.geo.json", "player/eyes/eyes_starrk.png"),
			overlay("geo/face_megumi.geo.json", "player/faces/eyes_megumi.png", "megumi_eyes"),
			overlay("geo/face_hana.geo.json", "player/faces/eyes_hana.png", "hana_eyes"),
			overlay("geo/face_kashimo.geo.json", "player/faces/eyes_kashimo.png", "kashimo_eyes"),
			overlay("geo/face_kenjaku.geo.json", "player/faces/eyes_kenjaku.png", "kenjaku_eyes"),
			overlay("geo/face_yoru.geo.json", "player/faces/eyes_yoru.png", "yoru_eyes"),
			overlay("geo/face_toji.geo.json", "player/faces/eyes_toji.png", "toji_eyes"),
			overlay("geo/face_naoya.geo.json", "player/faces/eyes_naoya.png", "naoya_eyes"),
			overlay("geo/face_utahime.geo.json", "player/faces/eyes_utahime.png", "utahime_eyes"),
			overlay("geo/face_yuki.geo.json", "player/faces/eyes_yuki.png", "yuki_eyes"),
			overlay("geo/face_kirara.geo.json", "player/faces/eyes_kirara.png", "kirara_eyes"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"),
			overlay("geo/eyes_ichigo.geo.json", "player/eyes/eyes_ichigo.png"));

	/**
	 * The first three entries share mouths_default.png across the mouth_1 to mouth_3 geometry, and
	 * the face entries reuse the model and texture of the matching eye entry with a *_face root
	 * bone.
	 */
	public static final List<OverlayAsset> MOUTHS = List.of(
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_2.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_3.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/face_choso.geo.json", "player/faces/eyes_choso.png", "choso_face"),
			overlay("geo/face_megumi.geo.json", "player/faces/eyes_megumi.png", "megumi_face"),
			overlay("geo/face_hana.geo.json", "player/faces/eyes_hana.png", "hana_face"),
			overlay("geo/face_kashimo.geo.json", "player/faces/eyes_kashimo.png", "kashimo_face"),
			overlay("geo/face_gojo.geo.json", "player/faces/eyes_gojo.png", "gojo_face"),
			overlay("geo/face_kenjaku.geo.json", "player/faces/eyes_kenjaku.png", "kenjaku_face"),
			overlay("geo/face_yoru.geo.json", "player/faces/eyes_yoru.png", "yoru_face"),
			overlay("geo/face_toji.geo.json", "player/faces/eyes_toji.png", "toji_face"),
			overlay("geo/face_naoya.geo.json", "player/faces/eyes_naoya.png", "naoya_face"),
			overlay("geo/face_byakuya.geo.json", "player/faces/eyes_byakuya.png", "byakuya_face"),
			overlay("geo/face_utahime.geo.json", "player/faces/eyes_utahime.png", "utahime_face"),
			overlay("geo/face_yuki.geo.json", "player/faces/eyes_yuki.png", "yuki_face"),
			overlay("geo/face_kirara.geo.json", "player/faces/eyes_kirara.png", "kirara_face"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"),
			overlay("geo/mouth_1.geo.json", "player/mouth/mouths_default.png"));

	/**
	 * Markings wrap an overlay with a tint flag; only utahime_markings sets tintWithSkin to true.
	 * Slots built by disabledMarking or meshOnlyMarking hold a null overlay, so enabled() returns
	 * false for them, yet they still occupy a position and count toward MARKING_COUNT.
	 */
	public static final List<MarkingAsset> MARKINGS = List.of(
			marking("geo/face_yoru.geo.json", "player/faces/eyes_yoru.png", "yoru_markings", false),
			disabledMarking(),
			disabledMarking(),
			marking("geo/face_choso.geo.json", "player/faces/eyes_choso.png", "choso_markings", false),
			marking("geo/face_kenjaku.geo.json", "player/faces/eyes_kenjaku.png", "kenjaku_markings", false),
			marking("geo/face_utahime.geo.json", "player/faces/eyes_utahime.png", "utahime_markings", true),
			marking("geo/face_kirara.geo.json", "player/faces/eyes_kirara.png", "kirara_markings", false),
			meshOnlyMarking(),
			disabledMarking(),
			disabledMarking(),
			meshOnlyMarking(),
			disabledMarking(),
			meshOnlyMarking(),
			meshOnlyMarking(),
			meshOnlyMarking(),
			meshOnlyMarking());

	/**
	 * The counts read the lists' sizes, so they must stay below the list declarations: static
	 * fields initialize in textual order, and moving a count above its list would call size() on
	 * null and throw during class initialization.
	 */
	public static final int HAIR_COUNT = HAIR.size();
	public static final int EYE_COUNT = EYES.size();
	public static final int MOUTH_COUNT = MOUTHS.size();
	public static final int MARKING_COUNT = MARKINGS.size();

	/**
	 * Private constructor, since the class only exposes static members.
	 */
	private HumanoidPlayerAssetCatalog() {}

	/**
	 * Selects the geometry source path; bodyRuntimeModel gives the matching short id for the same
	 * flag.
	 */
	public static Identifier bodyModel(boolean female) {
		return female ? FEMALE_MODEL : MALE_MODEL;
	}

	public static Identifier bodyRuntimeModel(boolean female) {
		return female ? FEMALE_RUNTIME_MODEL : MALE_RUNTIME_MODEL;
	}

	/**
	 * Female is tested first, then uncovered, so (true, true) gives FEMALE_UNCOVERED_TEXTURE and
	 * (false, false) gives MALE_TEXTURE.
	 */
	public static Identifier bodyTexture(boolean female, boolean uncovered) {
		if (female)
			return uncovered ? FEMALE_UNCOVERED_TEXTURE : FEMALE_TEXTURE;
		return uncovered ? MALE_UNCOVERED_TEXTURE : MALE_TEXTURE;
	}

	/**
	 * Shorthand for an overlay with no root bone; the null reaches OverlayAsset.rootBone
	 * unchanged.
	 */
	private static OverlayAsset overlay(String model, String texture) {
		return overlay(model, texture, null);
	}

	/**
	 * Both paths go through id, so they are relative to the bleachcraft namespace, e.g.
	 * geo/eyes_ichigo.geo.json becomes bleachcraft:geo/eyes_ichigo.geo.json.
	 */
	private static OverlayAsset overlay(String model, String texture, String rootBone) {
		return new OverlayAsset(id(model), id(texture), rootBone);
	}

	/**
	 * Builds an enabled marking: the overlay made here is never null, so enabled() returns true.
	 */
	private static MarkingAsset marking(String model, String texture, String rootBone, boolean tintWithSkin) {
		return new MarkingAsset(overlay(model, texture, rootBone), tintWithSkin);
	}

	/**
	 * Disabled and mesh-only slots are built the same way, with a null overlay and no tint.
	 */
	private static MarkingAsset disabledMarking() {
		return new MarkingAsset(null, false);
	}

	private static MarkingAsset meshOnlyMarking() {
		return new MarkingAsset(null, false);
	}

	/**
	 * Every catalog identifier goes through here, so all of them share the bleachcraft namespace
	 * and the path is used as written.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/**
	 * Keeps the text after the last slash, requires the .geo.json suffix and strips it, so
	 * bleachcraft:geo/hair_aizen_sealed.geo.json becomes bleachcraft:hair_aizen_sealed. A path
	 * with no slash is used whole, and the result is always in bleachcraft whatever the source
	 * namespace was.
	 */
	private static Identifier runtimeModel(Identifier sourceModel) {
		String sourcePath = sourceModel.getPath();
		int slash = sourcePath.lastIndexOf('/');
		String filename = slash < 0 ? sourcePath : sourcePath.substring(slash + 1);
		String suffix = ".geo.json";
		// Any other ending is rejected with IllegalArgumentException naming the offending id.
		if (!filename.endsWith(suffix))
			throw new IllegalArgumentException("Humanoid model is not GeoJSON: " + sourceModel);
		return id(filename.substring(0, filename.length() - suffix.length()));
	}

	/**
	 * A geometry id, a texture id and an optional root bone name, null when built through the
	 * two-argument overlay. runtimeModel is computed on each call, not stored, and throws if model
	 * lacks the .geo.json suffix.
	 */
	public record OverlayAsset(Identifier model, Identifier texture, String rootBone) {
		public Identifier runtimeModel() {
			return HumanoidPlayerAssetCatalog.runtimeModel(model);
		}
	}

	public record MarkingAsset(OverlayAsset overlay, boolean tintWithSkin) {
		/**
		 * Enabled exactly when an overlay is present, whichever factory built the marking.
		 */
		public boolean enabled() {
			return overlay != null;
		}
	}
}
