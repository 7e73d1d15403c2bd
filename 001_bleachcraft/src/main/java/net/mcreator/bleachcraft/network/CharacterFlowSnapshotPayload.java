/*
 * Carries the state of a multi-stage flow over character slots (session nonce, revision, stage,
 * active and pending-delete slot, a confirmation token, a status line and one summary per slot) as
 * a custom payload, and passes it to client code when received. The compact constructors clean
 * values as each record is built, so the buffer constructors, the sanitized() copies and direct
 * callers all get defaulted enums, trimmed length-capped text, 24-bit colours and a gap-free slot
 * list indexed by position. write and the buffer constructors must handle fields in exactly the
 * same order, and enums travel as ordinals. handle defers delivery to the context's work queue,
 * where applyOnClient finds the client receiver by reflection.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfileStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CharacterFlowSnapshotPayload(
        long sessionNonce,
        int revision,
        Stage stage,
        int activeSlot,
		boolean firstJoin,
		ReturnDestination returnDestination,
        int pendingDeleteSlot,
        long deleteConfirmationToken,
        String status,
        List<SlotSummary> slots
) implements CustomPacketPayload {
    /**
     * Number of slots produced when the snapshot is built with a null or empty list; a decoded
     * count of 0 therefore still yields three empty slots.
     */
    public static final int SLOT_COUNT = 3;
    /**
     * Upper bound shared by readSlots, which rejects larger encoded counts, and normalizeSlots,
     * which clamps to it, so a written list never exceeds what a reader accepts.
     */
    public static final int MAX_SLOT_COUNT = 24;
    /**
     * These caps are used both by sanitize when building and by readUtf/writeUtf on the wire;
     * lowering a read limit alone would make decoding of longer values fail.
     */
    private static final int MAX_STATUS_LENGTH = 160;
    private static final int MAX_NAME_LENGTH = 10;
    private static final int MAX_METADATA_LENGTH = 32;
    private static final int MAX_PREVIEW_WEAPON_LENGTH = 48;
    private static final int MAX_GEAR_LENGTH = 1024;
    /**
     * Reiatsu colour given to slots built through the shorter SlotSummary constructors that take
     * no colour.
     */
    private static final int DEFAULT_REIATSU_RGB = 0x00BFFF;
    public static final Type<CharacterFlowSnapshotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "character_flow_snapshot")
    );
    /**
     * Encodes with the instance write method and decodes with the buffer constructor, so both must
     * list fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CharacterFlowSnapshotPayload> STREAM_CODEC = CustomPacketPayload.codec(
            CharacterFlowSnapshotPayload::write,
            CharacterFlowSnapshotPayload::new
    );

    /**
     * Replaces a null stage or destination with the first constant, trims status and caps it at
     * 160 characters, and rebuilds slots so decoded and locally built snapshots follow the same
     * rules.
     */
    public CharacterFlowSnapshotPayload {
		stage = stage == null ? Stage.SLOT_SELECTOR : stage;
		returnDestination = returnDestination == null ? ReturnDestination.NONE : returnDestination;
        status = sanitize(status, MAX_STATUS_LENGTH);
        slots = normalizeSlots(slots);
    }

    /**
     * Out-of-range ordinals fall back through fromOrdinal instead of failing, while a bad slot
     * count throws in readSlots.
     */
    public CharacterFlowSnapshotPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readLong(),
                buffer.readVarInt(),
                Stage.fromOrdinal(buffer.readVarInt()),
                buffer.readVarInt(),
				buffer.readBoolean(),
				ReturnDestination.fromOrdinal(buffer.readVarInt()),
                buffer.readVarInt(),
                buffer.readLong(),
                buffer.readUtf(MAX_STATUS_LENGTH),
                readSlots(buffer)
        );
    }

    /**
     * Delivery goes through enqueueWork rather than running directly in the handler, so
     * applyOnClient executes as queued work on the receiving side's main thread.
     */
    public static void handle(CharacterFlowSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This field order is the wire format; the slot list is prefixed with its size, at most 24
     * after normalization.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(sessionNonce);
        buffer.writeVarInt(revision);
        buffer.writeVarInt(stage.ordinal());
        buffer.writeVarInt(activeSlot);
		buffer.writeBoolean(firstJoin);
		buffer.writeVarInt(returnDestination.ordinal());
        buffer.writeVarInt(pendingDeleteSlot);
        buffer.writeLong(deleteConfirmationToken);
        buffer.writeUtf(status, MAX_STATUS_LENGTH);
        buffer.writeVarInt(slots.size());
        for (SlotSummary slot : slots) {
            slot.write(buffer);
        }
    }

    /**
     * Rejects a negative or over-24 count before allocating, so a corrupt count cannot size the
     * list; each slot then decodes itself in turn.
     */
    private static List<SlotSummary> readSlots(RegistryFriendlyByteBuf buffer) {
        int encodedCount = buffer.readVarInt();
        if (encodedCount < 0 || encodedCount > MAX_SLOT_COUNT) {
            throw new IllegalArgumentException(
                    "Character-flow snapshot slot count out of range: " + encodedCount
            );
        }
        List<SlotSummary> result = new ArrayList<>(encodedCount);
        for (int index = 0; index < encodedCount; index++) {
            result.add(new SlotSummary(buffer));
        }
        return result;
    }

    /**
     * Size is the larger of the list length and the highest slotIndex plus one; entries land at
     * their own index, the first wins on duplicates, negative or out-of-range indices are dropped
     * and holes become empty(index). Example: entries with indices 0 and 4 give size max(2, 5) = 5
     * and the list [s0, empty1, empty2, empty3, s4]. Null entries count toward the list length but
     * are otherwise skipped.
     */
    private static List<SlotSummary> normalizeSlots(List<SlotSummary> source) {
        int size = SLOT_COUNT;
        if (source != null && !source.isEmpty()) {
            size = source.size();
            for (SlotSummary summary : source) {
                if (summary != null) {
                    size = Math.max(size, summary.slotIndex + 1);
                }
            }
        }
        // Size is already positive here, so only the upper bound bites: an index of 30 pushes size
        // to 31, which clamps back to 24 and drops that entry.
        size = Math.clamp(size, 0, MAX_SLOT_COUNT);

        SlotSummary[] normalized = new SlotSummary[size];
        if (source != null) {
            for (SlotSummary summary : source) {
                if (summary != null
                        && summary.slotIndex >= 0
                        && summary.slotIndex < size
                        && normalized[summary.slotIndex] == null) {
                    // sanitized() reruns the compact constructor on the stored copy.
                    normalized[summary.slotIndex] = summary.sanitized();
                }
            }
        }

        List<SlotSummary> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            result.add(normalized[index] == null ? SlotSummary.empty(index) : normalized[index]);
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Looks up the client receiver by class name at run time, so this class holds no compile-time
     * reference to it; the target must be a public static apply(CharacterFlowSnapshotPayload). A
     * missing class or method, or an exception thrown inside apply, is logged as a warning and the
     * snapshot is dropped.
     */
    private static void applyOnClient(CharacterFlowSnapshotPayload payload) {
        try {
            Class<?> client = Class.forName(
                    "net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient"
            );
            Method method = client.getMethod("apply", CharacterFlowSnapshotPayload.class);
            method.invoke(null, payload);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn(
                    "Failed to deliver character-flow snapshot to the client.", exception
            );
        }
    }

    /**
     * Null becomes an empty string and whitespace is trimmed before the cap, so "  abcdefghijkl "
     * with a cap of 10 gives "abcdefghij".
     */
    private static String sanitize(String raw, int maxLength) {
        String value = raw == null ? "" : raw.trim();
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Sent by ordinal, so inserting or reordering constants changes the meaning of values already
     * on the wire.
     */
    public enum Stage {
		SLOT_SELECTOR,
		NAME,
		RACE,
		CUSTOMIZATION,
		COMPLETE,
		TUTORIAL_CHOICE,
		TUTORIAL;

        /**
         * An ordinal outside 0..6 maps to SLOT_SELECTOR rather than throwing.
         */
        public static Stage fromOrdinal(int ordinal) {
            Stage[] values = values();
            return ordinal < 0 || ordinal >= values.length ? SLOT_SELECTOR : values[ordinal];
        }
    }

	public enum ReturnDestination {
		NONE,
		INVENTORY,
		PAUSE_MENU;

		/**
		 * Out-of-range ordinals map to NONE.
		 */
		public static ReturnDestination fromOrdinal(int ordinal) {
			ReturnDestination[] values = values();
			return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
		}
	}

    /**
     * Summary of one character slot. The shorter constructors chain down to the canonical one,
     * each filling the next missing trailing fields: hollowFormType "", then inTutorial false,
     * chestHidden false, then empty gear strings, DEFAULT_REIATSU_RGB and a null profile, then
     * previewWeapon "".
     */
    public record SlotSummary(
            int slotIndex,
            boolean occupied,
            boolean creationComplete,
            String characterName,
            String race,
            String rank,
            String clan,
            int level,
            String currentElement,
		String gender,
		int hairType,
		int hairType2,
		int hairRgb,
		int hair2Rgb,
		int eyeType,
		int eyeRgb,
		float eyeHeight,
		int mouthType,
		int markingType,
		float markingSize,
		int skinRgb,
        String previewWeapon,
		String gearType,
		String gearDamageStages,
		int reiatsuRgb,
		CompoundTag reiatsuProfile,
			boolean chestHidden,
			boolean inTutorial,
			String hollowFormType
    ) {

		public SlotSummary(
				int slotIndex,
				boolean occupied,
				boolean creationComplete,
				String characterName,
				String race,
				String rank,
				String clan,
				int level,
				String currentElement,
			String gender,
			int hairType,
			int hairType2,
			int hairRgb,
			int hair2Rgb,
			int eyeType,
			int eyeRgb,
			float eyeHeight,
			int mouthType,
			int markingType,
			float markingSize,
			int skinRgb,
			String previewWeapon,
			String gearType,
			String gearDamageStages,
			int reiatsuRgb,
			CompoundTag reiatsuProfile,
				boolean chestHidden,
				boolean inTutorial
		) {
				this(
						slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
						currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
					eyeHeight, mouthType, markingType, markingSize, skinRgb, previewWeapon, gearType,
					gearDamageStages, reiatsuRgb, reiatsuProfile, chestHidden, inTutorial, ""
				);
			}

		public SlotSummary(
				int slotIndex,
				boolean occupied,
				boolean creationComplete,
				String characterName,
				String race,
				String rank,
				String clan,
				int level,
				String currentElement,
			String gender,
			int hairType,
			int hairType2,
			int hairRgb,
			int hair2Rgb,
			int eyeType,
			int eyeRgb,
			float eyeHeight,
			int mouthType,
			int markingType,
			float markingSize,
			int skinRgb,
			String previewWeapon,
			String gearType,
			String gearDamageStages,
			int reiatsuRgb,
			CompoundTag reiatsuProfile,
			boolean chestHidden
		) {
			this(
					slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
					currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
				eyeHeight, mouthType, markingType, markingSize, skinRgb, previewWeapon, gearType,
					gearDamageStages, reiatsuRgb, reiatsuProfile, chestHidden, false
			);
		}

			public SlotSummary(
					int slotIndex,
					boolean occupied,
					boolean creationComplete,
					String characterName,
					String race,
					String rank,
					String clan,
					int level,
					String currentElement,
				String gender,
				int hairType,
				int hairType2,
				int hairRgb,
				int hair2Rgb,
				int eyeType,
				int eyeRgb,
				float eyeHeight,
				int mouthType,
				int markingType,
				float markingSize,
				int skinRgb,
				String previewWeapon,
				String gearType,
				String gearDamageStages,
				int reiatsuRgb,
				CompoundTag reiatsuProfile
		) {
			this(
					slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
					currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
				eyeHeight, mouthType, markingType, markingSize, skinRgb, previewWeapon, gearType,
				gearDamageStages, reiatsuRgb, reiatsuProfile, false
			);
		}

		public SlotSummary(
				int slotIndex,
				boolean occupied,
				boolean creationComplete,
				String characterName,
				String race,
				String rank,
				String clan,
				int level,
				String currentElement,
			String gender,
			int hairType,
			int hairType2,
			int hairRgb,
			int hair2Rgb,
			int eyeType,
			int eyeRgb,
			float eyeHeight,
			int mouthType,
			int markingType,
			float markingSize,
			int skinRgb,
			String previewWeapon
		) {
			this(
					slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
					currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
				eyeHeight, mouthType, markingType, markingSize, skinRgb, previewWeapon, "", "",
				DEFAULT_REIATSU_RGB, null
		);
	}

		public SlotSummary(
				int slotIndex,
				boolean occupied,
				boolean creationComplete,
				String characterName,
				String race,
				String rank,
				String clan,
				int level,
				String currentElement,
			String gender,
			int hairType,
			int hairType2,
			int hairRgb,
			int hair2Rgb,
			int eyeType,
			int eyeRgb,
			float eyeHeight,
			int mouthType,
			int markingType,
			float markingSize,
			int skinRgb
		) {
			this(
					slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
				currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
				eyeHeight, mouthType, markingType, markingSize, skinRgb, ""
			);
		}

        /**
         * Race is cleaned before the Quincy check so that the trimmed value is compared, and
         * gender is normalised before the chestHidden check for the same reason. Content fields
         * (preview weapon, gear strings, reiatsu profile, hollow form type, chest and tutorial
         * flags) are blanked or false unless occupied; level is raised to at least 1.
         */
        public SlotSummary {
            characterName = sanitize(characterName, MAX_NAME_LENGTH);
            race = sanitize(race, MAX_METADATA_LENGTH);
            // A preview weapon survives only on an occupied slot whose race equals Quincy ignoring
            // case, and only if it is one of the listed ids.
            previewWeapon = occupied && "Quincy".equalsIgnoreCase(race)
                    ? sanitizePreviewWeapon(previewWeapon)
                    : "";
            gearType = occupied ? sanitize(gearType, MAX_GEAR_LENGTH) : "";
            gearDamageStages = occupied ? sanitize(gearDamageStages, MAX_GEAR_LENGTH) : "";
            // Masking keeps the low 24 bits, e.g. 0xFF123456 becomes 0x123456; for the colours
            // sent with writeVarInt this also keeps the value non-negative, so it encodes in at
            // most four bytes.
            reiatsuRgb = reiatsuRgb & 0xFFFFFF;
            // The tag is parsed and re-serialised through ReiatsuVisualProfileStorage, so only
            // what that storage reads survives; a tag for which fromTag yields no profile, a null
            // tag or an unoccupied slot gives an empty CompoundTag.
            reiatsuProfile = occupied && reiatsuProfile != null
                    ? ReiatsuVisualProfileStorage.fromTag(reiatsuProfile)
                    .map(ReiatsuVisualProfileStorage::toTag)
                    .orElseGet(CompoundTag::new)
                    : new CompoundTag();
            rank = sanitize(rank, MAX_METADATA_LENGTH);
            clan = sanitize(clan, MAX_METADATA_LENGTH);
            currentElement = sanitize(currentElement, MAX_METADATA_LENGTH);
			gender = HumanoidAppearanceCatalog.normalizeGender(gender);
            level = Math.max(1, level);
			hairType = HumanoidAppearanceCatalog.normalizeHairType(hairType);
			hairType2 = HumanoidAppearanceCatalog.normalizeSecondaryHairType(hairType2);
			eyeType = HumanoidAppearanceCatalog.normalizeEyeType(eyeType);
			eyeHeight = (float) HumanoidAppearanceCatalog.normalizeEyeHeight(eyeHeight);
			mouthType = HumanoidAppearanceCatalog.normalizeMouthType(mouthType);
			markingType = HumanoidAppearanceCatalog.normalizeMarkingType(markingType);
			markingSize = (float) HumanoidAppearanceCatalog.normalizeMarkingSize(markingSize);
			hairRgb = hairRgb & 0xFFFFFF;
			hair2Rgb = hair2Rgb & 0xFFFFFF;
			eyeRgb = eyeRgb & 0xFFFFFF;
			skinRgb = skinRgb & 0xFFFFFF;
			// chestHidden stays true only for an occupied slot whose normalised gender is exactly
			// "Female".
			chestHidden = occupied && "Female".equals(gender) && chestHidden;
			// inTutorial is kept only while the occupied slot has not finished creation.
			inTutorial = occupied && !creationComplete && inTutorial;
			hollowFormType = occupied ? sanitize(hollowFormType, MAX_METADATA_LENGTH) : "";
            }

        /**
         * Mirrors write field for field; gender is limited to 8 characters on both sides.
         */
        private SlotSummary(RegistryFriendlyByteBuf buffer) {
            this(
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readUtf(MAX_NAME_LENGTH),
                    buffer.readUtf(MAX_METADATA_LENGTH),
                    buffer.readUtf(MAX_METADATA_LENGTH),
                    buffer.readUtf(MAX_METADATA_LENGTH),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_METADATA_LENGTH),
				buffer.readUtf(8),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readFloat(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readFloat(),
				buffer.readVarInt(),
				buffer.readUtf(MAX_PREVIEW_WEAPON_LENGTH),
				buffer.readUtf(MAX_GEAR_LENGTH),
				buffer.readUtf(MAX_GEAR_LENGTH),
				buffer.readInt(),
				buffer.readNbt(),
					buffer.readBoolean(),
					buffer.readBoolean(),
					buffer.readUtf(MAX_METADATA_LENGTH)
            );
        }

        /**
         * Uses the stored profile when fromTag yields one, otherwise builds the default visuals
         * with reiatsuRgb as the primary colour.
         */
        public ReiatsuVisualProfile previewReiatsuProfile() {
            return ReiatsuVisualProfileStorage.fromTag(reiatsuProfile).orElseGet(() ->
                    ReiatsuVisualProfile.defaults().toBuilder()
                            .primaryColor(new ReiatsuColor(reiatsuRgb))
                            .build()
            );
        }

        /**
         * Matching is exact and case-sensitive with no trimming; null and any other id give "".
         */
        public static String sanitizePreviewWeapon(String raw) {
            return switch (raw == null ? "" : raw) {
                case "bleachcraft:bow_spirit_default",
                     "bleachcraft:bow_spirit_longbow",
				    "bleachcraft:bow_spirit_spiderweb",
				    "bleachcraft:bow_spirit_x_bow" -> raw;
                default -> "";
            };
        }

        /**
         * Colours other than reiatsuRgb go as VarInts and reiatsuRgb as a fixed four-byte int; any
         * change here must be matched in the buffer constructor.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(slotIndex);
            buffer.writeBoolean(occupied);
            buffer.writeBoolean(creationComplete);
            buffer.writeUtf(characterName, MAX_NAME_LENGTH);
            buffer.writeUtf(race, MAX_METADATA_LENGTH);
            buffer.writeUtf(rank, MAX_METADATA_LENGTH);
            buffer.writeUtf(clan, MAX_METADATA_LENGTH);
            buffer.writeVarInt(level);
            buffer.writeUtf(currentElement, MAX_METADATA_LENGTH);
		buffer.writeUtf(gender, 8);
		buffer.writeVarInt(hairType);
		buffer.writeVarInt(hairType2);
		buffer.writeVarInt(hairRgb);
		buffer.writeVarInt(hair2Rgb);
		buffer.writeVarInt(eyeType);
		buffer.writeVarInt(eyeRgb);
		buffer.writeFloat(eyeHeight);
		buffer.writeVarInt(mouthType);
		buffer.writeVarInt(markingType);
		buffer.writeFloat(markingSize);
		buffer.writeVarInt(skinRgb);
			buffer.writeUtf(previewWeapon, MAX_PREVIEW_WEAPON_LENGTH);
			buffer.writeUtf(gearType, MAX_GEAR_LENGTH);
			buffer.writeUtf(gearDamageStages, MAX_GEAR_LENGTH);
			buffer.writeInt(reiatsuRgb);
			buffer.writeNbt(reiatsuProfile);
			buffer.writeBoolean(chestHidden);
			buffer.writeBoolean(inTutorial);
			buffer.writeUtf(hollowFormType, MAX_METADATA_LENGTH);
        }

        /**
         * Rebuilds through the canonical constructor so normalizeSlots stores a copy with the
         * compact constructor's rules applied again.
         */
        private SlotSummary sanitized() {
            return new SlotSummary(
                    slotIndex, occupied, creationComplete, characterName, race, rank, clan, level,
				currentElement, gender, hairType, hairType2, hairRgb, hair2Rgb, eyeType, eyeRgb,
				eyeHeight, mouthType, markingType, markingSize, skinRgb, previewWeapon, gearType,
					gearDamageStages, reiatsuRgb, reiatsuProfile, chestHidden, inTutorial,
					hollowFormType
            );
        }

        /**
         * Placeholder for an unfilled index: unoccupied, level 1, clan "None", its appearance
         * values passed through the catalog normalisers, and the chained constructors supply the
         * remaining defaults.
         */
        public static SlotSummary empty(int index) {
            return new SlotSummary(
                    index, false, false, "", "", "", "None", 1, "",
				"Male", 0, -1, 0x000000, 0x000000, 0, 0x000000, 1F, 3, -1, 1F, 0x000000
            );
        }
    }
}
