/*
 * Lets NPCs use Zanpakuto moves on the server by forwarding each request to the handler of one
 * blade. Move calls are routed by the move id's prefix, such as "shinso_". Bankai calls are routed
 * by the blade the caster holds in the main hand, which the private blade() method classifies into
 * the Blade enum. The other methods fan a query or a reset out to several blade handlers at once.
 * Prefixes or items that match no blade fall through to fixed defaults, and several of those
 * defaults are Zangetsu's.
 */
package net.mcreator.bleachcraft.ability;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc;
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Server-side dispatcher routing NPC Zanpakuto moves to each blade's handlers. */
public final class NpcZanpakutoCaster {
	/**
	 * Public id constants; their values match the cutscene ids that bankaiCutscene returns for
	 * Hozukimaru and Shinso.
	 */
	public static final String HOZUKIMARU_BANKAI = "hozukimaru_bankai";
	public static final String SHINSO_BANKAI = "shinso_bankai";

	private NpcZanpakutoCaster() {
	}

	/** Routes a move id to the handler matching its blade prefix. */
	public static boolean use(LivingEntity caster, String move, @Nullable LivingEntity target) {
		// Prefixes are checked in order and the first match wins. Zangetsu's handler takes no
		// target, and an unmatched id returns false without doing anything.
		if (move.startsWith("hyorinmaru_"))
			return HyorinmaruMovesServer.useNpc(caster, move, target);
		if (move.startsWith("hozukimaru_"))
			return HozukimaruMovesServer.useNpc(caster, move, target);
		if (move.startsWith("shinso_"))
			return ShinsoMovesServer.useNpc(caster, move, target);
		if (move.startsWith("senbonzakura_"))
			return SenbonzakuraNpc.useNpc(caster, move, target);
		if (move.startsWith("zangetsu_"))
			return ZangetsuMovesServer.useNpc(caster, move);
		return false;
	}

	/**
	 * An unmatched prefix falls back to 200 ticks. The Zangetsu cooldown depends on whether the
	 * caster holds the Bankai sword, and the Shinso cooldown is computed per caster.
	 */
	public static int cooldownTicks(LivingEntity caster, String move) {
		if (move.startsWith("hyorinmaru_"))
			return HyorinmaruMovesServer.cooldownTicks(move);
		if (move.startsWith("hozukimaru_"))
			return HozukimaruMovesServer.cooldownTicks(move);
		if (move.startsWith("shinso_"))
			return ShinsoMovesServer.npcCooldownTicks(caster, move);
		if (move.startsWith("senbonzakura_"))
			return SenbonzakuraNpc.cooldownTicks(move);
		if (move.startsWith("zangetsu_"))
			return ZangetsuMovesServer.cooldownTicks(move, bankai(caster));
		return 200;
	}

	/**
	 * Only Hozukimaru and Shinso have their own refusal rules. A Zangetsu move is refused while
	 * any Zangetsu move is still active, and every other prefix is never refused.
	 */
	public static boolean refuses(LivingEntity caster, String move) {
		if (move.startsWith("hozukimaru_"))
			return HozukimaruMovesServer.npcRefuses(caster, move);
		if (move.startsWith("shinso_"))
			return ShinsoMovesServer.npcRefuses(caster, move);
		if (move.startsWith("zangetsu_"))
			return ZangetsuMovesServer.moveActive(caster);
		return false;
	}

	public static double tellScale(LivingEntity caster, @Nullable String move) {
		// A null or non-Hozukimaru move gets a neutral scale of 1.0.
		return move != null && move.startsWith("hozukimaru_") ? HozukimaruMovesServer.tellScale(caster, move) : 1.0D;
	}

	/** Current Hozukimaru form, or empty when the caster does not hold Hozukimaru. */
	public static String form(LivingEntity caster) {
		// Returns "" for a null caster or when no Hozukimaru is held. Otherwise it returns
		// "bankai" for the Bankai item, or "split" or "spear" depending on the stored split state.
		if (caster == null || !HozukimaruUtils.isHolding(caster))
			return "";
		if (HozukimaruUtils.isHoldingBankai(caster))
			return "bankai";
		return HozukimaruState.split(caster) ? "split" : "spear";
	}

	public static boolean counter(LivingEntity caster, @Nullable String move, LivingEntity attacker) {
		// Only Hozukimaru moves can counter; any other or null move returns false.
		return move != null && move.startsWith("hozukimaru_") && HozukimaruMovesServer.npcCounter(caster, attacker);
	}

	public static boolean moveActive(LivingEntity caster) {
		// The checks short-circuit, so a true result from an earlier blade skips the later checks.
		return HyorinmaruMovesServer.moveActive(caster) || SenbonzakuraNpc.moveActive(caster)
				|| ZangetsuMovesServer.moveActive(caster) || HozukimaruMovesServer.moveActive(caster)
				|| ShinsoMovesServer.moveActive(caster);
	}

	/** Interrupts every active move of the caster. */
	public static void interrupt(LivingEntity caster) {
		// Every handler is interrupted regardless of which blade is held. Senbonzakura is the only
		// one guarded by its own moveActive check.
		HyorinmaruMovesServer.interrupt(caster);
		HozukimaruMovesServer.interrupt(caster);
		ShinsoMovesServer.interrupt(caster);
		if (SenbonzakuraNpc.moveActive(caster))
			SenbonzakuraNpc.interrupt(caster);
		ZangetsuMovesServer.interrupt(caster);
	}

	public static void clear(LivingEntity caster) {
		// Zangetsu moves are cleared through interrupt, as there is no separate NPC clear call for
		// them, while its Bankai state is cleared separately.
		HyorinmaruMovesServer.clearNpc(caster);
		HyorinmaruBankaiServer.clearNpc(caster);
		SenbonzakuraNpc.clearNpc(caster);
		ZangetsuMovesServer.interrupt(caster);
		ZangetsuBankaiServer.clearNpc(caster);
		HozukimaruMovesServer.clearNpc(caster);
		ShinsoMovesServer.clearNpc(caster);
	}

	/** True when the caster holds the Zangetsu Bankai sword. */
	public static boolean bankai(LivingEntity caster) {
		// Only the Bankai Zangetsu item counts here. The Shikai Zangetsu returns false, which
		// selects the non-Bankai Zangetsu cooldown.
		return caster.getMainHandItem().is(BleachItems.BANKAI_ZANGETSU.get());
	}

	/** Starts the NPC Bankai release for whichever blade the caster holds. */
	public static boolean releaseBankai(LivingEntity caster) {
		// The switch covers every Blade constant, and NONE refuses the release by returning false.
		return switch (blade(caster)) {
			case ZANGETSU -> ZangetsuBankaiServer.startNpcRelease(caster);
			case SENBONZAKURA -> SenbonzakuraNpc.startNpcBankai(caster);
			case HYORINMARU -> HyorinmaruBankaiServer.startNpcRelease(caster);
			case HOZUKIMARU -> HozukimaruBankaiServer.startNpcRelease(caster);
			case SHINSO -> ShinsoBankaiServer.startNpcRelease(caster);
			case NONE -> false;
		};
	}

	public static int bankaiReleaseTicks(LivingEntity caster) {
		// The default branch serves both Zangetsu and NONE with 201 ticks.
		return switch (blade(caster)) {
			case SENBONZAKURA -> 190;
			case HYORINMARU -> 134;
			case HOZUKIMARU -> HozukimaruBankaiServer.npcReleaseTicks();
			case SHINSO -> ShinsoBankaiServer.npcReleaseTicks();
			default -> 201;
		};
	}

	/** Bankai cutscene id for the held blade. */
	public static String bankaiCutscene(LivingEntity caster) {
		// As with the tick count, the default serves both Zangetsu and NONE, so an NPC holding no
		// known blade still gets the Zangetsu cutscene id. The Hyorinmaru cutscene id starts
		// "daiguren", not "hyorinmaru".
		return switch (blade(caster)) {
			case SENBONZAKURA -> "senbonzakura_bankai";
			case HYORINMARU -> "daiguren_bankai";
			case HOZUKIMARU -> "hozukimaru_bankai";
			case SHINSO -> "shinso_bankai";
			default -> "zangetsu_bankai";
		};
	}

	public static boolean releasing(LivingEntity caster) {
		// The result is true if any blade's NPC Bankai release is in progress, whichever blade is
		// currently held.
		return ZangetsuBankaiServer.npcReleasing(caster) || SenbonzakuraNpc.npcBankaiReleasing(caster)
				|| HyorinmaruBankaiServer.npcReleasing(caster) || HozukimaruBankaiServer.npcReleasing(caster)
				|| ShinsoBankaiServer.npcReleasing(caster);
	}

	public static boolean counterStance(LivingEntity caster) {
		return ZangetsuMovesServer.counterStanceActive(caster);
	}

	/** True while Senbonzakura is scattered or in NPC Bankai. */
	public static boolean scattered(LivingEntity caster) {
		return SenbonzakuraNpc.scattered(caster) || SenbonzakuraNpc.npcBankai(caster);
	}

	public static boolean senkei(LivingEntity caster) {
		return SenbonzakuraNpc.senkei(caster);
	}

	public static boolean shukei(LivingEntity caster) {
		return SenbonzakuraNpc.shukei(caster);
	}

	public static int petalStrike(LivingEntity caster, @Nullable LivingEntity target, int index) {
		return SenbonzakuraNpc.npcPetalStrike(caster, target, index);
	}

	/** Forwards a melee hit to the blade handlers. */
	public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
		// The Hyorinmaru hit is forwarded only for its Shikai and Bankai items, not the sealed
		// one. The Hozukimaru and Shinso handlers are called on every hit.
		if (caster.getMainHandItem().is(BleachItems.SHIKAI_HYORINMARU.get())
				|| caster.getMainHandItem().is(BleachItems.BANKAI_HYORINMARU.get()))
			HyorinmaruMovesServer.onNpcMeleeHit(caster, target);
		HozukimaruMovesServer.onNpcMeleeHit(caster, target);
		ShinsoMovesServer.onNpcMeleeHit(caster, target);
	}

	private static Blade blade(LivingEntity caster) {
		// Checks run in a fixed order and the first match wins. Hozukimaru is recognised from the
		// held stack, while Shinso is checked through the caster, so the Shinso check only runs
		// when no earlier blade matched.
		ItemStack held = caster.getMainHandItem();
		if (held.is(BleachItems.SHIKAI_ZANGETSU.get()) || held.is(BleachItems.BANKAI_ZANGETSU.get()))
			return Blade.ZANGETSU;
		if (held.is(BleachItems.ZANPAKUTO_HYORINMARU.get()) || held.is(BleachItems.SHIKAI_HYORINMARU.get())
				|| held.is(BleachItems.BANKAI_HYORINMARU.get()))
			return Blade.HYORINMARU;
		if (held.is(BleachItems.ZANPAKUTO_SENBONZAKURA.get())
				|| held.is(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get())
				|| held.is(BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get())
				|| held.is(BleachItems.BANKAI_SENBONZAKURA.get())
				|| held.is(BleachItems.BANKAI_SENBONZAKURA_INVIS.get()))
			return Blade.SENBONZAKURA;
		if (HozukimaruUtils.isHozukimaru(held))
			return Blade.HOZUKIMARU;
		if (ShinsoUtils.isHolding(caster))
			return Blade.SHINSO;
		return Blade.NONE;
	}

	/**
	 * NONE marks a held item that matches no known blade.
	 */
	private enum Blade {
		ZANGETSU, SENBONZAKURA, HYORINMARU, HOZUKIMARU, SHINSO, NONE
	}

}
