package net.mcreator.bleachcraft.story.npc.human;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Thin facade over the per-arc NPC brains: configure a spirit's trial stages and drive duel
 * bosses. Each method does nothing if the NPC carries a different brain.
 */
public final class ArcBrains {
	static final double CALLOUT_RADIUS = 32.0;

	private ArcBrains() {}

	/** A spirit's trial stage to configure. */
	public enum SpiritStage { IDLE, SEARCH, ROOTED, BANKAI, KNEEL }

	// ---------------- inner-world spirit ----------------

	/** Set the spirit's trial stage and power scale; ends any bound bankai duel unless the stage is ROOTED or BANKAI. */
	public static boolean spirit(HumanNpcEntity npc, SpiritStage stage, float power) {
		// This runs before the brain check, so any NPC gets its caster cleared and hit scale reset
		// to 1, not just spirits.
		if (stage != SpiritStage.ROOTED && stage != SpiritStage.BANKAI) endBankai(npc);
		if (npc.brain() instanceof SpiritTrialBrain sb) {
			// Stages map by name, so every SpiritStage constant must exist in
			// SpiritTrialBrain.Stage or valueOf throws.
			sb.stage = SpiritTrialBrain.Stage.valueOf(stage.name());
			sb.power = power; sb.stageSet(); return true;
		}
		return false;
	}

	/** Give the spirit its bankai's elemental attacks. */
	public static boolean spiritKit(HumanNpcEntity npc, SpiritIdentity.BankaiKit kit) {
		if (npc.brain() instanceof SpiritTrialBrain sb) { sb.element(kit); return true; }
		return false;
	}

	/** Report a blow landed on the spirit; true if its trial brain took it. */
	public static boolean spiritBlow(HumanNpcEntity npc) {
		return npc.brain() instanceof SpiritTrialBrain sb && sb.onBlow(npc.level().getGameTime());
	}

	/** The spirit's current trial stage, or IDLE if it isn't a spirit trial. */
	public static SpiritStage spiritStage(HumanNpcEntity npc) {
		// During a bankai fight the spirit carries a trial-bound duel brain instead of its trial
		// brain.
		if (npc.brain() instanceof ShinigamiDuelBrain duel && duel.trialBound()) return SpiritStage.BANKAI;
		return (npc.brain() instanceof SpiritTrialBrain sb) ? SpiritStage.valueOf(sb.stage.name()) : SpiritStage.IDLE;
	}

	/**
	 * Dress the spirit in the given look, hand it the given sword (if any) and give it the given
	 * name. Returns false if the NPC isn't a spirit trial.
	 */
	public static boolean spiritIdentity(HumanNpcEntity npc, NpcLook look, ItemStack sword, Component name) {
		if (!(npc.brain() instanceof SpiritTrialBrain)) return false;
		npc.wearLook(look);
		if (sword != null && !sword.isEmpty()) npc.setItemSlot(EquipmentSlot.MAINHAND, sword.copy());
		npc.setCustomName(name);
		return true;
	}

	/** Arm the spirit with its shikai and release its bankai. Returns the release ticks, or -1 if
	 *  not applicable. */
	public static int spiritBankaiRelease(HumanNpcEntity npc, SpiritIdentity identity) {
		if (!(npc.brain() instanceof SpiritTrialBrain sb)
				|| SpiritBankaiKits.kitFor(identity.kit()) == null) return -1;
		if (!(npc.level() instanceof ServerLevel sl)) return -1;
		Item shikaiItem = switch (identity.kit()) {
			case ZANGETSU -> BleachItems.SHIKAI_ZANGETSU.get();
			case SENBONZAKURA -> BleachItems.SHIKAI_SENBONZAKURA_BLADED.get();
			case HOZUKIMARU -> HozukimaruUtils.shikaiItem();
			case SHINSO -> ShinsoUtils.shikaiItem();
			default -> BleachItems.SHIKAI_HYORINMARU.get();
		};
		if (shikaiItem == null) return -1;
		ItemStack shikai = new ItemStack(shikaiItem);
		// A Shinso shikai already in hand is kept rather than replaced.
		boolean ownShinso = identity.kit() == SpiritIdentity.BankaiKit.SHINSO
				&& ShinsoUtils.isHoldingShikai(npc);
		// The main hand is only replaced when it holds a different item, so an existing matching
		// stack keeps its data.
		if (!ownShinso && !ItemStack.isSameItem(npc.getMainHandItem(), shikai))
			npc.setItemSlot(EquipmentSlot.MAINHAND, shikai);
		// Stop sparring, root at power 2 and draw before interrupting casting, so the release
		// starts from a clean state.
		npc.spar(null);
		sb.stage = SpiritTrialBrain.Stage.ROOTED;
		sb.power = 2.0f;
		npc.setDrawn(true);
		NpcZanpakutoCaster.interrupt(npc);
		// The changes above stay in place even when the release fails.
		if (!NpcZanpakutoCaster.releaseBankai(npc)) return -1;
		ShikaiReleaseCue.sendNear(sl, npc, CALLOUT_RADIUS,
				ShinigamiDuelBrain.bankaiCallout(NpcZanpakutoCaster.bankaiCutscene(npc)));
		npc.count("release_bankai");
		return NpcZanpakutoCaster.bankaiReleaseTicks(npc);
	}

	/**
	 * Swaps the spirit's trial brain for a trial-bound duel brain with the kit's moves and duels
	 * the foe. Returns false if the kit has no duel kit, the foe is null, or the NPC is not a
	 * spirit trial.
	 */
	public static boolean spiritBankaiFight(HumanNpcEntity npc, SpiritIdentity.BankaiKit kit, LivingEntity foe) {
		ShinigamiKit sk = SpiritBankaiKits.kitFor(kit);
		if (sk == null || foe == null || !(npc.brain() instanceof SpiritTrialBrain)) return false;
		ShinigamiDuelBrain brain = new ShinigamiDuelBrain(npc, sk);
		// Only SENBONZAKURA binds with a non-zero value.
		brain.bindTrial(kit == SpiritIdentity.BankaiKit.SENBONZAKURA ? 600 : 0);
		npc.becomeBoss(brain, null, null);
		// Hit scale is derived from the foe's max health.
		npc.hitScale(SpiritBankaiKits.hitScale(foe.getMaxHealth()));
		npc.duel(foe);
		return true;
	}

	/**
	 * Ends the boss only when the duel is trial-bound. The caster is always cleared and the hit
	 * scale always reset to 1.
	 */
	private static void endBankai(HumanNpcEntity npc) {
		if (npc.brain() instanceof ShinigamiDuelBrain duel && duel.trialBound()) {
			duel.disengage();
			npc.endBoss();
		}
		NpcZanpakutoCaster.clear(npc);
		npc.hitScale(1.0f);
	}

	/** Set a duel-boss NPC's current power scale; true if it carries a {@link DuelBossBrain}. */
	public static boolean duelPower(HumanNpcEntity npc, float power) {
		if (npc.brain() instanceof DuelBossBrain db) { db.power = power; return true; }
		return false;
	}

	/** Make a shinigami-preset NPC fight the foe as a bound duel boss. */
	public static boolean bossDuel(HumanNpcEntity npc, LivingEntity foe, UUID owner,
			float hitScale) {
		var arch = npc.archetype();
		// An NPC without an archetype or kit cannot become a duel boss.
		ShinigamiKit sk = (arch != null) ? arch.kit() : null;
		if (sk == null || foe == null) return false;
		ShinigamiDuelBrain b = new ShinigamiDuelBrain(npc, sk);
		b.bindBoss();
		npc.becomeBoss(b, null, owner);
		npc.hitScale(hitScale);
		npc.duel(foe);
		return true;
	}

	/** Mark the bound duel boss defeated and end its duel. */
	public static boolean bossDuelBeaten(HumanNpcEntity npc) {
		// Marks the boss beaten before clearing the duel target.
		if (npc.brain() instanceof ShinigamiDuelBrain b) { b.beat(); npc.duel(null); return true; }
		return false;
	}

	/** Hold the boss in place during a scripted beat (or release it). */
	public static boolean bossDuelHold(HumanNpcEntity npc, boolean hold) {
		if (npc.brain() instanceof ShinigamiDuelBrain b) { b.hold(hold); return true; }
		return false;
	}

	/** The duel boss's current phase, or -1 if it isn't a duel boss. */
	public static int bossDuelPhase(HumanNpcEntity npc) {
		return (npc.brain() instanceof ShinigamiDuelBrain b) ? b.phase() : -1;
	}
}
