/*
 * Keeps the mod's per-player state as a NeoForge data attachment, plus two saved-data objects for
 * level-wide and map-wide values. PlayerVariables is a bag of public mutable fields that callers
 * reach through get(Player). Its nested Serializer writes each field under a key equal to its name
 * and reads them back, filling any missing key from the field's default, then runs the two legacy
 * migrations on the loaded object. copy and copyFromTo duplicate the whole state, while the Sever
 * helpers copy, test or clear only the limb fields, and syncPlayerVariables hands the object to
 * the network layer on the server side only. WorldVariables and MapVariables come from a server
 * level's data storage and fall back to one static instance per class for any other LevelAccessor.
 */
package net.mcreator.bleachcraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public final class BleachcraftModVariables {
	/**
	 * The class only groups static members and nested types; the private constructor stops anyone
	 * from creating an instance of it.
	 */
	private BleachcraftModVariables() {
	}

	/**
	 * Returns the object held by the player under BleachAttachments.PLAYER_VARIABLES. It is the
	 * live attachment rather than a snapshot, so a caller that changes its fields is changing the
	 * player's state directly. On a server player, syncPlayerVariables has to be called afterwards
	 * for other players and the owner's client to see the change.
	 */
	public static PlayerVariables get(Player player) {
		return player.getData(BleachAttachments.PLAYER_VARIABLES);
	}

	/**
	 * Plain mutable holder with public fields and no setters or validation. A field added here
	 * also needs a line in Serializer.read, Serializer.write and copyFromTo. Without all three it
	 * is lost on save, on load or when the object is copied.
	 */
	public static class PlayerVariables {
		/**
		 * Both reiryoku values start at 100.0 on a new instance, and read falls back to these same
		 * values when a save has no key for them.
		 */
		public double MaxReiryoku = 100.0;
		public double CurrentReiryoku = 100.0;
		public double Defense = 0.0;
		public double Zanjutsu = 0.0;
		public double Speed = 0.0;
		public double Kido = 0.0;
		public double Level = 1.0;
		/**
		 * Race is the field that grantQuincyBlutVene tests. It matches "quincy" case-insensitively
		 * after trimming, so a stored "Quincy " also counts.
		 */
		public String Clan = "None";
		public String Race = "Human";
		public String Rank = "";
		public int Squad = 0;
		public String CharacterName = "";
		public double MaxHealth = 0.0;
		public double CurrentRankEXP = 0.0;
		/**
		 * Starts at 5.0 instead of 0, and read uses the field value as its fallback, so a save
		 * without this key also loads as 5.0.
		 */
		public double SoulPoints = 5.0;
		/**
		 * Never negative after a load, because read clamps it with Math.max against 0. Code that
		 * changes it at runtime is not clamped here.
		 */
		public long CarriedSouls = 0L;
		/**
		 * Empty by default. write stores "" when this field is null, so a null never reaches the
		 * output.
		 */
		public String SoulRemnantId = "";
		/**
		 * A new instance starts at 5, but read falls back to 0 rather than to this default. Data
		 * saved without the key therefore loads as 0, which differs from a freshly created object.
		 */
		public int SoulsVersion = 5;
		public double SpiritualPressure = 0.0;
		public double Reikaku = 0.0;
		public boolean BattleMode = false;
		public double BattleModeKeybind = 0.0;
		/**
		 * The nine numbered hotbar slots hold move labels as strings. Both legacy migrations
		 * rewrite them when data is loaded: migrateLegacyBlutArterie can clear a slot to "", and
		 * migrateLegacyGeldschrank passes each slot through migrateHotbarLabel.
		 */
		public String Move1 = "";
		public String Move2 = "";
		public String Move3 = "";
		public String Move4 = "";
		public String Move5 = "";
		public String Move6 = "";
		public String Move7 = "";
		public String Move8 = "";
		public String Move9 = "";
		public String VizardSpecialCero = "";
		public double BattleHUDScale = 1.0;
		public double ShunpoUses = 0.0;
		public double CombatTicks = 0.0;
		public double ReiColor = 0.0;
		public double SubModeMeter = 0.0;
		public boolean VizardUnlocked = false;
		public boolean VizardActive = false;
		public double VizardMaskSkin = 0.0;
		public boolean ModeUnlocked = false;
		public double ModeMeter = 0.0;
		public double VizardTier = 0.0;
		public double VizardActivations = 0.0;
		public double VizardMastery = 0.0;
		/**
		 * Defaults to -1.0 rather than 0.0, so 0.0 is a value in its own right. Markings follows
		 * the same convention.
		 */
		public double VizardVariant = -1.0;
		public double ArrancarStage = 0.0;
		public double ArrancarHierroCapPct = 0.0;
		public double ArrancarMask = 0.0;
		/**
		 * The five lettered slots start with single-letter labels. MoveT starts as "R", not "T".
		 * Only migrateLegacyGeldschrank rewrites these five; migrateLegacyBlutArterie leaves them
		 * alone.
		 */
		public String MoveZ = "Z";
		public String MoveX = "X";
		public String MoveC = "C";
		public String MoveT = "R";
		public String MoveG = "G";
		public boolean Shikai = false;
		public boolean Schrift = false;
		public boolean Resurreccion = false;
		public double KendoStat = 0.0;
		/**
		 * The default of this and similar fields is a two-character string made of two
		 * double-quote characters, not an empty string. grantQuincyBlutVene removes those quote
		 * characters before it parses QuincyKendoUnlocked, so the default is treated as an empty
		 * list there.
		 */
		public String KendoUnlocked = "\"\"";
		public boolean EmpoweredWaza = false;
		public String ArrancarKendoUnlocked = "\"\"";
		public String QuincyKendoUnlocked = "\"\"";
		public double KidoStat = 0.0;
		public String KidoUnlocked = "\"\"";
		public String ArrancarKidoUnlocked = "\"\"";
		public String QuincyKidoUnlocked = "\"\"";
		public String CeroUnlocked = "\"\"";
		public String CeroPathSelections = "\"\"";
		public boolean KidoMastery = false;
		public double ReiatsuR = 0.0;
		public double ReiatsuG = 0.0;
		public double ReiatsuB = 0.0;
		public double ReiatsuSpeed = 0.9;
		public double ReiatsuLayers = 3.0;
		public double ReiatsuAnimation = 0.0;
		public double ReiatsuSaturation = 0.0;
		public boolean ReiatsuMultiColor = false;
		public double ReiatsuL2R = 0.0;
		public double ReiatsuL2G = 0.0;
		public double ReiatsuL2B = 0.0;
		public double ReiatsuL3R = 0.0;
		public double ReiatsuL3G = 0.0;
		public double ReiatsuL3B = 0.0;
		public double ReiatsuVibrancy = 1.0;
		public double ReiatsuContrast = 1.2;
		public double ReiatsuTexture1 = 0.0;
		public double ReiatsuTexture2 = 0.0;
		public double ReiatsuTexture3 = 0.0;
		public double ReiatsuPulseSpeed = 0.5;
		public double ReiatsuPulseIntensity = 0.15;
		public double ReiatsuDistortSpeed = 0.3;
		public double ReiatsuDistortIntensity = 0.02;
		public double ReiatsuEdgePulseSpeed = 0.4;
		public double ReiatsuEdgePulseIntensity = 0.2;
		public double ReiatsuSparkleIntensity = 0.3;
		public double ReiatsuSparkleDensity = 64.0;
		public double ReiatsuSparkleSpeed = 1.0;
		public String CurrentSchrift = "\"\"";
		public boolean Vollstandig = false;
		public boolean VollstandigTransformVisuals = false;
		/**
		 * Holds text, not a compound tag, with the same quoted default as the unlock lists. It is
		 * saved, loaded and copied as a plain string like every other String field.
		 */
		public String StoredVollstandigBowNBT = "\"\"";
		public String QuincySpecialStoredWeaponNBT = "\"\"";
		public boolean GiftBallDeluxeActive = false;
		public boolean LosLobosActive = false;
		public boolean LosLobosTransforming = false;
		public boolean LosLobosTransformVisuals = false;
		public boolean LosLobosSwordMode = false;
		public boolean PanteraActive = false;
		public boolean PanteraTransforming = false;
		public boolean PanteraTransformVisuals = false;
		public boolean TiburonActive = false;
		public boolean TiburonTransforming = false;
		public boolean TiburonTransformVisuals = false;
		public boolean GiraldaActive = false;
		public boolean GiraldaTransforming = false;
		public boolean GiraldaTransformVisuals = false;
		public boolean MurcielagoActive = false;
		public boolean MurcielagoTransforming = false;
		public boolean MurcielagoTransformVisuals = false;
		public boolean TigreActive = false;
		public boolean TigreTransforming = false;
		public boolean TigreTransformVisuals = false;
		/**
		 * Unlike the unlock lists above, these two Arrancar strings default to a truly empty
		 * string.
		 */
		public String ArrancarAdaptations = "";
		public String ArrancarAdaptationOffer = "";
		public int StarterStatPoints = 0;
		public boolean StarterStatsGiven = false;
		public boolean NoobProtectionDisabled = false;
		public double VisionaryImagination = 0.0;
		public boolean VisionaryLimitlessActive = false;
		public String VisionaryCloneUUID = "";
		public boolean VisionaryXChanneling = false;
		public boolean VisionaryXEnhancedChanneling = false;
		public String CurrentShikai = "\"\"";
		public String CurrentResurreccion = "\"\"";
		public double HairType = 0.0;
		public double EyeType = 0.0;
		public double MouthType = 0.0;
		/**
		 * Starts at -1.0 like VizardVariant, while the other appearance indexes start at 0.0.
		 */
		public double Markings = -1.0;
		public double HairR = 0.0;
		public double HairG = 0.0;
		public double HairB = 0.0;
		public double EyeR = 0.0;
		public double EyeG = 0.0;
		public double EyeB = 0.0;
		public String Gender = "Male";
		public double SkinR = 0.0;
		public double SkinG = 0.0;
		public double SkinB = 0.0;
		public double CharacterCreationRerolls = 0.0;
		public double HairType2 = 0.0;
		public double Hair2R = 0.0;
		public double Hair2G = 0.0;
		public double Hair2B = 0.0;
		public double EyeHeight = 1.0;
		public double MarkingSize = 1.0;
		public String GearType = "\"\"";
		/**
		 * GearType defaults to the quoted form, but GearDamageStages defaults to "". Code that
		 * treats the two alike has to handle both default forms.
		 */
		public String GearDamageStages = "";
		/**
		 * The only boolean here that defaults to true. A save without the key loads as sheathed.
		 */
		public boolean WeaponSheathed = true;
		/**
		 * The sever state is fifteen fields: five flags, five timers and five profiles, one of
		 * each per body part. copySeverStateFrom, resetSeverState and the Serializer all handle
		 * exactly this set.
		 */
		public boolean SeverHead = false;
		public boolean SeverLeftArm = false;
		public boolean SeverRightArm = false;
		public boolean SeverLeftLeg = false;
		public boolean SeverRightLeg = false;
		public double SeverHeadTimer = 0.0;
		public double SeverLeftArmTimer = 0.0;
		public double SeverRightArmTimer = 0.0;
		public double SeverLeftLegTimer = 0.0;
		public double SeverRightLegTimer = 0.0;
		public int SeverHeadProfile = 0;
		public int SeverLeftArmProfile = 0;
		public int SeverRightArmProfile = 0;
		public int SeverLeftLegProfile = 0;
		public int SeverRightLegProfile = 0;

		/**
		 * Returns a new instance whose fields all equal this one's. Every field is a primitive or
		 * an immutable String, so changing the copy never affects the original.
		 */
		public PlayerVariables copy() {
			PlayerVariables copy = new PlayerVariables();
			// Starts from a new instance and then overwrites each field, so defaults only survive
			// for a field that copyFromTo does not assign.
			copyFromTo(this, copy);
			return copy;
		}

		/**
		 * Copies only the fifteen sever fields from other into this object and leaves every other
		 * field unchanged.
		 */
		public void copySeverStateFrom(PlayerVariables other) {
			// A null source is ignored: the method returns before touching anything, so this
			// object keeps its current sever state.
			if (other == null)
				return;
			this.SeverHead = other.SeverHead;
			this.SeverLeftArm = other.SeverLeftArm;
			this.SeverRightArm = other.SeverRightArm;
			this.SeverLeftLeg = other.SeverLeftLeg;
			this.SeverRightLeg = other.SeverRightLeg;
			this.SeverHeadTimer = other.SeverHeadTimer;
			this.SeverLeftArmTimer = other.SeverLeftArmTimer;
			this.SeverRightArmTimer = other.SeverRightArmTimer;
			this.SeverLeftLegTimer = other.SeverLeftLegTimer;
			this.SeverRightLegTimer = other.SeverRightLegTimer;
			this.SeverHeadProfile = other.SeverHeadProfile;
			this.SeverLeftArmProfile = other.SeverLeftArmProfile;
			this.SeverRightArmProfile = other.SeverRightArmProfile;
			this.SeverLeftLegProfile = other.SeverLeftLegProfile;
			this.SeverRightLegProfile = other.SeverRightLegProfile;
		}

		/**
		 * Checks only the five flags. A part whose flag is false counts as not severed even when
		 * its timer or profile is still non-zero.
		 */
		public boolean hasAnySeveredLimb() {
			return this.SeverHead
					|| this.SeverLeftArm
					|| this.SeverRightArm
					|| this.SeverLeftLeg
					|| this.SeverRightLeg;
		}

		/**
		 * Puts all fifteen sever fields back to the values a new instance starts with: false, 0.0
		 * and 0.
		 */
		public void resetSeverState() {
			this.SeverHead = false;
			this.SeverLeftArm = false;
			this.SeverRightArm = false;
			this.SeverLeftLeg = false;
			this.SeverRightLeg = false;
			this.SeverHeadTimer = 0.0;
			this.SeverLeftArmTimer = 0.0;
			this.SeverRightArmTimer = 0.0;
			this.SeverLeftLegTimer = 0.0;
			this.SeverRightLegTimer = 0.0;
			this.SeverHeadProfile = 0;
			this.SeverLeftArmProfile = 0;
			this.SeverRightArmProfile = 0;
			this.SeverLeftLegProfile = 0;
			this.SeverRightLegProfile = 0;
		}

		/**
		 * Called by Serializer.read on every load, after all fields have been filled. It rewrites
		 * the stored Quincy kendo list and empties any numbered slot whose label
		 * QuincyKendoSkills.isLegacyHotbarId accepts.
		 */
		public void migrateLegacyBlutArterie() {
			// The whole stored list string passes through QuincyKendoSkills.migrateUnlockedCsv,
			// and whatever that returns replaces the field.
			this.QuincyKendoUnlocked = QuincyKendoSkills.migrateUnlockedCsv(this.QuincyKendoUnlocked);
			// A matching slot becomes "", so the move is dropped from the bar rather than renamed.
			// Only Move1 to Move9 are checked; the lettered slots are not.
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move1)) {
				this.Move1 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move2)) {
				this.Move2 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move3)) {
				this.Move3 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move4)) {
				this.Move4 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move5)) {
				this.Move5 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move6)) {
				this.Move6 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move7)) {
				this.Move7 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move8)) {
				this.Move8 = "";
			}
			if (QuincyKendoSkills.isLegacyHotbarId(this.Move9)) {
				this.Move9 = "";
			}
		}

		/**
		 * Also called on every load, right after migrateLegacyBlutArterie. It swaps each slot's
		 * label for whatever QuincyKidoSkills.migrateHotbarLabel returns, and swaps the Quincy
		 * kido list for the result of migrateUnlockedCsv.
		 */
		public void migrateLegacyGeldschrank() {
			this.QuincyKidoUnlocked = QuincyKidoSkills.migrateUnlockedCsv(this.QuincyKidoUnlocked);
			// Every slot is reassigned unconditionally, so a slot that migrateLegacyBlutArterie
			// just cleared reaches migrateHotbarLabel as "".
			this.Move1 = QuincyKidoSkills.migrateHotbarLabel(this.Move1);
			this.Move2 = QuincyKidoSkills.migrateHotbarLabel(this.Move2);
			this.Move3 = QuincyKidoSkills.migrateHotbarLabel(this.Move3);
			this.Move4 = QuincyKidoSkills.migrateHotbarLabel(this.Move4);
			this.Move5 = QuincyKidoSkills.migrateHotbarLabel(this.Move5);
			this.Move6 = QuincyKidoSkills.migrateHotbarLabel(this.Move6);
			this.Move7 = QuincyKidoSkills.migrateHotbarLabel(this.Move7);
			this.Move8 = QuincyKidoSkills.migrateHotbarLabel(this.Move8);
			this.Move9 = QuincyKidoSkills.migrateHotbarLabel(this.Move9);
			// Unlike the kendo migration, this one also covers the five lettered slots.
			this.MoveZ = QuincyKidoSkills.migrateHotbarLabel(this.MoveZ);
			this.MoveX = QuincyKidoSkills.migrateHotbarLabel(this.MoveX);
			this.MoveC = QuincyKidoSkills.migrateHotbarLabel(this.MoveC);
			this.MoveT = QuincyKidoSkills.migrateHotbarLabel(this.MoveT);
			this.MoveG = QuincyKidoSkills.migrateHotbarLabel(this.MoveG);
		}

		/**
		 * A Quincy starts with Blut Vene: it is added to the unlocked kendo list when missing. Any
		 * other race is left unchanged.
		 */
		public void grantQuincyBlutVene() {
			// A null Race, or a Race that is not "quincy" after trim and a case-insensitive match,
			// returns at once and leaves the list untouched.
			if (this.Race == null || !"quincy".equalsIgnoreCase(this.Race.trim()))
				return;
			// Removes every double-quote character and trims the result. With the default value,
			// the two quote characters disappear and csv becomes "", so the later isEmpty check
			// applies.
			String csv = this.QuincyKendoUnlocked == null ? "" : this.QuincyKendoUnlocked.replace("\"", "").trim();
			// Both ',' and ';' count as separators. For an empty csv, split returns a single empty
			// element, so the loop still runs once, with an empty id.
			for (String id : csv.split("[,;]")) {
				// Each entry is trimmed, lower-cased with Locale.ROOT and passed through migrateId
				// before the comparison, so an older or differently cased spelling of the same
				// skill already counts as granted and is not added a second time.
				if (QuincyKendoSkills.BLUT_VENE_ID.equals(QuincyKendoSkills.migrateId(id.trim().toLowerCase(java.util.Locale.ROOT))))
					return;
			}
			// Always appends with ','. Existing ';' separators are kept. For example, csv "a;b"
			// becomes "a;b," followed by the id, and an empty csv becomes the bare id. The quotes
			// removed above are not written back.
			this.QuincyKendoUnlocked = csv.isEmpty() ? QuincyKendoSkills.BLUT_VENE_ID : csv + "," + QuincyKendoSkills.BLUT_VENE_ID;
		}

		/**
		 * The entity passed in should be the player that owns this object, because the object
		 * itself is what gets sent for that player.
		 */
		public void syncPlayerVariables(Entity entity) {
			// Only a ServerPlayer triggers a send. On the client, or for any other entity, the
			// call does nothing.
			if (entity instanceof ServerPlayer player) {
				BleachNetwork.sendPlayerVariablesToTrackingAndSelf(player, this);
			}
		}

		/**
		 * Maps a PlayerVariables object to and from the attachment's saved data, one key per
		 * field, each key spelled exactly like its field.
		 */
		public static final class Serializer implements IAttachmentSerializer<PlayerVariables> {
			@Override
			public PlayerVariables read(IAttachmentHolder holder, ValueInput input) {
				// Starts from a new instance so that every key missing from the input keeps the
				// field's default value.
				PlayerVariables data = new PlayerVariables();
				// Each getDoubleOr, getStringOr, getIntOr or getBooleanOr call takes the current
				// field value as its fallback. That is how older saves without a newer key still
				// load, with that field at its default.
				data.MaxReiryoku = input.getDoubleOr("MaxReiryoku", data.MaxReiryoku);
				data.CurrentReiryoku = input.getDoubleOr("CurrentReiryoku", data.CurrentReiryoku);
				data.Defense = input.getDoubleOr("Defense", data.Defense);
				data.Zanjutsu = input.getDoubleOr("Zanjutsu", data.Zanjutsu);
				data.Speed = input.getDoubleOr("Speed", data.Speed);
				data.Kido = input.getDoubleOr("Kido", data.Kido);
				data.Level = input.getDoubleOr("Level", data.Level);
				data.Clan = input.getStringOr("Clan", data.Clan);
				data.Race = input.getStringOr("Race", data.Race);
				data.Rank = input.getStringOr("Rank", data.Rank);
				data.Squad = input.getIntOr("Squad", data.Squad);
				data.CharacterName = input.getStringOr("CharacterName", data.CharacterName);
				data.MaxHealth = input.getDoubleOr("MaxHealth", data.MaxHealth);
				data.CurrentRankEXP = input.getDoubleOr("CurrentRankEXP", data.CurrentRankEXP);
				data.SoulPoints = input.getDoubleOr("SoulPoints", data.SoulPoints);
				// The missing-key fallback here is 0 rather than the field value, and any stored
				// negative is clamped. A stored -7 loads as 0, and a stored 12 stays 12.
				data.CarriedSouls = Math.max(0L, input.getLongOr("CarriedSouls", 0L));
				// Falls back to an explicit "" instead of reading the field. The result is the
				// same here because the field default is also "".
				data.SoulRemnantId = input.getStringOr("SoulRemnantId", "");
				// The fallback 0 differs from the field default 5, so a save with no SoulsVersion
				// key loads as version 0.
				data.SoulsVersion = input.getIntOr("SoulsVersion", 0);
				data.SpiritualPressure = input.getDoubleOr("SpiritualPressure", data.SpiritualPressure);
				data.Reikaku = input.getDoubleOr("Reikaku", data.Reikaku);
				data.BattleMode = input.getBooleanOr("BattleMode", data.BattleMode);
				data.BattleModeKeybind = input.getDoubleOr("BattleModeKeybind", data.BattleModeKeybind);
				// The slot labels are read exactly as stored here. The migrations at the end of
				// read may still clear or rename them before the object is returned.
				data.Move1 = input.getStringOr("Move1", data.Move1);
				data.Move2 = input.getStringOr("Move2", data.Move2);
				data.Move3 = input.getStringOr("Move3", data.Move3);
				data.Move4 = input.getStringOr("Move4", data.Move4);
				data.Move5 = input.getStringOr("Move5", data.Move5);
				data.Move6 = input.getStringOr("Move6", data.Move6);
				data.Move7 = input.getStringOr("Move7", data.Move7);
				data.Move8 = input.getStringOr("Move8", data.Move8);
				data.Move9 = input.getStringOr("Move9", data.Move9);
				data.VizardSpecialCero = input.getStringOr("VizardSpecialCero", data.VizardSpecialCero);
				data.BattleHUDScale = input.getDoubleOr("BattleHUDScale", data.BattleHUDScale);
				data.ShunpoUses = input.getDoubleOr("ShunpoUses", data.ShunpoUses);
				data.CombatTicks = input.getDoubleOr("CombatTicks", data.CombatTicks);
				data.ReiColor = input.getDoubleOr("ReiColor", data.ReiColor);
				data.SubModeMeter = input.getDoubleOr("SubModeMeter", data.SubModeMeter);
				data.VizardUnlocked = input.getBooleanOr("VizardUnlocked", data.VizardUnlocked);
				data.VizardActive = input.getBooleanOr("VizardActive", data.VizardActive);
				data.VizardMaskSkin = input.getDoubleOr("VizardMaskSkin", data.VizardMaskSkin);
				data.ModeUnlocked = input.getBooleanOr("ModeUnlocked", data.ModeUnlocked);
				data.ModeMeter = input.getDoubleOr("ModeMeter", data.ModeMeter);
				data.VizardTier = input.getDoubleOr("VizardTier", data.VizardTier);
				data.VizardActivations = input.getDoubleOr("VizardActivations", data.VizardActivations);
				data.VizardMastery = input.getDoubleOr("VizardMastery", data.VizardMastery);
				data.VizardVariant = input.getDoubleOr("VizardVariant", data.VizardVariant);
				data.ArrancarStage = input.getDoubleOr("ArrancarStage", data.ArrancarStage);
				data.ArrancarHierroCapPct = input.getDoubleOr("ArrancarHierroCapPct", data.ArrancarHierroCapPct);
				data.ArrancarMask = input.getDoubleOr("ArrancarMask", data.ArrancarMask);
				data.MoveZ = input.getStringOr("MoveZ", data.MoveZ);
				data.MoveX = input.getStringOr("MoveX", data.MoveX);
				data.MoveC = input.getStringOr("MoveC", data.MoveC);
				data.MoveT = input.getStringOr("MoveT", data.MoveT);
				data.MoveG = input.getStringOr("MoveG", data.MoveG);
				data.Shikai = input.getBooleanOr("Shikai", data.Shikai);
				data.Schrift = input.getBooleanOr("Schrift", data.Schrift);
				data.Resurreccion = input.getBooleanOr("Resurreccion", data.Resurreccion);
				data.KendoStat = input.getDoubleOr("KendoStat", data.KendoStat);
				data.KendoUnlocked = input.getStringOr("KendoUnlocked", data.KendoUnlocked);
				data.EmpoweredWaza = input.getBooleanOr("EmpoweredWaza", data.EmpoweredWaza);
				data.ArrancarKendoUnlocked = input.getStringOr("ArrancarKendoUnlocked", data.ArrancarKendoUnlocked);
				// Loaded raw; migrateLegacyBlutArterie rewrites this list once all fields are in.
				data.QuincyKendoUnlocked = input.getStringOr("QuincyKendoUnlocked", data.QuincyKendoUnlocked);
				data.KidoStat = input.getDoubleOr("KidoStat", data.KidoStat);
				data.KidoUnlocked = input.getStringOr("KidoUnlocked", data.KidoUnlocked);
				data.ArrancarKidoUnlocked = input.getStringOr("ArrancarKidoUnlocked", data.ArrancarKidoUnlocked);
				data.QuincyKidoUnlocked = input.getStringOr("QuincyKidoUnlocked", data.QuincyKidoUnlocked);
				data.CeroUnlocked = input.getStringOr("CeroUnlocked", data.CeroUnlocked);
				data.CeroPathSelections = input.getStringOr("CeroPathSelections", data.CeroPathSelections);
				data.KidoMastery = input.getBooleanOr("KidoMastery", data.KidoMastery);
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
				data.CurrentSchrift = input.getStringOr("CurrentSchrift", data.CurrentSchrift);
				data.Vollstandig = input.getBooleanOr("Vollstandig", data.Vollstandig);
				data.VollstandigTransformVisuals = input.getBooleanOr("VollstandigTransformVisuals", data.VollstandigTransformVisuals);
				data.StoredVollstandigBowNBT = input.getStringOr("StoredVollstandigBowNBT", data.StoredVollstandigBowNBT);
				data.QuincySpecialStoredWeaponNBT = input.getStringOr("QuincySpecialStoredWeaponNBT", data.QuincySpecialStoredWeaponNBT);
				data.GiftBallDeluxeActive = input.getBooleanOr("GiftBallDeluxeActive", data.GiftBallDeluxeActive);
				data.LosLobosActive = input.getBooleanOr("LosLobosActive", data.LosLobosActive);
				data.LosLobosTransforming = input.getBooleanOr("LosLobosTransforming", data.LosLobosTransforming);
				data.LosLobosTransformVisuals = input.getBooleanOr("LosLobosTransformVisuals", data.LosLobosTransformVisuals);
				data.LosLobosSwordMode = input.getBooleanOr("LosLobosSwordMode", data.LosLobosSwordMode);
				data.PanteraActive = input.getBooleanOr("PanteraActive", data.PanteraActive);
				data.PanteraTransforming = input.getBooleanOr("PanteraTransforming", data.PanteraTransforming);
				data.PanteraTransformVisuals = input.getBooleanOr("PanteraTransformVisuals", data.PanteraTransformVisuals);
				data.TiburonActive = input.getBooleanOr("TiburonActive", data.TiburonActive);
				data.TiburonTransforming = input.getBooleanOr("TiburonTransforming", data.TiburonTransforming);
				data.TiburonTransformVisuals = input.getBooleanOr("TiburonTransformVisuals", data.TiburonTransformVisuals);
				data.GiraldaActive = input.getBooleanOr("GiraldaActive", data.GiraldaActive);
				data.GiraldaTransforming = input.getBooleanOr("GiraldaTransforming", data.GiraldaTransforming);
				data.GiraldaTransformVisuals = input.getBooleanOr("GiraldaTransformVisuals", data.GiraldaTransformVisuals);
				data.MurcielagoActive = input.getBooleanOr("MurcielagoActive", data.MurcielagoActive);
				data.MurcielagoTransforming = input.getBooleanOr("MurcielagoTransforming", data.MurcielagoTransforming);
				data.MurcielagoTransformVisuals = input.getBooleanOr("MurcielagoTransformVisuals", data.MurcielagoTransformVisuals);
				data.TigreActive = input.getBooleanOr("TigreActive", data.TigreActive);
				data.TigreTransforming = input.getBooleanOr("TigreTransforming", data.TigreTransforming);
				data.TigreTransformVisuals = input.getBooleanOr("TigreTransformVisuals", data.TigreTransformVisuals);
				data.ArrancarAdaptations = input.getStringOr("ArrancarAdaptations", data.ArrancarAdaptations);
				data.ArrancarAdaptationOffer = input.getStringOr("ArrancarAdaptationOffer", data.ArrancarAdaptationOffer);
				data.StarterStatPoints = input.getIntOr("StarterStatPoints", data.StarterStatPoints);
				data.StarterStatsGiven = input.getBooleanOr("StarterStatsGiven", data.StarterStatsGiven);
				data.NoobProtectionDisabled = input.getBooleanOr("NoobProtectionDisabled", data.NoobProtectionDisabled);
				data.VisionaryImagination = input.getDoubleOr("VisionaryImagination", data.VisionaryImagination);
				data.VisionaryLimitlessActive = input.getBooleanOr("VisionaryLimitlessActive", data.VisionaryLimitlessActive);
				data.VisionaryCloneUUID = input.getStringOr("VisionaryCloneUUID", data.VisionaryCloneUUID);
				data.VisionaryXChanneling = input.getBooleanOr("VisionaryXChanneling", data.VisionaryXChanneling);
				data.VisionaryXEnhancedChanneling = input.getBooleanOr("VisionaryXEnhancedChanneling", data.VisionaryXEnhancedChanneling);
				data.CurrentShikai = input.getStringOr("CurrentShikai", data.CurrentShikai);
				data.CurrentResurreccion = input.getStringOr("CurrentResurreccion", data.CurrentResurreccion);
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
				data.GearType = input.getStringOr("GearType", data.GearType);
				data.GearDamageStages = input.getStringOr("GearDamageStages", data.GearDamageStages);
				data.WeaponSheathed = input.getBooleanOr("WeaponSheathed", data.WeaponSheathed);
				// The sever fields are loaded like the others, with a false, 0.0 or 0 fallback, so
				// a save without them loads with no part severed.
				data.SeverHead = input.getBooleanOr("SeverHead", data.SeverHead);
				data.SeverLeftArm = input.getBooleanOr("SeverLeftArm", data.SeverLeftArm);
				data.SeverRightArm = input.getBooleanOr("SeverRightArm", data.SeverRightArm);
				data.SeverLeftLeg = input.getBooleanOr("SeverLeftLeg", data.SeverLeftLeg);
				data.SeverRightLeg = input.getBooleanOr("SeverRightLeg", data.SeverRightLeg);
				data.SeverHeadTimer = input.getDoubleOr("SeverHeadTimer", data.SeverHeadTimer);
				data.SeverLeftArmTimer = input.getDoubleOr("SeverLeftArmTimer", data.SeverLeftArmTimer);
				data.SeverRightArmTimer = input.getDoubleOr("SeverRightArmTimer", data.SeverRightArmTimer);
				data.SeverLeftLegTimer = input.getDoubleOr("SeverLeftLegTimer", data.SeverLeftLegTimer);
				data.SeverRightLegTimer = input.getDoubleOr("SeverRightLegTimer", data.SeverRightLegTimer);
				data.SeverHeadProfile = input.getIntOr("SeverHeadProfile", data.SeverHeadProfile);
				data.SeverLeftArmProfile = input.getIntOr("SeverLeftArmProfile", data.SeverLeftArmProfile);
				data.SeverRightArmProfile = input.getIntOr("SeverRightArmProfile", data.SeverRightArmProfile);
				data.SeverLeftLegProfile = input.getIntOr("SeverLeftLegProfile", data.SeverLeftLegProfile);
				data.SeverRightLegProfile = input.getIntOr("SeverRightLegProfile", data.SeverRightLegProfile);
				// The migrations run only once every field is loaded, and in this order. The kendo
				// migration clears legacy slots first, then the kido migration relabels all
				// fourteen slots, including the ones just emptied.
				data.migrateLegacyBlutArterie();
				data.migrateLegacyGeldschrank();
				return data;
			}

			@Override
			public boolean write(PlayerVariables data, ValueOutput output) {
				output.putDouble("MaxReiryoku", data.MaxReiryoku);
				output.putDouble("CurrentReiryoku", data.CurrentReiryoku);
				output.putDouble("Defense", data.Defense);
				output.putDouble("Zanjutsu", data.Zanjutsu);
				output.putDouble("Speed", data.Speed);
				output.putDouble("Kido", data.Kido);
				output.putDouble("Level", data.Level);
				output.putString("Clan", data.Clan);
				output.putString("Race", data.Race);
				output.putString("Rank", data.Rank);
				output.putInt("Squad", data.Squad);
				output.putString("CharacterName", data.CharacterName);
				output.putDouble("MaxHealth", data.MaxHealth);
				// Skipped when zero or negative, and read then falls back to 0.0. A value of 40.5
				// is saved and reloaded as 40.5, while -3.0 is not saved and reloads as 0.0.
				if (data.CurrentRankEXP > 0.0) {
					output.putDouble("CurrentRankEXP", data.CurrentRankEXP);
				}
				output.putDouble("SoulPoints", data.SoulPoints);
				output.putLong("CarriedSouls", data.CarriedSouls);
				// Null is written as "", which matches both the field default and the fallback in
				// read.
				output.putString("SoulRemnantId", data.SoulRemnantId == null ? "" : data.SoulRemnantId);
				output.putInt("SoulsVersion", data.SoulsVersion);
				output.putDouble("SpiritualPressure", data.SpiritualPressure);
				output.putDouble("Reikaku", data.Reikaku);
				output.putBoolean("BattleMode", data.BattleMode);
				output.putDouble("BattleModeKeybind", data.BattleModeKeybind);
				// The values written here are the migrated ones, so the next save stores the
				// rewritten labels and the migrations see data that is already current.
				output.putString("Move1", data.Move1);
				output.putString("Move2", data.Move2);
				output.putString("Move3", data.Move3);
				output.putString("Move4", data.Move4);
				output.putString("Move5", data.Move5);
				output.putString("Move6", data.Move6);
				output.putString("Move7", data.Move7);
				output.putString("Move8", data.Move8);
				output.putString("Move9", data.Move9);
				output.putString("VizardSpecialCero", data.VizardSpecialCero);
				output.putDouble("BattleHUDScale", data.BattleHUDScale);
				output.putDouble("ShunpoUses", data.ShunpoUses);
				output.putDouble("CombatTicks", data.CombatTicks);
				output.putDouble("ReiColor", data.ReiColor);
				output.putDouble("SubModeMeter", data.SubModeMeter);
				output.putBoolean("VizardUnlocked", data.VizardUnlocked);
				output.putBoolean("VizardActive", data.VizardActive);
				output.putDouble("VizardMaskSkin", data.VizardMaskSkin);
				output.putBoolean("ModeUnlocked", data.ModeUnlocked);
				output.putDouble("ModeMeter", data.ModeMeter);
				output.putDouble("VizardTier", data.VizardTier);
				output.putDouble("VizardActivations", data.VizardActivations);
				output.putDouble("VizardMastery", data.VizardMastery);
				output.putDouble("VizardVariant", data.VizardVariant);
				output.putDouble("ArrancarStage", data.ArrancarStage);
				output.putDouble("ArrancarHierroCapPct", data.ArrancarHierroCapPct);
				output.putDouble("ArrancarMask", data.ArrancarMask);
				output.putString("MoveZ", data.MoveZ);
				output.putString("MoveX", data.MoveX);
				output.putString("MoveC", data.MoveC);
				output.putString("MoveT", data.MoveT);
				output.putString("MoveG", data.MoveG);
				output.putBoolean("Shikai", data.Shikai);
				output.putBoolean("Schrift", data.Schrift);
				output.putBoolean("Resurreccion", data.Resurreccion);
				output.putDouble("KendoStat", data.KendoStat);
				output.putString("KendoUnlocked", data.KendoUnlocked);
				output.putBoolean("EmpoweredWaza", data.EmpoweredWaza);
				output.putString("ArrancarKendoUnlocked", data.ArrancarKendoUnlocked);
				output.putString("QuincyKendoUnlocked", data.QuincyKendoUnlocked);
				output.putDouble("KidoStat", data.KidoStat);
				output.putString("KidoUnlocked", data.KidoUnlocked);
				output.putString("ArrancarKidoUnlocked", data.ArrancarKidoUnlocked);
				output.putString("QuincyKidoUnlocked", data.QuincyKidoUnlocked);
				output.putString("CeroUnlocked", data.CeroUnlocked);
				output.putString("CeroPathSelections", data.CeroPathSelections);
				output.putBoolean("KidoMastery", data.KidoMastery);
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
				output.putString("CurrentSchrift", data.CurrentSchrift);
				output.putBoolean("Vollstandig", data.Vollstandig);
				output.putBoolean("VollstandigTransformVisuals", data.VollstandigTransformVisuals);
				output.putString("StoredVollstandigBowNBT", data.StoredVollstandigBowNBT);
				output.putString("QuincySpecialStoredWeaponNBT", data.QuincySpecialStoredWeaponNBT);
				output.putBoolean("GiftBallDeluxeActive", data.GiftBallDeluxeActive);
				output.putBoolean("LosLobosActive", data.LosLobosActive);
				output.putBoolean("LosLobosTransforming", data.LosLobosTransforming);
				output.putBoolean("LosLobosTransformVisuals", data.LosLobosTransformVisuals);
				output.putBoolean("LosLobosSwordMode", data.LosLobosSwordMode);
				output.putBoolean("PanteraActive", data.PanteraActive);
				output.putBoolean("PanteraTransforming", data.PanteraTransforming);
				output.putBoolean("PanteraTransformVisuals", data.PanteraTransformVisuals);
				output.putBoolean("TiburonActive", data.TiburonActive);
				output.putBoolean("TiburonTransforming", data.TiburonTransforming);
				output.putBoolean("TiburonTransformVisuals", data.TiburonTransformVisuals);
				output.putBoolean("GiraldaActive", data.GiraldaActive);
				output.putBoolean("GiraldaTransforming", data.GiraldaTransforming);
				output.putBoolean("GiraldaTransformVisuals", data.GiraldaTransformVisuals);
				output.putBoolean("MurcielagoActive", data.MurcielagoActive);
				output.putBoolean("MurcielagoTransforming", data.MurcielagoTransforming);
				output.putBoolean("MurcielagoTransformVisuals", data.MurcielagoTransformVisuals);
				output.putBoolean("TigreActive", data.TigreActive);
				output.putBoolean("TigreTransforming", data.TigreTransforming);
				output.putBoolean("TigreTransformVisuals", data.TigreTransformVisuals);
				output.putString("ArrancarAdaptations", data.ArrancarAdaptations);
				output.putString("ArrancarAdaptationOffer", data.ArrancarAdaptationOffer);
				output.putInt("StarterStatPoints", data.StarterStatPoints);
				output.putBoolean("StarterStatsGiven", data.StarterStatsGiven);
				output.putBoolean("NoobProtectionDisabled", data.NoobProtectionDisabled);
				output.putDouble("VisionaryImagination", data.VisionaryImagination);
				output.putBoolean("VisionaryLimitlessActive", data.VisionaryLimitlessActive);
				output.putString("VisionaryCloneUUID", data.VisionaryCloneUUID);
				output.putBoolean("VisionaryXChanneling", data.VisionaryXChanneling);
				output.putBoolean("VisionaryXEnhancedChanneling", data.VisionaryXEnhancedChanneling);
				output.putString("CurrentShikai", data.CurrentShikai);
				output.putString("CurrentResurreccion", data.CurrentResurreccion);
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
				output.putString("GearType", data.GearType);
				output.putString("GearDamageStages", data.GearDamageStages);
				output.putBoolean("WeaponSheathed", data.WeaponSheathed);
				// Sever fields are saved together, so a severed part and its timer and profile
				// survive a save and reload.
				output.putBoolean("SeverHead", data.SeverHead);
				output.putBoolean("SeverLeftArm", data.SeverLeftArm);
				output.putBoolean("SeverRightArm", data.SeverRightArm);
				output.putBoolean("SeverLeftLeg", data.SeverLeftLeg);
				output.putBoolean("SeverRightLeg", data.SeverRightLeg);
				output.putDouble("SeverHeadTimer", data.SeverHeadTimer);
				output.putDouble("SeverLeftArmTimer", data.SeverLeftArmTimer);
				output.putDouble("SeverRightArmTimer", data.SeverRightArmTimer);
				output.putDouble("SeverLeftLegTimer", data.SeverLeftLegTimer);
				output.putDouble("SeverRightLegTimer", data.SeverRightLegTimer);
				output.putInt("SeverHeadProfile", data.SeverHeadProfile);
				output.putInt("SeverLeftArmProfile", data.SeverLeftArmProfile);
				output.putInt("SeverRightArmProfile", data.SeverRightArmProfile);
				output.putInt("SeverLeftLegProfile", data.SeverLeftLegProfile);
				output.putInt("SeverRightLegProfile", data.SeverRightLegProfile);
				// Returns true unconditionally, after every put call has run.
				return true;
			}
		}

		/**
		 * Assigns every field from source to target. Strings are shared as references, which is
		 * enough because String is immutable. It is private and used by copy.
		 */
		private static void copyFromTo(PlayerVariables source, PlayerVariables target) {
			target.MaxReiryoku = source.MaxReiryoku;
			target.CurrentReiryoku = source.CurrentReiryoku;
			target.Defense = source.Defense;
			target.Zanjutsu = source.Zanjutsu;
			target.Speed = source.Speed;
			target.Kido = source.Kido;
			target.Level = source.Level;
			target.Clan = source.Clan;
			target.Race = source.Race;
			target.Rank = source.Rank;
			target.Squad = source.Squad;
			target.CharacterName = source.CharacterName;
			target.MaxHealth = source.MaxHealth;
			target.CurrentRankEXP = source.CurrentRankEXP;
			target.SoulPoints = source.SoulPoints;
			target.CarriedSouls = source.CarriedSouls;
			target.SoulRemnantId = source.SoulRemnantId;
			target.SoulsVersion = source.SoulsVersion;
			target.SpiritualPressure = source.SpiritualPressure;
			target.Reikaku = source.Reikaku;
			target.BattleMode = source.BattleMode;
			target.BattleModeKeybind = source.BattleModeKeybind;
			target.Move1 = source.Move1;
			target.Move2 = source.Move2;
			target.Move3 = source.Move3;
			target.Move4 = source.Move4;
			target.Move5 = source.Move5;
			target.Move6 = source.Move6;
			target.Move7 = source.Move7;
			target.Move8 = source.Move8;
			target.Move9 = source.Move9;
			target.VizardSpecialCero = source.VizardSpecialCero;
			target.BattleHUDScale = source.BattleHUDScale;
			target.ShunpoUses = source.ShunpoUses;
			target.CombatTicks = source.CombatTicks;
			target.ReiColor = source.ReiColor;
			target.SubModeMeter = source.SubModeMeter;
			target.VizardUnlocked = source.VizardUnlocked;
			target.VizardActive = source.VizardActive;
			target.VizardMaskSkin = source.VizardMaskSkin;
			target.ModeUnlocked = source.ModeUnlocked;
			target.ModeMeter = source.ModeMeter;
			target.VizardTier = source.VizardTier;
			target.VizardActivations = source.VizardActivations;
			target.VizardMastery = source.VizardMastery;
			target.VizardVariant = source.VizardVariant;
			target.ArrancarStage = source.ArrancarStage;
			target.ArrancarHierroCapPct = source.ArrancarHierroCapPct;
			target.ArrancarMask = source.ArrancarMask;
			target.MoveZ = source.MoveZ;
			target.MoveX = source.MoveX;
			target.MoveC = source.MoveC;
			target.MoveT = source.MoveT;
			target.MoveG = source.MoveG;
			target.Shikai = source.Shikai;
			target.Schrift = source.Schrift;
			target.Resurreccion = source.Resurreccion;
			target.KendoStat = source.KendoStat;
			target.KendoUnlocked = source.KendoUnlocked;
			target.EmpoweredWaza = source.EmpoweredWaza;
			target.ArrancarKendoUnlocked = source.ArrancarKendoUnlocked;
			target.QuincyKendoUnlocked = source.QuincyKendoUnlocked;
			target.KidoStat = source.KidoStat;
			target.KidoUnlocked = source.KidoUnlocked;
			target.ArrancarKidoUnlocked = source.ArrancarKidoUnlocked;
			target.QuincyKidoUnlocked = source.QuincyKidoUnlocked;
			target.CeroUnlocked = source.CeroUnlocked;
			target.CeroPathSelections = source.CeroPathSelections;
			target.KidoMastery = source.KidoMastery;
			target.ReiatsuR = source.ReiatsuR;
			target.ReiatsuG = source.ReiatsuG;
			target.ReiatsuB = source.ReiatsuB;
			target.ReiatsuSpeed = source.ReiatsuSpeed;
			target.ReiatsuLayers = source.ReiatsuLayers;
			target.ReiatsuAnimation = source.ReiatsuAnimation;
			target.ReiatsuSaturation = source.ReiatsuSaturation;
			target.ReiatsuMultiColor = source.ReiatsuMultiColor;
			target.ReiatsuL2R = source.ReiatsuL2R;
			target.ReiatsuL2G = source.ReiatsuL2G;
			target.ReiatsuL2B = source.ReiatsuL2B;
			target.ReiatsuL3R = source.ReiatsuL3R;
			target.ReiatsuL3G = source.ReiatsuL3G;
			target.ReiatsuL3B = source.ReiatsuL3B;
			target.ReiatsuVibrancy = source.ReiatsuVibrancy;
			target.ReiatsuContrast = source.ReiatsuContrast;
			target.ReiatsuTexture1 = source.ReiatsuTexture1;
			target.ReiatsuTexture2 = source.ReiatsuTexture2;
			target.ReiatsuTexture3 = source.ReiatsuTexture3;
			target.ReiatsuPulseSpeed = source.ReiatsuPulseSpeed;
			target.ReiatsuPulseIntensity = source.ReiatsuPulseIntensity;
			target.ReiatsuDistortSpeed = source.ReiatsuDistortSpeed;
			target.ReiatsuDistortIntensity = source.ReiatsuDistortIntensity;
			target.ReiatsuEdgePulseSpeed = source.ReiatsuEdgePulseSpeed;
			target.ReiatsuEdgePulseIntensity = source.ReiatsuEdgePulseIntensity;
			target.ReiatsuSparkleIntensity = source.ReiatsuSparkleIntensity;
			target.ReiatsuSparkleDensity = source.ReiatsuSparkleDensity;
			target.ReiatsuSparkleSpeed = source.ReiatsuSparkleSpeed;
			target.CurrentSchrift = source.CurrentSchrift;
			target.Vollstandig = source.Vollstandig;
			target.VollstandigTransformVisuals = source.VollstandigTransformVisuals;
			target.StoredVollstandigBowNBT = source.StoredVollstandigBowNBT;
			target.QuincySpecialStoredWeaponNBT = source.QuincySpecialStoredWeaponNBT;
			target.GiftBallDeluxeActive = source.GiftBallDeluxeActive;
			target.LosLobosActive = source.LosLobosActive;
			target.LosLobosTransforming = source.LosLobosTransforming;
			target.LosLobosTransformVisuals = source.LosLobosTransformVisuals;
			target.LosLobosSwordMode = source.LosLobosSwordMode;
			target.PanteraActive = source.PanteraActive;
			target.PanteraTransforming = source.PanteraTransforming;
			target.PanteraTransformVisuals = source.PanteraTransformVisuals;
			target.TiburonActive = source.TiburonActive;
			target.TiburonTransforming = source.TiburonTransforming;
			target.TiburonTransformVisuals = source.TiburonTransformVisuals;
			target.GiraldaActive = source.GiraldaActive;
			target.GiraldaTransforming = source.GiraldaTransforming;
			target.GiraldaTransformVisuals = source.GiraldaTransformVisuals;
			target.MurcielagoActive = source.MurcielagoActive;
			target.MurcielagoTransforming = source.MurcielagoTransforming;
			target.MurcielagoTransformVisuals = source.MurcielagoTransformVisuals;
			target.TigreActive = source.TigreActive;
			target.TigreTransforming = source.TigreTransforming;
			target.TigreTransformVisuals = source.TigreTransformVisuals;
			target.ArrancarAdaptations = source.ArrancarAdaptations;
			target.ArrancarAdaptationOffer = source.ArrancarAdaptationOffer;
			target.StarterStatPoints = source.StarterStatPoints;
			target.StarterStatsGiven = source.StarterStatsGiven;
			target.NoobProtectionDisabled = source.NoobProtectionDisabled;
			target.VisionaryImagination = source.VisionaryImagination;
			target.VisionaryLimitlessActive = source.VisionaryLimitlessActive;
			target.VisionaryCloneUUID = source.VisionaryCloneUUID;
			target.VisionaryXChanneling = source.VisionaryXChanneling;
			target.VisionaryXEnhancedChanneling = source.VisionaryXEnhancedChanneling;
			target.CurrentShikai = source.CurrentShikai;
			target.CurrentResurreccion = source.CurrentResurreccion;
			target.HairType = source.HairType;
			target.EyeType = source.EyeType;
			target.MouthType = source.MouthType;
			target.Markings = source.Markings;
			target.HairR = source.HairR;
			target.HairG = source.HairG;
			target.HairB = source.HairB;
			target.EyeR = source.EyeR;
			target.EyeG = source.EyeG;
			target.EyeB = source.EyeB;
			target.Gender = source.Gender;
			target.SkinR = source.SkinR;
			target.SkinG = source.SkinG;
			target.SkinB = source.SkinB;
			target.CharacterCreationRerolls = source.CharacterCreationRerolls;
			target.HairType2 = source.HairType2;
			target.Hair2R = source.Hair2R;
			target.Hair2G = source.Hair2G;
			target.Hair2B = source.Hair2B;
			target.EyeHeight = source.EyeHeight;
			target.MarkingSize = source.MarkingSize;
			target.GearType = source.GearType;
			target.GearDamageStages = source.GearDamageStages;
			target.WeaponSheathed = source.WeaponSheathed;
			// The last fifteen assignments cover the same sever fields as copySeverStateFrom, so
			// copy already includes the full sever state.
			target.SeverHead = source.SeverHead;
			target.SeverLeftArm = source.SeverLeftArm;
			target.SeverRightArm = source.SeverRightArm;
			target.SeverLeftLeg = source.SeverLeftLeg;
			target.SeverRightLeg = source.SeverRightLeg;
			target.SeverHeadTimer = source.SeverHeadTimer;
			target.SeverLeftArmTimer = source.SeverLeftArmTimer;
			target.SeverRightArmTimer = source.SeverRightArmTimer;
			target.SeverLeftLegTimer = source.SeverLeftLegTimer;
			target.SeverRightLegTimer = source.SeverRightLegTimer;
			target.SeverHeadProfile = source.SeverHeadProfile;
			target.SeverLeftArmProfile = source.SeverLeftArmProfile;
			target.SeverRightArmProfile = source.SeverRightArmProfile;
			target.SeverLeftLegProfile = source.SeverLeftLegProfile;
			target.SeverRightLegProfile = source.SeverRightLegProfile;
		}
	}

	/**
	 * Level-scoped saved data that currently has no fields of its own. One instance is kept per
	 * server level, and a single static instance serves any non-server world.
	 */
	public static class WorldVariables extends SavedData {
		/**
		 * Used as the path of the bleachcraft namespace identifier in TYPE, which the storage uses
		 * to find this data.
		 */
		public static final String DATA_NAME = "bleachcraft_worldvars";
		/**
		 * MapCodec.unitCodec encodes nothing and decodes by calling the constructor, so a load
		 * always yields a fresh instance with default state.
		 */
		public static final Codec<WorldVariables> CODEC = MapCodec.unitCodec(WorldVariables::new);
		/**
		 * Binds the identifier, the factory used when nothing is stored yet, and the codec used to
		 * load and save.
		 */
		public static final SavedDataType<WorldVariables> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
				WorldVariables::new,
				CODEC
		);
		/**
		 * Package-visible and shared by every call to get that does not pass a ServerLevel. It is
		 * not loaded from or saved to disk through this class.
		 */
		static WorldVariables clientSide = new WorldVariables();

		/**
		 * A ServerLevel gets the instance stored in its own data storage, made with the factory if
		 * absent. Any other LevelAccessor gets clientSide.
		 */
		public static WorldVariables get(LevelAccessor world) {
			if (world instanceof ServerLevel serverLevel) {
				// Uses the given level's own storage, so each server dimension gets its own
				// WorldVariables. MapVariables below redirects to the overworld instead.
				return serverLevel.getDataStorage().computeIfAbsent(TYPE);
			}
			return clientSide;
		}

		/**
		 * Only calls setDirty, which marks the data for writing at the storage's next save. The
		 * world argument is not used.
		 */
		public void syncData(LevelAccessor world) {
			this.setDirty();
		}
	}

	/**
	 * Saved data holding the single NoHungerActive flag. It is kept once per server, in the
	 * overworld's storage when that level is available.
	 */
	public static class MapVariables extends SavedData {
		public static final String DATA_NAME = "bleachcraft_mapvars";
		/**
		 * The one field is optional with default false, so data stored without the key decodes as
		 * false. The cast selects the boolean constructor as the decode target.
		 */
		public static final Codec<MapVariables> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("NoHungerActive", false).forGetter(data -> data.NoHungerActive)
		).apply(instance, (Function<Boolean, MapVariables>) MapVariables::new));
		/**
		 * Fresh instances come from the public no-argument constructor, and loaded ones come from
		 * CODEC through the private boolean constructor.
		 */
		public static final SavedDataType<MapVariables> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
				MapVariables::new,
				CODEC
		);
		/**
		 * Read and written directly by callers. A change is only persisted once syncData, or
		 * another setDirty call, marks the data dirty.
		 */
		public boolean NoHungerActive = false;
		/**
		 * Returned by get for any world that is not a ServerLevel; it is one static object shared
		 * by all such calls.
		 */
		static MapVariables clientSide = new MapVariables();

		/**
		 * Used by TYPE when the storage holds no saved copy; the flag stays false.
		 */
		public MapVariables() {
		}

		/**
		 * Reached only through the codec's decode path, with the flag value read from storage.
		 */
		private MapVariables(boolean noHungerActive) {
			this.NoHungerActive = noHungerActive;
		}

		/**
		 * Starts from the level passed in, looks up the server's overworld, and fetches or creates
		 * the data in that level's storage.
		 */
		public static MapVariables get(LevelAccessor world) {
			if (world instanceof ServerLevel serverLevel) {
				// Map-wide data is always stored on the overworld when it is available
				ServerLevel overworld = serverLevel.getServer().getLevel(Level.OVERWORLD);
				// Uses the caller's own level only when the server returns null for the overworld,
				// so in that case the flag lives in that level's storage instead.
				ServerLevel storageLevel = overworld == null ? serverLevel : overworld;
				// computeIfAbsent returns the stored instance, loading it with CODEC or creating
				// it with the factory on first access.
				return storageLevel.getDataStorage().computeIfAbsent(TYPE);
			}
			return clientSide;
		}

		/**
		 * Just marks the object dirty; the world argument is not used and nothing here reaches
		 * clients.
		 */
		public void syncData(LevelAccessor world) {
			this.setDirty();
		}
	}
}
