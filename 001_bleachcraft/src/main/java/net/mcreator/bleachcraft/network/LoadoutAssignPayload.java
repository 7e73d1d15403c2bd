/*
 * Handles a request to put a move into one basic battle hotbar slot, or to clear that slot when
 * the move id is empty. The handler runs on the server for a ServerPlayer only, checks the slot,
 * then asks canAssign whether the player may use the move. That check goes through Cero, lost
 * soul, demi-hollow and beast hollow rules first, then rules chosen by the player's race and
 * unlocked-skill lists. On success, the move is removed from any other slot of Move1 to Move5 and
 * from the special Cero slot before it is set, and the changed variables are synced to the player.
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
	 * Bounds the id both when written and when read; a longer string fails the decode.
	 */
	private static final int MAX_SKILL_ID_LENGTH = 64;

	public static final Type<LoadoutAssignPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "loadout_assign"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LoadoutAssignPayload> STREAM_CODEC =
			CustomPacketPayload.codec(LoadoutAssignPayload::write, LoadoutAssignPayload::new);

	/**
	 * Every id is stored normalized, so "  Cero_Oscuras\" " becomes "cero_oscuras" and null
	 * becomes "".
	 */
	public LoadoutAssignPayload {
		skillId = normalize(skillId);
	}

	public LoadoutAssignPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readUtf(MAX_SKILL_ID_LENGTH), buffer.readVarInt());
	}

	/**
	 * Requests from something other than a ServerPlayer, for a slot that is not a basic slot, or
	 * from a player with no variables are dropped without a reply.
	 */
	public static void handle(LoadoutAssignPayload packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			if (!BattleHotbarSlots.isBasicSlot(packet.slot())) return;

			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null) return;

			String skillId = packet.skillId();
			// An empty id clears the chosen slot and skips canAssign.
			if (skillId.isEmpty()) {
				setMoveSlot(variables, packet.slot(), "");
				variables.syncPlayerVariables(player);
				return;
			}

			if (!canAssign(player, variables, skillId)) return;

			// Keep combat loadout sets unique; the same move must not occupy multiple basic hotbar slots.
			for (int otherSlot = 1; otherSlot <= 5; otherSlot++) {
				String current = getMoveSlot(variables, otherSlot);
				if (skillId.equals(normalize(current))) setMoveSlot(variables, otherSlot, "");
			}
			if (skillId.equals(normalize(variables.VizardSpecialCero))) variables.VizardSpecialCero = "";

			setMoveSlot(variables, packet.slot(), skillId);
			variables.syncPlayerVariables(player);
		});
	}

	/**
	 * The first matching group decides: Cero ids, then lost soul, demi-hollow and beast hollow
	 * abilities, each asked of its own rule set, and only after those the race-based checks.
	 */
	private static boolean canAssign(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String skillId) {
		if (CeroSkills.isCeroSkill(skillId)) {
			// Cero Oscuras needs the Hollow Arts Oscuras state; otherwise the player gets an
			// action-bar message and the assignment is refused.
			if ("cero_oscuras".equals(skillId)) {
				if (CeroSkills.isHollowArtsOscuras(variables)) return true;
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

		// Any race containing "hollow" or "arrancar" takes the Arrancar path; only an exact
		// "quincy" takes the Quincy path; every other race, blank included, falls through to the
		// Kendo and Kido lists below.
		String race = normalize(variables.Race);
		boolean hollowish = race.contains("hollow") || race.contains("arrancar");
		boolean quincy = "quincy".equals(race);

		if (hollowish) {
			if (PanteraSkills.isPanteraAbility(skillId)) return PanteraUtils.hasPantera(variables);
			if (TiburonSkills.isTiburonAbility(skillId)) return TiburonUtils.hasTiburon(variables);
			if (LosLobosSkills.isLosLobosAbility(skillId)) return LosLobosUtils.hasLosLobos(variables);
			return isUnlockedNonPassive(skillId,
					csvToSet(variables.ArrancarKendoUnlocked), ArrancarKendoSkills.isPassive(skillId),
					csvToSet(variables.ArrancarKidoUnlocked), ArrancarKidoSkills.isPassive(skillId));
		}

		if (quincy) {
			// Quincy players can never put Explode or Visionary abilities on a basic slot.
			if (ExplodeSkills.isExplodeAbility(skillId)) return false;
			if (VisionarySkills.isVisionaryAbility(skillId)) return false;
			return isUnlockedNonPassive(skillId,
					csvToSet(variables.QuincyKendoUnlocked), QuincyKendoSkills.isPassive(skillId),
					csvToSet(variables.QuincyKidoUnlocked), QuincyKidoSkills.isPassive(skillId));
		}

		Set<String> kendo = csvToSet(variables.KendoUnlocked);
		Set<String> kido = csvToSet(variables.KidoUnlocked);
		// Abilities tied to one zanpakuto are decided only by owning that zanpakuto, without
		// looking at the unlock lists.
		if (HyorinmaruSkills.isHyorinmaruAbility(skillId)) return HyorinmaruUtils.hasHyorinmaru(variables);
		if (NozarashiSkills.isNozarashiAbility(skillId)) return NozarashiUtils.hasNozarashi(variables);
		if (SakanadeSkills.isSakanadeAbility(skillId)) return SakanadeUtils.hasSakanade(variables);
		if (SenbonzakuraSkills.isSenbonzakuraAbility(skillId)) return SenbonzakuraUtils.hasSenbonzakura(variables);
		if (ZangetsuSkills.isZangetsuAbility(skillId)) return ZangetsuUtils.hasZangetsu(variables);
		// Other moves must appear in KendoUnlocked or KidoUnlocked; a passive Kendo skill or a
		// passive Kido is refused.
		boolean inKendo = kendo.contains(skillId);
		boolean inKido = kido.contains(skillId);
		if (!inKendo && !inKido) return false;
		if (inKendo) {
			KendoSkills.Skill kendoSkill = KendoSkills.byId(skillId);
			if (kendoSkill != null && kendoSkill.passive) return false;
		}
		if (inKido) {
			if (ShinigamiKidoSkills.isPassive(skillId)) return false;
			// A Kido missing from the spellbook is refused with an action-bar message.
			if (!KidoSpellbook.isKnown(skillId)) {
				player.sendSystemMessage(Component.literal("This Kido is not implemented yet."), true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only for a known, assignable, race-eligible Cero id listed in CeroUnlocked;
	 * Cero Oscuras may instead be listed in ArrancarKidoUnlocked. Null variables or an empty id
	 * give false.
	 */
	public static boolean canAssignCeroSkill(BleachcraftModVariables.PlayerVariables variables, String rawSkillId) {
		String skillId = normalize(rawSkillId);
		if (variables == null || skillId.isEmpty() || !CeroSkills.isCeroSkill(skillId)) return false;
		if (!CeroSkills.isAssignable(skillId) || !CeroSkills.isRaceEligible(variables, skillId)) return false;
		Set<String> ceroUnlocked = csvToSet(variables.CeroUnlocked);
		boolean unlocked = ceroUnlocked.contains(skillId);
		if (!unlocked && "cero_oscuras".equals(skillId)) {
			unlocked = csvToSet(variables.ArrancarKidoUnlocked).contains(skillId);
		}
		return unlocked;
	}

	/**
	 * The skill must be in at least one list and not be passive in any list that holds it; in
	 * Kendo as active but in Kido as passive gives false.
	 */
	private static boolean isUnlockedNonPassive(String skillId, Set<String> kendo, boolean kendoPassive,
			Set<String> kido, boolean kidoPassive) {
		boolean inKendo = kendo.contains(skillId);
		boolean inKido = kido.contains(skillId);
		if (!inKendo && !inKido) return false;
		return !((inKendo && kendoPassive) || (inKido && kidoPassive));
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
	 * Slot numbers outside 1 to 5 read as an empty string.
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
	 * A null value is stored as ""; slots outside 1 to 5 are left alone.
	 */
	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		String clean = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = clean;
			case 2 -> variables.Move2 = clean;
			case 3 -> variables.Move3 = clean;
			case 4 -> variables.Move4 = clean;
			case 5 -> variables.Move5 = clean;
			default -> {
			}
		}
	}

	/**
	 * Quotes are removed and each piece is normalized, with empties and duplicates dropped in
	 * first-seen order: "\"Foo, bar,,BAR\"" yields {foo, bar}.
	 */
	private static Set<String> csvToSet(String s) {
		Set<String> out = new LinkedHashSet<>();
		if (s == null || s.isEmpty()) return out;
		String cleaned = s.replace("\"", "").trim();
		if (cleaned.isEmpty()) return out;
		for (String part : cleaned.split(",")) {
			String token = normalize(part);
			if (!token.isEmpty()) out.add(token);
		}
		return out;
	}

	/**
	 * Null becomes "", and case is folded with Locale.ROOT so the result does not depend on the
	 * server locale.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
