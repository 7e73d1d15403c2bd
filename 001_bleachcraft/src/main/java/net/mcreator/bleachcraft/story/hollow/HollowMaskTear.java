package net.mcreator.bleachcraft.story.hollow;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The moment a Hollow's mask tears: records the tear in the story state and announces it.
 */
public final class HollowMaskTear {

	/** Flag written to the story state once the mask is torn. */
	public static final String TORN = "hollow.mask.torn";

	/** Prefix of the per-lineage flag of the Adjuchas form that tore its mask. */
	public static final String LINEAGE_PREFIX = "hollow.lineage.";

	/** Prefix of the per-lineage flag of the Vasto form that tore its mask. */
	public static final String VASTO_PREFIX = "hollow.vasto.";

	private HollowMaskTear() {
	}

	/**
	 * Records the tear flags and posts a {@link HollowMaskTornEvent}. Server side only;
	 * does nothing once the mask is already torn.
	 */
	public static void onTorn(ServerPlayer player) {
		// Runs on the logical server only, since the story flags and the event bus post belong
		// there; a null player is ignored.
		if (player == null || player.level().isClientSide())
			return;
		StoryState state = StoryState.of(player);
		// The torn flag makes this a one-shot: a second call leaves the lineage flags and the
		// event untouched.
		if (state.flag(TORN))
			return;
		AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
		VastoEvolutionProgress vasto = VastoEvolutionCapability.get(player);
		// A missing capability gives an empty lineage, and an empty lineage sets no per-lineage
		// flag.
		String lineage = adjuchas == null ? ""
				: HollowMissionData.lineageOf(HollowMissionData.Stage.ADJUCHAS, adjuchas.variant);
		String vastoLineage = vasto == null ? ""
				: HollowMissionData.lineageOf(HollowMissionData.Stage.VASTO, vasto.variant);
		if (!lineage.isEmpty())
			state.setFlag(LINEAGE_PREFIX + lineage, true);
		if (!vastoLineage.isEmpty())
			state.setFlag(VASTO_PREFIX + vastoLineage, true);
		// Lineage flags are set before the torn flag, so both are already in place when the event
		// is posted.
		state.setFlag(TORN, true);
		// Remember which release the player had at tear-time.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Quote marks are stripped and whitespace trimmed from the stored release, so a stored
		// "\"x\"" is logged and posted as x.
		String release = vars == null ? "" : vars.CurrentResurreccion.replace("\"", "").trim();
		BleachcraftMod.LOGGER.info("Mask tear for {} (lineage {}, vasto {}, release {})", player.getGameProfile().name(),
				lineage, vastoLineage, release);
		NeoForge.EVENT_BUS.post(new HollowMaskTornEvent(player, lineage, vastoLineage, release));
	}
}
