/*
 * Holds one entity's appearance choices as public fields, next to a structured reiatsu visual
 * profile, and stores them as a NeoForge attachment. The private profile is the source of truth
 * for reiatsu visuals. Each call to setReiatsuVisualProfile rewrites the flat Reiatsu* fields from
 * it, and the serializer's write does the same before saving, so saved flat keys match the
 * profile. Reading fills each field by key with the field default as fallback, then runs two
 * migrations. The cube face is rebuilt from the classic eyes when the version key is absent or
 * below 1. A profile is built from the flat fields when no stored profile exists. syncAppearance
 * pushes the current object to the player and anyone tracking them.
 */
package net.mcreator.bleachcraft.data;

import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.mcreator.bleachcraft.customization.CubeFaces;
import net.mcreator.bleachcraft.data.reiatsu.MotionStyle;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuStyleIds;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfileStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

@SuppressWarnings("NullableProblems")
public class AppearanceVariables {
	public double HairType = 0;
	public double EyeType = 0;
	public double MouthType = 0;
	/**
	 * Starts at -1 where most other numeric fields start at 0. The code here reads and writes it
	 * but never interprets it.
	 */
	public double Markings = -1;
	public double HairR = 0;
	public double HairG = 0;
	public double HairB = 0;
	public double EyeR = 0;
	public double EyeG = 0;
	public double EyeB = 0;
	/**
	 * migrateCubeFace compares this case-insensitively against "Female". Any other value,
	 * including null, takes the non-female branch.
	 */
	public String Gender = "Male";
	public double SkinR = 0;
	public double SkinG = 0;
	public double SkinB = 0;
	public double CharacterCreationRerolls = 0;
	public double HairType2 = 0;
	public double Hair2R = 0;
	public double Hair2G = 0;
	public double Hair2B = 0;
	public double EyeHeight = 1;
	public double MarkingSize = 1;
	public boolean NoseHidden = false;
	public boolean ChestHidden = false;
	/**
	 * The default is a two-character string made of two double-quote marks, not an empty string.
	 * Code that compares against "" will not match it.
	 */
	public String GearType = "\"\"";
	public String SheatheType = "base";
	public String SheatheLayout = "waist";
	/**
	 * The sheathe colour channels start at non-zero triples. The hair, eye and skin channels start
	 * at 0.
	 */
	public double SheatheBaseR = 58;
	public double SheatheBaseG = 49;
	public double SheatheBaseB = 44;
	public double SheatheHighlightR = 182;
	public double SheatheHighlightG = 169;
	public double SheatheHighlightB = 136;
	public double SheatheWrapR = 34;
	public double SheatheWrapG = 29;
	public double SheatheWrapB = 26;
	public String HollowFormType = "fishbone";
	public double HollowArmR = 0;
	public double HollowArmG = 0;
	public double HollowArmB = 0;
	public double HollowBodyR = 0;
	public double HollowBodyG = 0;
	public double HollowBodyB = 0;
	public double HollowColor1R = 0;
	public double HollowColor1G = 0;
	public double HollowColor1B = 0;
	public double HollowColor2R = 0;
	public double HollowColor2G = 0;
	public double HollowColor2B = 0;
	public double HollowColor3R = 0;
	public double HollowColor3G = 0;
	public double HollowColor3B = 0;
	public double ArrancarHollowHole = 0;
	/**
	 * -1 is the value normalizeEspadaNumber gives for anything outside 0 to 10. Both copyFrom and
	 * the serializer's read pass this field through that method.
	 */
	public double ArrancarEspadaNumber = -1;
	/**
	 * ReiColor, ReiatsuSaturation and ReiatsuEdgePulseSpeed are saved and copied but are not
	 * rewritten by mirrorLegacyReiatsuFields. The other Reiatsu* fields below are overwritten from
	 * the profile whenever it is set.
	 */
	public double ReiColor = 0;
	public double ReiatsuR = 0;
	public double ReiatsuG = 0;
	public double ReiatsuB = 0;
	public double ReiatsuSpeed = 0.9;
	public double ReiatsuLayers = 3;
	/**
	 * Holds a MotionStyle ordinal. migrateLegacyReiatsuProfile rounds it and clamps it into the
	 * enum's range, and mirrorLegacyReiatsuFields writes the ordinal back.
	 */
	public double ReiatsuAnimation = 0;
	public double ReiatsuSaturation = 0;
	/**
	 * false maps to PaletteMode.MONO when migrating. When mirroring, any palette mode other than
	 * MONO sets it to true.
	 */
	public boolean ReiatsuMultiColor = false;
	public double ReiatsuL2R = 0;
	public double ReiatsuL2G = 0;
	public double ReiatsuL2B = 0;
	public double ReiatsuL3R = 0;
	public double ReiatsuL3G = 0;
	public double ReiatsuL3B = 0;
	public double ReiatsuVibrancy = 1.0;
	public double ReiatsuContrast = 1.2;
	public double ReiatsuTexture1 = 0;
	public double ReiatsuTexture2 = 0;
	public double ReiatsuTexture3 = 0;
	public double ReiatsuPulseSpeed = 0.5;
	public double ReiatsuPulseIntensity = 0.15;
	public double ReiatsuDistortSpeed = 0.3;
	public double ReiatsuDistortIntensity = 0.02;
	public double ReiatsuEdgePulseSpeed = 0.4;
	public double ReiatsuEdgePulseIntensity = 0.2;
	public double ReiatsuSparkleIntensity = 0.3;
	/**
	 * During migration a stored density of exactly 15 is swapped for the default profile's outer
	 * sparkle density. Any other value is kept as is.
	 */
	public double ReiatsuSparkleDensity = 128;
	public double ReiatsuSparkleSpeed = 1.0;
	/** The cube head's face (1 to CubeFaces.COUNT; 0 follows the classic eye type), its head shape and lash colour. */
	public double CubeFace = 0;
	public double CubeHead = 1;
	public double LashR = 30;
	public double LashG = 30;
	public double LashB = 34;
	/** 1 once the cube face fields are set; older data is migrated from the classic eyes when read. */
	public double AppearanceVersion = 1;

	/**
	 * Never null: it starts at the defaults, and the setter, its only other assignment point,
	 * swaps null for the defaults.
	 */
	private ReiatsuVisualProfile reiatsuVisualProfile = ReiatsuVisualProfile.defaults();

	/**
	 * Returns the entity's APPEARANCE_VARIABLES attachment object. Field changes made on it reach
	 * other clients only once something such as syncAppearance sends them.
	 */
	public static AppearanceVariables get(Entity entity) {
		return entity.getData(BleachAttachments.APPEARANCE_VARIABLES);
	}

	/**
	 * Builds a default instance and fills it through copyFrom, so the copy's flat reiatsu fields
	 * are re-mirrored from the profile. The profile reference itself is passed over, not
	 * duplicated, here.
	 */
	public AppearanceVariables copy() {
		AppearanceVariables copy = new AppearanceVariables();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Does nothing for entities that are not a ServerPlayer, which covers mobs and any client-side
	 * player object.
	 */
	public void syncAppearance(Entity entity) {
		if (entity instanceof ServerPlayer player)
			BleachNetwork.sendAppearanceToTrackingAndSelf(player, this);
	}

	public ReiatsuVisualProfile getReiatsuVisualProfile() {
		return reiatsuVisualProfile;
	}

	/**
	 * Mirroring straight after the assignment keeps the flat Reiatsu* fields in line with the new
	 * profile. Any direct edits made to those fields beforehand are discarded.
	 */
	public void setReiatsuVisualProfile(ReiatsuVisualProfile profile) {
		reiatsuVisualProfile = profile == null ? ReiatsuVisualProfile.defaults() : profile;
		mirrorLegacyReiatsuFields();
	}

	/**
	 * A null mutation re-applies the current profile unchanged, which still re-mirrors the flat
	 * fields. The return value is the stored profile, so a mutation that returns null yields the
	 * defaults.
	 */
	public ReiatsuVisualProfile updateReiatsuVisualProfile(UnaryOperator<ReiatsuVisualProfile> mutation) {
		ReiatsuVisualProfile updated = mutation == null ? reiatsuVisualProfile : mutation.apply(reiatsuVisualProfile);
		setReiatsuVisualProfile(updated);
		return reiatsuVisualProfile;
	}

	/**
	 * Rebuilds a structured profile from the flat legacy fields, for data saved without a stored
	 * profile. The serializer's read only calls it when storage has none.
	 */
	public ReiatsuVisualProfile migrateLegacyReiatsuProfile() {
		ReiatsuColor primary = ReiatsuColor.fromLegacyChannels(ReiatsuR, ReiatsuG, ReiatsuB);
		// A pure black primary colour in single-colour mode counts as never customised, so the
		// whole default profile is returned. The other legacy values are ignored in that case.
		if (primary.rgb() == 0 && !ReiatsuMultiColor)
			return ReiatsuVisualProfile.defaults();
		ReiatsuColor secondary = ReiatsuColor.fromLegacyChannels(ReiatsuL2R, ReiatsuL2G, ReiatsuL2B);
		// In single-colour mode a black secondary or core layer takes the primary colour. In
		// multi-colour mode black is kept as a deliberate choice.
		if (secondary.rgb() == 0 && !ReiatsuMultiColor)
			secondary = primary;
		ReiatsuColor core = ReiatsuColor.fromLegacyChannels(ReiatsuL3R, ReiatsuL3G, ReiatsuL3B);
		if (core.rgb() == 0 && !ReiatsuMultiColor)
			core = primary;
		MotionStyle[] motionStyles = MotionStyle.values();
		// Non-finite values fall back to the first style. For example, ReiatsuAnimation 2.6 rounds
		// to 3 and is then clamped to at most values().length - 1, while NaN gives index 0.
		int motionIndex = Double.isFinite(ReiatsuAnimation) ? Math.clamp((int) Math.round(ReiatsuAnimation), 0, motionStyles.length - 1) : 0;
		PaletteMode paletteMode = ReiatsuMultiColor ? PaletteMode.CUSTOM : PaletteMode.MONO;
		// The layer count passes through finiteInt(ReiatsuLayers, 1, 3, 3): 5 becomes 3, 0 becomes
		// 1, and NaN becomes 3. Material takes vibrancy and contrast from the fields plus fixed
		// constants, with the pulse intensity raised to at least 1.0. Sparkle is enabled only when
		// its intensity is above 0, and the light settings are always the defaults.
		return new ReiatsuVisualProfile(
				6,
				new ReiatsuVisualProfile.Palette(primary, secondary, core, paletteMode),
				new ReiatsuVisualProfile.Layers(List.of(ReiatsuStyleIds.fromLegacy(ReiatsuTexture1), ReiatsuStyleIds.fromLegacy(ReiatsuTexture2), ReiatsuStyleIds.fromLegacy(ReiatsuTexture3)), finiteInt(ReiatsuLayers, 1, 3, 3)),
				new ReiatsuVisualProfile.Motion(motionStyles[motionIndex], ReiatsuSpeed, ReiatsuPulseSpeed, ReiatsuPulseIntensity, ReiatsuDistortSpeed, ReiatsuDistortIntensity),
				new ReiatsuVisualProfile.Material(ReiatsuVibrancy, ReiatsuContrast, 0.35, ReiatsuEdgePulseIntensity, 0.15, Math.max(1.0, ReiatsuPulseIntensity), 0.5, 1.2),
				new ReiatsuVisualProfile.Sparkle(ReiatsuSparkleIntensity > 0, ReiatsuSparkleIntensity, ReiatsuSparkleDensity == 15 ? ReiatsuVisualProfile.defaults().outerSparkleDensity() : ReiatsuSparkleDensity, 1.0, ReiatsuSparkleSpeed),
				ReiatsuVisualProfile.VisualLight.defaults());
	}

	/** Data from before the cube face: the face follows the classic eyes, the lashes the eyes and hair. */
	void migrateCubeFace() {
		// EyeType is truncated toward zero before lookup, so 2.9 is treated as eye type 2.
		CubeFace = CubeFaces.fromClassicEyes((int) EyeType, "Female".equalsIgnoreCase(Gender));
		CubeHead = 1;
		// Packs the hair channels into one 0xRRGGBB int for the lash lookup. For example, R 200, G
		// 100, B 50 gives 13107200 + 25600 + 50 = 13132850.
		int lash = CubeFaces.lashFor((int) EyeType, (int) HairR << 16 | (int) HairG << 8 | (int) HairB);
		// The shift binds tighter than the mask, so each line isolates one byte. Unpacking
		// 13132850 gives back 200, 100 and 50.
		LashR = lash >> 16 & 255;
		LashG = lash >> 8 & 255;
		LashB = lash & 255;
		// Marks the data as migrated. The next write stores 1, so a later read does not migrate
		// again and overwrite lash or face edits.
		AppearanceVersion = 1;
	}

	/**
	 * Copies every field one by one. A new field must be added here as well as in both serializer
	 * methods, or it is silently lost on copy, load or save.
	 */
	public void copyFrom(AppearanceVariables source) {
		HairType = source.HairType;
		EyeType = source.EyeType;
		MouthType = source.MouthType;
		Markings = source.Markings;
		HairR = source.HairR;
		HairG = source.HairG;
		HairB = source.HairB;
		EyeR = source.EyeR;
		EyeG = source.EyeG;
		EyeB = source.EyeB;
		Gender = source.Gender;
		SkinR = source.SkinR;
		SkinG = source.SkinG;
		SkinB = source.SkinB;
		CharacterCreationRerolls = source.CharacterCreationRerolls;
		HairType2 = source.HairType2;
		Hair2R = source.Hair2R;
		Hair2G = source.Hair2G;
		Hair2B = source.Hair2B;
		EyeHeight = source.EyeHeight;
		MarkingSize = source.MarkingSize;
		NoseHidden = source.NoseHidden;
		ChestHidden = source.ChestHidden;
		GearType = source.GearType;
		SheatheType = source.SheatheType;
		SheatheLayout = source.SheatheLayout;
		SheatheBaseR = source.SheatheBaseR;
		SheatheBaseG = source.SheatheBaseG;
		SheatheBaseB = source.SheatheBaseB;
		SheatheHighlightR = source.SheatheHighlightR;
		SheatheHighlightG = source.SheatheHighlightG;
		SheatheHighlightB = source.SheatheHighlightB;
		SheatheWrapR = source.SheatheWrapR;
		SheatheWrapG = source.SheatheWrapG;
		SheatheWrapB = source.SheatheWrapB;
		HollowFormType = source.HollowFormType;
		HollowArmR = source.HollowArmR;
		HollowArmG = source.HollowArmG;
		HollowArmB = source.HollowArmB;
		HollowBodyR = source.HollowBodyR;
		HollowBodyG = source.HollowBodyG;
		HollowBodyB = source.HollowBodyB;
		HollowColor1R = source.HollowColor1R;
		HollowColor1G = source.HollowColor1G;
		HollowColor1B = source.HollowColor1B;
		HollowColor2R = source.HollowColor2R;
		HollowColor2G = source.HollowColor2G;
		HollowColor2B = source.HollowColor2B;
		HollowColor3R = source.HollowColor3R;
		HollowColor3G = source.HollowColor3G;
		HollowColor3B = source.HollowColor3B;
		ArrancarHollowHole = source.ArrancarHollowHole;
		// Clamps through normalizeEspadaNumber rather than copying raw, so an out-of-range source
		// value arrives here as -1.
		ArrancarEspadaNumber = normalizeEspadaNumber(source.ArrancarEspadaNumber);
		ReiColor = source.ReiColor;
		ReiatsuR = source.ReiatsuR;
		ReiatsuG = source.ReiatsuG;
		ReiatsuB = source.ReiatsuB;
		ReiatsuSpeed = source.ReiatsuSpeed;
		ReiatsuLayers = source.ReiatsuLayers;
		ReiatsuAnimation = source.ReiatsuAnimation;
		ReiatsuSaturation = source.ReiatsuSaturation;
		ReiatsuMultiColor = source.ReiatsuMultiColor;
		ReiatsuL2R = source.ReiatsuL2R;
		ReiatsuL2G = source.ReiatsuL2G;
		ReiatsuL2B = source.ReiatsuL2B;
		ReiatsuL3R = source.ReiatsuL3R;
		ReiatsuL3G = source.ReiatsuL3G;
		ReiatsuL3B = source.ReiatsuL3B;
		ReiatsuVibrancy = source.ReiatsuVibrancy;
		ReiatsuContrast = source.ReiatsuContrast;
		ReiatsuTexture1 = source.ReiatsuTexture1;
		ReiatsuTexture2 = source.ReiatsuTexture2;
		ReiatsuTexture3 = source.ReiatsuTexture3;
		ReiatsuPulseSpeed = source.ReiatsuPulseSpeed;
		ReiatsuPulseIntensity = source.ReiatsuPulseIntensity;
		ReiatsuDistortSpeed = source.ReiatsuDistortSpeed;
		ReiatsuDistortIntensity = source.ReiatsuDistortIntensity;
		ReiatsuEdgePulseSpeed = source.ReiatsuEdgePulseSpeed;
		ReiatsuEdgePulseIntensity = source.ReiatsuEdgePulseIntensity;
		ReiatsuSparkleIntensity = source.ReiatsuSparkleIntensity;
		ReiatsuSparkleDensity = source.ReiatsuSparkleDensity;
		ReiatsuSparkleSpeed = source.ReiatsuSparkleSpeed;
		CubeFace = source.CubeFace;
		CubeHead = source.CubeHead;
		LashR = source.LashR;
		LashG = source.LashG;
		LashB = source.LashB;
		AppearanceVersion = source.AppearanceVersion;
		// Must stay last. It re-mirrors the flat reiatsu fields from the source's profile, so the
		// profile wins over any copied flat values that disagree with it.
		setReiatsuVisualProfile(source.getReiatsuVisualProfile());
	}

	/**
	 * Projects the profile onto the flat fields so older readers of those fields see current
	 * values. Layer styles are fetched by 1-based index, from 1 to 3.
	 */
	private void mirrorLegacyReiatsuFields() {
		ReiatsuVisualProfile profile = reiatsuVisualProfile;
		ReiatsuColor primary = profile.primaryColor();
		ReiatsuColor secondary = profile.secondaryColor();
		ReiatsuColor core = profile.coreColor();
		ReiatsuR = primary.red();
		ReiatsuG = primary.green();
		ReiatsuB = primary.blue();
		ReiatsuL2R = secondary.red();
		ReiatsuL2G = secondary.green();
		ReiatsuL2B = secondary.blue();
		ReiatsuL3R = core.red();
		ReiatsuL3G = core.green();
		ReiatsuL3B = core.blue();
		ReiatsuMultiColor = profile.paletteMode() != PaletteMode.MONO;
		ReiatsuLayers = profile.layerCount();
		ReiatsuSpeed = profile.motionSpeed();
		ReiatsuAnimation = profile.motionStyle().ordinal();
		ReiatsuVibrancy = profile.material().exposure();
		ReiatsuContrast = profile.material().contrast();
		ReiatsuTexture1 = ReiatsuStyleIds.toLegacy(profile.layers().style(1));
		ReiatsuTexture2 = ReiatsuStyleIds.toLegacy(profile.layers().style(2));
		ReiatsuTexture3 = ReiatsuStyleIds.toLegacy(profile.layers().style(3));
		ReiatsuPulseSpeed = profile.pulseSpeed();
		ReiatsuPulseIntensity = profile.pulseIntensity();
		ReiatsuDistortSpeed = profile.distortionSpeed();
		ReiatsuDistortIntensity = profile.distortionIntensity();
		ReiatsuEdgePulseIntensity = profile.material().edgeIntensity();
		// A disabled sparkle is written as intensity 0. migrateLegacyReiatsuProfile enables
		// sparkle only for intensity above 0, so the flag survives a trip through the flat fields.
		ReiatsuSparkleIntensity = profile.sparkle().enabled() ? profile.sparkle().intensity() : 0.0;
		ReiatsuSparkleDensity = profile.sparkle().density();
		ReiatsuSparkleSpeed = profile.sparkle().speed();
	}

	/**
	 * Rounds, then clamps into [min, max]. For example, 2.5 gives 3, -7 gives min, and NaN or
	 * infinity gives fallback.
	 */
	private static int finiteInt(double value, int min, int max, int fallback) {
		return Double.isFinite(value) ? Math.clamp((int) Math.round(value), min, max) : fallback;
	}
	/**
	 * Rounds to the nearest integer and keeps only 0 to 10. For example, 3.4 gives 3 and 10.6
	 * rounds to 11, which gives -1. Math.round(NaN) is 0, so NaN gives 0.
	 */
	public static int normalizeEspadaNumber(double raw) {
		int value = (int) Math.round(raw);
		return value >= 0 && value <= 10 ? value : -1;
	}
	public static int parseEspadaNumberFromRank(String rawRank) {
		// Trims, lower-cases with Locale.ROOT and removes inner spaces, so "Espada 5" becomes
		// "espada5". A null rank becomes the empty string and fails the prefix test.
		String value = rawRank == null ? "" : rawRank.trim().toLowerCase(Locale.ROOT).replace(" ", "");
		// A bare "espada" with no number after it is rejected before parsing.
		if (!value.startsWith("espada") || value.length() <= "espada".length())
			return -1;
		try {
			// Integer.parseInt accepts a sign, so "espada+3" gives 3, while "espada-1" parses to
			// -1 and fails the range check. Letters after the prefix throw and return -1.
			int parsed = Integer.parseInt(value.substring("espada".length()));
			return parsed >= 0 && parsed <= 10 ? parsed : -1;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}
	/**
	 * Save and load use one key per field, named exactly like the field. The structured profile is
	 * stored separately through ReiatsuVisualProfileStorage.
	 */
	public static final class Serializer implements IAttachmentSerializer<AppearanceVariables> {
		@Override public AppearanceVariables read(IAttachmentHolder holder, ValueInput input) {
			// Starting from a fresh instance makes each field's initialiser the fallback for a
			// missing key. Older saves therefore pick up the current defaults.
			AppearanceVariables data = new AppearanceVariables();
			data.HairType = input.getDoubleOr("HairType", data.HairType);
			data.EyeType = input.getDoubleOr("EyeType", data.EyeType);
			data.MouthType = input.getDoubleOr("MouthType", data.MouthType);
			data.Markings = input.getDoubleOr("Markings", data.Markings);
			data.HairR = input.getDoubleOr("HairR", data.HairR);
			data.HairG = input.getDoubleOr("HairG", data.HairG);
			data.HairB = input.getDoubleOr("HairB", data.HairB);
			data.EyeR = input.getDoubleOr("EyeR", data.EyeR);
			data.EyeG = input.getDoubleOr("EyeG", data.EyeG);
			data.EyeB = input.getDoubleOr("EyeB", data.EyeB);
			data.Gender = input.getStringOr("Gender", data.Gender);
			data.SkinR = input.getDoubleOr("SkinR", data.SkinR);
			data.SkinG = input.getDoubleOr("SkinG", data.SkinG);
			data.SkinB = input.getDoubleOr("SkinB", data.SkinB);
			data.CharacterCreationRerolls = input.getDoubleOr("CharacterCreationRerolls", data.CharacterCreationRerolls);
			data.HairType2 = input.getDoubleOr("HairType2", data.HairType2);
			data.Hair2R = input.getDoubleOr("Hair2R", data.Hair2R);
			data.Hair2G = input.getDoubleOr("Hair2G", data.Hair2G);
			data.Hair2B = input.getDoubleOr("Hair2B", data.Hair2B);
			data.EyeHeight = input.getDoubleOr("EyeHeight", data.EyeHeight);
			data.MarkingSize = input.getDoubleOr("MarkingSize", data.MarkingSize);
			data.NoseHidden = input.getBooleanOr("NoseHidden", data.NoseHidden);
			data.ChestHidden = input.getBooleanOr("ChestHidden", data.ChestHidden);
			data.GearType = input.getStringOr("GearType", data.GearType);
			data.SheatheType = input.getStringOr("SheatheType", data.SheatheType);
			data.SheatheLayout = input.getStringOr("SheatheLayout", data.SheatheLayout);
			data.SheatheBaseR = input.getDoubleOr("SheatheBaseR", data.SheatheBaseR);
			data.SheatheBaseG = input.getDoubleOr("SheatheBaseG", data.SheatheBaseG);
			data.SheatheBaseB = input.getDoubleOr("SheatheBaseB", data.SheatheBaseB);
			data.SheatheHighlightR = input.getDoubleOr("SheatheHighlightR", data.SheatheHighlightR);
			data.SheatheHighlightG = input.getDoubleOr("SheatheHighlightG", data.SheatheHighlightG);
			data.SheatheHighlightB = input.getDoubleOr("SheatheHighlightB", data.SheatheHighlightB);
			data.SheatheWrapR = input.getDoubleOr("SheatheWrapR", data.SheatheWrapR);
			data.SheatheWrapG = input.getDoubleOr("SheatheWrapG", data.SheatheWrapG);
			data.SheatheWrapB = input.getDoubleOr("SheatheWrapB", data.SheatheWrapB);
			data.HollowFormType = input.getStringOr("HollowFormType", data.HollowFormType);
			data.HollowArmR = input.getDoubleOr("HollowArmR", data.HollowArmR);
			data.HollowArmG = input.getDoubleOr("HollowArmG", data.HollowArmG);
			data.HollowArmB = input.getDoubleOr("HollowArmB", data.HollowArmB);
			data.HollowBodyR = input.getDoubleOr("HollowBodyR", data.HollowBodyR);
			data.HollowBodyG = input.getDoubleOr("HollowBodyG", data.HollowBodyG);
			data.HollowBodyB = input.getDoubleOr("HollowBodyB", data.HollowBodyB);
			data.HollowColor1R = input.getDoubleOr("HollowColor1R", data.HollowColor1R);
			data.HollowColor1G = input.getDoubleOr("HollowColor1G", data.HollowColor1G);
			data.HollowColor1B = input.getDoubleOr("HollowColor1B", data.HollowColor1B);
			data.HollowColor2R = input.getDoubleOr("HollowColor2R", data.HollowColor2R);
			data.HollowColor2G = input.getDoubleOr("HollowColor2G", data.HollowColor2G);
			data.HollowColor2B = input.getDoubleOr("HollowColor2B", data.HollowColor2B);
			data.HollowColor3R = input.getDoubleOr("HollowColor3R", data.HollowColor3R);
			data.HollowColor3G = input.getDoubleOr("HollowColor3G", data.HollowColor3G);
			data.HollowColor3B = input.getDoubleOr("HollowColor3B", data.HollowColor3B);
			data.ArrancarHollowHole = input.getDoubleOr("ArrancarHollowHole", data.ArrancarHollowHole);
			// Normalised on load, so a stored value outside 0 to 10 comes back as -1.
			data.ArrancarEspadaNumber = normalizeEspadaNumber(input.getDoubleOr("ArrancarEspadaNumber", data.ArrancarEspadaNumber));
			data.ReiColor = input.getDoubleOr("ReiColor", data.ReiColor);
			data.ReiatsuR = input.getDoubleOr("ReiatsuR", data.ReiatsuR);
			data.ReiatsuG = input.getDoubleOr("ReiatsuG", data.ReiatsuG);
			data.ReiatsuB = input.getDoubleOr("ReiatsuB", data.ReiatsuB);
			data.ReiatsuSpeed = input.getDoubleOr("ReiatsuSpeed", data.ReiatsuSpeed);
			data.ReiatsuLayers = input.getDoubleOr("ReiatsuLayers", data.ReiatsuLayers);
			data.ReiatsuAnimation = input.getDoubleOr("ReiatsuAnimation", data.ReiatsuAnimation);
			data.ReiatsuSaturation = input.getDoubleOr("ReiatsuSaturation", data.ReiatsuSaturation);
			data.ReiatsuMultiColor = input.getBooleanOr("ReiatsuMultiColor", data.ReiatsuMultiColor);
			data.ReiatsuL2R = input.getDoubleOr("ReiatsuL2R", data.ReiatsuL2R);
			data.ReiatsuL2G = input.getDoubleOr("ReiatsuL2G", data.ReiatsuL2G);
			data.ReiatsuL2B = input.getDoubleOr("ReiatsuL2B", data.ReiatsuL2B);
			data.ReiatsuL3R = input.getDoubleOr("ReiatsuL3R", data.ReiatsuL3R);
			data.ReiatsuL3G = input.getDoubleOr("ReiatsuL3G", data.ReiatsuL3G);
			data.ReiatsuL3B = input.getDoubleOr("ReiatsuL3B", data.ReiatsuL3B);
			data.ReiatsuVibrancy = input.getDoubleOr("ReiatsuVibrancy", data.ReiatsuVibrancy);
			data.ReiatsuContrast = input.getDoubleOr("ReiatsuContrast", data.ReiatsuContrast);
			data.ReiatsuTexture1 = input.getDoubleOr("ReiatsuTexture1", data.ReiatsuTexture1);
			data.ReiatsuTexture2 = input.getDoubleOr("ReiatsuTexture2", data.ReiatsuTexture2);
			data.ReiatsuTexture3 = input.getDoubleOr("ReiatsuTexture3", data.ReiatsuTexture3);
			data.ReiatsuPulseSpeed = input.getDoubleOr("ReiatsuPulseSpeed", data.ReiatsuPulseSpeed);
			data.ReiatsuPulseIntensity = input.getDoubleOr("ReiatsuPulseIntensity", data.ReiatsuPulseIntensity);
			data.ReiatsuDistortSpeed = input.getDoubleOr("ReiatsuDistortSpeed", data.ReiatsuDistortSpeed);
			data.ReiatsuDistortIntensity = input.getDoubleOr("ReiatsuDistortIntensity", data.ReiatsuDistortIntensity);
			data.ReiatsuEdgePulseSpeed = input.getDoubleOr("ReiatsuEdgePulseSpeed", data.ReiatsuEdgePulseSpeed);
			data.ReiatsuEdgePulseIntensity = input.getDoubleOr("ReiatsuEdgePulseIntensity", data.ReiatsuEdgePulseIntensity);
			data.ReiatsuSparkleIntensity = input.getDoubleOr("ReiatsuSparkleIntensity", data.ReiatsuSparkleIntensity);
			data.ReiatsuSparkleDensity = input.getDoubleOr("ReiatsuSparkleDensity", data.ReiatsuSparkleDensity);
			data.ReiatsuSparkleSpeed = input.getDoubleOr("ReiatsuSparkleSpeed", data.ReiatsuSparkleSpeed);
			data.CubeFace = input.getDoubleOr("CubeFace", data.CubeFace);
			data.CubeHead = input.getDoubleOr("CubeHead", data.CubeHead);
			data.LashR = input.getDoubleOr("LashR", data.LashR);
			data.LashG = input.getDoubleOr("LashG", data.LashG);
			data.LashB = input.getDoubleOr("LashB", data.LashB);
			// The fallback here is 0, not the field default of 1. Saves made before this key
			// existed are therefore treated as needing the cube-face migration, while new
			// instances skip it.
			data.AppearanceVersion = input.getDoubleOr("AppearanceVersion", 0);
			if (data.AppearanceVersion < 1)
				data.migrateCubeFace();
			// This must run after all flat reiatsu fields are loaded, because the migration reads
			// them. orElseGet runs the migration only when no stored profile exists, and the
			// setter then mirrors the chosen profile back into the flat fields.
			data.setReiatsuVisualProfile(ReiatsuVisualProfileStorage.read(input).orElseGet(data::migrateLegacyReiatsuProfile));
			return data;
		}
		@Override public boolean write(AppearanceVariables data, ValueOutput output) {
			// Mirroring first means the flat reiatsu keys written below match the profile, even if
			// those fields were edited directly after the last set.
			data.mirrorLegacyReiatsuFields();
			output.putDouble("HairType", data.HairType);
			output.putDouble("EyeType", data.EyeType);
			output.putDouble("MouthType", data.MouthType);
			output.putDouble("Markings", data.Markings);
			output.putDouble("HairR", data.HairR);
			output.putDouble("HairG", data.HairG);
			output.putDouble("HairB", data.HairB);
			output.putDouble("EyeR", data.EyeR);
			output.putDouble("EyeG", data.EyeG);
			output.putDouble("EyeB", data.EyeB);
			output.putString("Gender", data.Gender);
			output.putDouble("SkinR", data.SkinR);
			output.putDouble("SkinG", data.SkinG);
			output.putDouble("SkinB", data.SkinB);
			output.putDouble("CharacterCreationRerolls", data.CharacterCreationRerolls);
			output.putDouble("HairType2", data.HairType2);
			output.putDouble("Hair2R", data.Hair2R);
			output.putDouble("Hair2G", data.Hair2G);
			output.putDouble("Hair2B", data.Hair2B);
			output.putDouble("EyeHeight", data.EyeHeight);
			output.putDouble("MarkingSize", data.MarkingSize);
			output.putBoolean("NoseHidden", data.NoseHidden);
			output.putBoolean("ChestHidden", data.ChestHidden);
			output.putString("GearType", data.GearType);
			output.putString("SheatheType", data.SheatheType);
			output.putString("SheatheLayout", data.SheatheLayout);
			output.putDouble("SheatheBaseR", data.SheatheBaseR);
			output.putDouble("SheatheBaseG", data.SheatheBaseG);
			output.putDouble("SheatheBaseB", data.SheatheBaseB);
			output.putDouble("SheatheHighlightR", data.SheatheHighlightR);
			output.putDouble("SheatheHighlightG", data.SheatheHighlightG);
			output.putDouble("SheatheHighlightB", data.SheatheHighlightB);
			output.putDouble("SheatheWrapR", data.SheatheWrapR);
			output.putDouble("SheatheWrapG", data.SheatheWrapG);
			output.putDouble("SheatheWrapB", data.SheatheWrapB);
			output.putString("HollowFormType", data.HollowFormType);
			output.putDouble("HollowArmR", data.HollowArmR);
			output.putDouble("HollowArmG", data.HollowArmG);
			output.putDouble("HollowArmB", data.HollowArmB);
			output.putDouble("HollowBodyR", data.HollowBodyR);
			output.putDouble("HollowBodyG", data.HollowBodyG);
			output.putDouble("HollowBodyB", data.HollowBodyB);
			output.putDouble("HollowColor1R", data.HollowColor1R);
			output.putDouble("HollowColor1G", data.HollowColor1G);
			output.putDouble("HollowColor1B", data.HollowColor1B);
			output.putDouble("HollowColor2R", data.HollowColor2R);
			output.putDouble("HollowColor2G", data.HollowColor2G);
			output.putDouble("HollowColor2B", data.HollowColor2B);
			output.putDouble("HollowColor3R", data.HollowColor3R);
			output.putDouble("HollowColor3G", data.HollowColor3G);
			output.putDouble("HollowColor3B", data.HollowColor3B);
			output.putDouble("ArrancarHollowHole", data.ArrancarHollowHole);
			output.putDouble("ArrancarEspadaNumber", data.ArrancarEspadaNumber);
			output.putDouble("ReiColor", data.ReiColor);
			output.putDouble("ReiatsuR", data.ReiatsuR);
			output.putDouble("ReiatsuG", data.ReiatsuG);
			output.putDouble("ReiatsuB", data.ReiatsuB);
			output.putDouble("ReiatsuSpeed", data.ReiatsuSpeed);
			output.putDouble("ReiatsuLayers", data.ReiatsuLayers);
			output.putDouble("ReiatsuAnimation", data.ReiatsuAnimation);
			output.putDouble("ReiatsuSaturation", data.ReiatsuSaturation);
			output.putBoolean("ReiatsuMultiColor", data.ReiatsuMultiColor);
			output.putDouble("ReiatsuL2R", data.ReiatsuL2R);
			output.putDouble("ReiatsuL2G", data.ReiatsuL2G);
			output.putDouble("ReiatsuL2B", data.ReiatsuL2B);
			output.putDouble("ReiatsuL3R", data.ReiatsuL3R);
			output.putDouble("ReiatsuL3G", data.ReiatsuL3G);
			output.putDouble("ReiatsuL3B", data.ReiatsuL3B);
			output.putDouble("ReiatsuVibrancy", data.ReiatsuVibrancy);
			output.putDouble("ReiatsuContrast", data.ReiatsuContrast);
			output.putDouble("ReiatsuTexture1", data.ReiatsuTexture1);
			output.putDouble("ReiatsuTexture2", data.ReiatsuTexture2);
			output.putDouble("ReiatsuTexture3", data.ReiatsuTexture3);
			output.putDouble("ReiatsuPulseSpeed", data.ReiatsuPulseSpeed);
			output.putDouble("ReiatsuPulseIntensity", data.ReiatsuPulseIntensity);
			output.putDouble("ReiatsuDistortSpeed", data.ReiatsuDistortSpeed);
			output.putDouble("ReiatsuDistortIntensity", data.ReiatsuDistortIntensity);
			output.putDouble("ReiatsuEdgePulseSpeed", data.ReiatsuEdgePulseSpeed);
			output.putDouble("ReiatsuEdgePulseIntensity", data.ReiatsuEdgePulseIntensity);
			output.putDouble("ReiatsuSparkleIntensity", data.ReiatsuSparkleIntensity);
			output.putDouble("ReiatsuSparkleDensity", data.ReiatsuSparkleDensity);
			output.putDouble("ReiatsuSparkleSpeed", data.ReiatsuSparkleSpeed);
			output.putDouble("CubeFace", data.CubeFace);
			output.putDouble("CubeHead", data.CubeHead);
			output.putDouble("LashR", data.LashR);
			output.putDouble("LashG", data.LashG);
			output.putDouble("LashB", data.LashB);
			output.putDouble("AppearanceVersion", data.AppearanceVersion);
			// Writing the profile as well means the next read takes the stored-profile path
			// instead of rebuilding it from the flat fields.
			ReiatsuVisualProfileStorage.write(output, data.getReiatsuVisualProfile());
			return true;
		}
	}
}
