/*
 * Routes scripted NPC use of the Quincy arts by string id to each art's own NPC entry points:
 * casting, checking whether the art still holds the caster, and clearing its state. An NPC brain
 * checks ready or commits, casts with use, reads cooldownTicks for its wait, and calls clear to
 * drop everything. Any id that is not listed falls to QuincyGintoAbility, which gets the id
 * itself. The Letzt Stil arrow has its own readiness check and is started through startLetztStil.
 */
package net.mcreator.bleachcraft.ability.quincy;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Dispatcher for scripted NPC use of the Quincy arts: the kendo arts, the Ginto techniques and the
 * Letzt Stil mode with its arrow. Each art keeps its own NPC state; this routes by art id.
 */
public final class NpcQuincyCaster {
	/** The Letzt Stil arrow, fired while the mode is up. */
	public static final String LETZT_STIL_ARROW = "letzt_stil_arrow";

	private NpcQuincyCaster() {
	}

	/** Server only and players are refused; an unknown art is never cast. */
	public static boolean use(LivingEntity npc, String art, @Nullable LivingEntity target) {
		// Players and client-side entities are turned away here, so NPC cast state only ever lives
		// on the server.
		if (npc == null || npc instanceof ServerPlayer || npc.level().isClientSide() || art == null)
			return false;
		// A switch on a string; the default branch passes the art id on, so Ginto technique ids
		// reach QuincyGintoAbility with no case of their own.
		return switch (art) {
			case "heilig_geschoss" -> QuincyHeiligGeschoss.useNpc(npc, target);
			case "licht_schild" -> QuincyLichtSchild.useNpc(npc, target);
			case "licht_regen" -> QuincyLichtRegen.useNpc(npc, target);
			case "schatten" -> QuincySchatten.useNpc(npc, target);
			case "pfeil_sturm" -> QuincyPfeilSturm.useNpc(npc, target);
			case "qual_kreis" -> QuincyQualKreis.useNpc(npc, target);
			case "sankt_bogen" -> QuincySanktBogen.useNpc(npc, target);
			case "sankt_zwinger" -> QuincySanktZwinger.useNpc(npc, target);
			case LETZT_STIL_ARROW -> GintoLetztStil.useNpc(npc, target);
			default -> QuincyGintoAbility.useNpc(npc, art, target);
		};
	}

	/** An art is ready while it is not already running; the arrow only while the mode allows a shot. */
	public static boolean ready(LivingEntity npc, String art) {
		if (npc == null || art == null)
			return false;
		// The arrow's readiness comes from the mode itself; every other art is ready exactly when
		// commits is false.
		return LETZT_STIL_ARROW.equals(art) ? GintoLetztStil.npcArrowReady(npc) : !commits(npc, art);
	}

	/** Whether the art still holds the NPC: its cast or its effect is still going. */
	public static boolean commits(LivingEntity npc, String art) {
		if (npc == null || art == null)
			return false;
		// Mirrors use's routing case for case, so an art added there needs a matching case here
		// and in clear.
		return switch (art) {
			case "heilig_geschoss" -> QuincyHeiligGeschoss.npcActive(npc);
			case "licht_schild" -> QuincyLichtSchild.npcActive(npc);
			case "licht_regen" -> QuincyLichtRegen.npcActive(npc);
			case "schatten" -> QuincySchatten.npcActive(npc);
			case "pfeil_sturm" -> QuincyPfeilSturm.npcActive(npc);
			case "qual_kreis" -> QuincyQualKreis.npcActive(npc);
			case "sankt_bogen" -> QuincySanktBogen.npcActive(npc);
			case "sankt_zwinger" -> QuincySanktZwinger.npcActive(npc);
			case LETZT_STIL_ARROW -> GintoLetztStil.npcActive(npc);
			default -> QuincyGintoAbility.npcActive(npc, art);
		};
	}

	/** Arts whose caster moves on its own: the shield and light rushes and the shadow step. */
	public static boolean moving(LivingEntity npc, String art) {
		// Only these three arts answer true, and only while they still hold the NPC.
		return ("licht_schild".equals(art) || "licht_regen".equals(art) || "schatten".equals(art)) && commits(npc, art);
	}

	/** The same waits a player's hotbar puts on each art; an unknown art waits 400 ticks. */
	public static int cooldownTicks(String art) {
		// A null art is mapped to "" before the switch, so it gets the default 400 instead of
		// throwing; for example licht_regen waits 38 × 20 = 760 ticks.
		return switch (art == null ? "" : art) {
			case "heilig_geschoss" -> 18 * 20;
			case "licht_schild", "pfeil_sturm" -> 36 * 20;
			case "licht_regen" -> 38 * 20;
			case "schatten" -> 32 * 20;
			case "qual_kreis" -> 44 * 20;
			case "sankt_bogen" -> 60 * 20;
			case "sankt_zwinger" -> 80 * 20;
			case "heizen" -> 200;
			case "gritz" -> 300;
			case "wolke" -> 400;
			case "sprenger" -> 500;
			case "ransotengai" -> 600;
			case "seele_schneider" -> 360;
			case "geldschrank" -> 700;
			case LETZT_STIL_ARROW -> 20;
			default -> 400;
		};
	}

	/** Enters Letzt Stil; false when the NPC cannot or already has. */
	public static boolean startLetztStil(LivingEntity npc) {
		// Each condition is checked only if the one before passed, so a null NPC never reaches
		// level() or GintoLetztStil.startNpc.
		return npc != null && !(npc instanceof ServerPlayer) && !npc.level().isClientSide() && GintoLetztStil.startNpc(npc);
	}

	/** True while the NPC's Letzt Stil mode is up. */
	public static boolean letztStil(LivingEntity npc) {
		// Passes the NPC straight on, with none of the null or side checks the other methods make.
		return GintoLetztStil.npcMode(npc);
	}

	/** Drops every art's NPC state, Letzt Stil included. */
	public static void clear(LivingEntity npc) {
		// On a client-side entity this does nothing, matching use, which never builds state there.
		if (npc == null || npc.level().isClientSide())
			return;
		// Each art clears its own state separately, and Letzt Stil is cleared as well.
		QuincyHeiligGeschoss.npcClear(npc);
		QuincyLichtSchild.npcClear(npc);
		QuincyLichtRegen.npcClear(npc);
		QuincySchatten.npcClear(npc);
		QuincyPfeilSturm.npcClear(npc);
		QuincyQualKreis.npcClear(npc);
		QuincySanktBogen.npcClear(npc);
		QuincySanktZwinger.npcClear(npc);
		QuincyGintoAbility.npcClear(npc);
		GintoLetztStil.npcClear(npc);
	}
}
