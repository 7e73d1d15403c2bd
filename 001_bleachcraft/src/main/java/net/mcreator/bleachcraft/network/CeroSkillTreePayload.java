/*
 * Lets a player ask the server to unlock a Cero skill or choose a path, and applies the request to
 * that player's stored variables. Skill ids are normalized (quotes removed, trimmed, lower-cased)
 * both on construction and when parsing the stored comma-separated unlock list, so every
 * comparison sees one form. A change that passes the checks is written back and then synced to the
 * player. A rejected request returns without changing anything.
 */
package net.mcreator.bleachcraft.network;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CeroSkillTreePayload(Action action, String skillId) implements CustomPacketPayload {
	private static final int MAX_SKILL_ID_LENGTH = 64;
	public static final Type<CeroSkillTreePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "cero_skill_tree"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CeroSkillTreePayload> STREAM_CODEC = CustomPacketPayload.codec(CeroSkillTreePayload::write, CeroSkillTreePayload::new);

	public enum Action {
		UNLOCK,
		SELECT_PATH;

		static Action fromOrdinal(int ordinal) {
			Action[] actions = values();
			// An out-of-range ordinal decodes as UNLOCK rather than failing, so a bad action field
			// still goes through the unlock checks.
			return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : UNLOCK;
		}
	}

	public CeroSkillTreePayload {
		action = action == null ? Action.UNLOCK : action;
		skillId = normalize(skillId);
	}

	public CeroSkillTreePayload(RegistryFriendlyByteBuf buf) {
		// Reads at most 64 characters for the id; the compact constructor then normalizes it.
		this(Action.fromOrdinal(buf.readVarInt()), buf.readUtf(MAX_SKILL_ID_LENGTH));
	}

	public static void handle(CeroSkillTreePayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Only requests from a server player are applied; any action other than SELECT_PATH is
			// treated as an unlock.
			if (context.player() instanceof ServerPlayer player) {
				if (message.action() == Action.SELECT_PATH)
					selectPath(player, message.skillId());
				else
					unlock(player, message.skillId());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(this.action == null ? Action.UNLOCK.ordinal() : this.action.ordinal());
		buf.writeUtf(this.skillId == null ? "" : this.skillId, MAX_SKILL_ID_LENGTH);
	}

	private static void unlock(ServerPlayer player, String skillId) {
		if (skillId.isEmpty())
			return;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		// A legacy unlock skips the canUnlock requirement, but the duplicate and exclusivity
		// checks below still apply.
		boolean legacyUnlocked = net.mcreator.bleachcraft.ability.cero.CeroSkills.hasLegacyUnlock(
				vars, skillId);
		if (!legacyUnlocked && !net.mcreator.bleachcraft.ability.cero.CeroSkills.canUnlock(
				vars, skillId))
			return;
		// Parsing drops duplicates and keeps first-seen order, so the new id goes at the end:
		// '"Cero_A", cero_b' becomes cero_a,cero_b, and unlocking cero_c stores
		// cero_a,cero_b,cero_c.
		Set<String> unlocked = csvToSet(vars.CeroUnlocked);
		if (unlocked.contains(skillId) || net.mcreator.bleachcraft.ability.cero.CeroSkills.violatesExclusivity(
				unlocked, skillId))
			return;
		unlocked.add(skillId);
		vars.CeroUnlocked = setToCsv(unlocked);
		vars.syncPlayerVariables(player);
	}

	private static void selectPath(ServerPlayer player, String pathId) {
		if (pathId.isEmpty())
			return;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		String groupId = net.mcreator.bleachcraft.ability.cero.CeroSkills.selectionBaseFor(
				pathId);
		// A path with no selection group (an empty base) is ignored before canSelectPath is asked.
		if (groupId.isEmpty() || !net.mcreator.bleachcraft.ability.cero.CeroSkills.canSelectPath(
				vars, groupId, pathId))
			return;
		vars.CeroPathSelections = net.mcreator.bleachcraft.ability.cero.CeroSkills.setSelectedPath(
				vars.CeroPathSelections, groupId, pathId);
		vars.syncPlayerVariables(player);
	}

	private static Set<String> csvToSet(String csv) {
		Set<String> result = new LinkedHashSet<>();
		if (csv == null || csv.isEmpty())
			return result;
		// Quotes are stripped from the whole string first, so a value made only of quotes counts
		// as empty.
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty())
			return result;
		for (String part : clean.split(",")) {
			String skill = normalize(part);
			if (!skill.isEmpty())
				result.add(skill);
		}
		return result;
	}

	private static String setToCsv(Set<String> skills) {
		if (skills == null || skills.isEmpty())
			return "";
		StringBuilder result = new StringBuilder();
		for (String skill : skills) {
			String clean = normalize(skill);
			if (clean.isEmpty())
				continue;
			if (result.length() > 0)
				result.append(",");
			result.append(clean);
		}
		return result.toString();
	}

	private static String normalize(String skillId) {
		// Locale.ROOT keeps lower-casing independent of the server's default locale, such as the
		// Turkish dotted and dotless i.
		return skillId == null ? "" : skillId.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
