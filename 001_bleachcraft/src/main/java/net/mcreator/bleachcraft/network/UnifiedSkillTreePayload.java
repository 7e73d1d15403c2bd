/*
 * Carries a client request to unlock one skill and applies it on the server. The payload holds an
 * action, a skill id and a flag that picks the kido tree instead of the kendo tree. The codec
 * writes these as a varint ordinal, a string of at most 64 characters and a boolean, and the
 * buffer constructor reads them back in that order. The handler reads the player's race from their
 * stored variables and picks one of six unlock routines: hollow or arrancar, quincy, or any other
 * race, each for kido or kendo. Each routine checks the stat requirement, duplicates and
 * exclusivity, then appends the id to a comma-separated list field and syncs the variables.
 */
package net.mcreator.bleachcraft.network;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UnifiedSkillTreePayload(Action action, String skillId, boolean kido) implements CustomPacketPayload {

	/**
	 * Used by both write and the buffer constructor, so an id longer than this fails to encode or
	 * decode rather than being cut.
	 */
	private static final int MAX_SKILL_ID_LENGTH = 64;

	public static final Type<UnifiedSkillTreePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "unified_skill_tree"));

	public static final StreamCodec<RegistryFriendlyByteBuf, UnifiedSkillTreePayload> STREAM_CODEC =
			CustomPacketPayload.codec(UnifiedSkillTreePayload::write, UnifiedSkillTreePayload::new);

	/**
	 * The wire form is the constant's ordinal, so client and server must list the constants in the
	 * same order.
	 */
	public enum Action {
		UNLOCK;

		static Action fromOrdinal(int ordinal) {
			Action[] values = values();
			// An ordinal outside the range, such as 5 or -1, decodes as UNLOCK instead of failing.
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UNLOCK;
		}
	}

	/**
	 * This runs for every construction, decoding included, so a null action becomes UNLOCK and the
	 * id is always quote-free, trimmed and lower case: ' "Abc_D" ' becomes 'abc_d'.
	 */
	public UnifiedSkillTreePayload {
		action = action == null ? Action.UNLOCK : action;
		skillId = normalize(skillId);
	}

	public UnifiedSkillTreePayload(RegistryFriendlyByteBuf buffer) {
		this(Action.fromOrdinal(buffer.readVarInt()),
				buffer.readUtf(MAX_SKILL_ID_LENGTH),
				buffer.readBoolean());
	}

	public static void handle(UnifiedSkillTreePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			// enqueueWork runs this on the main thread, and on the client side the player is not a
			// ServerPlayer, so nothing happens there.
			if (!(contextPlayer instanceof ServerPlayer player))
				return;

			// An empty id is ignored; null or all-quote ids also normalize to empty.
			if (payload.action() != Action.UNLOCK || payload.skillId().isEmpty())
				return;

			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null)
				return;

			// The race is normalized the same way, so matching ignores case, and a null race
			// becomes empty and falls through to the shinigami branches.
			String race = normalize(variables.Race);
			// Hollow and arrancar are matched as substrings, but quincy only as the exact value.
			boolean hollowish = race.contains("hollow") || race.contains("arrancar");
			boolean quincy = race.equals("quincy");

			if (payload.kido()) {
				if (hollowish) {
					unlockArrancarKido(player, variables, payload.skillId());
				} else if (quincy) {
					unlockQuincyKido(player, variables, payload.skillId());
				} else {
					unlockShinigamiKido(player, variables, payload.skillId());
				}
			} else {
				if (hollowish) {
					unlockArrancarKendo(player, variables, payload.skillId());
				} else if (quincy) {
					unlockQuincyKendo(player, variables, payload.skillId());
				} else {
					unlockShinigamiKendo(player, variables, payload.skillId());
				}
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action == null ? Action.UNLOCK.ordinal() : action.ordinal());
		buffer.writeUtf(skillId == null ? "" : skillId, MAX_SKILL_ID_LENGTH);
		buffer.writeBoolean(kido);
	}

	private static void unlockShinigamiKendo(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		KendoSkills.Skill skill = KendoSkills.byId(skillId);
		// The 1.0E-6 slack lets a stat that falls short only by rounding still pass, so 4.9999995
		// meets a requirement of 5. An unknown id ends the unlock silently.
		if (skill == null || variables.KendoStat + 1.0E-6 < skill.reqKendo)
			return;

		// Stored ids are normalized when parsed, so comparing them with the normalized payload id
		// is exact.
		Set<String> unlocked = csvToSet(variables.KendoUnlocked);
		if (unlocked.contains(skillId) || KendoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		// The stored order is kept and the new id is appended, so 'a,b' plus c gives 'a,b,c'.
		variables.KendoUnlocked = setToCsv(unlocked);
		// This skill also sets a separate flag besides its list entry.
		if ("empowered_waza".equals(skillId))
			variables.EmpoweredWaza = true;
		// This is reached only after a change, so rejected requests never call it.
		variables.syncPlayerVariables(player);
	}

	/**
	 * This runs the same checks as the shinigami routine against the kendo stat, but stores the id
	 * in its own list field and sets no extra flag.
	 */
	private static void unlockArrancarKendo(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		ArrancarKendoSkills.Skill skill = ArrancarKendoSkills.byId(skillId);
		if (skill == null || variables.KendoStat + 1.0E-6 < skill.reqKendo)
			return;

		Set<String> unlocked = csvToSet(variables.ArrancarKendoUnlocked);
		if (unlocked.contains(skillId) || ArrancarKendoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		variables.ArrancarKendoUnlocked = setToCsv(unlocked);
		variables.syncPlayerVariables(player);
	}

	private static void unlockQuincyKendo(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		QuincyKendoSkills.Skill skill = QuincyKendoSkills.byId(skillId);
		if (skill == null || variables.KendoStat + 1.0E-6 < skill.reqKendo)
			return;

		Set<String> unlocked = csvToSet(variables.QuincyKendoUnlocked);
		if (unlocked.contains(skillId) || QuincyKendoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		variables.QuincyKendoUnlocked = setToCsv(unlocked);
		variables.syncPlayerVariables(player);
	}

	/**
	 * This is the kido counterpart: it checks the kido stat against the kido requirement and sets
	 * a flag for kido_mastery.
	 */
	private static void unlockShinigamiKido(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		ShinigamiKidoSkills.Skill skill = ShinigamiKidoSkills.byId(skillId);
		if (skill == null || variables.KidoStat + 1.0E-6 < skill.reqKido)
			return;

		Set<String> unlocked = csvToSet(variables.KidoUnlocked);
		if (unlocked.contains(skillId) || ShinigamiKidoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		variables.KidoUnlocked = setToCsv(unlocked);
		if ("kido_mastery".equals(skillId))
			variables.KidoMastery = true;
		variables.syncPlayerVariables(player);
	}

	private static void unlockArrancarKido(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		ArrancarKidoSkills.Skill skill = ArrancarKidoSkills.byId(skillId);
		if (skill == null || variables.KidoStat + 1.0E-6 < skill.reqKido)
			return;

		Set<String> unlocked = csvToSet(variables.ArrancarKidoUnlocked);
		if (unlocked.contains(skillId) || ArrancarKidoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		variables.ArrancarKidoUnlocked = setToCsv(unlocked);
		variables.syncPlayerVariables(player);
	}

	private static void unlockQuincyKido(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		QuincyKidoSkills.Skill skill = QuincyKidoSkills.byId(skillId);
		if (skill == null || variables.KidoStat + 1.0E-6 < skill.reqKido)
			return;

		Set<String> unlocked = csvToSet(variables.QuincyKidoUnlocked);
		if (unlocked.contains(skillId) || QuincyKidoSkills.violatesExclusivity(unlocked, skillId))
			return;

		unlocked.add(skillId);
		variables.QuincyKidoUnlocked = setToCsv(unlocked);
		variables.syncPlayerVariables(player);
	}

	/**
	 * Quotes are stripped from the whole string before splitting, and each entry is normalized.
	 * Blank entries are dropped, and LinkedHashSet removes duplicates while keeping first-seen
	 * order, so '"A", ,a,b' gives [a, b].
	 */
	private static Set<String> csvToSet(String csv) {
		Set<String> set = new LinkedHashSet<>();
		if (csv == null || csv.isEmpty())
			return set;

		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty())
			return set;

		for (String entry : clean.split(",")) {
			String trimmed = normalize(entry);
			if (!trimmed.isEmpty())
				set.add(trimmed);
		}
		return set;
	}

	/**
	 * Entries are normalized again and blanks are skipped, so the result never has empty items or
	 * a trailing comma. A null or empty set gives an empty string.
	 */
	private static String setToCsv(Set<String> set) {
		if (set == null || set.isEmpty())
			return "";

		StringBuilder builder = new StringBuilder();
		for (String entry : set) {
			String normalized = normalize(entry);
			if (normalized.isEmpty())
				continue;
			if (builder.length() > 0)
				builder.append(",");
			builder.append(normalized);
		}
		return builder.toString();
	}

	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
