/*
 * Handles a client request to put a skill into, or clear, one of eight battle move slots on the
 * server. The payload carries a normalized skill id and a slot number. handle defers to apply on
 * the server thread, which checks the slot, then eligibility through canAssign, then the level
 * unlock, and only then edits the player's variables. canAssign picks a rule set by skill family
 * and by the player's race, and falls back to comma-separated unlock lists read by csvToSet. Sent,
 * stored and listed ids are all compared after normalize, so case, double quotes and surrounding
 * whitespace do not affect matching.
 */
package net.mcreator.bleachcraft.network;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosSkills;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosUtils;
import net.mcreator.bleachcraft.ability.arrancar.PanteraSkills;
import net.mcreator.bleachcraft.ability.arrancar.PanteraUtils;
import net.mcreator.bleachcraft.ability.arrancar.TiburonSkills;
import net.mcreator.bleachcraft.ability.arrancar.TiburonUtils;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaSkills;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoSkills;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreSkills;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.explode.ExplodeSkills;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.LostSoulAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruSkills;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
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
import net.mcreator.bleachcraft.ability.shinso.ShinsoSkills;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellySkills;
import net.mcreator.bleachcraft.ability.visionary.VisionarySkills;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuSkills;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuUtils;
import net.mcreator.bleachcraft.ability.zombie.ZombieSkills;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Assigns a skill to (or clears) a battle loadout slot (Move1..Move8).
 *
 * <p>Semantics:</p>
 * <ul>
 *   <li>{@code skillId == ""} clears the slot.</li>
 *   <li>Validates move-list eligibility (race + unlock + passive rules).</li>
 *   <li>Prevents placing the same skill in multiple slots.</li>
 * </ul>
 */
public record LoadoutAssignPayload(String skillId, int slot)
    implements CustomPacketPayload {

	/**
	 * Length cap in characters for the skill id, used by both write and the buffer constructor so
	 * encoder and decoder agree.
	 */
	private static final int MAX_SKILL_ID_LENGTH = 64;

	/**
	 * Wire identifier bleachcraft:loadout_assign for this payload; type() returns it.
	 */
	public static final CustomPacketPayload.Type<LoadoutAssignPayload> TYPE =
		new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "loadout_assign")
		);

	/**
	 * Encodes with write and decodes through the buffer constructor; the field order (id string,
	 * then slot varint) must stay the same in both.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, LoadoutAssignPayload> STREAM_CODEC =
		CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			(buffer) -> new LoadoutAssignPayload(buffer)
		);

	/**
	 * Runs for every construction path, including decoding, so skillId is never null and is
	 * already quote-stripped, trimmed and lower-cased; for example " \"Cero\" " becomes "cero".
	 */
	public LoadoutAssignPayload {
		skillId = normalize(skillId);
	}

	public LoadoutAssignPayload(RegistryFriendlyByteBuf buffer) {
		// Java evaluates the arguments left to right, so the id is read before the slot, matching
		// write.
		this(buffer.readUtf(MAX_SKILL_ID_LENGTH), buffer.readVarInt());
	}

	public static void handle(LoadoutAssignPayload payload, IPayloadContext context) {
		// Work is queued rather than run inline so player state is changed on the main server
		// thread; non-server players are ignored.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) apply(player, payload);
		});
	}

	/**
	 * Any failed check returns without syncing, leaving the loadout unchanged; only the Cero
	 * Oscuras and unimplemented Kido rejections inside canAssign tell the player why.
	 */
	public static void apply(ServerPlayer player, LoadoutAssignPayload payload) {
		if (!BattleHotbarSlots.isBasicSlot(payload.slot())) return;

		PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) return;

		String skillId = payload.skillId();

		// Clear.
		if (skillId.isEmpty()) {
			// Clearing needs no eligibility check and, unlike assignment, skips the level-unlock
			// check, so any basic slot can be emptied.
			setMoveSlot(variables, payload.slot(), "");
			variables.syncPlayerVariables(player);
			return;
		}

		// Eligibility is checked before the duplicate sweep below, so a rejected skill never
		// removes an existing copy from another slot.
		if (!canAssign(player, variables, skillId)) return;

		// Assignment slots unlock with level.
		if (!BattleHotbarSlots.isUnlockedBasicSlot(payload.slot(), variables.Level)) return;

		// Prevent duplicates: if the skill already exists in another slot, remove it there.
		for (int s = 1; s <= 8; s++) {
			// The sweep includes the target slot itself, which is harmless because the target is
			// overwritten right after. Example: with "cero" in Move3, assigning it to slot 5
			// empties Move3 and then fills Move5.
			String current = getMoveSlot(variables, s);
			// Stored values are normalized before comparing, so an entry saved as "Cero" still
			// counts as a copy of "cero".
			if (skillId.equals(normalize(current))) {
				setMoveSlot(variables, s, "");
			}
		}

		// The skill leaves the Vizard special slot if it was placed there.
		if (skillId.equals(normalize(variables.VizardSpecialCero))) {
			// After this step the skill sits only in the chosen move slot and not in the Vizard
			// special slot.
			variables.VizardSpecialCero = "";
		}

		// Written only after the sweep; in the reverse order the sweep would clear the slot just
		// set.
		setMoveSlot(variables, payload.slot(), skillId);

		// An Arrancar assigning Cero is recorded for Vasto evolution.
		if ("cero".equals(skillId) && CeroSkills.isArrancar(variables)) {
			// Fires on each successful assignment of cero by an Arrancar, including moving it from
			// one slot to another.
			VastoEvolutionService.markArrancarCeroChosen(player);
		}

		variables.syncPlayerVariables(player);
	}

	/**
	 * Public check for whether a Cero-family id may be slotted. The raw id is normalized here, so
	 * callers may pass unnormalized text. Returns false for null variables, an empty id or a
	 * non-Cero id.
	 */
	public static boolean canAssignCeroSkill(PlayerVariables variables, String rawSkillId) {
		String skillId = normalize(rawSkillId);
		if (variables == null || skillId.isEmpty() || !CeroSkills.isCeroSkill(skillId)) return false;

		// Only assignable, race-eligible Ceros that have been unlocked qualify.
		if (CeroSkills.isAssignable(skillId) && CeroSkills.isRaceEligible(variables, skillId)) {
			// Unlocks are stored as comma-separated text; for example CeroUnlocked = "cero"
			// permits "cero" but not "cero_oscuras".
			Set<String> ceroUnlocked = csvToSet(variables.CeroUnlocked);
			boolean hasUnlock = ceroUnlocked.contains(skillId);
			// Cero Oscuras may also be unlocked through the Arrancar Kido list.
			if (!hasUnlock && "cero_oscuras".equals(skillId)) {
				Set<String> arrancarKido = csvToSet(variables.ArrancarKidoUnlocked);
				hasUnlock = arrancarKido.contains(skillId);
			}
			return hasUnlock;
		}

		return false;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(this.skillId == null ? "" : this.skillId, MAX_SKILL_ID_LENGTH);
		buffer.writeVarInt(this.slot);
	}

	/**
	 * The first family that claims the id decides the answer, so an id matched by a hollow
	 * dispatcher never reaches the race-based rules below.
	 */
	private static boolean canAssign(ServerPlayer player, PlayerVariables variables, String skillId) {
		if (CeroSkills.isCeroSkill(skillId)) {
			// Cero Oscuras goes into a move slot only when isHollowArtsOscuras holds. Otherwise
			// the player gets an action-bar message and the request is refused.
			if ("cero_oscuras".equals(skillId)) {
				if (CeroSkills.isHollowArtsOscuras(variables)) return true;
				player.sendSystemMessage(Component.literal("Cero Oscuras uses your special slot."), true);
				return false;
			}
			return canAssignCeroSkill(variables, skillId);
		}

		if (LostSoulAbilityDispatcher.isLostSoulAbility(skillId)) return LostSoulAbilityDispatcher.canAssign(player, skillId);
		if (DemiHollowAbilityDispatcher.isDemiHollowAbility(skillId)) return DemiHollowAbilityDispatcher.canAssign(player, skillId);
		if (BeastHollowSignatureAbilityDispatcher.isBeastHollowAbility(skillId)) return BeastHollowSignatureAbilityDispatcher.canAssign(player, skillId);

		// Race is matched by substring, so any race containing "hollow" or "arrancar" takes the
		// first branch. Exactly "quincy" takes the second. Everything else, including an empty
		// race, goes to the general Kendo/Kido branch.
		String race = normalize(variables.Race);
		boolean hollowish = race.contains("hollow") || race.contains("arrancar");
		boolean quincy = "quincy".equals(race);
		// Release-specific moves are only assignable when that release is owned.
		if (hollowish) {
			// Each release check returns at once, so a release ability is allowed exactly when its
			// release is owned, whatever the unlock lists say.
			if (PanteraSkills.isPanteraAbility(skillId))         return PanteraUtils.hasPantera(variables);
			if (TiburonSkills.isTiburonAbility(skillId))         return TiburonUtils.hasTiburon(variables);
			if (LosLobosSkills.isLosLobosAbility(skillId))       return LosLobosUtils.hasLosLobos(variables);
			if (TigreSkills.isTigreAbility(skillId))             return TigreUtils.hasTigre(variables);
			if (GiraldaSkills.isGiraldaAbility(skillId))         return GiraldaUtils.hasGiralda(variables);
			if (MurcielagoSkills.isMurcielagoAbility(skillId))   return MurcielagoUtils.hasMurcielago(variables);
			return isUnlockedNonPassive(
				skillId,
				csvToSet(variables.ArrancarKendoUnlocked),
				ArrancarKendoSkills.isPassive(skillId),
				csvToSet(variables.ArrancarKidoUnlocked),
				ArrancarKidoSkills.isPassive(skillId)
			);
		} else if (quincy) {
			// These four families are always refused here; any other id falls out of the chain to
			// the Quincy unlock lists at the end of the method.
			if (ExplodeSkills.isExplodeAbility(skillId)) return false;
			if (VisionarySkills.isVisionaryAbility(skillId)) return false;
			if (UnderbellySkills.isUnderbellyAbility(skillId)) return false;
			if (ZombieSkills.isZombieAbility(skillId)) return false;
		} else {
			Set<String> kendoUnlocked = csvToSet(variables.KendoUnlocked);
			Set<String> kidoUnlocked = csvToSet(variables.KidoUnlocked);

			// Each of these families is decided by its matching has-check alone, before the unlock
			// lists are consulted.
			if (HyorinmaruSkills.isHyorinmaruAbility(skillId)) return HyorinmaruUtils.hasHyorinmaru(variables);
			if (HozukimaruSkills.isHozukimaruAbility(skillId)) return HozukimaruUtils.hasHozukimaru(variables);
			if (ShinsoSkills.isShinsoAbility(skillId))         return ShinsoUtils.hasShinso(variables);
			if (NozarashiSkills.isNozarashiAbility(skillId))   return NozarashiUtils.hasNozarashi(variables);
			if (SakanadeSkills.isSakanadeAbility(skillId))     return SakanadeUtils.hasSakanade(variables);
			if (SenbonzakuraSkills.isSenbonzakuraAbility(skillId)) return SenbonzakuraUtils.hasSenbonzakura(variables);
			if (ZangetsuSkills.isZangetsuAbility(skillId))     return ZangetsuUtils.hasZangetsu(variables);

			boolean knownKendo = kendoUnlocked.contains(skillId);
			boolean knownKido = kidoUnlocked.contains(skillId);
			// The id must be unlocked in at least one list; a skill in both lists must pass both
			// passive checks below.
			if (!knownKendo && !knownKido) return false;

			if (knownKendo) {
				KendoSkills.Skill ks = KendoSkills.byId(skillId);
				// A null lookup counts as non-passive, so an unlocked Kendo id without an entry is
				// still allowed.
				if (ks != null && ks.passive) return false;
			}
			if (knownKido) {
				if (ShinigamiKidoSkills.isPassive(skillId)) return false;
				// An unlocked, non-passive Kido still needs a spellbook entry; without one the
				// player is told and the request is refused.
				if (!KidoSpellbook.isKnown(skillId)) {
					player.sendSystemMessage(Component.literal("This Kido is not implemented yet."), true);
					return false;
				}
			}
			return true;
		}

		// Reached only by Quincy players, since the other two branches always return.
		return isUnlockedNonPassive(
			skillId,
			csvToSet(variables.QuincyKendoUnlocked),
			QuincyKendoSkills.isPassive(skillId),
			csvToSet(variables.QuincyKidoUnlocked),
			QuincyKidoSkills.isPassive(skillId)
		);
	}

	/**
	 * True only when the id is in at least one list and is not passive in any list it appears in.
	 * Example: active in the Kendo list but passive in the Kido list gives false.
	 */
	private static boolean isUnlockedNonPassive(
		String skillId,
		Set<String> knownKendo,
		boolean passiveKendo,
		Set<String> knownKido,
		boolean passiveKido) {
		boolean inKendo = knownKendo.contains(skillId);
		boolean inKido = knownKido.contains(skillId);
		if (!inKendo && !inKido) return false;
		if (inKendo && passiveKendo) return false;
		if (inKido && passiveKido) return false;
		return true;
	}

	/**
	 * Slots outside 1..8 yield "" rather than failing.
	 */
	private static String getMoveSlot(PlayerVariables variables, int slot) {
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			case 6 -> variables.Move6;
			case 7 -> variables.Move7;
			case 8 -> variables.Move8;
			default -> "";
		};
	}

	/**
	 * Stores null as "", so slots are never null after a write; numbers outside 1..8 change
	 * nothing.
	 */
	private static void setMoveSlot(PlayerVariables variables, int slot, String value) {
		String v = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = v;
			case 2 -> variables.Move2 = v;
			case 3 -> variables.Move3 = v;
			case 4 -> variables.Move4 = v;
			case 5 -> variables.Move5 = v;
			case 6 -> variables.Move6 = v;
			case 7 -> variables.Move7 = v;
			case 8 -> variables.Move8 = v;
		}
	}

	/**
	 * Removes all double quotes, normalizes each entry and drops empties, so "\"Cero, Bala,,\""
	 * gives {"cero", "bala"}. The LinkedHashSet keeps first-seen order and drops duplicates; null
	 * or blank input gives an empty set.
	 */
	private static java.util.Set<String> csvToSet(String csv) {
		java.util.Set<String> out = new java.util.LinkedHashSet<>();
		if (csv == null || csv.isEmpty()) return out;
		String cleaned = csv.replace("\"", "").trim();
		if (cleaned.isEmpty()) return out;
		for (String part : cleaned.split(",")) {
			String p = normalize(part);
			if (!p.isEmpty()) out.add(p);
		}
		return out;
	}

	private static String normalize(String s) {
		// Locale.ROOT keeps lower-casing independent of the server's default locale. Every quote
		// character is removed, not only those at the ends.
		return s == null ? "" : s.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
