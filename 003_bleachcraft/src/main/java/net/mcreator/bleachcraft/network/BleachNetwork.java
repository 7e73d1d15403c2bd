/*
 * Registers the mod's custom network payloads on one versioned channel, and provides static
 * helpers that choose which clients receive a payload built on the server. registerPayloads ties
 * each payload type to its stream codec, its handler and a direction. playToClient entries are
 * cues and state that the server pushes; playToServer entries are input and menu actions that
 * clients send back. The helpers wrap PacketDistributor with several audience shapes: one
 * recipient, an entity plus its trackers, players within a radius of an anchor point, or a mix of
 * these. The class holds no mutable state; the radius constants are its only shared values, and a
 * payload has to be registered through registerPayloads before any helper can send it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.EnhancedHirenkyakuPayload;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBadBeamPayload;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosagePayload;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload;
import net.mcreator.bleachcraft.ability.deathdealing.QuickGiftPayload;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.daten.DatenInputPayload;
import net.mcreator.bleachcraft.daten.DatenStatePayload;
import net.mcreator.bleachcraft.souls.SoulCrushPayload;
import net.mcreator.bleachcraft.souls.SoulsDeathPayload;
import net.mcreator.bleachcraft.souls.SoulsHudPayload;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.mcreator.bleachcraft.story.arcs.seat.BracketActionPayload;
import net.mcreator.bleachcraft.story.arcs.seat.BracketPayload;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.oasis.StoryVoicePayload;
import net.mcreator.bleachcraft.story.quest.OrderActionPayload;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestTrackPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Central network registry plus server-to-client send helpers.
 */
public final class BleachNetwork {
	/**
	 * Passed to versioned() below, so client and server register the channel under this one
	 * version string. It is compared as a plain string. It needs changing whenever any codec's
	 * wire layout changes, so that mismatched builds are rejected at negotiation instead of
	 * decoding the wrong bytes.
	 */
	private static final String PROTOCOL_VERSION = "69";
	/**
	 * Block radius for the Qual Kreis fan-out around the cue anchor in sendQualKreis. Players
	 * farther than this from the anchor get nothing, unless they are the casting player, who is
	 * sent the payload directly.
	 */
	public static final double QUAL_KREIS_CUE_RADIUS = 128.0;
	/**
	 * Radius for sendSanktBogen. It is measured from the payload anchor or, when that anchor is
	 * zero-length, from the caster's position.
	 */
	public static final double SANKT_BOGEN_CUE_RADIUS = 160.0;
	/**
	 * Radius for sendSanktZwinger. It equals the Sankt Bogen value but is a separate constant, so
	 * changing one cue's reach leaves the other unchanged.
	 */
	public static final double SANKT_ZWINGER_CUE_RADIUS = 160.0;

	/**
	 * The private constructor makes this a static holder; nothing in the class creates an
	 * instance.
	 */
	private BleachNetwork() {
	}

	/**
	 * Handler for the payload-registration event. Each payload type the helpers below send must
	 * appear here with the matching direction, or the distributor has no codec for it. The handler
	 * named in each entry runs on the receiving side.
	 */
	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// Every entry below uses this registrar, so each one sits under the "bleachcraft"
		// namespace and carries PROTOCOL_VERSION. SoulsDeathPayload is the exception, because it
		// registers through the event itself.
		final PayloadRegistrar r = event.registrar("bleachcraft").versioned(PROTOCOL_VERSION);

		// With playToClient, only the server may send this type and the handler runs on the
		// client. The codec is what the server encodes with and the client decodes with, so both
		// sides must come from the same build.
		r.playToClient(CombatImpactPayload.TYPE, CombatImpactPayload.STREAM_CODEC, CombatImpactPayload::handle);
		r.playToClient(TerrainRebuildPayload.TYPE, TerrainRebuildPayload.STREAM_CODEC, TerrainRebuildPayload::handle);
		r.playToClient(GiftBereichDomePayload.TYPE, GiftBereichDomePayload.STREAM_CODEC,
				GiftBereichDomePayload::handle);
		// Quest data travels on separate types per direction. Sync, waypoint and NPC marker go to
		// the client, while QuestTrackPayload further down is the client's request to the server.
		r.playToClient(QuestSyncPayload.TYPE, QuestSyncPayload.STREAM_CODEC, QuestSyncPayload::handle);
		r.playToClient(QuestWaypointPayload.TYPE, QuestWaypointPayload.STREAM_CODEC, QuestWaypointPayload::handle);
		r.playToClient(QuestNpcMarkerPayload.TYPE, QuestNpcMarkerPayload.STREAM_CODEC, QuestNpcMarkerPayload::handle);
		r.playToClient(StoryVoicePayload.TYPE, StoryVoicePayload.STREAM_CODEC, StoryVoicePayload::handle);
		r.playToClient(CapturePointPayload.TYPE, CapturePointPayload.STREAM_CODEC, CapturePointPayload::handle);
		r.playToClient(BurnTextPayload.TYPE, BurnTextPayload.STREAM_CODEC, BurnTextPayload::handle);
		r.playToClient(BracketPayload.TYPE, BracketPayload.STREAM_CODEC, BracketPayload::handle);
		// Client-to-server half of the bracket pair. BracketPayload above pushes the bracket view,
		// and this type carries the player's action back to be handled on the server.
		r.playToServer(BracketActionPayload.TYPE, BracketActionPayload.STREAM_CODEC, BracketActionPayload::handle);
		r.playToClient(TournamentBoutPayload.TYPE, TournamentBoutPayload.STREAM_CODEC, TournamentBoutPayload::handle);
		r.playToServer(QuestTrackPayload.TYPE, QuestTrackPayload.STREAM_CODEC, QuestTrackPayload::handle);
		// Another request/response pair: the order board snapshot goes out here, and
		// OrderActionPayload returns the player's choice to the server.
		r.playToClient(OrderBoardPayload.TYPE, OrderBoardPayload.STREAM_CODEC, OrderBoardPayload::handle);
		r.playToServer(OrderActionPayload.TYPE, OrderActionPayload.STREAM_CODEC, OrderActionPayload::handle);
		r.playToClient(GillianStompPayload.TYPE, GillianStompPayload.STREAM_CODEC, GillianStompPayload::handle);
		r.playToClient(HollowVfxPayload.TYPE, HollowVfxPayload.STREAM_CODEC, HollowVfxPayload::handle);
		r.playToClient(KidoCuePayload.TYPE, KidoCuePayload.STREAM_CODEC, KidoCuePayload::handle);
		r.playToClient(GroundTelegraphPayload.TYPE, GroundTelegraphPayload.STREAM_CODEC,
				GroundTelegraphPayload::handle);
		r.playToClient(SoulsHudPayload.TYPE, SoulsHudPayload.STREAM_CODEC, SoulsHudPayload::handle);
		r.playToClient(SoulCrushPayload.TYPE, SoulCrushPayload.STREAM_CODEC, SoulCrushPayload::handle);
		r.playToServer(SoulsLevelUpPayload.TYPE, SoulsLevelUpPayload.STREAM_CODEC, SoulsLevelUpPayload::handle);
		// Registered through the event instead of the shared registrar r. Its direction, codec and
		// version are set inside that method and do not take PROTOCOL_VERSION from here.
		SoulsDeathPayload.register(event);
		r.playToClient(GillianCeroPayload.TYPE, GillianCeroPayload.STREAM_CODEC, GillianCeroPayload::handle);
		// Hollow form splits into a server-pushed action cue and two client-sent types, attack and
		// evolution, which the server handles.
		r.playToClient(HollowFormActionPayload.TYPE, HollowFormActionPayload.STREAM_CODEC,
				HollowFormActionPayload::handle);
		r.playToServer(HollowFormAttackPayload.TYPE, HollowFormAttackPayload.STREAM_CODEC,
				HollowFormAttackPayload::handle);
		r.playToServer(HollowEvolutionPayload.TYPE, HollowEvolutionPayload.STREAM_CODEC,
				HollowEvolutionPayload::handle);
		r.playToClient(ExplodeAmmoPayload.TYPE, ExplodeAmmoPayload.STREAM_CODEC, ExplodeAmmoPayload::handle);
		r.playToClient(ExplodeCuePayload.TYPE, ExplodeCuePayload.STREAM_CODEC, ExplodeCuePayload::handle);
		r.playToClient(VisionaryCuePayload.TYPE, VisionaryCuePayload.STREAM_CODEC, VisionaryCuePayload::handle);
		// Submarine input, action and upgrade are registered client-to-server only; this method
		// registers no submarine type toward the client.
		r.playToServer(SubmarineInputPayload.TYPE, SubmarineInputPayload.STREAM_CODEC,
				SubmarineInputPayload::handle);
		r.playToServer(SubmarineActionPayload.TYPE, SubmarineActionPayload.STREAM_CODEC,
				SubmarineActionPayload::handle);
		r.playToServer(SubmarineUpgradePayload.TYPE, SubmarineUpgradePayload.STREAM_CODEC,
				SubmarineUpgradePayload::handle);
		r.playToClient(QuincyBowSummonPayload.TYPE, QuincyBowSummonPayload.STREAM_CODEC,
				QuincyBowSummonPayload::handle);
		r.playToClient(QuincyBowShotPayload.TYPE, QuincyBowShotPayload.STREAM_CODEC,
				QuincyBowShotPayload::handle);
		// The Kendo, Zangetsu and Senbonzakura entries from here on are all server-to-client. The
		// only Kendo type a client can send is KendoFeintPayload, registered later with
		// playToServer.
		r.playToClient(KendoSlashPayload.TYPE, KendoSlashPayload.STREAM_CODEC,
				KendoSlashPayload::handle);
		r.playToClient(KendoThrustPayload.TYPE, KendoThrustPayload.STREAM_CODEC,
				KendoThrustPayload::handle);
		r.playToClient(KendoTobikomiPayload.TYPE, KendoTobikomiPayload.STREAM_CODEC,
				KendoTobikomiPayload::handle);
		r.playToClient(KendoFacingPayload.TYPE, KendoFacingPayload.STREAM_CODEC,
				KendoFacingPayload::handle);
		r.playToClient(ZangetsuFacingPayload.TYPE, ZangetsuFacingPayload.STREAM_CODEC,
				ZangetsuFacingPayload::handle);
		r.playToClient(ZangetsuTargetPayload.TYPE, ZangetsuTargetPayload.STREAM_CODEC,
				ZangetsuTargetPayload::handle);
		r.playToClient(KendoSuriagePayload.TYPE, KendoSuriagePayload.STREAM_CODEC,
				KendoSuriagePayload::handle);
		r.playToClient(KendoHaraiPayload.TYPE, KendoHaraiPayload.STREAM_CODEC,
				KendoHaraiPayload::handle);
		r.playToClient(KendoDebanaPayload.TYPE, KendoDebanaPayload.STREAM_CODEC,
				KendoDebanaPayload::handle);
		r.playToClient(KendoUchiotoshiPayload.TYPE, KendoUchiotoshiPayload.STREAM_CODEC,
				KendoUchiotoshiPayload::handle);
		r.playToClient(KendoKaeshiPayload.TYPE, KendoKaeshiPayload.STREAM_CODEC,
				KendoKaeshiPayload::handle);
		r.playToClient(KendoWazaPayload.TYPE, KendoWazaPayload.STREAM_CODEC,
				KendoWazaPayload::handle);
		r.playToClient(ArrancarKendoPayload.TYPE, ArrancarKendoPayload.STREAM_CODEC,
				ArrancarKendoPayload::handle);
		r.playToClient(SenbonzakuraFxPayload.TYPE, SenbonzakuraFxPayload.STREAM_CODEC,
				SenbonzakuraFxPayload::handle);
		r.playToClient(KatanaHitFxPayload.TYPE, KatanaHitFxPayload.STREAM_CODEC,
				KatanaHitFxPayload::handle);
		r.playToClient(SenbonzakuraThornsPayload.TYPE, SenbonzakuraThornsPayload.STREAM_CODEC,
				SenbonzakuraThornsPayload::handle);
		r.playToClient(SenbonzakuraVortexPayload.TYPE, SenbonzakuraVortexPayload.STREAM_CODEC,
				SenbonzakuraVortexPayload::handle);
		r.playToClient(SenbonzakuraSenkeiPayload.TYPE, SenbonzakuraSenkeiPayload.STREAM_CODEC,
				SenbonzakuraSenkeiPayload::handle);
		r.playToClient(SenbonzakuraGokeiPayload.TYPE, SenbonzakuraGokeiPayload.STREAM_CODEC,
				SenbonzakuraGokeiPayload::handle);
		r.playToClient(SenbonzakuraShroudPayload.TYPE, SenbonzakuraShroudPayload.STREAM_CODEC,
				SenbonzakuraShroudPayload::handle);
		r.playToClient(SenbonzakuraHakuteikenPayload.TYPE,
				SenbonzakuraHakuteikenPayload.STREAM_CODEC, SenbonzakuraHakuteikenPayload::handle);
		r.playToClient(SenbonzakuraReleasePayload.TYPE, SenbonzakuraReleasePayload.STREAM_CODEC,
				SenbonzakuraReleasePayload::handle);
		r.playToClient(ShikaiReleasePayload.TYPE, ShikaiReleasePayload.STREAM_CODEC,
				ShikaiReleasePayload::handle);
		r.playToClient(ZanpakutoStageDissolvePayload.TYPE,
				ZanpakutoStageDissolvePayload.STREAM_CODEC,
				ZanpakutoStageDissolvePayload::handle);
		r.playToClient(DaigurenPayload.TYPE, DaigurenPayload.STREAM_CODEC, DaigurenPayload::handle);
		r.playToClient(ZangetsuBankaiPayload.TYPE, ZangetsuBankaiPayload.STREAM_CODEC,
				ZangetsuBankaiPayload::handle);
		r.playToClient(ResurreccionReleasePayload.TYPE, ResurreccionReleasePayload.STREAM_CODEC,
				ResurreccionReleasePayload::handle);
		r.playToClient(NpcReleaseCutscenePayload.TYPE, NpcReleaseCutscenePayload.STREAM_CODEC,
				NpcReleaseCutscenePayload::handle);
		r.playToClient(HyorinMovePayload.TYPE, HyorinMovePayload.STREAM_CODEC,
				HyorinMovePayload::handle);
		r.playToClient(TiburonMovePayload.TYPE, TiburonMovePayload.STREAM_CODEC,
				TiburonMovePayload::handle);
		r.playToClient(LosLobosMovePayload.TYPE, LosLobosMovePayload.STREAM_CODEC,
				LosLobosMovePayload::handle);
		r.playToClient(PanteraMovePayload.TYPE, PanteraMovePayload.STREAM_CODEC,
				PanteraMovePayload::handle);
		r.playToClient(HollowArtsPayload.TYPE, HollowArtsPayload.STREAM_CODEC, HollowArtsPayload::handle);
		// Quincy ability cues, all client-bound. The helpers for Licht Schild, Heilig Geschoss,
		// Licht Regen, Schatten, Pfeil Sturm and Blut Vene Anhaben stamp these payloads with the
		// caster level's game time. The radius-based helpers send the caller's payload unchanged.
		r.playToClient(LichtSchildPayload.TYPE, LichtSchildPayload.STREAM_CODEC,
				LichtSchildPayload::handle);
		r.playToClient(HeiligGeschossPayload.TYPE, HeiligGeschossPayload.STREAM_CODEC,
				HeiligGeschossPayload::handle);
		r.playToClient(LichtRegenPayload.TYPE, LichtRegenPayload.STREAM_CODEC,
				LichtRegenPayload::handle);
		r.playToClient(SchattenPayload.TYPE, SchattenPayload.STREAM_CODEC,
				SchattenPayload::handle);
		r.playToClient(PfeilSturmPayload.TYPE, PfeilSturmPayload.STREAM_CODEC,
				PfeilSturmPayload::handle);
		r.playToClient(BlutVeneAnhabenPayload.TYPE, BlutVeneAnhabenPayload.STREAM_CODEC,
				BlutVeneAnhabenPayload::handle);
		r.playToClient(QualKreisPayload.TYPE, QualKreisPayload.STREAM_CODEC,
				QualKreisPayload::handle);
		r.playToClient(SanktBogenPayload.TYPE, SanktBogenPayload.STREAM_CODEC,
				SanktBogenPayload::handle);
		r.playToClient(SanktZwingerPayload.TYPE, SanktZwingerPayload.STREAM_CODEC,
				SanktZwingerPayload::handle);
		r.playToClient(GintoCuePayload.TYPE, GintoCuePayload.STREAM_CODEC,
				GintoCuePayload::handle);
		r.playToClient(VollstandigCutscenePayload.TYPE, VollstandigCutscenePayload.STREAM_CODEC,
				VollstandigCutscenePayload::handle);
		// Tutorial traffic: a cue and a music type are pushed to the client, and
		// TutorialActionPayload carries the player's response to the server.
		r.playToClient(TutorialCuePayload.TYPE, TutorialCuePayload.STREAM_CODEC,
				TutorialCuePayload::handle);
		r.playToServer(TutorialActionPayload.TYPE, TutorialActionPayload.STREAM_CODEC,
				TutorialActionPayload::handle);
		r.playToClient(TutorialMusicPayload.TYPE, TutorialMusicPayload.STREAM_CODEC,
				TutorialMusicPayload::handle);
		r.playToClient(AbilityHurtSoundPayload.TYPE, AbilityHurtSoundPayload.STREAM_CODEC,
				AbilityHurtSoundPayload::handle);
		r.playToClient(BlutVenePayload.TYPE, BlutVenePayload.STREAM_CODEC,
				BlutVenePayload::handle);
		r.playToClient(BowAttackDebugPayload.TYPE, BowAttackDebugPayload.STREAM_CODEC,
				BowAttackDebugPayload::handle);
		r.playToClient(WeaponSheatheStatePayload.TYPE, WeaponSheatheStatePayload.STREAM_CODEC,
				WeaponSheatheStatePayload::handle);
		// Input/state pairs follow: the client sends raw input (Denreishinki, Daten, weapon guard,
		// melee combat), and the server answers with a separate state type. What the client shows
		// therefore comes from a server-sent type, not from its own input.
		r.playToServer(DenreishinkiInputPayload.TYPE, DenreishinkiInputPayload.STREAM_CODEC,
				DenreishinkiInputPayload::handle);
		r.playToClient(DenreishinkiStatePayload.TYPE, DenreishinkiStatePayload.STREAM_CODEC,
				DenreishinkiStatePayload::handle);
		r.playToClient(DenreishinkiRadarPayload.TYPE, DenreishinkiRadarPayload.STREAM_CODEC,
				DenreishinkiRadarPayload::handle);
		r.playToServer(DatenInputPayload.TYPE, DatenInputPayload.STREAM_CODEC,
				DatenInputPayload::handle);
		r.playToClient(DatenStatePayload.TYPE, DatenStatePayload.STREAM_CODEC,
				DatenStatePayload::handle);
		// Picker flows (division, Espada, travel) open a screen through a client-bound payload and
		// receive the pick through a matching server-bound choice payload.
		r.playToClient(DivisionPickerOpenPayload.TYPE, DivisionPickerOpenPayload.STREAM_CODEC,
				DivisionPickerOpenPayload::handle);
		r.playToServer(DivisionChoicePayload.TYPE, DivisionChoicePayload.STREAM_CODEC,
				DivisionChoicePayload::handle);
		r.playToClient(EspadaPickerOpenPayload.TYPE, EspadaPickerOpenPayload.STREAM_CODEC,
				EspadaPickerOpenPayload::handle);
		r.playToServer(EspadaChoicePayload.TYPE, EspadaChoicePayload.STREAM_CODEC,
				EspadaChoicePayload::handle);
		r.playToClient(TravelSelectorOpenPayload.TYPE, TravelSelectorOpenPayload.STREAM_CODEC,
				TravelSelectorOpenPayload::handle);
		r.playToServer(TravelChoicePayload.TYPE, TravelChoicePayload.STREAM_CODEC,
				TravelChoicePayload::handle);
		r.playToClient(DimensionUnlockedPayload.TYPE, DimensionUnlockedPayload.STREAM_CODEC,
				DimensionUnlockedPayload::handle);
		r.playToServer(WeaponGuardInputPayload.TYPE, WeaponGuardInputPayload.STREAM_CODEC,
				WeaponGuardInputPayload::handle);
		r.playToClient(WeaponGuardStatePayload.TYPE, WeaponGuardStatePayload.STREAM_CODEC,
				WeaponGuardStatePayload::handle);
		r.playToServer(MeleeCombatInputPayload.TYPE, MeleeCombatInputPayload.STREAM_CODEC,
				MeleeCombatInputPayload::handle);
		r.playToClient(MeleeCombatStatePayload.TYPE, MeleeCombatStatePayload.STREAM_CODEC,
				MeleeCombatStatePayload::handle);
		// Melee root motion is pushed to the client and acknowledged by MeleeRootMotionAckPayload,
		// a server-bound type registered just below.
		r.playToClient(MeleeRootMotionPayload.TYPE, MeleeRootMotionPayload.STREAM_CODEC,
				MeleeRootMotionPayload::handle);
		r.playToClient(CasterControlPayload.TYPE, CasterControlPayload.STREAM_CODEC,
				CasterControlPayload::handle);
		r.playToServer(MeleeRootMotionAckPayload.TYPE, MeleeRootMotionAckPayload.STREAM_CODEC,
				MeleeRootMotionAckPayload::handle);
		// For the Bawa mount, the client sends the toggle and rider input, and
		// BawaMountStatePayload reports the resulting state back to clients.
		r.playToServer(BawaMountTogglePayload.TYPE, BawaMountTogglePayload.STREAM_CODEC,
				BawaMountTogglePayload::handle);
		r.playToServer(BawaRiderInputPayload.TYPE, BawaRiderInputPayload.STREAM_CODEC,
				BawaRiderInputPayload::handle);
		r.playToClient(BawaMountStatePayload.TYPE, BawaMountStatePayload.STREAM_CODEC,
				BawaMountStatePayload::handle);
		// Target type of sendPlayerVariablesToTrackingAndSelf and sendPlayerVariablesTo.
		// AttachmentSyncPayload, the next entry, carries the appearance and evolution data that
		// the helpers below send.
		r.playToClient(PlayerVariablesSyncPayload.TYPE, PlayerVariablesSyncPayload.STREAM_CODEC,
				PlayerVariablesSyncPayload::handle);
		r.playToClient(AttachmentSyncPayload.TYPE, AttachmentSyncPayload.STREAM_CODEC,
				AttachmentSyncPayload::handle);
		r.playToClient(SpiritualPressureEffectPayload.TYPE, SpiritualPressureEffectPayload.STREAM_CODEC,
				SpiritualPressureEffectPayload::handle);
		r.playToClient(WeaponSlotSyncPayload.TYPE, WeaponSlotSyncPayload.STREAM_CODEC,
				WeaponSlotSyncPayload::handle);
		r.playToServer(WeaponSheathTogglePayload.TYPE, WeaponSheathTogglePayload.STREAM_CODEC,
				WeaponSheathTogglePayload::handle);
		// Portal and Dangai use are client requests. Their cooldown, transit and waypoint replies
		// are registered just below and sent by sendPortalCooldownTo, sendDangaiTransitTo and
		// sendDangaiWaypointsTo.
		r.playToServer(PortalUsePayload.TYPE, PortalUsePayload.STREAM_CODEC,
				PortalUsePayload::handle);
		r.playToServer(DangaiPortalUsePayload.TYPE, DangaiPortalUsePayload.STREAM_CODEC,
				DangaiPortalUsePayload::handle);
		r.playToServer(NpcInteractPayload.TYPE, NpcInteractPayload.STREAM_CODEC,
				NpcInteractPayload::handle);
		r.playToClient(PortalCooldownSyncPayload.TYPE, PortalCooldownSyncPayload.STREAM_CODEC,
				PortalCooldownSyncPayload::handle);
		r.playToClient(DangaiPortalTransitPayload.TYPE, DangaiPortalTransitPayload.STREAM_CODEC,
				DangaiPortalTransitPayload::handle);
		r.playToClient(DangaiPortalWaypointPayload.TYPE, DangaiPortalWaypointPayload.STREAM_CODEC,
				DangaiPortalWaypointPayload::handle);
		// The mode toggles (battle, awaken, Vizard, Sakanade chat) are registered client-to-server
		// only in this list.
		r.playToServer(BattleModeTogglePayload.TYPE, BattleModeTogglePayload.STREAM_CODEC,
				BattleModeTogglePayload::handle);
		r.playToServer(AwakenTogglePayload.TYPE, AwakenTogglePayload.STREAM_CODEC,
				AwakenTogglePayload::handle);
		r.playToServer(VizardTogglePayload.TYPE, VizardTogglePayload.STREAM_CODEC,
				VizardTogglePayload::handle);
		r.playToServer(SakanadeChatTogglePayload.TYPE, SakanadeChatTogglePayload.STREAM_CODEC,
				SakanadeChatTogglePayload::handle);
		r.playToClient(VizardMaskVfxPayload.TYPE, VizardMaskVfxPayload.STREAM_CODEC,
				VizardMaskVfxPayload::handle);
		r.playToClient(DeathDissolvePayload.TYPE, DeathDissolvePayload.STREAM_CODEC,
				DeathDissolvePayload::handle);
		// Battle hotbar input reaches the server as a slot use and a key state. The slot cooldown
		// reply is BattleHotbarCooldownPayload, registered in the party block further down and
		// sent by sendBattleHotbarCooldownTo.
		r.playToServer(BattleHotbarUseSlotPayload.TYPE, BattleHotbarUseSlotPayload.STREAM_CODEC,
				BattleHotbarUseSlotPayload::handle);
		r.playToServer(BattleHotbarKeyStatePayload.TYPE, BattleHotbarKeyStatePayload.STREAM_CODEC,
				BattleHotbarKeyStatePayload::handle);
		r.playToServer(BattleStagedMovePayload.TYPE, BattleStagedMovePayload.STREAM_CODEC,
				BattleStagedMovePayload::handle);
		// The client requests a flashstep; the cooldown and blitz cues come back as client-bound
		// types.
		r.playToServer(FlashstepUsePayload.TYPE, FlashstepUsePayload.STREAM_CODEC,
				FlashstepUsePayload::handle);
		r.playToClient(FlashstepCooldownPayload.TYPE, FlashstepCooldownPayload.STREAM_CODEC,
				FlashstepCooldownPayload::handle);
		r.playToClient(FlashstepBlitzPayload.TYPE, FlashstepBlitzPayload.STREAM_CODEC,
				FlashstepBlitzPayload::handle);
		r.playToClient(HumanoidAfterimagePayload.TYPE, HumanoidAfterimagePayload.STREAM_CODEC,
				HumanoidAfterimagePayload::handle);
		r.playToClient(HirenkyakuPayload.TYPE, HirenkyakuPayload.STREAM_CODEC,
				HirenkyakuPayload::handle);
		// These five types come from the imported deathdealing ability package, and each is
		// registered client-bound.
		r.playToClient(EnhancedHirenkyakuPayload.TYPE, EnhancedHirenkyakuPayload.STREAM_CODEC,
				EnhancedHirenkyakuPayload::handle);
		r.playToClient(QuickGiftPayload.TYPE, QuickGiftPayload.STREAM_CODEC,
				QuickGiftPayload::handle);
		r.playToClient(LethalOverdrivePayload.TYPE, LethalOverdrivePayload.STREAM_CODEC,
				LethalOverdrivePayload::handle);
		r.playToClient(GiftBadBeamPayload.TYPE, GiftBadBeamPayload.STREAM_CODEC,
				GiftBadBeamPayload::handle);
		r.playToClient(LethalDosagePayload.TYPE, LethalDosagePayload.STREAM_CODEC,
				LethalDosagePayload::handle);
		// Air walk follows the input/state pattern with an extra toggle type: input and toggle go
		// to the server, and state comes back.
		r.playToServer(AirWalkInputPayload.TYPE, AirWalkInputPayload.STREAM_CODEC,
				AirWalkInputPayload::handle);
		r.playToServer(AirWalkTogglePayload.TYPE, AirWalkTogglePayload.STREAM_CODEC,
				AirWalkTogglePayload::handle);
		r.playToClient(AirWalkStatePayload.TYPE, AirWalkStatePayload.STREAM_CODEC,
				AirWalkStatePayload::handle);
		r.playToClient(AirMovementRingPayload.TYPE, AirMovementRingPayload.STREAM_CODEC,
				AirMovementRingPayload::handle);
		// Field-barrier cue: server to client only.
		r.playToClient(FieldBarrierPayload.TYPE, FieldBarrierPayload.STREAM_CODEC,
				FieldBarrierPayload::handle);
		// Every entry from here through CeroSkillTreePayload is a server-bound request, with no
		// client-bound counterpart in this block.
		r.playToServer(SlideInputPayload.TYPE, SlideInputPayload.STREAM_CODEC,
				SlideInputPayload::handle);
		r.playToServer(MovementJumpPayload.TYPE, MovementJumpPayload.STREAM_CODEC,
				MovementJumpPayload::handle);
		r.playToServer(ShoulderAimPayload.TYPE, ShoulderAimPayload.STREAM_CODEC,
				ShoulderAimPayload::handle);
		r.playToServer(KendoFeintPayload.TYPE, KendoFeintPayload.STREAM_CODEC,
				KendoFeintPayload::handle);
		r.playToServer(LoadoutAssignPayload.TYPE, LoadoutAssignPayload.STREAM_CODEC,
				LoadoutAssignPayload::handle);
		r.playToServer(LoadoutSwapPayload.TYPE, LoadoutSwapPayload.STREAM_CODEC,
				LoadoutSwapPayload::handle);
		r.playToServer(SpecialSlotAssignPayload.TYPE, SpecialSlotAssignPayload.STREAM_CODEC,
				SpecialSlotAssignPayload::handle);
		r.playToServer(CeroSkillTreePayload.TYPE, CeroSkillTreePayload.STREAM_CODEC,
				CeroSkillTreePayload::handle);
		// ---- Skill tree ----
		r.playToServer(UnifiedSkillTreePayload.TYPE, UnifiedSkillTreePayload.STREAM_CODEC,
				UnifiedSkillTreePayload::handle);
		// Lock-on uses one type per direction: C2S for the client's request and S2C for what
		// sendLockOnTo pushes back.
		r.playToServer(LockOnTargetC2SPayload.TYPE, LockOnTargetC2SPayload.STREAM_CODEC,
				LockOnTargetC2SPayload::handle);
		r.playToClient(LockOnTargetS2CPayload.TYPE, LockOnTargetS2CPayload.STREAM_CODEC,
				LockOnTargetS2CPayload::handle);
		// These Sakanade cues are the types built by sendSakanadeInvertTo,
		// sendSakanadeClientSoundTo, sendSakanadePossessionLockTo,
		// sendSakanadeZoneIndicatorToTrackingAndSelf and sendSakanadeMistZoneToTrackingAndSelf.
		r.playToClient(SakanadeInvertPayload.TYPE, SakanadeInvertPayload.STREAM_CODEC,
				SakanadeInvertPayload::handle);
		r.playToClient(SakanadeClientSoundPayload.TYPE, SakanadeClientSoundPayload.STREAM_CODEC,
				SakanadeClientSoundPayload::handle);
		r.playToClient(SakanadePossessionLockPayload.TYPE, SakanadePossessionLockPayload.STREAM_CODEC,
				SakanadePossessionLockPayload::handle);
		r.playToClient(SakanadeZoneIndicatorPayload.TYPE, SakanadeZoneIndicatorPayload.STREAM_CODEC,
				SakanadeZoneIndicatorPayload::handle);
		r.playToClient(SakanadeMistZonePayload.TYPE, SakanadeMistZonePayload.STREAM_CODEC,
				SakanadeMistZonePayload::handle);
		// Four evolution action types, one for each stage whose capability
		// sendPrivatePlayerStateToSelf syncs back to the owner.
		r.playToServer(BeastEvolutionActionPayload.TYPE, BeastEvolutionActionPayload.STREAM_CODEC,
				BeastEvolutionActionPayload::handle);
		r.playToServer(MenosEvolutionActionPayload.TYPE, MenosEvolutionActionPayload.STREAM_CODEC,
				MenosEvolutionActionPayload::handle);
		r.playToServer(AdjuchasEvolutionActionPayload.TYPE, AdjuchasEvolutionActionPayload.STREAM_CODEC,
				AdjuchasEvolutionActionPayload::handle);
		r.playToServer(VastoEvolutionActionPayload.TYPE, VastoEvolutionActionPayload.STREAM_CODEC,
				VastoEvolutionActionPayload::handle);
		// The client asks to open the inventory with the request type and sends edits as actions.
		// The server answers with BleachInventoryOpenPayload, built in
		// sendBleachInventorySnapshotTo.
		r.playToClient(BleachInventoryOpenPayload.TYPE, BleachInventoryOpenPayload.STREAM_CODEC,
				BleachInventoryOpenPayload::handle);
		r.playToServer(BleachInventoryOpenRequestPayload.TYPE, BleachInventoryOpenRequestPayload.STREAM_CODEC,
				BleachInventoryOpenRequestPayload::handle);
		r.playToServer(BleachInventoryActionPayload.TYPE, BleachInventoryActionPayload.STREAM_CODEC,
				BleachInventoryActionPayload::handle);
		r.playToClient(ClanRollPayload.TYPE, ClanRollPayload.STREAM_CODEC,
				ClanRollPayload::handle);
		r.playToClient(ElementRollPayload.TYPE, ElementRollPayload.STREAM_CODEC,
				ElementRollPayload::handle);

		// ---- Character appearance ----
		r.playToClient(OpenHumanoidCustomizationPayload.TYPE,
				OpenHumanoidCustomizationPayload.STREAM_CODEC,
				OpenHumanoidCustomizationPayload::handle);
		// Return path from the customization screen that sendOpenHumanoidCustomization opens.
		r.playToServer(HumanoidCustomizationActionPayload.TYPE,
				HumanoidCustomizationActionPayload.STREAM_CODEC,
				HumanoidCustomizationActionPayload::handle);

		// ---- Character flow ----
		r.playToServer(CharacterFlowActionPayload.TYPE,
				CharacterFlowActionPayload.STREAM_CODEC,
				CharacterFlowActionPayload::handle);
		// The client requests the character flow and sends actions. The server answers with
		// snapshots through sendCharacterFlowSnapshot and with a separate hold type.
		r.playToServer(CharacterFlowOpenRequestPayload.TYPE,
				CharacterFlowOpenRequestPayload.STREAM_CODEC,
				CharacterFlowOpenRequestPayload::handle);
		r.playToClient(CharacterFlowSnapshotPayload.TYPE,
				CharacterFlowSnapshotPayload.STREAM_CODEC,
				CharacterFlowSnapshotPayload::handle);
		r.playToClient(CharacterFlowHoldPayload.TYPE,
				CharacterFlowHoldPayload.STREAM_CODEC,
				CharacterFlowHoldPayload::handle);
		// ---- Party system ----
		r.playToClient(PartySyncPayload.TYPE, PartySyncPayload.STREAM_CODEC, PartySyncPayload::handle);
		// Party actions go to the server; PartySyncPayload is what sendPartyStateTo builds from
		// the manager's client state.
		r.playToServer(PartyActionPayload.TYPE, PartyActionPayload.STREAM_CODEC, PartyActionPayload::handle);
		// Registered beside the party entries, but used by sendBattleHotbarCooldownTo for per-slot
		// hotbar cooldowns.
		r.playToClient(BattleHotbarCooldownPayload.TYPE, BattleHotbarCooldownPayload.STREAM_CODEC,
				BattleHotbarCooldownPayload::handle);

		// ---- Outgoing damage feedback + dummy stats ----
		r.playToClient(DamageFeedbackS2CPayload.TYPE, DamageFeedbackS2CPayload.STREAM_CODEC,
				DamageFeedbackS2CPayload::handle);
		// Sent by sendDamageDummyStatsTo; the feedback type just above is sent by
		// sendDamageFeedbackTo.
		r.playToClient(DamageDummyStatsS2CPayload.TYPE, DamageDummyStatsS2CPayload.STREAM_CODEC,
				DamageDummyStatsS2CPayload::handle);

		// ---- Bleach status sync + world Effekseer cue ----
		r.playToClient(BleachStatusSyncS2CPayload.TYPE, BleachStatusSyncS2CPayload.STREAM_CODEC,
				BleachStatusSyncS2CPayload::handle);
		// Sent by sendWorldEffekseerCueToTrackingAndSelf to an entity's trackers and to the entity
		// itself.
		r.playToClient(WorldEffekseerCueS2CPayload.TYPE, WorldEffekseerCueS2CPayload.STREAM_CODEC,
				WorldEffekseerCueS2CPayload::handle);
		// MovementAnimStatePayload and VisionaryAnimPayload are the types built by
		// sendMovementAnimationToTrackingAndSelf and sendVisionaryAnimationToTrackingAndSelf.
		r.playToClient(MovementAnimStatePayload.TYPE, MovementAnimStatePayload.STREAM_CODEC,
				MovementAnimStatePayload::handle);
		r.playToClient(PlayerFlightStatePayload.TYPE, PlayerFlightStatePayload.STREAM_CODEC,
				PlayerFlightStatePayload::handle);
		r.playToClient(VisionaryAnimPayload.TYPE, VisionaryAnimPayload.STREAM_CODEC,
				VisionaryAnimPayload::handle);
		// Quincy ranged M1 input goes to the server. State and animation come back through
		// sendQuincyRangedStateTo and sendQuincyRangedAnimationToTrackingAndSelf.
		r.playToServer(QuincyM1Payload.TYPE, QuincyM1Payload.STREAM_CODEC,
				QuincyM1Payload::handle);
		r.playToClient(QuincyRangedStatePayload.TYPE, QuincyRangedStatePayload.STREAM_CODEC,
				QuincyRangedStatePayload::handle);
		r.playToClient(QuincyRangedAnimPayload.TYPE, QuincyRangedAnimPayload.STREAM_CODEC,
				QuincyRangedAnimPayload::handle);
	}

	// ---- Server → client fan-out helpers ----

	/** Sync to self + everyone tracking the player. */
	public static void sendPlayerVariablesToTrackingAndSelf(ServerPlayer player,
			BleachcraftModVariables.PlayerVariables variables) {
		// Built once from the player's entity id, so both sends below name the same subject. The
		// registry access is handed to the factory along with the variables.
		PlayerVariablesSyncPayload full = PlayerVariablesSyncPayload.from(player.getId(), variables, player.registryAccess());
		// Self gets the full payload; trackers get the forOthers() copy.
		PacketDistributor.sendToPlayer(player, full);
		// Two calls are needed because one payload object cannot differ per recipient, and
		// sendToPlayersTrackingEntity leaves the player out. The TrackingAndSelf variant would
		// hand one copy to both self and trackers.
		PacketDistributor.sendToPlayersTrackingEntity(player, full.forOthers());
	}

	/** Sync ONE subject's variables to one recipient; self copies are complete. */
	public static void sendPlayerVariablesTo(ServerPlayer recipient, ServerPlayer subject) {
		// Reads the subject's current variables instead of taking them as an argument, so the data
		// sent is whatever the subject holds at call time.
		PlayerVariablesSyncPayload full = PlayerVariablesSyncPayload.from(subject.getId(),
				net.mcreator.bleachcraft.BleachcraftModVariables.get(subject), subject.registryAccess());
		// Reference comparison: the recipient gets the full copy only when recipient and subject
		// are the same ServerPlayer object. When player A receives player B's data, B's
		// forOthers() copy is sent.
		PacketDistributor.sendToPlayer(recipient, recipient == subject ? full : full.forOthers());
	}

	public static void sendAppearanceToTrackingAndSelf(ServerPlayer player, AppearanceVariables variables) {
		// Unlike player variables, appearance has no self/others split; one payload goes to the
		// player and to its trackers.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				AttachmentSyncPayload.appearance(player.getId(), variables, player.registryAccess()));
	}

	/** Sync ONE subject's appearance to one recipient. */
	public static void sendAppearanceTo(ServerPlayer recipient, ServerPlayer subject) {
		// Reads the subject's stored appearance at call time. The recipient gets the same payload
		// whether or not it is the subject.
		PacketDistributor.sendToPlayer(recipient,
				AttachmentSyncPayload.appearance(subject.getId(),
						net.mcreator.bleachcraft.data.AppearanceVariables.get(subject),
						subject.registryAccess()));
	}

	/** Opens the customization screen on one client; skipped for a null recipient or a zero nonce. */
	public static void sendOpenHumanoidCustomization(ServerPlayer recipient, boolean firstJoin,
			OpenHumanoidCustomizationPayload.ReturnDestination returnDestination, long sessionNonce) {
		if (recipient == null || sessionNonce == 0L) return;
		// The three arguments go into the payload unchanged: the first-join flag, the return
		// destination and the session nonce.
		PacketDistributor.sendToPlayer(recipient,
				new OpenHumanoidCustomizationPayload(firstJoin, returnDestination, sessionNonce));
	}

	/** Send a server-authored creator snapshot; skipped for a null snapshot or a zero nonce. */
	public static void sendCharacterFlowSnapshot(ServerPlayer recipient,
			CharacterFlowSnapshotPayload snapshot) {
		// The nonce checked is the one inside the snapshot, so a snapshot built without a session
		// nonce is dropped here instead of being sent.
		if (recipient == null || snapshot == null || snapshot.sessionNonce() == 0L) return;
		PacketDistributor.sendToPlayer(recipient, snapshot);
	}

	/** Public state of one subject, sent to one recipient. */
	public static void sendPublicPlayerStateTo(ServerPlayer recipient, ServerPlayer subject) {
		// Three separate packets go to the same recipient, in this order: variables, appearance,
		// weapon slot. Evolution data is not part of this set; it reaches the owner only through
		// sendPrivatePlayerStateToSelf.
		sendPlayerVariablesTo(recipient, subject);
		sendAppearanceTo(recipient, subject);
		sendWeaponSlotTo(recipient, subject);
	}

	public static void sendPublicPlayerStateToTrackingAndSelf(ServerPlayer subject) {
		// The same three pieces as sendPublicPlayerStateTo, but each goes to the subject and its
		// trackers. The subject's own variables copy is complete, and trackers get the forOthers()
		// copy.
		sendPlayerVariablesToTrackingAndSelf(subject,
				net.mcreator.bleachcraft.BleachcraftModVariables.get(subject));
		sendAppearanceToTrackingAndSelf(subject, AppearanceVariables.get(subject));
		sendWeaponSlotToTrackingAndSelf(subject);
	}

	/** Evolution capabilities are private identity data; only the owner receives them. */
	public static void sendPrivatePlayerStateToSelf(ServerPlayer player) {
		// All four evolution payloads are built for the same player id and passed to a single
		// sendToPlayer call. No helper in this class sends them to trackers.
		PacketDistributor.sendToPlayer(player,
				AttachmentSyncPayload.beastEvolution(player.getId(),
						net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability.get(player),
						player.registryAccess()),
				AttachmentSyncPayload.menosEvolution(player.getId(),
						net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability.get(player),
						player.registryAccess()),
				AttachmentSyncPayload.adjuchasEvolution(player.getId(),
						net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability.get(player),
						player.registryAccess()),
				AttachmentSyncPayload.vastoEvolution(player.getId(),
						net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability.get(player),
						player.registryAccess()));
	}

	public static void sendSpiritualPressureEffect(ServerPlayer player, int durationTicks, float strength,
			boolean playSound) {
		// Convenience overload: the caller picks duration, strength and sound, and the remaining
		// constructor arguments are filled with fixed values. The built payload is then sent
		// through the overload below.
		sendSpiritualPressureEffect(player, new SpiritualPressureEffectPayload(durationTicks, strength, playSound, 1, -1, false, 0.0, 0.0, 0.0, -1));
	}

	public static void sendSpiritualPressureEffect(ServerPlayer player, SpiritualPressureEffectPayload payload) {
		// Sends to that one player and no one else. Callers that need the fuller constructor build
		// the payload themselves and call this directly.
		PacketDistributor.sendToPlayer(player, payload);
	}

	/** Push the Sakanade invert tint to one recipient. */
	public static void sendSakanadeInvertTo(ServerPlayer recipient, int durationTicks, float pinkStrength) {
		// A null recipient returns without sending; the two Sakanade helpers below do the same.
		if (recipient == null) return;
		// Duration and pink strength go into the payload unchanged; no clamping happens here.
		PacketDistributor.sendToPlayer(recipient,
				new net.mcreator.bleachcraft.network.SakanadeInvertPayload(durationTicks, pinkStrength));
	}

	/** Push a Sakanade client-side sound to one recipient. */
	public static void sendSakanadeClientSoundTo(ServerPlayer recipient, String soundId, float volume, float pitch) {
		if (recipient == null) return;
		PacketDistributor.sendToPlayer(recipient,
				new net.mcreator.bleachcraft.network.SakanadeClientSoundPayload(soundId, volume, pitch));
	}

	/** Lock or unlock a victim's input for the possession window. */
	public static void sendSakanadePossessionLockTo(ServerPlayer recipient, boolean locked, int durationTicks) {
		if (recipient == null) return;
		// The locked flag and duration are passed through as given; releasing the lock takes
		// another send with locked set to false.
		PacketDistributor.sendToPlayer(recipient,
				new net.mcreator.bleachcraft.network.SakanadePossessionLockPayload(locked, durationTicks));
	}

	/** Broadcast a Blut Vene cue to the victim and everyone tracking it. */
	public static void sendBlutVeneToTrackingAndSelf(net.minecraft.world.entity.Entity victim,
			float localX, float localY, float localZ, float strength) {
		// A null victim returns early. For a non-player victim the self part of the fan-out has no
		// client connection, so only trackers receive it. The local coordinates and strength go
		// unchanged into the payload with the victim's entity id.
		if (victim == null) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
				new net.mcreator.bleachcraft.network.BlutVenePayload(victim.getId(), localX, localY, localZ, strength));
	}

	public static void sendHeiligGeschossToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.HeiligGeschossPayload.Phase phase,
			int index, int targetId, net.minecraft.world.phys.Vec3 aim, float flightSeconds,
			float arcHeight, float lateral) {
		if (caster == null) return;
		// The payload carries the caster's id and the level's game time at the moment of sending,
		// so every recipient gets the same tick for this phase and index.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.HeiligGeschossPayload(
						caster.getId(), phase, index, caster.level().getGameTime(), targetId,
						aim, flightSeconds, arcHeight, lateral));
	}

	public static void sendLichtRegenToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.LichtRegenPayload.Phase phase,
			int index, net.minecraft.world.phys.Vec3 position, net.minecraft.world.phys.Vec3 aim, boolean hit) {
		if (caster == null) return;
		// Stamped the same way as Heilig Geschoss, with game time read from caster.level() at send
		// time. Index, position, aim and hit pass through unchanged.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.LichtRegenPayload(caster.getId(), phase,
						caster.level().getGameTime(), index, position, aim, hit));
	}

	public static void sendSchattenToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.SchattenPayload.Phase phase,
			int targetId, net.minecraft.world.phys.Vec3 position, net.minecraft.world.phys.Vec3 aim, float yaw, boolean flag) {
		if (caster == null) return;
		// Stamped with the send-time game time; target id, position, aim, yaw and flag go through
		// as given.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.SchattenPayload(caster.getId(), phase,
						caster.level().getGameTime(), targetId, position, aim, yaw, flag));
	}

	public static void sendPfeilSturmToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.PfeilSturmPayload.Phase phase, int index,
			int targetId, net.minecraft.world.phys.Vec3 target, net.minecraft.world.phys.Vec3 fallback,
			float yaw, boolean flag) {
		if (caster == null) return;
		// Carries a target vector, a fallback vector and the target entity id, all unchanged from
		// the caller, plus the send-time game time.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.PfeilSturmPayload(caster.getId(), phase,
						caster.level().getGameTime(), index, targetId, target, fallback, yaw, flag));
	}

	public static void sendQualKreis(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.QualKreisPayload payload) {
		// Returns early for a null caster or payload, or when the caster's level is not a
		// ServerLevel, which sendToPlayersNear requires.
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// A zero-length anchor counts as unset and falls back to the caster position. An anchor of
		// (0, 0, 0) has lengthSqr 0 and is replaced; (10, 64, -3) has lengthSqr 100 + 4096 + 9 =
		// 4205 and is kept.
		net.minecraft.world.phys.Vec3 anchor = payload.anchor().lengthSqr() > 0.0D
				? payload.anchor() : caster.position();
		// A player caster is excluded from the radius send and then sent the payload directly. It
		// therefore gets the cue once from these two calls, even when the anchor is farther than
		// the radius from it.
		net.minecraft.server.level.ServerPlayer except = caster instanceof net.minecraft.server.level.ServerPlayer player
				? player : null;
		PacketDistributor.sendToPlayersNear(level, except, anchor.x, anchor.y, anchor.z,
				QUAL_KREIS_CUE_RADIUS, payload);
		if (except != null) PacketDistributor.sendToPlayer(except, payload);
	}

	public static void sendSanktBogen(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.SanktBogenPayload payload) {
		// Same audience logic as sendQualKreis, but with SANKT_BOGEN_CUE_RADIUS; a non-player
		// caster reaches only players near the anchor.
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		net.minecraft.world.phys.Vec3 anchor = payload.anchor().lengthSqr() > 0.0D
				? payload.anchor() : caster.position();
		net.minecraft.server.level.ServerPlayer except = caster instanceof net.minecraft.server.level.ServerPlayer player
				? player : null;
		PacketDistributor.sendToPlayersNear(level, except, anchor.x, anchor.y, anchor.z,
				SANKT_BOGEN_CUE_RADIUS, payload);
		if (except != null) PacketDistributor.sendToPlayer(except, payload);
	}

	public static void sendSanktZwinger(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.SanktZwingerPayload payload) {
		// The same pattern again, this time using SANKT_ZWINGER_CUE_RADIUS.
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		net.minecraft.world.phys.Vec3 anchor = payload.anchor().lengthSqr() > 0.0D
				? payload.anchor() : caster.position();
		net.minecraft.server.level.ServerPlayer except = caster instanceof net.minecraft.server.level.ServerPlayer player
				? player : null;
		PacketDistributor.sendToPlayersNear(level, except, anchor.x, anchor.y, anchor.z,
				SANKT_ZWINGER_CUE_RADIUS, payload);
		if (except != null) PacketDistributor.sendToPlayer(except, payload);
	}

	public static void sendGintoCue(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.GintoCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// Anchors on the payload's point field instead of an anchor field, with the same
		// zero-length fallback to the caster position.
		net.minecraft.world.phys.Vec3 anchor = payload.point().lengthSqr() > 0.0D ? payload.point() : caster.position();
		net.minecraft.server.level.ServerPlayer except = caster instanceof net.minecraft.server.level.ServerPlayer player ? player : null;
		// Uses a literal 128-block radius instead of QUAL_KREIS_CUE_RADIUS, so changing that
		// constant does not change this cue's reach.
		PacketDistributor.sendToPlayersNear(level, except, anchor.x, anchor.y, anchor.z, 128.0D, payload);
		if (except != null) PacketDistributor.sendToPlayer(except, payload);
	}

	public static void sendExplodeCue(net.minecraft.server.level.ServerPlayer caster,
			net.mcreator.bleachcraft.network.ExplodeCuePayload payload) {
		// ServerPlayer overload. Java picks it at compile time when the argument's static type is
		// ServerPlayer; Entity-typed callers reach it through the runtime check in the overload
		// below.
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// A zero-length point falls back to the caster's position, as in the other radius helpers.
		net.minecraft.world.phys.Vec3 anchor = payload.point().lengthSqr() > 0.0D
				? payload.point() : caster.position();
		// Nearby players other than the caster get the cue first, then the caster directly.
		PacketDistributor.sendToPlayersNear(level, caster, anchor.x, anchor.y, anchor.z, 160.0D,
				payload);
		PacketDistributor.sendToPlayer(caster, payload);
	}

	/** Broadcast an Explode cue to the caster (if a player) and same-level players near the point. */
	public static void sendExplodeCue(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.ExplodeCuePayload payload) {
		// Runtime dispatch: a player caster is routed to the ServerPlayer overload so it also gets
		// the direct send. A null caster fails the instanceof test and falls through to the guard
		// below.
		if (caster instanceof net.minecraft.server.level.ServerPlayer player) {
			sendExplodeCue(player, payload);
			return;
		}
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		net.minecraft.world.phys.Vec3 anchor = payload.point().lengthSqr() > 0.0D
				? payload.point() : caster.position();
		// Non-player path: no one is excluded and no direct send follows, so only players within
		// 160 blocks of the anchor receive it.
		PacketDistributor.sendToPlayersNear(level, null, anchor.x, anchor.y, anchor.z, 160.0D, payload);
	}

	/** One-shot presentation cue for the caster and players near the cue point. */
	public static void sendVisionaryCue(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.VisionaryCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// Anchors on the payload's feet position and falls back to the caster position when that
		// is zero-length.
		net.minecraft.world.phys.Vec3 anchor = payload.feet().lengthSqr() > 0.0D
				? payload.feet() : caster.position();
		// The radius here is 192 blocks, wider than the Explode cue. A player caster is excluded
		// from the radius send and sent the payload directly afterwards.
		if (caster instanceof net.minecraft.server.level.ServerPlayer player) {
			PacketDistributor.sendToPlayersNear(level, player, anchor.x, anchor.y, anchor.z, 192.0D, payload);
			PacketDistributor.sendToPlayer(player, payload);
			return;
		}
		// Non-player caster: radius send only, with no player excluded and no direct send.
		PacketDistributor.sendToPlayersNear(level, null, anchor.x, anchor.y, anchor.z, 192.0D, payload);
	}

	/** Short animation/pose cue for the caster, current trackers, and nearby viewers. */
	public static void sendVisionaryCutsceneCue(net.minecraft.server.level.ServerPlayer caster,
			net.mcreator.bleachcraft.network.VisionaryCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		net.minecraft.world.phys.Vec3 anchor = payload.feet().lengthSqr() > 0.0D ? payload.feet() : caster.position();
		// The tracking send reaches the caster and its trackers. The radius send that follows
		// excludes the caster, which has already received the payload, and reaches players within
		// 192 blocks of the anchor.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
		PacketDistributor.sendToPlayersNear(level, caster, anchor.x, anchor.y, anchor.z, 192.0D, payload);
	}

	/** Entity entry point for pose cues. Players take the ServerPlayer path; other entities
	 *  send to their trackers and to players near the cue point. */
	public static void sendVisionaryCutsceneCue(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.VisionaryCuePayload payload) {
		// A ServerPlayer caster is handed to the overload above; the rest of this method covers
		// non-player entities and null.
		if (caster instanceof net.minecraft.server.level.ServerPlayer player) {
			sendVisionaryCutsceneCue(player, payload);
			return;
		}
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		net.minecraft.world.phys.Vec3 anchor = payload.feet().lengthSqr() > 0.0D
				? payload.feet() : caster.position();
		// The tracking-only variant is used because a non-player entity has no client of its own.
		// The radius send after it passes null, so no player is excluded.
		PacketDistributor.sendToPlayersTrackingEntity(caster, payload);
		PacketDistributor.sendToPlayersNear(level, null, anchor.x, anchor.y, anchor.z, 192.0D, payload);
	}

	/** Vollständig cutscene cue for the caster, its trackers and nearby players. */
	public static void sendVollstandigCutscene(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.VollstandigCutscenePayload payload) {
		// Same guard as the other cue helpers: a null caster or payload, or a non-server level,
		// sends nothing.
		if (caster == null || payload == null || !(caster.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// Unlike the other cutscene helpers, the radius is measured from the caster's current
		// position, not from a point inside the payload.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
		// A player caster is excluded from the 128-block radius send because the tracking-and-self
		// send above has already reached it.
		net.minecraft.server.level.ServerPlayer except = caster instanceof net.minecraft.server.level.ServerPlayer player
				? player : null;
		PacketDistributor.sendToPlayersNear(level, except, caster.getX(), caster.getY(), caster.getZ(), 128.0D, payload);
	}

	public static void sendBlutVeneAnhabenToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload.Phase phase, long castTime,
			net.minecraft.world.phys.Vec3 start, float forwardDegrees, int targetId,
			net.minecraft.world.phys.Vec3 target, net.minecraft.world.phys.Vec3 fallbackTarget,
			int architectIndex) {
		if (caster == null) return;
		// Two times travel together: castTime from the caller and the level's game time at the
		// moment of this send. Every other argument passes through unchanged.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload(caster.getId(), phase,
						caster.level().getGameTime(), castTime, start, forwardDegrees, targetId,
						target, fallbackTarget, architectIndex));
	}

	public static void sendLichtSchildToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			net.mcreator.bleachcraft.network.LichtSchildPayload.Phase phase,
			net.minecraft.world.phys.Vec3 position, net.minecraft.world.phys.Vec3 surfaceNormal) {
		if (caster == null) return;
		// Position and surface normal go through unchanged, together with the caster id, the phase
		// and the send-time game time.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.LichtSchildPayload(caster.getId(), phase,
						caster.level().getGameTime(), position, surfaceNormal));
	}

	/** Fans the Sakanade zone indicator to the caster and everyone tracking it. */
	public static void sendSakanadeZoneIndicatorToTrackingAndSelf(net.minecraft.world.entity.Entity caster,
			float radius, int durationTicks) {
		if (caster == null) return;
		// Radius and duration pass through unchanged. Recipients are the caster's trackers, plus
		// the caster itself when it is a player.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new net.mcreator.bleachcraft.network.SakanadeZoneIndicatorPayload(
						caster.getId(), radius, durationTicks));
	}

	/** Sakanade mist zone: fans the mist locus to every client tracking the anchor + the anchor. */
	public static void sendSakanadeMistZoneToTrackingAndSelf(net.minecraft.world.entity.Entity anchor,
			net.minecraft.world.phys.Vec3 center, float radius, int durationTicks, float density, float strength) {
		// Both the anchor entity and the centre are required. The centre's three components are
		// unpacked into the payload, but the audience comes from the anchor entity's trackers, not
		// from distance to the centre.
		if (anchor == null || center == null) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(anchor,
				new net.mcreator.bleachcraft.network.SakanadeMistZonePayload(center.x, center.y, center.z,
						radius, durationTicks, density, strength));
	}

	/** Fans a movement animation state to the player and everyone tracking them. */
	public static void sendMovementAnimationToTrackingAndSelf(net.minecraft.server.level.ServerPlayer player,
			net.mcreator.bleachcraft.movement.MovementAnimationState state, long startGameTime,
			int durationTicks, boolean loop) {
		// The start tick comes from the caller instead of being read here, unlike the Visionary
		// overload below, which can default to the current tick. Duration and loop pass through.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new net.mcreator.bleachcraft.network.MovementAnimStatePayload(
						player.getId(), state, startGameTime, durationTicks, loop));
	}

	/** Plays a Visionary animation on an entity for itself and its trackers, starting now. */
	public static void sendVisionaryAnimationToTrackingAndSelf(net.minecraft.world.entity.Entity entity,
			String animationName, int durationTicks, boolean forceLoop, float rate) {
		// A null entity maps to -1 so the level is never dereferenced. The overload below then
		// returns on its null check before -1 is used.
		sendVisionaryAnimationToTrackingAndSelf(entity, animationName, durationTicks, forceLoop, rate,
				entity == null ? -1L : entity.level().getGameTime());
	}

	/** Start-time overload; a negative start time means "start now". */
	public static void sendVisionaryAnimationToTrackingAndSelf(net.minecraft.world.entity.Entity entity,
			String animationName, int durationTicks, boolean forceLoop, float rate,
			long gameTime) {
		if (entity == null) return;
		// For player entities, two server-side systems are given the clip name and duration before
		// the payload is built, so server state and clients learn of the animation in the same
		// call.
		if (entity instanceof net.minecraft.server.level.ServerPlayer owner) {
			net.mcreator.bleachcraft.hollowform.HollowFormCombat.onAbilityAnimation(owner, animationName,
					durationTicks);
			net.mcreator.bleachcraft.movement.PlayerFlightPresentationService.setAuthoredAction(
					owner, animationName, durationTicks, forceLoop);
		}
		// Worked cases: gameTime -1 with the level at tick 24000 gives startTime 24000, and
		// gameTime 23990 is kept as 23990, ten ticks before the current tick.
		long startTime = gameTime < 0L ? entity.level().getGameTime() : gameTime;
		net.mcreator.bleachcraft.network.VisionaryAnimPayload payload =
				new net.mcreator.bleachcraft.network.VisionaryAnimPayload(entity.getId(), animationName,
						durationTicks, forceLoop, rate, startTime);
		// The same payload object that is sent on the next line is recorded against the entity
		// first.
		net.mcreator.bleachcraft.network.ActiveClipSync.record(entity, payload);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
	}

	/** Quincy ranged magazine state for one client's HUD. */
	public static void sendQuincyRangedStateTo(net.minecraft.server.level.ServerPlayer player,
			String typeId, int current, int max, int cooldown, int maxCooldown, float heat,
			boolean firing, boolean reloading) {
		// The HUD numbers go to this one player only; trackers receive none of them.
		PacketDistributor.sendToPlayer(player,
				new net.mcreator.bleachcraft.network.QuincyRangedStatePayload(typeId, current, max,
						cooldown, maxCooldown, heat, firing, reloading));
	}

	/** Tracking + self animation command; the state payload above carries the magazine numbers. */
	public static void sendQuincyRangedAnimationToTrackingAndSelf(net.minecraft.server.level.ServerPlayer player,
			String animationName) {
		// Only the player's id and the animation name reach trackers and self; the magazine
		// numbers stay in the state payload.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new net.mcreator.bleachcraft.network.QuincyRangedAnimPayload(player.getId(), animationName));
	}

	public static void sendWeaponSlotToTrackingAndSelf(ServerPlayer player) {
		// Built from the player's current slot at call time, and that one payload reaches both the
		// player and its trackers.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, WeaponSlotSyncPayload.from(player));
	}

	/** Sync ONE subject's weapon slot to one recipient. */
	public static void sendWeaponSlotTo(ServerPlayer recipient, ServerPlayer subject) {
		// Built from the subject, not the recipient, so the recipient sees the subject's slot.
		PacketDistributor.sendToPlayer(recipient, WeaponSlotSyncPayload.from(subject));
	}

	/** Cooldown of one battle hotbar slot, sent to its owner. */
	public static void sendBattleHotbarCooldownTo(ServerPlayer recipient, int slot, int ticks) {
		// Slot index and ticks pass through unchanged to the owner alone.
		PacketDistributor.sendToPlayer(recipient, new BattleHotbarCooldownPayload(slot, ticks));
	}

	/** Portal cooldown for one player. */
	public static void sendPortalCooldownTo(ServerPlayer recipient, int ticksRemaining) {
		// The remaining ticks go to this player only, and the value is not adjusted here.
		PacketDistributor.sendToPlayer(recipient, new PortalCooldownSyncPayload(ticksRemaining));
	}

	/** Dangai transit state for one player. */
	public static void sendDangaiTransitTo(ServerPlayer recipient, boolean active, String target, int ticks) {
		// The active flag, target string and tick count pass through unchanged.
		PacketDistributor.sendToPlayer(recipient, new DangaiPortalTransitPayload(active, target, ticks));
	}

	/** Dangai waypoints for one player. */
	public static void sendDangaiWaypointsTo(ServerPlayer recipient, boolean active,
			java.util.List<DangaiPortalWaypointPayload.Waypoint> waypoints) {
		// The waypoint list is handed to the payload as given, along with the active flag.
		PacketDistributor.sendToPlayer(recipient, new DangaiPortalWaypointPayload(active, waypoints));
	}

	/** Dealt-damage event for the attacker's HUD. */
	public static void sendDamageFeedbackTo(ServerPlayer recipient, DamageFeedbackS2CPayload payload) {
		// A null recipient or payload returns silently; otherwise the payload goes to that one
		// player.
		if (recipient == null || payload == null) return;
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/** Dummy stats snapshot for one observer. */
	public static void sendDamageDummyStatsTo(ServerPlayer recipient, DamageDummyStatsS2CPayload payload) {
		// Same null handling as sendDamageFeedbackTo, with the payload delivered unchanged.
		if (recipient == null || payload == null) return;
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/** Effekseer cue for an entity, sent to its trackers and itself. */
	public static void sendWorldEffekseerCueToTrackingAndSelf(net.minecraft.world.entity.Entity entity,
			WorldEffekseerCueS2CPayload payload) {
		// For a non-player entity the self part has no client, so only its trackers receive the
		// cue.
		if (entity == null || payload == null) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
	}

	public static void sendLockOnTo(ServerPlayer recipient, LockOnTargetS2CPayload payload) {
		if (recipient == null || payload == null) return;
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/** Best-effort party state send; a failure is logged instead of thrown. */
	public static void sendPartyStateTo(ServerPlayer recipient, net.mcreator.bleachcraft.PartyManager.ClientState state) {
		if (recipient == null) return;
		// The try covers both building the payload from the state and sending it. A
		// RuntimeException in either is logged with the recipient's name and the stack trace, and
		// the caller carries on.
		try {
			PacketDistributor.sendToPlayer(recipient, PartySyncPayload.from(state));
		} catch (RuntimeException e) {
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER
					.warn("Failed to send party state to {}", recipient.getName().getString(), e);
		}
	}

	public static void sendBleachInventorySnapshotTo(ServerPlayer recipient, net.minecraft.nbt.CompoundTag snapshot,
			String detail, boolean openScreen) {
		// Only the recipient is checked; the snapshot, detail text and openScreen flag are passed
		// into the payload as given.
		if (recipient == null) return;
		PacketDistributor.sendToPlayer(recipient,
				new BleachInventoryOpenPayload(snapshot, detail, openScreen));
	}

	/** Fans a Vizard mask VFX cue to the owner + everyone tracking. */
	public static void sendVizardMaskVfxToTrackingAndSelf(net.minecraft.server.level.ServerPlayer player,
			int maskId, int effectType, int durationTicks, long seed, long startedTick) {
		// Seed and start tick come from the caller, so every recipient gets identical values for
		// this mask effect.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new VizardMaskVfxPayload(player.getId(), maskId, effectType, durationTicks, seed, startedTick));
	}

}
