/*
 * Captures a server player's whole character (mod attachments, appearance preview fields, both
 * inventories, respawn point, position and health) into an NBT-backed slot snapshot, and restores
 * it later. New slots come from fresh or blankLiveState, then move through the creation stages via
 * withName, withRace and markComplete. toTag and fromTag persist the snapshot as a versioned
 * compound; a tag with any other version is kept opaque and written back unchanged. decode
 * validates the stored data and turns it into a LoadedCharacter, whose apply writes everything
 * back onto a live player. isolateRespawns ties each stored respawn configuration to the character
 * id that owns it.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfileStorage;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.world.RespawnGuard;
import net.mcreator.bleachcraft.world.SafeArrival;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Instances are mutable: withName, withRace and markComplete change this object and return it for
 * chaining.
 */
public final class CharacterSlotSnapshot {
	/**
	 * toTag writes this value, and fromTag treats any other value as unsupported, including a
	 * missing key, which reads as 0.
	 */
	private static final int FORMAT_VERSION = 1;

	/**
	 * Non-null only when fromTag met a foreign format version; it holds that tag so toTag can
	 * return it verbatim, and its presence makes withName, withRace, markComplete and decode
	 * throw.
	 */
	private CompoundTag unsupportedData;

	/**
	 * False only for a snapshot read from a null or empty tag, or from a tag whose Occupied flag
	 * is false; decode rejects such slots and summary reports them as empty.
	 */
	private boolean occupied;
	/**
	 * Null means there is no usable saved health; toTag then omits the key and restoredHealth
	 * falls back to full health.
	 */
	private Float currentHealth;
	private CreationStage creationStage = CreationStage.NAME;
	/**
	 * These preview fields duplicate values from the attachments in trimmed, length-bounded and
	 * normalized form, so summary can describe a slot without decoding any attachment.
	 */
	private String characterName = "";
	private String race = "";
	private String rank = "";
	private String clan = "None";
	private int level = 1;
	private String currentElement = "";
	private String gender = "Male";
	private int hairType;
	private int hairType2 = -1;
	private int hairRgb;
	private int hair2Rgb;
	private int eyeType;
	private int eyeRgb;
	private float eyeHeight = 1F;
	private int mouthType;
	private int markingType = -1;
	private float markingSize = 1F;
	private int skinRgb;
	/**
	 * Serialized attachment tags; decode reads copies of them, so decoding never changes what the
	 * snapshot stores.
	 */
	private CompoundTag playerVariables = new CompoundTag();
	private CompoundTag appearanceVariables = new CompoundTag();
	private CompoundTag beastEvolution = new CompoundTag();
	private CompoundTag menosEvolution = new CompoundTag();
	private CompoundTag adjuchasEvolution = new CompoundTag();
	/**
	 * Null only after fromTag read a tag without a VastoEvolution key; toTag keeps the key absent,
	 * and decode then uses keepsLegacyVasto to choose between keeping the player's current data
	 * and a fresh value.
	 */
	private CompoundTag vastoEvolution = new CompoundTag();
	private CompoundTag characterRuntimeState = new CompoundTag();
	private CompoundTag bleachInventory = new CompoundTag();
	/**
	 * Entries of the form {Slot, Stack}, one for each non-empty slot of the player's inventory
	 * container.
	 */
	private ListTag vanillaInventory = new ListTag();
	private int selectedHotbarSlot;
	private CompoundTag respawnConfig = new CompoundTag();
	/**
	 * String form of the character id that owns respawnConfig, or empty when there is no config or
	 * the owner is unknown; isolateRespawns reads and repairs it.
	 */
	private String respawnOwner = "";
	private String dimension = "minecraft:overworld";
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;

	/**
	 * Instances come only from capture, fresh, blankLiveState and fromTag.
	 */
	private CharacterSlotSnapshot() {
	}

	/**
	 * Reads the live player in a fixed order: attachments, health, preview metadata, runtime
	 * state, bleach inventory, vanilla inventory, hotbar slot, respawn point, then position. An
	 * item stack or respawn config that fails to encode throws, so no partial snapshot is
	 * returned.
	 */
	public static CharacterSlotSnapshot capture(ServerPlayer player, CreationStage stage) {
		if (player == null)
			throw new IllegalArgumentException("player");
		CharacterSlotSnapshot snapshot = new CharacterSlotSnapshot();
		snapshot.occupied = true;
		// A null stage means the character is treated as finished.
		snapshot.creationStage = stage == null ? CreationStage.COMPLETE : stage;
		snapshot.captureAttachments(player);
		snapshot.currentHealth = player.getHealth();
		snapshot.captureMetadata(player);
		snapshot.characterRuntimeState = CharacterSlotRuntimeState.capture(player);
		snapshot.bleachInventory = BleachInventoryStorage.loadOrCreate(player).toNbt(player.registryAccess());
		snapshot.vanillaInventory = encodeVanillaInventory(player);
		snapshot.selectedHotbarSlot = clampHotbarSlot(player.getInventory().getSelectedSlot());
		snapshot.respawnConfig = encodeRespawnConfig(player);
		var owner = Souls.activeCharacterId(player);
		// An owner is recorded only when there is a respawn config to own and the player has an
		// active character id.
		snapshot.respawnOwner = snapshot.respawnConfig.isEmpty() || owner == null ? "" : owner.toString();
		snapshot.dimension = player.level().dimension().identifier().toString();
		snapshot.x = player.getX();
		snapshot.y = player.getY();
		snapshot.z = player.getZ();
		snapshot.yRot = player.getYRot();
		snapshot.xRot = player.getXRot();
		return snapshot;
	}

	/**
	 * Same blank state as blankLiveState, but with the creation reroll allowances, and it starts
	 * at TUTORIAL_CHOICE rather than NAME.
	 */
	public static CharacterSlotSnapshot fresh(ServerPlayer player) {
		var snapshot = blankState(player, true);
		snapshot.creationStage = CreationStage.TUTORIAL_CHOICE;
		return snapshot;
	}

	/**
	 * Blank state with no reroll allowances, left at stage NAME.
	 */
	public static CharacterSlotSnapshot blankLiveState(ServerPlayer player) {
		return blankState(player, false);
	}

	/**
	 * Builds default attachments serialized with the player's registry access. The vanilla
	 * inventory list stays empty and the respawn config stays empty, so decode later gives
	 * all-empty slots and a null respawn point. currentHealth stays null, so apply restores full
	 * health. Name and race stay empty, and the position and rotation are taken from where the
	 * player stands now.
	 */
	private static CharacterSlotSnapshot blankState(ServerPlayer player, boolean grantCreationEntitlements) {
		if (player == null)
			throw new IllegalArgumentException("player");
		var snapshot = new CharacterSlotSnapshot();
		snapshot.occupied = true;
		snapshot.creationStage = CreationStage.NAME;
		var freshPlayer = new BleachcraftModVariables.PlayerVariables();
		// With entitlements, both PlayerVariables and AppearanceVariables get 45 rerolls; without
		// them, both get 0.
		freshPlayer.CharacterCreationRerolls = grantCreationEntitlements ? 45D : 0D;
		snapshot.playerVariables = CharacterSlotAttachmentSerialization.write(freshPlayer,
				new BleachcraftModVariables.PlayerVariables.Serializer(), player.registryAccess());
		var freshAppearance = new AppearanceVariables();
		// Matches the field default of -1 for the secondary hair type.
		freshAppearance.HairType2 = -1;
		freshAppearance.CharacterCreationRerolls = grantCreationEntitlements ? 45D : 0D;
		snapshot.beastEvolution = CharacterSlotAttachmentSerialization.write(new BeastEvolutionProgress(),
				new BeastEvolutionProgress.Serializer(), player.registryAccess());
		snapshot.menosEvolution = CharacterSlotAttachmentSerialization.write(new MenosEvolutionProgress(),
				new MenosEvolutionProgress.Serializer(), player.registryAccess());
		snapshot.adjuchasEvolution = CharacterSlotAttachmentSerialization.write(new AdjuchasEvolutionProgress(),
				new AdjuchasEvolutionProgress.Serializer(), player.registryAccess());
		snapshot.vastoEvolution = CharacterSlotAttachmentSerialization.write(new VastoEvolutionProgress(),
				new VastoEvolutionProgress.Serializer(), player.registryAccess());
		snapshot.appearanceVariables = CharacterSlotAttachmentSerialization.write(freshAppearance,
				new AppearanceVariables.Serializer(), player.registryAccess());
		var freshInventory = new BleachInventoryData();
		// The virtual reroll items are granted only when entitlements are granted: 45 character
		// rerolls and 20 zanpakuto rerolls.
		if (grantCreationEntitlements) {
			freshInventory.getVirtualItems().put("item:character_customization_reroll", 45);
			freshInventory.getVirtualItems().put("item:zanpakuto_customization_reroll", 20);
		}
		snapshot.bleachInventory = freshInventory.toNbt(player.registryAccess());
		snapshot.selectedHotbarSlot = 0;
		snapshot.respawnConfig = new CompoundTag();
		snapshot.dimension = player.level().dimension().identifier().toString();
		snapshot.x = player.getX();
		snapshot.y = player.getY();
		snapshot.z = player.getZ();
		snapshot.yRot = player.getYRot();
		snapshot.xRot = player.getXRot();
		return snapshot;
	}

	/**
	 * Stores the validated value returned by CharacterNameRules rather than the raw input, and
	 * always moves the stage to RACE whatever the stage was before. An invalid name throws
	 * IllegalArgumentException carrying the validation error, and nothing is changed.
	 */
	public CharacterSlotSnapshot withName(String name) {
		requireSupportedFormat();
		var validation = CharacterNameRules.validate(name);
		if (!validation.isValid())
			throw new IllegalArgumentException(validation.getError());
		this.characterName = validation.getValue();
		this.creationStage = CreationStage.RACE;
		// Mirrors the name into the serialized player variables, so that tag agrees with the
		// field.
		this.playerVariables.putString("CharacterName", characterName);
		return this;
	}

	/**
	 * normalizeRace turns an input such as " HOLLOW " into "Hollow"; any other text becomes "" and
	 * is rejected. On success the stage moves to CUSTOMIZATION.
	 */
	public CharacterSlotSnapshot withRace(String selectedRace) {
		requireSupportedFormat();
		var normalized = normalizeRace(selectedRace);
		if (!isEnabledRace(normalized))
			throw new IllegalArgumentException("That race is unavailable.");
		this.race = normalized;
		this.creationStage = CreationStage.CUSTOMIZATION;
		this.playerVariables.putString("Race", race);
		return this;
	}

	/**
	 * Validates nothing; decode checks the name and race of a COMPLETE slot when it is loaded.
	 */
	public CharacterSlotSnapshot markComplete() {
		requireSupportedFormat();
		this.creationStage = CreationStage.COMPLETE;
		return this;
	}

	public boolean occupied() {
		return occupied;
	}

	public boolean hasUnsupportedFormat() {
		return unsupportedData != null;
	}

	private void requireSupportedFormat() {
		if (hasUnsupportedFormat())
			throw new IllegalStateException("The saved character uses an unsupported format and has been preserved.");
	}

	public CreationStage creationStage() {
		return creationStage;
	}

	public String characterName() {
		return characterName;
	}

	public String race() {
		return race;
	}

	/**
	 * Checks run before any attachment is read: the slot must be supported and occupied and the
	 * player non-null, a COMPLETE slot must hold a valid name, and a slot at CUSTOMIZATION or
	 * later must hold a loadable race. The dimension must parse and be loaded on this server.
	 * Every failure throws IllegalStateException.
	 */
	public LoadedCharacter decode(ServerPlayer player) {
		requireSupportedFormat();
		if (!occupied || player == null)
			throw new IllegalStateException("Slot is empty.");
		if (creationStage == CreationStage.COMPLETE && !CharacterNameRules.validate(characterName).isValid())
			throw new IllegalStateException("The saved character name is invalid.");
		// Relies on the declaration order of CreationStage, so only CUSTOMIZATION and COMPLETE
		// require a race.
		if (creationStage.ordinal() >= CreationStage.CUSTOMIZATION.ordinal() && !isLoadableRace(race))
			throw new IllegalStateException("The saved race is unavailable.");
		var decodedPlayer = CharacterSlotAttachmentSerialization.read(player, playerVariables.copy(),
				new BleachcraftModVariables.PlayerVariables.Serializer());
		var decodedAppearance = CharacterSlotAttachmentSerialization.read(player, appearanceVariables.copy(),
				new AppearanceVariables.Serializer());
		var decodedBeast = CharacterSlotAttachmentSerialization.read(player, beastEvolution.copy(),
				new BeastEvolutionProgress.Serializer());
		var decodedMenos = CharacterSlotAttachmentSerialization.read(player, menosEvolution.copy(),
				new MenosEvolutionProgress.Serializer());
		var decodedAdjuchas = CharacterSlotAttachmentSerialization.read(player, adjuchasEvolution.copy(),
				new AdjuchasEvolutionProgress.Serializer());
		// With a stored tag it is decoded. Without one, a Hollow whose rank contains "vasto" gets
		// null, so apply leaves the player's current Vasto attachment alone; any other character
		// gets fresh progress.
		var decodedVasto = vastoEvolution != null ? CharacterSlotAttachmentSerialization.read(player,
				vastoEvolution.copy(), new VastoEvolutionProgress.Serializer())
				: keepsLegacyVasto(race, playerVariables) ? null : new VastoEvolutionProgress();
		var decodedBleachInventory = BleachInventoryData.fromNbt(bleachInventory.copy(), player.registryAccess());
		var decodedVanillaInventory = decodeVanillaInventory(player, vanillaInventory);
		// The snapshot's own name always wins over the decoded one; a blank race keeps whatever
		// Race the player variables decoded to.
		decodedPlayer.CharacterName = characterName;
		if (!race.isBlank())
			decodedPlayer.Race = race;
		// A malformed id gives null here rather than throwing.
		var dimensionId = Identifier.tryParse(dimension);
		if (dimensionId == null)
			throw new IllegalStateException("The saved dimension is invalid.");
		var dimensionKey = ResourceKey.create(Registries.DIMENSION, dimensionId);
		// Null when no level for that dimension is loaded on the server.
		var targetLevel = player.level().getServer().getLevel(dimensionKey);
		if (targetLevel == null)
			throw new IllegalStateException("The saved dimension is unavailable.");
		// An empty config decodes to null, which apply passes on as "no respawn point".
		var decodedRespawn = decodeRespawnConfig(player, respawnConfig);
		return new LoadedCharacter(decodedPlayer, decodedAppearance, decodedBeast, decodedMenos, decodedAdjuchas,
				decodedVasto, decodedBleachInventory, decodedVanillaInventory, characterRuntimeState.copy(),
				selectedHotbarSlot, decodedRespawn, targetLevel, x, y, z, yRot, xRot, currentHealth);
	}

	/**
	 * An unsupported-format snapshot is occupied but keeps its default fields, so it is summarized
	 * as an unfinished slot with an empty name and no preview weapon. The final flag is true only
	 * at the TUTORIAL stage.
	 */
	public CharacterFlowSnapshotPayload.SlotSummary summary(int slotIndex) {
		if (!occupied)
			return CharacterFlowSnapshotPayload.SlotSummary.empty(slotIndex);
		return new CharacterFlowSnapshotPayload.SlotSummary(slotIndex, true,
				creationStage == CreationStage.COMPLETE, characterName, race, rank, clan, level, currentElement,
				gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb, eyeHeight, mouthType, markingType,
				markingSize, skinRgb, previewWeapon(),
				appearanceVariables == null ? "" : appearanceVariables.getStringOr("GearType", ""),
				playerVariables == null ? "" : playerVariables.getStringOr("GearDamageStages", ""), reiatsuRgb(),
				appearanceVariables == null ? null : appearanceVariables,
				appearanceVariables != null && appearanceVariables.getBooleanOr("ChestHidden", false),
				creationStage == CreationStage.TUTORIAL,
				appearanceVariables == null ? "" : appearanceVariables.getStringOr("HollowFormType", ""));
	}

	/**
	 * Prefers the primary colour of the stored reiatsu visual profile. Without one, it builds a
	 * colour from the legacy ReiatsuR/G/B doubles, and a result of 0 (all channels zero or
	 * missing) falls back to ReiatsuColor.DEFAULT.
	 */
	private int reiatsuRgb() {
		if (appearanceVariables == null)
			return ReiatsuColor.DEFAULT.rgb();
		return ReiatsuVisualProfileStorage.fromTag(appearanceVariables).map(value -> value.primaryColor().rgb())
				.orElseGet(() -> {
					var legacy = ReiatsuColor.fromLegacyChannels(appearanceVariables.getDoubleOr("ReiatsuR", 0.0),
							appearanceVariables.getDoubleOr("ReiatsuG", 0.0),
							appearanceVariables.getDoubleOr("ReiatsuB", 0.0)).rgb();
					return legacy == 0 ? ReiatsuColor.DEFAULT.rgb() : legacy;
				});
	}

	/**
	 * Only Quincy slots get a preview weapon. An item in the bleach inventory's weapon_slot comes
	 * first. Otherwise the vanilla entry whose Slot equals the selected hotbar slot is used; for
	 * example, with selectedHotbarSlot 2, the entry saved with Slot 2 supplies the id. Every id
	 * goes through sanitizePreviewWeapon.
	 */
	private String previewWeapon() {
		if (hasUnsupportedFormat() || !"Quincy".equalsIgnoreCase(race))
			return "";
		var equipped = bleachInventory.getCompoundOrEmpty("weapon_slot");
		if (!equipped.isEmpty())
			return CharacterFlowSnapshotPayload.SlotSummary
					.sanitizePreviewWeapon(equipped.getStringOr("id", ""));
		for (var index = 0; index < vanillaInventory.size(); index++) {
			var entry = vanillaInventory.getCompoundOrEmpty(index);
			if (entry.getIntOr("Slot", -1) == selectedHotbarSlot)
				return CharacterFlowSnapshotPayload.SlotSummary
						.sanitizePreviewWeapon(entry.getCompoundOrEmpty("Stack").getStringOr("id", ""));
		}
		return "";
	}

	/**
	 * Every nested tag is copied so the returned tag shares no structure with this snapshot.
	 * CurrentHealth and VastoEvolution are left out when null, which keeps "absent" distinct from
	 * "empty" across a save and load.
	 */
	public CompoundTag toTag() {
		if (hasUnsupportedFormat())
			return unsupportedData.copy();
		var tag = new CompoundTag();
		tag.putInt("FormatVersion", FORMAT_VERSION);
		tag.putBoolean("Occupied", occupied);
		if (currentHealth != null)
			tag.putFloat("CurrentHealth", currentHealth);
		tag.putString("CreationStage", creationStage.name());
		tag.putString("CharacterName", characterName);
		tag.putString("Race", race);
		tag.putString("Rank", rank);
		tag.putString("Clan", clan);
		tag.putInt("Level", level);
		tag.putString("CurrentElement", currentElement);
		tag.putString("Gender", gender);
		tag.putInt("HairType", hairType);
		tag.putInt("HairType2", hairType2);
		tag.putInt("HairRgb", hairRgb);
		tag.putInt("Hair2Rgb", hair2Rgb);
		tag.putInt("EyeType", eyeType);
		tag.putInt("EyeRgb", eyeRgb);
		tag.putFloat("EyeHeight", eyeHeight);
		tag.putInt("MouthType", mouthType);
		tag.putInt("MarkingType", markingType);
		tag.putFloat("MarkingSize", markingSize);
		tag.putInt("SkinRgb", skinRgb);
		tag.put("PlayerVariables", playerVariables.copy());
		tag.put("AppearanceVariables", appearanceVariables.copy());
		tag.put("BeastEvolution", beastEvolution.copy());
		tag.put("MenosEvolution", menosEvolution.copy());
		tag.put("AdjuchasEvolution", adjuchasEvolution.copy());
		if (vastoEvolution != null)
			tag.put("VastoEvolution", vastoEvolution.copy());
		tag.put("CharacterRuntimeState", characterRuntimeState.copy());
		tag.put("BleachInventory", bleachInventory.copy());
		tag.put("VanillaInventory", vanillaInventory.copy());
		tag.putInt("SelectedHotbarSlot", selectedHotbarSlot);
		tag.put("RespawnConfig", respawnConfig.copy());
		tag.putString("RespawnOwner", respawnOwner);
		tag.putString("Dimension", dimension);
		tag.putDouble("X", x);
		tag.putDouble("Y", y);
		tag.putDouble("Z", z);
		tag.putFloat("YRot", yRot);
		tag.putFloat("XRot", xRot);
		return tag;
	}

	/**
	 * A null or empty tag gives an unoccupied default snapshot. Every other field is sanitized on
	 * read: strings are trimmed and cut to fixed lengths, colours are masked to 24 bits (for
	 * example 0xFF123456 becomes 0x123456), appearance values pass through the catalog
	 * normalizers, and the hotbar slot is clamped to 0..8.
	 */
	public static CharacterSlotSnapshot fromTag(CompoundTag tag) {
		var snapshot = new CharacterSlotSnapshot();
		if (tag == null || tag.isEmpty())
			return snapshot;
		// Any version mismatch keeps the whole tag as opaque data and marks the slot occupied, so
		// it is neither overwritten nor shown as free.
		if (tag.getIntOr("FormatVersion", 0) != FORMAT_VERSION) {
			snapshot.unsupportedData = tag.copy();
			snapshot.occupied = true;
			return snapshot;
		}
		var savedHealth = tag.getFloatOr("CurrentHealth", Float.NaN);
		// NaN, infinite or negative values (for example -1) become null, which later restores full
		// health.
		snapshot.currentHealth = Float.isFinite(savedHealth) && savedHealth >= 0F ? savedHealth : null;
		snapshot.occupied = tag.getBooleanOr("Occupied", false);
		// An unknown or missing stage name reads as NAME.
		snapshot.creationStage = CreationStage.parse(tag.getStringOr("CreationStage", "NAME"));
		snapshot.characterName = bounded(tag.getStringOr("CharacterName", ""), 10);
		snapshot.race = bounded(tag.getStringOr("Race", ""), 16);
		snapshot.rank = bounded(tag.getStringOr("Rank", ""), 32);
		snapshot.clan = bounded(tag.getStringOr("Clan", "None"), 32);
		// The level is clamped after race is read, because the floor depends on it: a Hollow saved
		// at -3 loads as 1, while a Shinigami at 0 stays at 0.
		snapshot.level = normalizedLevel(snapshot.race, tag.getIntOr("Level", 1));
		snapshot.currentElement = bounded(tag.getStringOr("CurrentElement", ""), 32);
		snapshot.gender = "Female".equalsIgnoreCase(tag.getStringOr("Gender", "Male")) ? "Female" : "Male";
		snapshot.hairType = HumanoidAppearanceCatalog.normalizeHairType(tag.getIntOr("HairType", 0));
		snapshot.hairType2 = HumanoidAppearanceCatalog.normalizeSecondaryHairType(tag.getIntOr("HairType2", -1));
		snapshot.hairRgb = tag.getIntOr("HairRgb", 0) & 0xFFFFFF;
		snapshot.hair2Rgb = tag.getIntOr("Hair2Rgb", 0) & 0xFFFFFF;
		snapshot.eyeType = HumanoidAppearanceCatalog.normalizeEyeType(tag.getIntOr("EyeType", 0));
		snapshot.eyeRgb = tag.getIntOr("EyeRgb", 0) & 0xFFFFFF;
		snapshot.eyeHeight = (float) HumanoidAppearanceCatalog
				.normalizeEyeHeight(tag.getFloatOr("EyeHeight", 1F));
		snapshot.mouthType = HumanoidAppearanceCatalog.normalizeMouthType(tag.getIntOr("MouthType", 3));
		var savedAppearance = tag.getCompoundOrEmpty("AppearanceVariables");
		// Without a top-level MarkingType, the value falls back to the appearance tag's Markings
		// double, cut to int by a cast (2.7 gives 2). A non-finite value gives -1.
		var savedMarkingType = savedAppearance.getDoubleOr("Markings", -1D);
		snapshot.markingType = HumanoidAppearanceCatalog
				.normalizeMarkingType(tag.contains("MarkingType") ? tag.getIntOr("MarkingType", -1)
						: (Double.isFinite(savedMarkingType) ? (int) savedMarkingType : -1));
		// The marking size falls back to the appearance tag in the same way when the top-level key
		// is missing.
		snapshot.markingSize = (float) HumanoidAppearanceCatalog
				.normalizeMarkingSize(tag.contains("MarkingSize") ? tag.getFloatOr("MarkingSize", 1F)
						: savedAppearance.getDoubleOr("MarkingSize", 1D));
		snapshot.skinRgb = tag.getIntOr("SkinRgb", 0) & 0xFFFFFF;
		snapshot.playerVariables = tag.getCompoundOrEmpty("PlayerVariables").copy();
		snapshot.appearanceVariables = savedAppearance.copy();
		snapshot.beastEvolution = tag.getCompoundOrEmpty("BeastEvolution").copy();
		snapshot.menosEvolution = tag.getCompoundOrEmpty("MenosEvolution").copy();
		snapshot.adjuchasEvolution = tag.getCompoundOrEmpty("AdjuchasEvolution").copy();
		// An absent key stays null, keeping the legacy Vasto handling in decode and toTag.
		snapshot.vastoEvolution = tag.contains("VastoEvolution")
				? tag.getCompoundOrEmpty("VastoEvolution").copy()
				: null;
		// Only the runtime state that CharacterSlotRuntimeState.filteredCopy returns is kept.
		snapshot.characterRuntimeState = CharacterSlotRuntimeState
				.filteredCopy(tag.getCompoundOrEmpty("CharacterRuntimeState"));
		snapshot.bleachInventory = tag.getCompoundOrEmpty("BleachInventory").copy();
		snapshot.vanillaInventory = tag.getListOrEmpty("VanillaInventory").copy();
		snapshot.selectedHotbarSlot = clampHotbarSlot(tag.getIntOr("SelectedHotbarSlot", 0));
		snapshot.respawnConfig = tag.getCompoundOrEmpty("RespawnConfig").copy();
		snapshot.respawnOwner = tag.getStringOr("RespawnOwner", "");
		snapshot.dimension = bounded(tag.getStringOr("Dimension", "minecraft:overworld"), 128);
		snapshot.x = finite(tag.getDoubleOr("X", 0D));
		// A missing Y reads as 64, but a non-finite stored Y becomes 0 through finite.
		snapshot.y = finite(tag.getDoubleOr("Y", 64D));
		snapshot.z = finite(tag.getDoubleOr("Z", 0D));
		snapshot.yRot = finite(tag.getFloatOr("YRot", 0F));
		snapshot.xRot = finite(tag.getFloatOr("XRot", 0F));
		return snapshot;
	}

	/**
	 * Serializes the six live attachments with the player's registry access.
	 */
	private void captureAttachments(ServerPlayer player) {
		playerVariables = CharacterSlotAttachmentSerialization.write(BleachcraftModVariables.get(player),
				new BleachcraftModVariables.PlayerVariables.Serializer(), player.registryAccess());
		appearanceVariables = CharacterSlotAttachmentSerialization.write(AppearanceVariables.get(player),
				new AppearanceVariables.Serializer(), player.registryAccess());
		beastEvolution = CharacterSlotAttachmentSerialization.write(BeastEvolutionCapability.get(player),
				new BeastEvolutionProgress.Serializer(), player.registryAccess());
		menosEvolution = CharacterSlotAttachmentSerialization.write(MenosEvolutionCapability.get(player),
				new MenosEvolutionProgress.Serializer(), player.registryAccess());
		adjuchasEvolution = CharacterSlotAttachmentSerialization.write(AdjuchasEvolutionCapability.get(player),
				new AdjuchasEvolutionProgress.Serializer(), player.registryAccess());
		vastoEvolution = CharacterSlotAttachmentSerialization.write(VastoEvolutionCapability.get(player),
				new VastoEvolutionProgress.Serializer(), player.registryAccess());
	}

	/**
	 * Derives the preview fields from the live variables. Doubles are rounded to ints, and
	 * non-finite values become 0 before the catalog normalizers run.
	 */
	private void captureMetadata(ServerPlayer player) {
		var variables = BleachcraftModVariables.get(player);
		var appearance = AppearanceVariables.get(player);
		characterName = bounded(variables.CharacterName, 10);
		race = bounded(variables.Race, 16);
		rank = bounded(variables.Rank, 32);
		clan = bounded(variables.Clan, 32);
		level = normalizedLevel(race, finiteInt(variables.Level));
		currentElement = currentElement(variables);
		gender = "Female".equalsIgnoreCase(appearance.Gender) ? "Female" : "Male";
		hairType = HumanoidAppearanceCatalog.normalizeHairType(finiteInt(appearance.HairType));
		hairType2 = HumanoidAppearanceCatalog.normalizeSecondaryHairType(finiteInt(appearance.HairType2));
		hairRgb = rgb(appearance.HairR, appearance.HairG, appearance.HairB);
		hair2Rgb = rgb(appearance.Hair2R, appearance.Hair2G, appearance.Hair2B);
		eyeType = HumanoidAppearanceCatalog.normalizeEyeType(finiteInt(appearance.EyeType));
		eyeRgb = rgb(appearance.EyeR, appearance.EyeG, appearance.EyeB);
		eyeHeight = (float) HumanoidAppearanceCatalog.normalizeEyeHeight(appearance.EyeHeight);
		mouthType = HumanoidAppearanceCatalog.normalizeMouthType(finiteInt(appearance.MouthType));
		// Rounds Markings here, unlike the cast in fromTag; a non-finite value gives -1.
		markingType = HumanoidAppearanceCatalog.normalizeMarkingType(
				Double.isFinite(appearance.Markings) ? (int) Math.round(appearance.Markings) : -1);
		markingSize = (float) HumanoidAppearanceCatalog.normalizeMarkingSize(appearance.MarkingSize);
		skinRgb = rgb(appearance.SkinR, appearance.SkinG, appearance.SkinB);
	}

	/**
	 * Packs clamped channels into 0xRRGGBB; for example (255.4, 128, -5) becomes 255, 128 and 0,
	 * giving 0xFF8000.
	 */
	private static int rgb(double red, double green, double blue) {
		return channel(red) << 16 | channel(green) << 8 | channel(blue);
	}

	/**
	 * Rounds, then clamps to 0..255; NaN and infinities give 0.
	 */
	private static int channel(double value) {
		return Double.isFinite(value) ? Math.clamp((int) Math.round(value), 0, 255) : 0;
	}

	/**
	 * Rounds to the nearest int; NaN and infinities give 0.
	 */
	private static int finiteInt(double value) {
		return Double.isFinite(value) ? (int) Math.round(value) : 0;
	}

	/**
	 * Hotbar indices run from 0 to 8, so 12 becomes 8 and -1 becomes 0.
	 */
	private static int clampHotbarSlot(int slot) {
		return Math.max(0, Math.min(8, slot));
	}

	/**
	 * Chooses the field by a case-insensitive substring match on the trimmed race: arrancar or
	 * hollow reads CurrentResurreccion, shinigami reads CurrentShikai, and anything else gives "".
	 * One pair of surrounding double quotes is stripped, so a value "abc" written with quotes
	 * becomes abc, and the result is cut to 32 characters.
	 */
	private static String currentElement(BleachcraftModVariables.PlayerVariables variables) {
		var normalizedRace = variables.Race == null ? "" : variables.Race.trim().toLowerCase(Locale.ROOT);
		var raw = normalizedRace.contains("arrancar") || normalizedRace.contains("hollow")
				? variables.CurrentResurreccion
				: normalizedRace.contains("shinigami") ? variables.CurrentShikai : "";
		var value = raw == null ? "" : raw.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return bounded(value, 32);
	}

	/**
	 * Shinigami may sit at level 0; every other race is floored at 1.
	 */
	private static int normalizedLevel(String race, int value) {
		return Math.max("Shinigami".equalsIgnoreCase(race) ? 0 : 1, value);
	}

	/**
	 * A null input gives ""; otherwise the text is trimmed and then cut, so a 12-character name
	 * with a limit of 10 keeps its first 10 characters.
	 */
	private static String bounded(String raw, int maxLength) {
		var value = raw == null ? "" : raw.trim();
		return value.length() <= maxLength ? value : value.substring(0, maxLength);
	}

	private static double finite(double value) {
		return Double.isFinite(value) ? value : 0;
	}

	private static float finite(float value) {
		return Float.isFinite(value) ? value : 0;
	}

	/**
	 * Walks every slot of the inventory container and skips empty stacks. A stack that does not
	 * encode to a compound throws instead of being dropped, so capture fails rather than losing an
	 * item.
	 */
	private static ListTag encodeVanillaInventory(ServerPlayer player) {
		var encoded = new ListTag();
		var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		for (var slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			var stack = player.getInventory().getItem(slot);
			if (stack == null || stack.isEmpty())
				continue;
			var stackTag = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
			if (!(stackTag instanceof CompoundTag compound))
				throw new IllegalStateException("Failed to encode vanilla inventory slot " + slot);
			var entry = new CompoundTag();
			entry.putInt("Slot", slot);
			entry.put("Stack", compound);
			encoded.add(entry);
		}
		return encoded;
	}

	/**
	 * Starts from a list of ItemStack.EMPTY sized to the player's current container. An entry with
	 * a missing, out-of-range or repeated Slot, or a stack that does not parse, throws, so decode
	 * fails as a whole; parsed empty stacks leave their slot empty.
	 */
	private static List<ItemStack> decodeVanillaInventory(ServerPlayer player, ListTag encoded) {
		var size = player.getInventory().getContainerSize();
		var result = new ArrayList<ItemStack>(size);
		for (var index = 0; index < size; index++)
			result.add(ItemStack.EMPTY);
		var used = new HashSet<Integer>();
		var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		for (var cursor = 0; cursor < encoded.size(); cursor++) {
			var entry = encoded.getCompoundOrEmpty(cursor);
			var slot = entry.getIntOr("Slot", -1);
			if (slot < 0 || slot >= size || !used.add(slot))
				throw new IllegalStateException("Invalid vanilla inventory slot.");
			var stackTag = entry.getCompoundOrEmpty("Stack");
			var stack = ItemStack.OPTIONAL_CODEC.parse(ops, stackTag).result()
					.orElseThrow(() -> new IllegalStateException("Invalid vanilla inventory item."));
			if (!stack.isEmpty())
				result.set(slot, stack.copy());
		}
		return result;
	}

	/**
	 * Runs three passes over the slots, skipping null, unsupported and config-less ones. Pass one
	 * clears an owned config whose owner is not that slot's character id. Pass two marks an
	 * unowned config as shared when any other supported slot holds an equal config. Pass three
	 * clears shared unowned configs and gives the others the slot's id when one exists. For
	 * example, slots 0 and 1 holding the same unowned config both lose it.
	 */
	static boolean isolateRespawns(CharacterSlotsSavedData.PlayerSlots slots) {
		var changed = false;
		var n = slots.capacity();

		for (var i = 0; i < n; i++) {
			var slot = slots.slot(i);
			var id = slots.characterId(i);
			if (slot == null || slot.hasUnsupportedFormat() || slot.respawnConfig.isEmpty()
					|| slot.respawnOwner.isEmpty())
				continue;
			if (id == null || !slot.respawnOwner.equals(id.toString())) {
				slot.respawnConfig = new CompoundTag();
				slot.respawnOwner = "";
				changed = true;
			}
		}

		// Sharing is worked out for every slot before pass three changes anything, so clearing one
		// slot cannot make its twin look unshared.
		var shared = new boolean[n];
		for (var i = 0; i < n; i++) {
			var slot = slots.slot(i);
			if (slot == null || slot.hasUnsupportedFormat() || slot.respawnConfig.isEmpty()
					|| !slot.respawnOwner.isEmpty())
				continue;
			for (var j = 0; j < n; j++) {
				var other = slots.slot(j);
				if (j != i && other != null && !other.hasUnsupportedFormat()
						&& slot.respawnConfig.equals(other.respawnConfig)) {
					shared[i] = true;
				}
			}
		}

		for (var i = 0; i < n; i++) {
			var slot = slots.slot(i);
			var id = slots.characterId(i);
			if (slot == null || slot.hasUnsupportedFormat() || slot.respawnConfig.isEmpty()
					|| !slot.respawnOwner.isEmpty())
				continue;
			if (shared[i])
				slot.respawnConfig = new CompoundTag();
			else if (id != null)
				slot.respawnOwner = id.toString();
			// Set for every unowned config visited, including one left unchanged because its slot
			// has no character id.
			changed = true;
		}

		return changed;
	}

	/**
	 * Reads Rank from the serialized player variables rather than the rank field, matching "vasto"
	 * in any case and only when the race is Hollow.
	 */
	static boolean keepsLegacyVasto(String race, CompoundTag playerVariables) {
		var rank = playerVariables == null ? "" : playerVariables.getStringOr("Rank", "");
		return "Hollow".equalsIgnoreCase(race) && rank.toLowerCase(Locale.ROOT).contains("vasto");
	}

	boolean hasVastoEvolution() {
		return vastoEvolution != null;
	}

	/**
	 * Returns a copy, so callers cannot change the stored config.
	 */
	CompoundTag respawnConfigTag() {
		return respawnConfig.copy();
	}

	String respawnOwner() {
		return respawnOwner;
	}

	/**
	 * A player without a respawn config stores an empty tag, which capture then records with an
	 * empty owner. An encode result that is not a compound throws.
	 */
	private static CompoundTag encodeRespawnConfig(ServerPlayer player) {
		var config = player.getRespawnConfig();
		if (config == null)
			return new CompoundTag();
		var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		var encoded = ServerPlayer.RespawnConfig.CODEC.encodeStart(ops, config).result().orElse(null);
		if (encoded instanceof CompoundTag compound)
			return compound.copy();
		throw new IllegalStateException("Failed to encode respawn configuration.");
	}

	/**
	 * An empty or null tag gives null; a tag that does not parse throws.
	 */
	private static ServerPlayer.RespawnConfig decodeRespawnConfig(ServerPlayer player, CompoundTag encoded) {
		if (encoded == null || encoded.isEmpty())
			return null;
		var ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		return ServerPlayer.RespawnConfig.CODEC.parse(ops, encoded).result()
				.orElseThrow(() -> new IllegalStateException("Invalid respawn configuration."));
	}

	/**
	 * The decoded and validated form of a slot, with the target level already resolved; apply
	 * writes it onto a player.
	 */
	public record LoadedCharacter(BleachcraftModVariables.PlayerVariables playerVariables,
			AppearanceVariables appearanceVariables, BeastEvolutionProgress beastEvolution,
			MenosEvolutionProgress menosEvolution, AdjuchasEvolutionProgress adjuchasEvolution,
			VastoEvolutionProgress vastoEvolution, BleachInventoryData bleachInventory,
			List<ItemStack> vanillaInventory, CompoundTag characterRuntimeState, int selectedHotbarSlot,
			ServerPlayer.RespawnConfig respawnConfig, ServerLevel targetLevel, double x, double y, double z,
			float yRot, float xRot, Float currentHealth) {
		/**
		 * Installs the player variables first and refreshes race hunger, then the other
		 * attachments. It clears retired quest keys and restores runtime state, replaces the
		 * inventory, and reconciles, saves and syncs the bleach inventory. Health is set next,
		 * then the respawn point, and the player is moved last.
		 */
		public void apply(ServerPlayer player) {
			if (player == null)
				throw new IllegalArgumentException("player");
			player.setData(BleachAttachments.PLAYER_VARIABLES, playerVariables.copy());
			RaceHungerService.refresh(player);
			player.setData(BleachAttachments.APPEARANCE_VARIABLES, appearanceVariables.copy());
			player.setData(BleachAttachments.BEAST_EVOLUTION, beastEvolution.copy());
			player.setData(BleachAttachments.MENOS_EVOLUTION, menosEvolution.copy());
			player.setData(BleachAttachments.ADJUCHAS_EVOLUTION, adjuchasEvolution.copy());
			if (vastoEvolution != null)
				player.setData(BleachAttachments.VASTO_EVOLUTION, vastoEvolution.copy());
			clearRetiredQuestEncounterState(player);
			CharacterSlotRuntimeState.restore(player, characterRuntimeState);
			// Clearing first leaves any slot beyond the decoded list empty.
			player.getInventory().clearContent();
			// Bounded by both sizes, in case the container size differs from the decoded list.
			var limit = Math.min(player.getInventory().getContainerSize(), vanillaInventory.size());
			for (var slot = 0; slot < limit; slot++)
				player.getInventory().setItem(slot, vanillaInventory.get(slot).copy());
			player.getInventory().setSelectedSlot(clampHotbarSlot(selectedHotbarSlot));
			player.getInventory().setChanged();
			BleachInventoryService.reconcileWardrobeData(bleachInventory);
			BleachInventoryStorage.save(player, bleachInventory);
			BleachInventoryService.syncWardrobeAppearance(player, bleachInventory);
			ReiHealthHandler.applyHpFromRei(player, false);
			// The saved health is clamped against getMaxHealth as it reads after applyHpFromRei
			// has run.
			player.setHealth(restoredHealth(currentHealth, player.getMaxHealth()));
			player.setRespawnPosition(respawnConfig, false);
			var feetX = x;
			var feetY = y;
			var feetZ = z;
			// When RespawnGuard rejects the saved point, a surface is searched at the saved x and
			// z, starting one block above the level's minimum Y. Failing that, the server respawn
			// position is used, centred on its block and lifted to at least minimum Y plus 1; for
			// example, spawn (10, -70, -4) with a minimum Y of -64 gives (10.5, -63, -3.5).
			if (!RespawnGuard.inWorld(targetLevel, new Vec3(x, y, z))) {
				var safe = SafeArrivalResolver.findSurface(targetLevel, player,
						BlockPos.containing(x, targetLevel.getMinY() + 1, z)).map(SafeArrival::feet)
						.orElse(null);
				if (safe == null) {
					var spawn = targetLevel.getServer().getRespawnData().pos();
					safe = new Vec3(spawn.getX() + 0.5D,
							Math.max(spawn.getY(), targetLevel.getMinY() + 1), spawn.getZ() + 0.5D);
				}
				feetX = safe.x;
				feetY = safe.y;
				feetZ = safe.z;
			}
			// Teleports with no relative flags, so every coordinate and rotation is absolute; a
			// failed teleport throws.
			if (!player.teleportTo(targetLevel, feetX, feetY, feetZ, Set.of(), yRot, xRot, false))
				throw new IllegalStateException("The saved character location could not be restored.");
			// Pushes the replaced inventory to the client, and also the open container menu when
			// it differs from the inventory menu.
			player.inventoryMenu.broadcastChanges();
			if (player.containerMenu != player.inventoryMenu)
				player.containerMenu.broadcastChanges();
		}
	}

	/**
	 * Iterates over a copy of the key set so that removing keys does not disturb the iteration.
	 */
	static void clearRetiredQuestEncounterState(ServerPlayer player) {
		var persistent = player.getPersistentData();
		for (var key : new ArrayList<>(persistent.keySet()))
			if (isRetiredQuestEncounterKey(key))
				persistent.remove(key);
	}

	/**
	 * Matches any of the retired prefixes or the one exact generation key; null never matches.
	 */
	static boolean isRetiredQuestEncounterKey(String key) {
		if (key == null)
			return false;
		for (var prefix : RETIRED_QUEST_ENCOUNTER_PREFIXES)
			if (key.startsWith(prefix))
				return true;
		return "bc_character_encounter_generation".equals(key);
	}
	private static final String[] RETIRED_QUEST_ENCOUNTER_PREFIXES = {"bc_story_wave_active_",
		"bc_story_next_spawn_", "bc_story_wave_index_", "bc_story_ambush_active_",
		"bc_story_ambush_start_", "bc_story_ambush_last_"};

	/**
	 * The maximum is maxHealth when it is finite and positive, otherwise 1. A valid saved value is
	 * capped at that maximum: saved 30 with a maximum of 20 gives 20, saved 0 gives 0, and null or
	 * NaN gives 20.
	 */
	static float restoredHealth(Float savedHealth, float maxHealth) {
		var maximum = Float.isFinite(maxHealth) && maxHealth > 0F ? maxHealth : 1F;
		return savedHealth != null && Float.isFinite(savedHealth) && savedHealth >= 0F
				? Math.min(savedHealth, maximum)
				: maximum;
	}

	/**
	 * decode compares ordinals, so the declaration order matters. Blank slots start at NAME, fresh
	 * ones at TUTORIAL_CHOICE, withName moves to RACE, withRace to CUSTOMIZATION, and markComplete
	 * to COMPLETE.
	 */
	public enum CreationStage {
		NAME, TUTORIAL_CHOICE, TUTORIAL, RACE, CUSTOMIZATION, COMPLETE;

		/**
		 * Trims and upper-cases before the lookup, so " race " gives RACE; null and unknown names
		 * give NAME.
		 */
		private static CreationStage parse(String raw) {
			try {
				return valueOf(raw == null ? "NAME" : raw.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return NAME;
			}
		}
	}

	/**
	 * Case-insensitive after trimming; returns only the three canonical spellings or "".
	 */
	private static String normalizeRace(String raw) {
		var value = raw == null ? "" : raw.trim();
		if ("shinigami".equalsIgnoreCase(value))
			return "Shinigami";
		if ("quincy".equalsIgnoreCase(value))
			return "Quincy";
		if ("hollow".equalsIgnoreCase(value))
			return "Hollow";
		return "";
	}

	/**
	 * True for exactly the inputs that normalizeRace maps to a name, so it agrees with isKnownRace
	 * for every input.
	 */
	public static boolean isEnabledRace(String raw) {
		var race = normalizeRace(raw);
		return "Shinigami".equals(race) || "Hollow".equals(race) || "Quincy".equals(race);
	}

	/**
	 * Lower-case names that isLoadableRace also accepts, so a saved slot with one of these races
	 * can still be decoded, although withRace would reject it.
	 */
	private static final java.util.Set<String> LATER_RACES = java.util.Set.of(
			"arrancar", "vizard", "human", "fullbringer", "fullbring");

	/**
	 * Accepts any race that withRace accepts, plus the names in LATER_RACES, matched after
	 * trimming and lower-casing.
	 */
	public static boolean isLoadableRace(String raw) {
		return isEnabledRace(raw) || raw != null && LATER_RACES.contains(raw.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * True when normalizeRace recognises the input as Shinigami, Quincy or Hollow.
	 */
	public static boolean isKnownRace(String raw) {
		return !normalizeRace(raw).isEmpty();
	}
}
