/*
 * Client-to-server request to place a skill id into one basic battle hotbar move slot, or to clear
 * that slot. Every instance normalizes its id on construction, the codec carries the id and the
 * slot, and handle runs apply on the server thread. apply checks the slot, then gates the id
 * through canAssign, which branches on cero skills, hollow dispatchers and the player's race. Once
 * the id passes, apply removes it from any other move slot and from the special cero, writes the
 * slot and syncs the player variables.
 */
package net.mcreator.bleachcraft.network;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosSkills;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosUtils;
import net.mcreator.bleachcraft.ability.arrancar.PanteraSkills;
import net.mcreator.bleachcraft.ability.arrancar.PanteraUtils;
import net.mcreator.bleachcraft.ability.arrancar.TiburonSkills;
import net.mcreator.bleachcraft.ability.arrancar.TiburonUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.explode.ExplodeSkills;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.LostSoulAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruSkills;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiSkills;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiUtils;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeSkills;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeUtils;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraSkills;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraUtils;
import net.mcreator.bleachcraft.ability.visionary.VisionarySkills;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuSkills;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuUtils;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LoadoutAssignPayload(String skillId, int slot) implements CustomPacketPayload {
	/**
	 * Length cap shared by readUtf and writeUtf, so a longer id makes the buffer call fail rather
	 * than being cut short.
	 */
	private static final int MAX_SKILL_ID_LENGTH = 64;
	public static final Type<LoadoutAssignPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "loadout_assign"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LoadoutAssignPayload> STREAM_CODEC = CustomPacketPayload.codec(LoadoutAssignPayload::write,
			LoadoutAssignPayload::new);

	/**
	 * Every instance, decoded or built locally, holds a non-null, quote-free, trimmed, lower-case
	 * id; for example " \"Cero_Oscuras\" " becomes "cero_oscuras".
	 */
	public LoadoutAssignPayload {
		skillId = normalize(skillId);
	}

	public LoadoutAssignPayload(RegistryFriendlyByteBuf buffer) {
		// Read order must match write: the string first, then the varint slot.
		this(buffer.readUtf(MAX_SKILL_ID_LENGTH), buffer.readVarInt());
	}

	public static void handle(LoadoutAssignPayload payload, IPayloadContext context) {
		// Player variables are changed only inside the queued task, and a context player that is
		// not a ServerPlayer drops the packet.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				apply(player, payload);
			}
		});
	}

	/**
	 * A slot that BattleHotbarSlots does not treat as basic is ignored silently, and so is a
	 * player without variables.
	 */
	public static void apply(ServerPlayer player, LoadoutAssignPayload payload) {
		if (!BattleHotbarSlots.isBasicSlot(payload.slot())) {
			return;
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) {
			return;
		}

		String skillId = payload.skillId();
		// An empty id means "clear this slot", so no unlock check is needed.
		if (skillId.isEmpty()) {
			setMoveSlot(variables, payload.slot(), "");
			variables.syncPlayerVariables(player);
			return;
		}

		if (!canAssign(player, variables, skillId)) {
			return;
		}

		// A skill may sit in only one move slot: if it is in Move2 and is assigned to slot 4,
		// Move2 is cleared and then Move4 is set. Assigning it again to the slot it already holds
		// clears and rewrites that same slot.
		for (int slot = 1; slot <= 5; slot++) {
			String existing = getMoveSlot(variables, slot);
			if (skillId.equals(normalize(existing))) {
				setMoveSlot(variables, slot, "");
			}
		}

		// The skill is also taken out of the special cero so it is not both special and basic.
		if (skillId.equals(normalize(variables.VizardSpecialCero))) {
			variables.VizardSpecialCero = "";
		}

		setMoveSlot(variables, payload.slot(), skillId);
		// Sync runs only after every change is made, so the client gets the final state in one
		// update.
		variables.syncPlayerVariables(player);
	}

	/**
	 * Every listed check must pass. Apart from the Oscuras fallback, unlock means the id is
	 * present in the CeroUnlocked list.
	 */
	public static boolean canAssignCeroSkill(BleachcraftModVariables.PlayerVariables variables, String rawSkillId) {
		String skillId = normalize(rawSkillId);
		if (variables == null
				|| skillId.isEmpty()
				|| !CeroSkills.isCeroSkill(skillId)
				|| !CeroSkills.isAssignable(skillId)
				|| !CeroSkills.isRaceEligible(variables, skillId)) {
			return false;
		}

		Set<String> ceroUnlocked = csvToSet(variables.CeroUnlocked);
		boolean unlocked = ceroUnlocked.contains(skillId);
		// Oscuras also counts as unlocked when it is listed under Arrancar Kido.
		if (!unlocked && "cero_oscuras".equals(skillId)) {
			unlocked = csvToSet(variables.ArrancarKidoUnlocked).contains(skillId);
		}
		return unlocked;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(skillId == null ? "" : skillId, MAX_SKILL_ID_LENGTH);
		buffer.writeVarInt(slot);
	}

	/**
	 * Checks run in a fixed order (cero, lost soul, demi hollow, beast hollow, then race), and the
	 * first family that claims the id decides the result. Cero Oscuras is the one cero accepted
	 * only under isHollowArtsOscuras; otherwise the player gets an overlay message and the request
	 * is refused.
	 */
	private static boolean canAssign(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		if (CeroSkills.isCeroSkill(skillId)) {
			if ("cero_oscuras".equals(skillId)) {
				if (CeroSkills.isHollowArtsOscuras(variables)) {
					return true;
				}
				player.sendSystemMessage(Component.literal("Cero Oscuras uses your special slot."), true);
				return false;
			}
			return canAssignCeroSkill(variables, skillId);
		}

		if (LostSoulAbilityDispatcher.isLostSoulAbility(skillId)) {
			return LostSoulAbilityDispatcher.canAssign(player, skillId);
		}

		if (DemiHollowAbilityDispatcher.isDemiHollowAbility(skillId)) {
			return DemiHollowAbilityDispatcher.canAssign(player, skillId);
		}

		if (BeastHollowSignatureAbilityDispatcher.isBeastHollowAbility(skillId)) {
			return BeastHollowSignatureAbilityDispatcher.canAssign(player, skillId);
		}

		// Race is matched by substring, so "Demi Hollow" becomes "demi hollow" and counts as
		// hollowish; Quincy needs an exact match.
		String race = normalize(variables.Race);
		boolean isHollowish = race.contains("hollow") || race.contains("arrancar");
		boolean isQuincy = "quincy".equals(race);

		if (isHollowish) {
			// For hollowish races, signature abilities depend on owning the matching form, not on
			// an unlock list.
			if (PanteraSkills.isPanteraAbility(skillId)) {
				return PanteraUtils.hasPantera(variables);
			}
			if (TiburonSkills.isTiburonAbility(skillId)) {
				return TiburonUtils.hasTiburon(variables);
			}
			if (LosLobosSkills.isLosLobosAbility(skillId)) {
				return LosLobosUtils.hasLosLobos(variables);
			}
			return isUnlockedNonPassive(skillId, csvToSet(variables.ArrancarKendoUnlocked), ArrancarKendoSkills.isPassive(skillId), csvToSet(variables.ArrancarKidoUnlocked), ArrancarKidoSkills.isPassive(skillId));
		}

		if (isQuincy) {
			// For Quincy, explode and visionary abilities are refused for basic slots whatever is
			// unlocked.
			if (ExplodeSkills.isExplodeAbility(skillId)) {
				return false;
			}
			if (VisionarySkills.isVisionaryAbility(skillId)) {
				return false;
			}
			return isUnlockedNonPassive(skillId, csvToSet(variables.QuincyKendoUnlocked), QuincyKendoSkills.isPassive(skillId), csvToSet(variables.QuincyKidoUnlocked), QuincyKidoSkills.isPassive(skillId));
		}

		// Any other race, including an empty one, falls through to the zanpakuto checks, where
		// owning the blade decides.
		Set<String> kendoUnlocked = csvToSet(variables.KendoUnlocked);
		Set<String> kidoUnlocked = csvToSet(variables.KidoUnlocked);
		if (HyorinmaruSkills.isHyorinmaruAbility(skillId)) {
			return HyorinmaruUtils.hasHyorinmaru(variables);
		}
		if (NozarashiSkills.isNozarashiAbility(skillId)) {
			return NozarashiUtils.hasNozarashi(variables);
		}
		if (SakanadeSkills.isSakanadeAbility(skillId)) {
			return SakanadeUtils.hasSakanade(variables);
		}
		if (SenbonzakuraSkills.isSenbonzakuraAbility(skillId)) {
			return SenbonzakuraUtils.hasSenbonzakura(variables);
		}
		if (ZangetsuSkills.isZangetsuAbility(skillId)) {
			return ZangetsuUtils.hasZangetsu(variables);
		}


		// Kendo entries fail only when KendoSkills knows the skill and marks it passive, so an id
		// it does not know is accepted. Kido entries must be non-passive and known to
		// KidoSpellbook.
		boolean inKendo = kendoUnlocked.contains(skillId);
		boolean inKido = kidoUnlocked.contains(skillId);
		if (!inKendo && !inKido) {
			return false;
		}
		if (inKendo) {
			KendoSkills.Skill skill = KendoSkills.byId(skillId);
			if (skill != null && skill.passive) {
				return false;
			}
		}
		if (inKido) {
			if (ShinigamiKidoSkills.isPassive(skillId)) {
				return false;
			}
			if (!KidoSpellbook.isKnown(skillId)) {
				player.sendSystemMessage(Component.literal("This Kido is not implemented yet."), true);
				return false;
			}
		}
		return true;
	}

	/**
	 * The id must be in at least one list and must be non-passive in each list that holds it; for
	 * example, non-passive in kendo but passive in kido gives false.
	 */
	private static boolean isUnlockedNonPassive(String skillId, Set<String> kendoUnlocked, boolean kendoPassive, Set<String> kidoUnlocked, boolean kidoPassive) {
		boolean inKendo = kendoUnlocked.contains(skillId);
		boolean inKido = kidoUnlocked.contains(skillId);
		if (!inKendo && !inKido) {
			return false;
		}
		if (inKendo && kendoPassive) {
			return false;
		}
		if (inKido && kidoPassive) {
			return false;
		}
		return true;
	}

	/**
	 * Slots outside 1 to 5 read as empty.
	 */
	private static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			default -> "";
		};
	}

	/**
	 * Null is stored as empty, and slots outside 1 to 5 change nothing.
	 */
	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		value = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = value;
			case 2 -> variables.Move2 = value;
			case 3 -> variables.Move3 = value;
			case 4 -> variables.Move4 = value;
			case 5 -> variables.Move5 = value;
		}
	}

	/**
	 * Quotes are removed from the whole string, then it is split on commas and each entry is
	 * normalized, with blanks dropped: "\"Cero, ,Gran_Rey\"" gives {cero, gran_rey}. The set also
	 * drops repeats.
	 */
	private static Set<String> csvToSet(String csv) {
		Set<String> set = new LinkedHashSet<>();
		if (csv == null || csv.isEmpty()) {
			return set;
		}
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty()) {
			return set;
		}
		for (String entry : clean.split(",")) {
			entry = normalize(entry);
			if (!entry.isEmpty()) {
				set.add(entry);
			}
		}
		return set;
	}

	/**
	 * This is the same normalization the constructor applies, so stored values and incoming ids
	 * compare equal regardless of case, quotes or surrounding spaces.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
