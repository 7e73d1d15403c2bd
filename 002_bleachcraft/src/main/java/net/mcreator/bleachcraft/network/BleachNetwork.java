/*
 * Registers every network payload in the bleachcraft namespace with NeoForge and provides static
 * helpers that build server-to-client packets and pick who receives them. registerPayloads pairs
 * each payload's type and stream codec with its static handle method and uses playToClient or
 * playToServer to mark the direction. A few payload groups are handed the raw event so they can
 * register themselves. The send helpers choose recipients through PacketDistributor: one player,
 * an entity's trackers with or without the entity itself, or every player within a fixed radius of
 * an anchor point. Apart from the constants, nothing is kept between calls, and each helper
 * assumes registerPayloads has already run for the payload types it sends.
 */
package net.mcreator.bleachcraft.network;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.EnhancedHirenkyakuPayload;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBadBeamPayload;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosagePayload;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload;
import net.mcreator.bleachcraft.ability.deathdealing.QuickGiftPayload;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.daten.DatenInputPayload;
import net.mcreator.bleachcraft.daten.DatenStatePayload;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.mcreator.bleachcraft.movement.PlayerFlightPresentationService;
import net.mcreator.bleachcraft.party.PartyActionPayload;
import net.mcreator.bleachcraft.party.PartySnapshotPayload;
import net.mcreator.bleachcraft.racetag.RaceRosterPayload;
import net.mcreator.bleachcraft.souls.SoulCrushPayload;
import net.mcreator.bleachcraft.souls.SoulsDeathPayload;
import net.mcreator.bleachcraft.souls.SoulsHudPayload;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldEntryPayload;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldRevealPayload;
import net.mcreator.bleachcraft.story.arcs.seat.BracketActionPayload;
import net.mcreator.bleachcraft.story.arcs.seat.BracketPayload;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.lasnoches.DecreeWallPayload;
import net.mcreator.bleachcraft.story.oasis.StoryVoicePayload;
import net.mcreator.bleachcraft.story.quest.OrderActionPayload;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestTrackPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.story.worldboss.WorldBossNetwork;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPayload;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.world.tutorial.TutorialBarrierPayload;
import net.mcreator.bleachcraft.world.tutorial.VoiceTipPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static-only entry point for the mod's networking. Registration happens once, through the payload
 * event. Every other method is a stateless routing helper that the server calls whenever it needs
 * to push a payload.
 */
public final class BleachNetwork {

	/**
	 * Version string attached to the registrar below. Client and server must register the same
	 * value or the connection is refused during payload negotiation. If the set of payloads or any
	 * codec changes without this string changing, mismatched builds can still connect.
	 */
	private static final String PROTOCOL_VERSION = "92";

	/**
	 * Private so the class cannot be instantiated. All members are static.
	 */
	private BleachNetwork() {
	}

	/**
	 * Called during the payload registration event. Each playToClient entry is a payload the
	 * server sends and the client handles. Each playToServer entry is a payload the client sends
	 * and the server handles. Every handler is a lambda that forwards the payload and its context
	 * to the payload class's own static handle method, so the receiving logic lives with each
	 * payload and not here.
	 */
	public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
		// Every registration made through r shares the "bleachcraft" namespace and
		// PROTOCOL_VERSION. The registrar is obtained once and reused for all direct registrations
		// in this method.
		final PayloadRegistrar r = event.registrar("bleachcraft").versioned(PROTOCOL_VERSION);
		// The server sends this group of combat, quest, story and UI payloads. Only the client
		// decodes them, so these handlers never run on the server.
		r.playToClient(CombatImpactPayload.TYPE, CombatImpactPayload.STREAM_CODEC,
				(p, ctx) -> CombatImpactPayload.handle(p, ctx));
		r.playToClient(TerrainRebuildPayload.TYPE, TerrainRebuildPayload.STREAM_CODEC,
				(p, ctx) -> TerrainRebuildPayload.handle(p, ctx));
		r.playToClient(GiftBereichDomePayload.TYPE, GiftBereichDomePayload.STREAM_CODEC,
				(p, ctx) -> GiftBereichDomePayload.handle(p, ctx));
		r.playToClient(QuestSyncPayload.TYPE, QuestSyncPayload.STREAM_CODEC,
				(p, ctx) -> QuestSyncPayload.handle(p, ctx));
		r.playToClient(QuestWaypointPayload.TYPE, QuestWaypointPayload.STREAM_CODEC,
				(p, ctx) -> QuestWaypointPayload.handle(p, ctx));
		r.playToClient(QuestNpcMarkerPayload.TYPE, QuestNpcMarkerPayload.STREAM_CODEC,
				(p, ctx) -> QuestNpcMarkerPayload.handle(p, ctx));
		r.playToClient(StoryVoicePayload.TYPE, StoryVoicePayload.STREAM_CODEC,
				(p, ctx) -> StoryVoicePayload.handle(p, ctx));
		r.playToClient(VoiceTipPayload.TYPE, VoiceTipPayload.STREAM_CODEC,
				(p, ctx) -> VoiceTipPayload.handle(p, ctx));
		r.playToClient(RaceRosterPayload.TYPE, RaceRosterPayload.STREAM_CODEC,
				(p, ctx) -> RaceRosterPayload.handle(p, ctx));
		r.playToClient(CapturePointPayload.TYPE, CapturePointPayload.STREAM_CODEC,
				(p, ctx) -> CapturePointPayload.handle(p, ctx));
		r.playToClient(InnerWorldRevealPayload.TYPE, InnerWorldRevealPayload.STREAM_CODEC,
				(p, ctx) -> InnerWorldRevealPayload.handle(p, ctx));
		r.playToClient(BurnTextPayload.TYPE, BurnTextPayload.STREAM_CODEC,
				(p, ctx) -> BurnTextPayload.handle(p, ctx));
		r.playToClient(InnerWorldEntryPayload.TYPE, InnerWorldEntryPayload.STREAM_CODEC,
				(p, ctx) -> InnerWorldEntryPayload.handle(p, ctx));
		r.playToClient(BracketPayload.TYPE, BracketPayload.STREAM_CODEC,
				(p, ctx) -> BracketPayload.handle(p, ctx));
		// First payload the client sends. Its handler runs on the server, so data arriving here
		// comes from the client and is interpreted by BracketActionPayload.handle. Several of the
		// story screens work in this pattern: the server pushes a view, and the client answers
		// with an action payload.
		r.playToServer(BracketActionPayload.TYPE, BracketActionPayload.STREAM_CODEC,
				(p, ctx) -> BracketActionPayload.handle(p, ctx));
		r.playToClient(TournamentBoutPayload.TYPE, TournamentBoutPayload.STREAM_CODEC,
				(p, ctx) -> TournamentBoutPayload.handle(p, ctx));
		// Client requests for quest tracking go to the server. Quest state itself flows back
		// through the playToClient sync, waypoint and marker payloads registered above.
		r.playToServer(QuestTrackPayload.TYPE, QuestTrackPayload.STREAM_CODEC,
				(p, ctx) -> QuestTrackPayload.handle(p, ctx));
		r.playToClient(OrderBoardPayload.TYPE, OrderBoardPayload.STREAM_CODEC,
				(p, ctx) -> OrderBoardPayload.handle(p, ctx));
		r.playToClient(DecreeWallPayload.TYPE, DecreeWallPayload.STREAM_CODEC,
				(p, ctx) -> DecreeWallPayload.handle(p, ctx));
		r.playToServer(OrderActionPayload.TYPE, OrderActionPayload.STREAM_CODEC,
				(p, ctx) -> OrderActionPayload.handle(p, ctx));
		r.playToClient(GillianStompPayload.TYPE, GillianStompPayload.STREAM_CODEC,
				(p, ctx) -> GillianStompPayload.handle(p, ctx));
		r.playToClient(TrialFxPayload.TYPE, TrialFxPayload.STREAM_CODEC,
				(p, ctx) -> TrialFxPayload.handle(p, ctx));
		r.playToClient(HollowVfxPayload.TYPE, HollowVfxPayload.STREAM_CODEC,
				(p, ctx) -> HollowVfxPayload.handle(p, ctx));
		r.playToClient(KidoCuePayload.TYPE, KidoCuePayload.STREAM_CODEC,
				(p, ctx) -> KidoCuePayload.handle(p, ctx));
		r.playToClient(GroundTelegraphPayload.TYPE, GroundTelegraphPayload.STREAM_CODEC,
				(p, ctx) -> GroundTelegraphPayload.handle(p, ctx));
		// The souls HUD and crush cues go from server to client. Level-up requests go the other
		// way, from client to server, through SoulsLevelUpPayload.
		r.playToClient(SoulsHudPayload.TYPE, SoulsHudPayload.STREAM_CODEC,
				(p, ctx) -> SoulsHudPayload.handle(p, ctx));
		r.playToClient(SoulCrushPayload.TYPE, SoulCrushPayload.STREAM_CODEC,
				(p, ctx) -> SoulCrushPayload.handle(p, ctx));
		r.playToServer(SoulsLevelUpPayload.TYPE, SoulsLevelUpPayload.STREAM_CODEC,
				(p, ctx) -> SoulsLevelUpPayload.handle(p, ctx));
		// These classes receive the event itself rather than r. The registrar, namespace and
		// version for their payloads are therefore chosen inside each register method and are not
		// set by the lines in this method.
		SoulsDeathPayload.register(event);
		EvolutionPagePayload.register(event);
		TutorialBarrierPayload.register(event);
		SummonedArenaPayload.register(event);
		WorldBossNetwork.register(event);
		HoloWalls.Payload.register(event);
		// Direct registration through r resumes here. The hollow form action is a server-to-client
		// cue. Attacks and evolution requests arrive from the client through the two playToServer
		// entries that follow.
		r.playToClient(GillianCeroPayload.TYPE, GillianCeroPayload.STREAM_CODEC,
				(p, ctx) -> GillianCeroPayload.handle(p, ctx));
		r.playToClient(HollowFormActionPayload.TYPE, HollowFormActionPayload.STREAM_CODEC,
				(p, ctx) -> HollowFormActionPayload.handle(p, ctx));
		r.playToServer(HollowFormAttackPayload.TYPE, HollowFormAttackPayload.STREAM_CODEC,
				(p, ctx) -> HollowFormAttackPayload.handle(p, ctx));
		r.playToServer(HollowEvolutionPayload.TYPE, HollowEvolutionPayload.STREAM_CODEC,
				(p, ctx) -> HollowEvolutionPayload.handle(p, ctx));
		// Explode, visionary, underbelly and zombie payloads are mostly cues pushed to clients.
		// The routing helpers sendExplodeCue, sendVisionaryCue, sendUnderbellyCue and
		// sendZombieCue further down decide who receives the cue payloads. Control and input
		// payloads from the client are the exceptions registered as playToServer.
		r.playToClient(ExplodeAmmoPayload.TYPE, ExplodeAmmoPayload.STREAM_CODEC,
				(p, ctx) -> ExplodeAmmoPayload.handle(p, ctx));
		r.playToClient(ExplodeCuePayload.TYPE, ExplodeCuePayload.STREAM_CODEC,
				(p, ctx) -> ExplodeCuePayload.handle(p, ctx));
		r.playToClient(VisionaryCuePayload.TYPE, VisionaryCuePayload.STREAM_CODEC,
				(p, ctx) -> VisionaryCuePayload.handle(p, ctx));
		r.playToClient(UnderbellyCuePayload.TYPE, UnderbellyCuePayload.STREAM_CODEC,
				(p, ctx) -> UnderbellyCuePayload.handle(p, ctx));
		r.playToServer(UnderbellyInputPayload.TYPE, UnderbellyInputPayload.STREAM_CODEC,
				(p, ctx) -> UnderbellyInputPayload.handle(p, ctx));
		r.playToClient(UnderbellyLockPayload.TYPE, UnderbellyLockPayload.STREAM_CODEC,
				(p, ctx) -> UnderbellyLockPayload.handle(p, ctx));
		r.playToClient(UnderbellyReiPayload.TYPE, UnderbellyReiPayload.STREAM_CODEC,
				(p, ctx) -> UnderbellyReiPayload.handle(p, ctx));
		r.playToClient(ZombieCuePayload.TYPE, ZombieCuePayload.STREAM_CODEC,
				(p, ctx) -> ZombieCuePayload.handle(p, ctx));
		r.playToClient(ZombieStacksPayload.TYPE, ZombieStacksPayload.STREAM_CODEC,
				(p, ctx) -> ZombieStacksPayload.handle(p, ctx));
		r.playToClient(ZombieStatePayload.TYPE, ZombieStatePayload.STREAM_CODEC,
				(p, ctx) -> ZombieStatePayload.handle(p, ctx));
		r.playToClient(ZombieDrivePayload.TYPE, ZombieDrivePayload.STREAM_CODEC,
				(p, ctx) -> ZombieDrivePayload.handle(p, ctx));
		r.playToClient(ZombieWheelPayload.TYPE, ZombieWheelPayload.STREAM_CODEC,
				(p, ctx) -> ZombieWheelPayload.handle(p, ctx));
		r.playToServer(ZombieControlPayload.TYPE, ZombieControlPayload.STREAM_CODEC,
				(p, ctx) -> ZombieControlPayload.handle(p, ctx));
		// Submarine input, action and upgrade payloads go only from client to server. No submarine
		// payload is registered in the other direction here.
		r.playToServer(SubmarineInputPayload.TYPE, SubmarineInputPayload.STREAM_CODEC,
				(p, ctx) -> SubmarineInputPayload.handle(p, ctx));
		r.playToServer(SubmarineActionPayload.TYPE, SubmarineActionPayload.STREAM_CODEC,
				(p, ctx) -> SubmarineActionPayload.handle(p, ctx));
		r.playToServer(SubmarineUpgradePayload.TYPE, SubmarineUpgradePayload.STREAM_CODEC,
				(p, ctx) -> SubmarineUpgradePayload.handle(p, ctx));
		// Weapon, kendo, zanpakuto release and resurreccion move payloads are all pushed to
		// clients. Their handlers drive client-side presentation of moves that the server has
		// already decided on.
		r.playToClient(QuincyBowSummonPayload.TYPE, QuincyBowSummonPayload.STREAM_CODEC,
				(p, ctx) -> QuincyBowSummonPayload.handle(p, ctx));
		r.playToClient(QuincyBowShotPayload.TYPE, QuincyBowShotPayload.STREAM_CODEC,
				(p, ctx) -> QuincyBowShotPayload.handle(p, ctx));
		r.playToClient(KendoSlashPayload.TYPE, KendoSlashPayload.STREAM_CODEC,
				(p, ctx) -> KendoSlashPayload.handle(p, ctx));
		r.playToClient(KendoThrustPayload.TYPE, KendoThrustPayload.STREAM_CODEC,
				(p, ctx) -> KendoThrustPayload.handle(p, ctx));
		r.playToClient(KendoTobikomiPayload.TYPE, KendoTobikomiPayload.STREAM_CODEC,
				(p, ctx) -> KendoTobikomiPayload.handle(p, ctx));
		r.playToClient(KendoFacingPayload.TYPE, KendoFacingPayload.STREAM_CODEC,
				(p, ctx) -> KendoFacingPayload.handle(p, ctx));
		r.playToClient(ZangetsuFacingPayload.TYPE, ZangetsuFacingPayload.STREAM_CODEC,
				(p, ctx) -> ZangetsuFacingPayload.handle(p, ctx));
		r.playToClient(ZangetsuTargetPayload.TYPE, ZangetsuTargetPayload.STREAM_CODEC,
				(p, ctx) -> ZangetsuTargetPayload.handle(p, ctx));
		r.playToClient(KendoSuriagePayload.TYPE, KendoSuriagePayload.STREAM_CODEC,
				(p, ctx) -> KendoSuriagePayload.handle(p, ctx));
		r.playToClient(KendoHaraiPayload.TYPE, KendoHaraiPayload.STREAM_CODEC,
				(p, ctx) -> KendoHaraiPayload.handle(p, ctx));
		r.playToClient(KendoDebanaPayload.TYPE, KendoDebanaPayload.STREAM_CODEC,
				(p, ctx) -> KendoDebanaPayload.handle(p, ctx));
		r.playToClient(KendoUchiotoshiPayload.TYPE, KendoUchiotoshiPayload.STREAM_CODEC,
				(p, ctx) -> KendoUchiotoshiPayload.handle(p, ctx));
		r.playToClient(KendoKaeshiPayload.TYPE, KendoKaeshiPayload.STREAM_CODEC,
				(p, ctx) -> KendoKaeshiPayload.handle(p, ctx));
		r.playToClient(KendoWazaPayload.TYPE, KendoWazaPayload.STREAM_CODEC,
				(p, ctx) -> KendoWazaPayload.handle(p, ctx));
		r.playToClient(ArrancarKendoPayload.TYPE, ArrancarKendoPayload.STREAM_CODEC,
				(p, ctx) -> ArrancarKendoPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraFxPayload.TYPE, SenbonzakuraFxPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraFxPayload.handle(p, ctx));
		r.playToClient(KatanaHitFxPayload.TYPE, KatanaHitFxPayload.STREAM_CODEC,
				(p, ctx) -> KatanaHitFxPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraThornsPayload.TYPE, SenbonzakuraThornsPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraThornsPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraVortexPayload.TYPE, SenbonzakuraVortexPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraVortexPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraSenkeiPayload.TYPE, SenbonzakuraSenkeiPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraSenkeiPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraGokeiPayload.TYPE, SenbonzakuraGokeiPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraGokeiPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraShroudPayload.TYPE, SenbonzakuraShroudPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraShroudPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraHakuteikenPayload.TYPE, SenbonzakuraHakuteikenPayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraHakuteikenPayload.handle(p, ctx));
		r.playToClient(SenbonzakuraReleasePayload.TYPE, SenbonzakuraReleasePayload.STREAM_CODEC,
				(p, ctx) -> SenbonzakuraReleasePayload.handle(p, ctx));
		r.playToClient(ShikaiReleasePayload.TYPE, ShikaiReleasePayload.STREAM_CODEC,
				(p, ctx) -> ShikaiReleasePayload.handle(p, ctx));
		r.playToClient(ZanpakutoStageDissolvePayload.TYPE, ZanpakutoStageDissolvePayload.STREAM_CODEC,
				(p, ctx) -> ZanpakutoStageDissolvePayload.handle(p, ctx));
		r.playToClient(DaigurenPayload.TYPE, DaigurenPayload.STREAM_CODEC,
				(p, ctx) -> DaigurenPayload.handle(p, ctx));
		r.playToClient(ZangetsuBankaiPayload.TYPE, ZangetsuBankaiPayload.STREAM_CODEC,
				(p, ctx) -> ZangetsuBankaiPayload.handle(p, ctx));
		r.playToClient(ResurreccionReleasePayload.TYPE, ResurreccionReleasePayload.STREAM_CODEC,
				(p, ctx) -> ResurreccionReleasePayload.handle(p, ctx));
		r.playToClient(NpcReleaseCutscenePayload.TYPE, NpcReleaseCutscenePayload.STREAM_CODEC,
				(p, ctx) -> NpcReleaseCutscenePayload.handle(p, ctx));
		r.playToClient(HyorinMovePayload.TYPE, HyorinMovePayload.STREAM_CODEC,
				(p, ctx) -> HyorinMovePayload.handle(p, ctx));
		r.playToClient(TiburonMovePayload.TYPE, TiburonMovePayload.STREAM_CODEC,
				(p, ctx) -> TiburonMovePayload.handle(p, ctx));
		r.playToClient(LosLobosMovePayload.TYPE, LosLobosMovePayload.STREAM_CODEC,
				(p, ctx) -> LosLobosMovePayload.handle(p, ctx));
		r.playToClient(PanteraMovePayload.TYPE, PanteraMovePayload.STREAM_CODEC,
				(p, ctx) -> PanteraMovePayload.handle(p, ctx));
		r.playToClient(TigreMovePayload.TYPE, TigreMovePayload.STREAM_CODEC,
				(p, ctx) -> TigreMovePayload.handle(p, ctx));
		r.playToClient(GiraldaMovePayload.TYPE, GiraldaMovePayload.STREAM_CODEC,
				(p, ctx) -> GiraldaMovePayload.handle(p, ctx));
		r.playToClient(MurcielagoMovePayload.TYPE, MurcielagoMovePayload.STREAM_CODEC,
				(p, ctx) -> MurcielagoMovePayload.handle(p, ctx));
		r.playToClient(HozukiMovePayload.TYPE, HozukiMovePayload.STREAM_CODEC,
				(p, ctx) -> HozukiMovePayload.handle(p, ctx));
		r.playToClient(HozukiStatePayload.TYPE, HozukiStatePayload.STREAM_CODEC,
				(p, ctx) -> HozukiStatePayload.handle(p, ctx));
		r.playToClient(ShinsoCutPayload.TYPE, ShinsoCutPayload.STREAM_CODEC,
				(p, ctx) -> ShinsoCutPayload.handle(p, ctx));
		r.playToClient(ShinsoMovePayload.TYPE, ShinsoMovePayload.STREAM_CODEC,
				(p, ctx) -> ShinsoMovePayload.handle(p, ctx));
		r.playToClient(ShinsoStatePayload.TYPE, ShinsoStatePayload.STREAM_CODEC,
				(p, ctx) -> ShinsoStatePayload.handle(p, ctx));
		r.playToClient(HollowArtsPayload.TYPE, HollowArtsPayload.STREAM_CODEC,
				(p, ctx) -> HollowArtsPayload.handle(p, ctx));
		// Quincy technique payloads. Several of these are sent by the ...ToTrackingAndSelf helpers
		// below, which stamp the caster's id and the current game time into them. QualKreis,
		// SanktBogen and SanktZwinger are instead sent by radius through sendQualKreis,
		// sendSanktBogen and sendSanktZwinger.
		r.playToClient(LichtSchildPayload.TYPE, LichtSchildPayload.STREAM_CODEC,
				(p, ctx) -> LichtSchildPayload.handle(p, ctx));
		r.playToClient(HeiligGeschossPayload.TYPE, HeiligGeschossPayload.STREAM_CODEC,
				(p, ctx) -> HeiligGeschossPayload.handle(p, ctx));
		r.playToClient(LichtRegenPayload.TYPE, LichtRegenPayload.STREAM_CODEC,
				(p, ctx) -> LichtRegenPayload.handle(p, ctx));
		r.playToClient(SchattenPayload.TYPE, SchattenPayload.STREAM_CODEC,
				(p, ctx) -> SchattenPayload.handle(p, ctx));
		r.playToClient(PfeilSturmPayload.TYPE, PfeilSturmPayload.STREAM_CODEC,
				(p, ctx) -> PfeilSturmPayload.handle(p, ctx));
		r.playToClient(BlutVeneAnhabenPayload.TYPE, BlutVeneAnhabenPayload.STREAM_CODEC,
				(p, ctx) -> BlutVeneAnhabenPayload.handle(p, ctx));
		r.playToClient(QualKreisPayload.TYPE, QualKreisPayload.STREAM_CODEC,
				(p, ctx) -> QualKreisPayload.handle(p, ctx));
		r.playToClient(SanktBogenPayload.TYPE, SanktBogenPayload.STREAM_CODEC,
				(p, ctx) -> SanktBogenPayload.handle(p, ctx));
		r.playToClient(SanktZwingerPayload.TYPE, SanktZwingerPayload.STREAM_CODEC,
				(p, ctx) -> SanktZwingerPayload.handle(p, ctx));
		r.playToClient(GintoCuePayload.TYPE, GintoCuePayload.STREAM_CODEC,
				(p, ctx) -> GintoCuePayload.handle(p, ctx));
		r.playToClient(VollstandigCutscenePayload.TYPE, VollstandigCutscenePayload.STREAM_CODEC,
				(p, ctx) -> VollstandigCutscenePayload.handle(p, ctx));
		// The tutorial uses a server-to-client cue, a client-to-server action, and
		// server-to-client music payloads.
		r.playToClient(TutorialCuePayload.TYPE, TutorialCuePayload.STREAM_CODEC,
				(p, ctx) -> TutorialCuePayload.handle(p, ctx));
		r.playToServer(TutorialActionPayload.TYPE, TutorialActionPayload.STREAM_CODEC,
				(p, ctx) -> TutorialActionPayload.handle(p, ctx));
		r.playToClient(TutorialMusicPayload.TYPE, TutorialMusicPayload.STREAM_CODEC,
				(p, ctx) -> TutorialMusicPayload.handle(p, ctx));
		r.playToClient(AbilityHurtSoundPayload.TYPE, AbilityHurtSoundPayload.STREAM_CODEC,
				(p, ctx) -> AbilityHurtSoundPayload.handle(p, ctx));
		r.playToClient(BlutVenePayload.TYPE, BlutVenePayload.STREAM_CODEC,
				(p, ctx) -> BlutVenePayload.handle(p, ctx));
		r.playToClient(BowAttackDebugPayload.TYPE, BowAttackDebugPayload.STREAM_CODEC,
				(p, ctx) -> BowAttackDebugPayload.handle(p, ctx));
		r.playToClient(WeaponSheatheStatePayload.TYPE, WeaponSheatheStatePayload.STREAM_CODEC,
				(p, ctx) -> WeaponSheatheStatePayload.handle(p, ctx));
		// Input and state pairs: the client sends an ...InputPayload to the server, and the server
		// answers with a ...StatePayload (plus a radar payload for denreishinki). The same shape
		// repeats for daten, weapon guard and melee combat below.
		r.playToServer(DenreishinkiInputPayload.TYPE, DenreishinkiInputPayload.STREAM_CODEC,
				(p, ctx) -> DenreishinkiInputPayload.handle(p, ctx));
		r.playToClient(DenreishinkiStatePayload.TYPE, DenreishinkiStatePayload.STREAM_CODEC,
				(p, ctx) -> DenreishinkiStatePayload.handle(p, ctx));
		r.playToClient(DenreishinkiRadarPayload.TYPE, DenreishinkiRadarPayload.STREAM_CODEC,
				(p, ctx) -> DenreishinkiRadarPayload.handle(p, ctx));
		r.playToServer(DatenInputPayload.TYPE, DatenInputPayload.STREAM_CODEC,
				(p, ctx) -> DatenInputPayload.handle(p, ctx));
		r.playToClient(DatenStatePayload.TYPE, DatenStatePayload.STREAM_CODEC,
				(p, ctx) -> DatenStatePayload.handle(p, ctx));
		// Picker and shop flows: the server opens a screen with an ...OpenPayload, and the client
		// replies with a ...ChoicePayload or ...BuyPayload. The merchant also has a separate state
		// payload for updates while the screen is open.
		r.playToClient(DivisionPickerOpenPayload.TYPE, DivisionPickerOpenPayload.STREAM_CODEC,
				(p, ctx) -> DivisionPickerOpenPayload.handle(p, ctx));
		r.playToServer(DivisionChoicePayload.TYPE, DivisionChoicePayload.STREAM_CODEC,
				(p, ctx) -> DivisionChoicePayload.handle(p, ctx));
		r.playToClient(MerchantOpenPayload.TYPE, MerchantOpenPayload.STREAM_CODEC,
				(p, ctx) -> MerchantOpenPayload.handle(p, ctx));
		r.playToClient(MerchantStatePayload.TYPE, MerchantStatePayload.STREAM_CODEC,
				(p, ctx) -> MerchantStatePayload.handle(p, ctx));
		r.playToServer(MerchantBuyPayload.TYPE, MerchantBuyPayload.STREAM_CODEC,
				(p, ctx) -> MerchantBuyPayload.handle(p, ctx));
		r.playToClient(EspadaPickerOpenPayload.TYPE, EspadaPickerOpenPayload.STREAM_CODEC,
				(p, ctx) -> EspadaPickerOpenPayload.handle(p, ctx));
		r.playToServer(EspadaChoicePayload.TYPE, EspadaChoicePayload.STREAM_CODEC,
				(p, ctx) -> EspadaChoicePayload.handle(p, ctx));
		r.playToClient(ArrancarAdaptationsPayload.TYPE, ArrancarAdaptationsPayload.STREAM_CODEC,
				(p, ctx) -> ArrancarAdaptationsPayload.handle(p, ctx));
		r.playToServer(ArrancarAdaptationActionPayload.TYPE, ArrancarAdaptationActionPayload.STREAM_CODEC,
				(p, ctx) -> ArrancarAdaptationActionPayload.handle(p, ctx));
		r.playToClient(TravelSelectorOpenPayload.TYPE, TravelSelectorOpenPayload.STREAM_CODEC,
				(p, ctx) -> TravelSelectorOpenPayload.handle(p, ctx));
		r.playToServer(TravelChoicePayload.TYPE, TravelChoicePayload.STREAM_CODEC,
				(p, ctx) -> TravelChoicePayload.handle(p, ctx));
		r.playToClient(HalloweenRewardsPayload.TYPE, HalloweenRewardsPayload.STREAM_CODEC,
				(p, ctx) -> HalloweenRewardsPayload.handle(p, ctx));
		r.playToServer(HalloweenLeavePayload.TYPE, HalloweenLeavePayload.STREAM_CODEC,
				(p, ctx) -> HalloweenLeavePayload.handle(p, ctx));
		r.playToClient(LootCratePayload.TYPE, LootCratePayload.STREAM_CODEC,
				(p, ctx) -> LootCratePayload.handle(p, ctx));
		r.playToClient(DimensionUnlockedPayload.TYPE, DimensionUnlockedPayload.STREAM_CODEC,
				(p, ctx) -> DimensionUnlockedPayload.handle(p, ctx));
		r.playToServer(WeaponGuardInputPayload.TYPE, WeaponGuardInputPayload.STREAM_CODEC,
				(p, ctx) -> WeaponGuardInputPayload.handle(p, ctx));
		r.playToClient(WeaponGuardStatePayload.TYPE, WeaponGuardStatePayload.STREAM_CODEC,
				(p, ctx) -> WeaponGuardStatePayload.handle(p, ctx));
		r.playToServer(MeleeCombatInputPayload.TYPE, MeleeCombatInputPayload.STREAM_CODEC,
				(p, ctx) -> MeleeCombatInputPayload.handle(p, ctx));
		r.playToClient(MeleeCombatStatePayload.TYPE, MeleeCombatStatePayload.STREAM_CODEC,
				(p, ctx) -> MeleeCombatStatePayload.handle(p, ctx));
		// MeleeRootMotionPayload goes to the client and MeleeRootMotionAckPayload comes back to
		// the server, giving the server a reply for each root-motion message it sends.
		r.playToClient(MeleeRootMotionPayload.TYPE, MeleeRootMotionPayload.STREAM_CODEC,
				(p, ctx) -> MeleeRootMotionPayload.handle(p, ctx));
		r.playToClient(CasterControlPayload.TYPE, CasterControlPayload.STREAM_CODEC,
				(p, ctx) -> CasterControlPayload.handle(p, ctx));
		r.playToServer(MeleeRootMotionAckPayload.TYPE, MeleeRootMotionAckPayload.STREAM_CODEC,
				(p, ctx) -> MeleeRootMotionAckPayload.handle(p, ctx));
		r.playToServer(BawaMountTogglePayload.TYPE, BawaMountTogglePayload.STREAM_CODEC,
				(p, ctx) -> BawaMountTogglePayload.handle(p, ctx));
		r.playToServer(BawaRiderInputPayload.TYPE, BawaRiderInputPayload.STREAM_CODEC,
				(p, ctx) -> BawaRiderInputPayload.handle(p, ctx));
		r.playToClient(BawaMountStatePayload.TYPE, BawaMountStatePayload.STREAM_CODEC,
				(p, ctx) -> BawaMountStatePayload.handle(p, ctx));
		// PlayerVariablesSyncPayload, AttachmentSyncPayload and WeaponSlotSyncPayload carry the
		// persistent player state. They are built and routed by the sendPlayerVariables...,
		// sendAppearance..., sendPrivatePlayerStateToSelf and sendWeaponSlot... helpers below.
		r.playToClient(PlayerVariablesSyncPayload.TYPE, PlayerVariablesSyncPayload.STREAM_CODEC,
				(p, ctx) -> PlayerVariablesSyncPayload.handle(p, ctx));
		r.playToClient(AttachmentSyncPayload.TYPE, AttachmentSyncPayload.STREAM_CODEC,
				(p, ctx) -> AttachmentSyncPayload.handle(p, ctx));
		r.playToClient(SpiritualPressureEffectPayload.TYPE, SpiritualPressureEffectPayload.STREAM_CODEC,
				(p, ctx) -> SpiritualPressureEffectPayload.handle(p, ctx));
		r.playToClient(WeaponSlotSyncPayload.TYPE, WeaponSlotSyncPayload.STREAM_CODEC,
				(p, ctx) -> WeaponSlotSyncPayload.handle(p, ctx));
		r.playToServer(WeaponSheathTogglePayload.TYPE, WeaponSheathTogglePayload.STREAM_CODEC,
				(p, ctx) -> WeaponSheathTogglePayload.handle(p, ctx));
		// Portal use requests come from the client. Cooldown, transit and waypoint state are
		// pushed back through the three playToClient payloads below and the sendPortalCooldownTo,
		// sendDangaiTransitTo and sendDangaiWaypointsTo helpers.
		r.playToServer(PortalUsePayload.TYPE, PortalUsePayload.STREAM_CODEC,
				(p, ctx) -> PortalUsePayload.handle(p, ctx));
		r.playToServer(DangaiPortalUsePayload.TYPE, DangaiPortalUsePayload.STREAM_CODEC,
				(p, ctx) -> DangaiPortalUsePayload.handle(p, ctx));
		r.playToServer(NpcInteractPayload.TYPE, NpcInteractPayload.STREAM_CODEC,
				(p, ctx) -> NpcInteractPayload.handle(p, ctx));
		r.playToClient(PortalCooldownSyncPayload.TYPE, PortalCooldownSyncPayload.STREAM_CODEC,
				(p, ctx) -> PortalCooldownSyncPayload.handle(p, ctx));
		r.playToClient(DangaiPortalTransitPayload.TYPE, DangaiPortalTransitPayload.STREAM_CODEC,
				(p, ctx) -> DangaiPortalTransitPayload.handle(p, ctx));
		r.playToClient(DangaiPortalWaypointPayload.TYPE, DangaiPortalWaypointPayload.STREAM_CODEC,
				(p, ctx) -> DangaiPortalWaypointPayload.handle(p, ctx));
		// Toggle requests are sent from client to server. The server handler decides whether the
		// toggle applies; the client only asks.
		r.playToServer(BattleModeTogglePayload.TYPE, BattleModeTogglePayload.STREAM_CODEC,
				(p, ctx) -> BattleModeTogglePayload.handle(p, ctx));
		r.playToServer(AwakenTogglePayload.TYPE, AwakenTogglePayload.STREAM_CODEC,
				(p, ctx) -> AwakenTogglePayload.handle(p, ctx));
		r.playToServer(VizardTogglePayload.TYPE, VizardTogglePayload.STREAM_CODEC,
				(p, ctx) -> VizardTogglePayload.handle(p, ctx));
		r.playToServer(SakanadeChatTogglePayload.TYPE, SakanadeChatTogglePayload.STREAM_CODEC,
				(p, ctx) -> SakanadeChatTogglePayload.handle(p, ctx));
		r.playToClient(VizardMaskVfxPayload.TYPE, VizardMaskVfxPayload.STREAM_CODEC,
				(p, ctx) -> VizardMaskVfxPayload.handle(p, ctx));
		r.playToClient(DeathDissolvePayload.TYPE, DeathDissolvePayload.STREAM_CODEC,
				(p, ctx) -> DeathDissolvePayload.handle(p, ctx));
		// Battle hotbar input goes to the server through slot use, key state and staged move
		// payloads. Cooldowns come back through BattleHotbarCooldownPayload, which is sent by
		// sendBattleHotbarCooldownTo.
		r.playToServer(BattleHotbarUseSlotPayload.TYPE, BattleHotbarUseSlotPayload.STREAM_CODEC,
				(p, ctx) -> BattleHotbarUseSlotPayload.handle(p, ctx));
		r.playToServer(BattleHotbarKeyStatePayload.TYPE, BattleHotbarKeyStatePayload.STREAM_CODEC,
				(p, ctx) -> BattleHotbarKeyStatePayload.handle(p, ctx));
		r.playToServer(BattleStagedMovePayload.TYPE, BattleStagedMovePayload.STREAM_CODEC,
				(p, ctx) -> BattleStagedMovePayload.handle(p, ctx));
		r.playToServer(FlashstepUsePayload.TYPE, FlashstepUsePayload.STREAM_CODEC,
				(p, ctx) -> FlashstepUsePayload.handle(p, ctx));
		r.playToClient(FlashstepCooldownPayload.TYPE, FlashstepCooldownPayload.STREAM_CODEC,
				(p, ctx) -> FlashstepCooldownPayload.handle(p, ctx));
		r.playToClient(FlashstepBlitzPayload.TYPE, FlashstepBlitzPayload.STREAM_CODEC,
				(p, ctx) -> FlashstepBlitzPayload.handle(p, ctx));
		r.playToClient(HumanoidAfterimagePayload.TYPE, HumanoidAfterimagePayload.STREAM_CODEC,
				(p, ctx) -> HumanoidAfterimagePayload.handle(p, ctx));
		r.playToClient(HirenkyakuPayload.TYPE, HirenkyakuPayload.STREAM_CODEC,
				(p, ctx) -> HirenkyakuPayload.handle(p, ctx));
		r.playToClient(EnhancedHirenkyakuPayload.TYPE, EnhancedHirenkyakuPayload.STREAM_CODEC,
				(p, ctx) -> EnhancedHirenkyakuPayload.handle(p, ctx));
		r.playToClient(QuickGiftPayload.TYPE, QuickGiftPayload.STREAM_CODEC,
				(p, ctx) -> QuickGiftPayload.handle(p, ctx));
		r.playToClient(LethalOverdrivePayload.TYPE, LethalOverdrivePayload.STREAM_CODEC,
				(p, ctx) -> LethalOverdrivePayload.handle(p, ctx));
		r.playToClient(GiftBadBeamPayload.TYPE, GiftBadBeamPayload.STREAM_CODEC,
				(p, ctx) -> GiftBadBeamPayload.handle(p, ctx));
		r.playToClient(LethalDosagePayload.TYPE, LethalDosagePayload.STREAM_CODEC,
				(p, ctx) -> LethalDosagePayload.handle(p, ctx));
		r.playToServer(AirWalkInputPayload.TYPE, AirWalkInputPayload.STREAM_CODEC,
				(p, ctx) -> AirWalkInputPayload.handle(p, ctx));
		r.playToServer(AirWalkTogglePayload.TYPE, AirWalkTogglePayload.STREAM_CODEC,
				(p, ctx) -> AirWalkTogglePayload.handle(p, ctx));
		r.playToClient(AirWalkStatePayload.TYPE, AirWalkStatePayload.STREAM_CODEC,
				(p, ctx) -> AirWalkStatePayload.handle(p, ctx));
		r.playToClient(AirMovementRingPayload.TYPE, AirMovementRingPayload.STREAM_CODEC,
				(p, ctx) -> AirMovementRingPayload.handle(p, ctx));
		r.playToClient(FieldBarrierPayload.TYPE, FieldBarrierPayload.STREAM_CODEC,
				(p, ctx) -> FieldBarrierPayload.handle(p, ctx));
		r.playToServer(SlideInputPayload.TYPE, SlideInputPayload.STREAM_CODEC,
				(p, ctx) -> SlideInputPayload.handle(p, ctx));
		r.playToServer(MovementJumpPayload.TYPE, MovementJumpPayload.STREAM_CODEC,
				(p, ctx) -> MovementJumpPayload.handle(p, ctx));
		r.playToServer(ShoulderAimPayload.TYPE, ShoulderAimPayload.STREAM_CODEC,
				(p, ctx) -> ShoulderAimPayload.handle(p, ctx));
		r.playToServer(KendoFeintPayload.TYPE, KendoFeintPayload.STREAM_CODEC,
				(p, ctx) -> KendoFeintPayload.handle(p, ctx));
		r.playToServer(LoadoutAssignPayload.TYPE, LoadoutAssignPayload.STREAM_CODEC,
				(p, ctx) -> LoadoutAssignPayload.handle(p, ctx));
		r.playToServer(LoadoutSwapPayload.TYPE, LoadoutSwapPayload.STREAM_CODEC,
				(p, ctx) -> LoadoutSwapPayload.handle(p, ctx));
		r.playToServer(SpecialSlotAssignPayload.TYPE, SpecialSlotAssignPayload.STREAM_CODEC,
				(p, ctx) -> SpecialSlotAssignPayload.handle(p, ctx));
		r.playToServer(CeroSkillTreePayload.TYPE, CeroSkillTreePayload.STREAM_CODEC,
				(p, ctx) -> CeroSkillTreePayload.handle(p, ctx));
		r.playToServer(UnifiedSkillTreePayload.TYPE, UnifiedSkillTreePayload.STREAM_CODEC,
				(p, ctx) -> UnifiedSkillTreePayload.handle(p, ctx));
		// Lock-on uses two separate payload types, C2S for the client's request and S2C for the
		// server's answer. Each direction therefore has its own codec. sendLockOnTo sends the S2C
		// side.
		r.playToServer(LockOnTargetC2SPayload.TYPE, LockOnTargetC2SPayload.STREAM_CODEC,
				(p, ctx) -> LockOnTargetC2SPayload.handle(p, ctx));
		r.playToClient(LockOnTargetS2CPayload.TYPE, LockOnTargetS2CPayload.STREAM_CODEC,
				(p, ctx) -> LockOnTargetS2CPayload.handle(p, ctx));
		r.playToClient(SakanadeInvertPayload.TYPE, SakanadeInvertPayload.STREAM_CODEC,
				(p, ctx) -> SakanadeInvertPayload.handle(p, ctx));
		r.playToClient(SakanadeClientSoundPayload.TYPE, SakanadeClientSoundPayload.STREAM_CODEC,
				(p, ctx) -> SakanadeClientSoundPayload.handle(p, ctx));
		r.playToClient(SakanadePossessionLockPayload.TYPE, SakanadePossessionLockPayload.STREAM_CODEC,
				(p, ctx) -> SakanadePossessionLockPayload.handle(p, ctx));
		r.playToClient(SakanadeZoneIndicatorPayload.TYPE, SakanadeZoneIndicatorPayload.STREAM_CODEC,
				(p, ctx) -> SakanadeZoneIndicatorPayload.handle(p, ctx));
		r.playToClient(SakanadeMistZonePayload.TYPE, SakanadeMistZonePayload.STREAM_CODEC,
				(p, ctx) -> SakanadeMistZonePayload.handle(p, ctx));
		// Each hollow evolution stage has its own action payload from client to server. The
		// matching server-to-client state goes out as AttachmentSyncPayload variants in
		// sendPrivatePlayerStateToSelf.
		r.playToServer(BeastEvolutionActionPayload.TYPE, BeastEvolutionActionPayload.STREAM_CODEC,
				(p, ctx) -> BeastEvolutionActionPayload.handle(p, ctx));
		r.playToServer(MenosEvolutionActionPayload.TYPE, MenosEvolutionActionPayload.STREAM_CODEC,
				(p, ctx) -> MenosEvolutionActionPayload.handle(p, ctx));
		r.playToServer(AdjuchasEvolutionActionPayload.TYPE, AdjuchasEvolutionActionPayload.STREAM_CODEC,
				(p, ctx) -> AdjuchasEvolutionActionPayload.handle(p, ctx));
		r.playToServer(VastoEvolutionActionPayload.TYPE, VastoEvolutionActionPayload.STREAM_CODEC,
				(p, ctx) -> VastoEvolutionActionPayload.handle(p, ctx));
		// The inventory open payload is registered as playToClient, while the open request and
		// actions are playToServer. The server therefore decides when the screen opens, and
		// sendBleachInventorySnapshotTo carries the snapshot.
		r.playToClient(BleachInventoryOpenPayload.TYPE, BleachInventoryOpenPayload.STREAM_CODEC,
				(p, ctx) -> BleachInventoryOpenPayload.handle(p, ctx));
		r.playToServer(BleachInventoryOpenRequestPayload.TYPE, BleachInventoryOpenRequestPayload.STREAM_CODEC,
				(p, ctx) -> BleachInventoryOpenRequestPayload.handle(p, ctx));
		r.playToServer(BleachInventoryActionPayload.TYPE, BleachInventoryActionPayload.STREAM_CODEC,
				(p, ctx) -> BleachInventoryActionPayload.handle(p, ctx));
		r.playToClient(ClanRollPayload.TYPE, ClanRollPayload.STREAM_CODEC,
				(p, ctx) -> ClanRollPayload.handle(p, ctx));
		r.playToClient(ElementRollPayload.TYPE, ElementRollPayload.STREAM_CODEC,
				(p, ctx) -> ElementRollPayload.handle(p, ctx));
		r.playToClient(ElementOddsPayload.TYPE, ElementOddsPayload.STREAM_CODEC,
				(p, ctx) -> ElementOddsPayload.handle(p, ctx));
		r.playToClient(OpenHumanoidCustomizationPayload.TYPE, OpenHumanoidCustomizationPayload.STREAM_CODEC,
				(p, ctx) -> OpenHumanoidCustomizationPayload.handle(p, ctx));
		r.playToServer(HumanoidCustomizationActionPayload.TYPE, HumanoidCustomizationActionPayload.STREAM_CODEC,
				(p, ctx) -> HumanoidCustomizationActionPayload.handle(p, ctx));
		// Character flow actions and open requests come from the client. The snapshot and hold
		// payloads are pushed back, and sendCharacterFlowSnapshot drops any snapshot whose session
		// nonce is zero.
		r.playToServer(CharacterFlowActionPayload.TYPE, CharacterFlowActionPayload.STREAM_CODEC,
				(p, ctx) -> CharacterFlowActionPayload.handle(p, ctx));
		r.playToServer(CharacterFlowOpenRequestPayload.TYPE, CharacterFlowOpenRequestPayload.STREAM_CODEC,
				(p, ctx) -> CharacterFlowOpenRequestPayload.handle(p, ctx));
		r.playToClient(CharacterFlowSnapshotPayload.TYPE, CharacterFlowSnapshotPayload.STREAM_CODEC,
				(p, ctx) -> CharacterFlowSnapshotPayload.handle(p, ctx));
		r.playToClient(CharacterFlowHoldPayload.TYPE, CharacterFlowHoldPayload.STREAM_CODEC,
				(p, ctx) -> CharacterFlowHoldPayload.handle(p, ctx));
		r.playToClient(PartySnapshotPayload.TYPE, PartySnapshotPayload.STREAM_CODEC,
				(p, ctx) -> PartySnapshotPayload.handle(p, ctx));
		r.playToServer(PartyActionPayload.TYPE, PartyActionPayload.STREAM_CODEC,
				(p, ctx) -> PartyActionPayload.handle(p, ctx));
		r.playToClient(PartySyncPayload.TYPE, PartySyncPayload.STREAM_CODEC,
				(p, ctx) -> PartySyncPayload.handle(p, ctx));
		r.playToClient(BattleHotbarCooldownPayload.TYPE, BattleHotbarCooldownPayload.STREAM_CODEC,
				(p, ctx) -> BattleHotbarCooldownPayload.handle(p, ctx));
		r.playToClient(DamageFeedbackS2CPayload.TYPE, DamageFeedbackS2CPayload.STREAM_CODEC,
				(p, ctx) -> DamageFeedbackS2CPayload.handle(p, ctx));
		r.playToClient(DamageDummyStatsS2CPayload.TYPE, DamageDummyStatsS2CPayload.STREAM_CODEC,
				(p, ctx) -> DamageDummyStatsS2CPayload.handle(p, ctx));
		r.playToClient(BleachStatusSyncS2CPayload.TYPE, BleachStatusSyncS2CPayload.STREAM_CODEC,
				(p, ctx) -> BleachStatusSyncS2CPayload.handle(p, ctx));
		r.playToClient(WorldEffekseerCueS2CPayload.TYPE, WorldEffekseerCueS2CPayload.STREAM_CODEC,
				(p, ctx) -> WorldEffekseerCueS2CPayload.handle(p, ctx));
		r.playToClient(MovementAnimStatePayload.TYPE, MovementAnimStatePayload.STREAM_CODEC,
				(p, ctx) -> MovementAnimStatePayload.handle(p, ctx));
		r.playToClient(PlayerFlightStatePayload.TYPE, PlayerFlightStatePayload.STREAM_CODEC,
				(p, ctx) -> PlayerFlightStatePayload.handle(p, ctx));
		r.playToClient(VisionaryAnimPayload.TYPE, VisionaryAnimPayload.STREAM_CODEC,
				(p, ctx) -> VisionaryAnimPayload.handle(p, ctx));
		// QuincyM1Payload is the only client-to-server payload in this tail group. Ranged state
		// and animation go back through sendQuincyRangedStateTo and
		// sendQuincyRangedAnimationToTrackingAndSelf.
		r.playToServer(QuincyM1Payload.TYPE, QuincyM1Payload.STREAM_CODEC,
				(p, ctx) -> QuincyM1Payload.handle(p, ctx));
		r.playToClient(QuincyRangedStatePayload.TYPE, QuincyRangedStatePayload.STREAM_CODEC,
				(p, ctx) -> QuincyRangedStatePayload.handle(p, ctx));
		r.playToClient(QuincyRangedAnimPayload.TYPE, QuincyRangedAnimPayload.STREAM_CODEC,
				(p, ctx) -> QuincyRangedAnimPayload.handle(p, ctx));
	}

	/**
	 * Builds one full snapshot from the variables passed in and delivers it in two forms: the
	 * player receives the full payload, and every tracker receives full.forOthers(). Because the
	 * variables are supplied by the caller rather than read back, a caller can sync values it has
	 * just changed. sendPlayerVariablesTo instead reads them through BleachcraftModVariables.get.
	 */
	public static void sendPlayerVariablesToTrackingAndSelf(final ServerPlayer player,
			final BleachcraftModVariables.PlayerVariables variables) {
		final PlayerVariablesSyncPayload full = PlayerVariablesSyncPayload.from(player.getId(), variables,
				player.registryAccess());
		PacketDistributor.sendToPlayer(player, full);
		// sendToPlayersTrackingEntity does not include the tracked player, so the player receives
		// exactly one copy, the full one sent on the line above.
		PacketDistributor.sendToPlayersTrackingEntity(player, full.forOthers());
	}

	/**
	 * Sends one subject's variables to one recipient. This is used on its own and as the first of
	 * the three sends in sendPublicPlayerStateTo.
	 */
	public static void sendPlayerVariablesTo(final ServerPlayer recipient, final ServerPlayer subject) {
		final PlayerVariablesSyncPayload full = PlayerVariablesSyncPayload.from(subject.getId(),
				BleachcraftModVariables.get(subject), subject.registryAccess());
		// Reference comparison: only when recipient and subject are the same ServerPlayer object
		// does the full payload go out. Any other recipient gets the forOthers() form, matching
		// what trackers receive in sendPlayerVariablesToTrackingAndSelf.
		PacketDistributor.sendToPlayer(recipient, recipient == subject ? full : full.forOthers());
	}

	/**
	 * Unlike player variables, appearance has no reduced form for others. Trackers and the player
	 * itself receive the same AttachmentSyncPayload.
	 */
	public static void sendAppearanceToTrackingAndSelf(final ServerPlayer player, final AppearanceVariables variables) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				AttachmentSyncPayload.appearance(player.getId(), variables, player.registryAccess()));
	}

	/**
	 * Reads the subject's appearance through AppearanceVariables.get and sends it only to the
	 * recipient. The subject and its other trackers receive nothing.
	 */
	public static void sendAppearanceTo(final ServerPlayer recipient, final ServerPlayer subject) {
		PacketDistributor.sendToPlayer(recipient,
				AttachmentSyncPayload.appearance(subject.getId(), AppearanceVariables.get(subject), subject.registryAccess()));
	}

	/**
	 * Opens the customization screen on one client. The nonce identifies the session, and the
	 * return destination is sent along with it.
	 */
	public static void sendOpenHumanoidCustomization(final ServerPlayer recipient, final boolean firstJoin,
			final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination, final long sessionNonce) {
		// A null recipient or a zero nonce ends the call silently. A nonce of 0 is treated as "no
		// session", so no screen is opened for it.
		if (recipient == null || sessionNonce == 0L) {
			return;
		}

		PacketDistributor.sendToPlayer(recipient,
				new OpenHumanoidCustomizationPayload(firstJoin, returnDestination, sessionNonce));
	}

	public static void sendCharacterFlowSnapshot(final ServerPlayer recipient,
			final CharacterFlowSnapshotPayload snapshot) {
		// Same rule as sendOpenHumanoidCustomization: the snapshot must be non-null and carry a
		// non-zero session nonce, or nothing is sent and the caller is not told.
		if (recipient == null || snapshot == null || snapshot.sessionNonce() == 0L) {
			return;
		}

		PacketDistributor.sendToPlayer(recipient, snapshot);
	}

	/**
	 * Brings one recipient up to date on a subject's public state: variables (reduced unless the
	 * recipient is the subject), then appearance, then weapon slot. Each part is its own packet,
	 * sent in that order.
	 */
	public static void sendPublicPlayerStateTo(final ServerPlayer recipient, final ServerPlayer subject) {
		sendPlayerVariablesTo(recipient, subject);
		sendAppearanceTo(recipient, subject);
		sendWeaponSlotTo(recipient, subject);
	}

	/**
	 * Tracker-wide counterpart of sendPublicPlayerStateTo. It reads the current variables and
	 * appearance itself and sends all three parts to the subject and to every player tracking it.
	 */
	public static void sendPublicPlayerStateToTrackingAndSelf(final ServerPlayer subject) {
		sendPlayerVariablesToTrackingAndSelf(subject, BleachcraftModVariables.get(subject));
		sendAppearanceToTrackingAndSelf(subject, AppearanceVariables.get(subject));
		sendWeaponSlotToTrackingAndSelf(subject);
	}

	/**
	 * The four hollow evolution attachments go only to the player they belong to, never to
	 * trackers. They are passed to one sendToPlayer call, which takes multiple payloads.
	 */
	public static void sendPrivatePlayerStateToSelf(final ServerPlayer player) {
		PacketDistributor.sendToPlayer(player,
				AttachmentSyncPayload.beastEvolution(player.getId(), BeastEvolutionCapability.get(player), player.registryAccess()),
				AttachmentSyncPayload.menosEvolution(player.getId(), MenosEvolutionCapability.get(player), player.registryAccess()),
				AttachmentSyncPayload.adjuchasEvolution(player.getId(), AdjuchasEvolutionCapability.get(player), player.registryAccess()),
				AttachmentSyncPayload.vastoEvolution(player.getId(), VastoEvolutionCapability.get(player), player.registryAccess()));
	}

	/**
	 * Convenience overload: the caller chooses duration, strength and sound, and the other seven
	 * constructor arguments are fixed at the literals shown. Use the payload overload when any of
	 * those must differ.
	 */
	public static void sendSpiritualPressureEffect(final ServerPlayer player, final int durationTicks, final float strength, final boolean playSfx) {
		sendSpiritualPressureEffect(player, new SpiritualPressureEffectPayload(durationTicks, strength, playSfx, 1, -1, false, 0.0D, 0.0D, 0.0D, -1));
	}

	/**
	 * Sends a prebuilt payload to one player without a null check. A caller that may hold a null
	 * player must check before calling.
	 */
	public static void sendSpiritualPressureEffect(final ServerPlayer player, final SpiritualPressureEffectPayload payload) {
		PacketDistributor.sendToPlayer(player, payload);
	}

	/** Sends the Sakanade screen inversion to the recipient only. */
	public static void sendSakanadeInvertTo(final ServerPlayer recipient, final int durationTicks, final float pinkStrength) {
		// A null recipient is ignored, so callers can pass a lookup result directly.
		if (recipient == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, new SakanadeInvertPayload(durationTicks, pinkStrength));
	}

	/**
	 * Sound id, volume and pitch are passed through unchanged. Only the recipient's client plays
	 * the sound.
	 */
	public static void sendSakanadeClientSoundTo(final ServerPlayer recipient, final String soundId, final float volume, final float pitch) {
		if (recipient == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, new SakanadeClientSoundPayload(soundId, volume, pitch));
	}

	/**
	 * The locked flag and duration go to one player. Unlocking is also done through this method,
	 * by sending locked as false.
	 */
	public static void sendSakanadePossessionLockTo(final ServerPlayer recipient, final boolean locked, final int durationTicks) {
		if (recipient == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, new SakanadePossessionLockPayload(locked, durationTicks));
	}

	/**
	 * Sends the Blut Vene cue to every client tracking the victim, and to the
	 * victim itself.
	 */
	public static void sendBlutVeneToTrackingAndSelf(
			final Entity victim,
			final float localX,
			final float localY,
			final float localZ,
			final float strength
	) {
		// A null victim is ignored. The victim's entity id is written into the payload so
		// receiving clients can attach the local offsets and strength to that entity.
		if (victim == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
				new BlutVenePayload(victim.getId(), localX, localY, localZ, strength));
	}

	/**
	 * Every client tracking the caster, plus the caster itself when it is a player, receives the
	 * orb phase. The payload carries the caster's id and the level's current game time at send.
	 */
	public static void sendHeiligGeschossToTrackingAndSelf(final Entity caster,
			final HeiligGeschossPayload.Phase phase, final int orb, final int targetId,
			final Vec3 point, final float flightSeconds, final float apex, final float side) {
		if (caster == null) {
			return;
		}
		// Game time is read at the moment of sending, so two calls in the same tick carry the same
		// time. The caller supplies only phase, orb, target, point, flight time, apex and side.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new HeiligGeschossPayload(caster.getId(), phase, orb, caster.level().getGameTime(),
						targetId, point, flightSeconds, apex, side));
	}

	/**
	 * Same routing as the other Quincy helpers. It stamps the caster's id and the current game
	 * time, then passes index, point, vector and the entity-hit flag through unchanged.
	 */
	public static void sendLichtRegenToTrackingAndSelf(final Entity caster,
			final LichtRegenPayload.Phase phase, final int index, final Vec3 point,
			final Vec3 vector, final boolean entityHit) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new LichtRegenPayload(caster.getId(), phase, caster.level().getGameTime(),
						index, point, vector, entityHit));
	}

	/**
	 * Routing identical to sendLichtRegenToTrackingAndSelf. The added targetId and yaw travel with
	 * the point and vector so clients can orient the cue.
	 */
	public static void sendSchattenToTrackingAndSelf(final Entity caster,
			final SchattenPayload.Phase phase, final int targetId, final Vec3 point,
			final Vec3 vector, final float yaw, final boolean entityHit) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new SchattenPayload(caster.getId(), phase, caster.level().getGameTime(),
						targetId, point, vector, yaw, entityHit));
	}

	/**
	 * Combines index and targetId in one payload. Each call stamps the current game time, so a
	 * sequence of calls across ticks carries increasing times.
	 */
	public static void sendPfeilSturmToTrackingAndSelf(final Entity caster,
			final PfeilSturmPayload.Phase phase, final int index, final int targetId,
			final Vec3 point, final Vec3 vector, final float yaw, final boolean entityHit) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new PfeilSturmPayload(caster.getId(), phase, caster.level().getGameTime(), index,
						targetId, point, vector, yaw, entityHit));
	}

	/**
	 * Area broadcast rather than tracker broadcast. It returns early when the caster or payload is
	 * null, or when the caster is not in a ServerLevel, which also rules out client-side callers.
	 * Clients near the cue's anchor receive it even if they do not track the caster.
	 */
	public static void sendQualKreis(final Entity caster, final QualKreisPayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		// A zero anchor stands for "none", and the caster's position is used instead. For example,
		// anchor (0, 0, 0) has lengthSqr 0 and falls back to the caster, while anchor (0, 64, 0)
		// has lengthSqr 4096 and is used as given. A real point exactly at the world origin
		// therefore cannot be an anchor.
		Vec3 at = payload.anchor().lengthSqr() > 0.0 ? payload.anchor() : caster.position();
		// Only a player caster gets the direct send. For a non-player caster, self stays null and
		// nobody is excluded from the area send.
		ServerPlayer self = caster instanceof ServerPlayer player ? player : null;
		// The caster is excluded from the area send and, if it is a player, receives the cue
		// directly below. It gets exactly one copy, even when the anchor is more than 128 blocks
		// away from it.
		PacketDistributor.sendToPlayersNear(level, self, at.x, at.y, at.z, QUAL_KREIS_CUE_RADIUS, payload);
		if (self != null) {
			PacketDistributor.sendToPlayer(self, payload);
		}
	}

	/**
	 * Broadcast radii in blocks around a cue's anchor. QUAL_KREIS_CUE_RADIUS also serves
	 * sendGintoCue and sendVollstandigCutscene, so changing it changes all three.
	 */
	public static final double QUAL_KREIS_CUE_RADIUS = 128.0D;
	public static final double SANKT_BOGEN_CUE_RADIUS = 160.0D;
	public static final double SANKT_ZWINGER_CUE_RADIUS = 160.0D;

	/**
	 * Same routing as sendQualKreis, but with the 160-block SANKT_BOGEN_CUE_RADIUS.
	 */
	public static void sendSanktBogen(final Entity caster, final SanktBogenPayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.anchor().lengthSqr() > 0.0 ? payload.anchor() : caster.position();
		ServerPlayer self = caster instanceof ServerPlayer player ? player : null;
		PacketDistributor.sendToPlayersNear(level, self, at.x, at.y, at.z, SANKT_BOGEN_CUE_RADIUS, payload);
		if (self != null) {
			PacketDistributor.sendToPlayer(self, payload);
		}
	}

	/**
	 * Same routing as sendQualKreis, but with the 160-block SANKT_ZWINGER_CUE_RADIUS.
	 */
	public static void sendSanktZwinger(final Entity caster, final SanktZwingerPayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.anchor().lengthSqr() > 0.0 ? payload.anchor() : caster.position();
		ServerPlayer self = caster instanceof ServerPlayer player ? player : null;
		PacketDistributor.sendToPlayersNear(level, self, at.x, at.y, at.z, SANKT_ZWINGER_CUE_RADIUS, payload);
		if (self != null) {
			PacketDistributor.sendToPlayer(self, payload);
		}
	}

	/**
	 * Reads the anchor from payload.point() rather than anchor(), and broadcasts within the
	 * 128-block QUAL_KREIS_CUE_RADIUS. Otherwise it follows the same exclude-then-direct-send
	 * pattern.
	 */
	public static void sendGintoCue(final Entity caster, final GintoCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.point().lengthSqr() > 0.0 ? payload.point() : caster.position();
		ServerPlayer self = caster instanceof ServerPlayer player ? player : null;
		PacketDistributor.sendToPlayersNear(level, self, at.x, at.y, at.z, QUAL_KREIS_CUE_RADIUS, payload);
		if (self != null) {
			PacketDistributor.sendToPlayer(self, payload);
		}
	}

	/**
	 * Player overload, which both other overloads end up in for player casters. The area send
	 * within 160 blocks excludes the caster, and the caster then receives its copy directly.
	 */
	public static void sendExplodeCue(final ServerPlayer caster, final ExplodeCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.point().lengthSqr() > 0.0 ? payload.point() : caster.position();
		PacketDistributor.sendToPlayersNear(level, caster, at.x, at.y, at.z, 160.0D, payload);
		// Sent without checking caster.connection, unlike sendZombieCue and sendUnderbellyCue.
		PacketDistributor.sendToPlayer(caster, payload);
	}

	/**
	 * Entity overload: a player caster is delegated to the ServerPlayer overload. Any other entity
	 * only triggers the area send, because there is no client of its own.
	 */
	public static void sendExplodeCue(final Entity caster, final ExplodeCuePayload payload) {
		// instanceof is false for null, so a null caster skips this branch and is caught by the
		// guard below.
		if (caster instanceof ServerPlayer player) {
			sendExplodeCue(player, payload);
			return;
		}
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.point().lengthSqr() > 0.0 ? payload.point() : caster.position();
		// Passing null as the excluded player means every player within 160 blocks of the anchor
		// receives the cue.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160.0D, payload);
	}

	/**
	 * Anchors the broadcast on payload.to() and falls back to the caster's position when that
	 * vector is zero. The area send within 160 blocks excludes the caster.
	 */
	public static void sendZombieCue(final ServerPlayer caster, final ZombieCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.to().lengthSqr() > 0.0 ? payload.to() : caster.position();
		PacketDistributor.sendToPlayersNear(level, caster, at.x, at.y, at.z, 160.0D, payload);
		// The direct copy is skipped when the player has no network connection. The caster then
		// receives nothing, because the area send already excluded it.
		if (caster.connection != null) {
			PacketDistributor.sendToPlayer(caster, payload);
		}
	}

	/**
	 * Same shape as sendZombieCue: anchored on to(), 160-block radius, caster excluded from the
	 * area send, and the direct send only when caster.connection is set.
	 */
	public static void sendUnderbellyCue(final ServerPlayer caster, final UnderbellyCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.to().lengthSqr() > 0.0 ? payload.to() : caster.position();
		PacketDistributor.sendToPlayersNear(level, caster, at.x, at.y, at.z, 160.0D, payload);
		if (caster.connection != null) {
			PacketDistributor.sendToPlayer(caster, payload);
		}
	}

	/**
	 * Uses payload.feet() as the anchor and a 192-block radius, wider than the other cues. Both
	 * caster kinds are handled in one method instead of two overloads.
	 */
	public static void sendVisionaryCue(final Entity caster, final VisionaryCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.feet().lengthSqr() > 0.0 ? payload.feet() : caster.position();
		// A player caster is excluded from the area send and then sent the cue directly. A
		// non-player caster falls through to an area send with no exclusion.
		if (caster instanceof ServerPlayer player) {
			PacketDistributor.sendToPlayersNear(level, player, at.x, at.y, at.z, 192.0D, payload);
			PacketDistributor.sendToPlayer(player, payload);
			return;
		}
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 192.0D, payload);
	}

	/**
	 * Combines tracker and area delivery for cutscene cues. Trackers of the caster and the caster
	 * itself get the cue through the first send, and players within 192 blocks of the feet anchor
	 * get it through the second, excluding only the caster.
	 */
	public static void sendVisionaryCutsceneCue(final ServerPlayer caster, final VisionaryCuePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.feet().lengthSqr() > 0.0 ? payload.feet() : caster.position();
		// The two recipient sets are not merged. A player who both tracks the caster and stands
		// within 192 blocks of the anchor is sent the payload by each call.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
		PacketDistributor.sendToPlayersNear(level, caster, at.x, at.y, at.z, 192.0D, payload);
	}

	/**
	 * Non-player form: trackers receive the cue through sendToPlayersTrackingEntity, with no
	 * "self" to include, and nearby players receive it through an area send with no exclusion.
	 */
	public static void sendVisionaryCutsceneCue(final Entity caster, final VisionaryCuePayload payload) {
		if (caster instanceof ServerPlayer player) {
			sendVisionaryCutsceneCue(player, payload);
			return;
		}
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 at = payload.feet().lengthSqr() > 0.0 ? payload.feet() : caster.position();
		PacketDistributor.sendToPlayersTrackingEntity(caster, payload);
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 192.0D, payload);
	}

	/**
	 * Sends to trackers and self, then to players within QUAL_KREIS_CUE_RADIUS (128 blocks). The
	 * area is centred on the caster's own coordinates, not on a point inside the payload.
	 */
	public static void sendVollstandigCutscene(final Entity caster, final VollstandigCutscenePayload payload) {
		if (caster == null || payload == null || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
		// For a player caster, only the caster is excluded from the area send, because it has
		// already received the cue through the tracker-and-self send above. Other trackers within
		// range appear in both sets.
		ServerPlayer self = caster instanceof ServerPlayer player ? player : null;
		PacketDistributor.sendToPlayersNear(level, self, caster.getX(), caster.getY(), caster.getZ(), QUAL_KREIS_CUE_RADIUS, payload);
	}

	/**
	 * Carries two times: castTime, supplied by the caller, and the level's game time at the moment
	 * of this send. A later phase can therefore report both when the cast began and when this
	 * packet was built.
	 */
	public static void sendBlutVeneAnhabenToTrackingAndSelf(final Entity caster,
			final BlutVeneAnhabenPayload.Phase phase, final long castTime, final Vec3 anchor,
			final float yaw, final int crossIndex, final Vec3 prev, final Vec3 next,
			final int color) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new BlutVeneAnhabenPayload(caster.getId(), phase, caster.level().getGameTime(),
						castTime, anchor, yaw, crossIndex, prev, next, color));
	}

	/**
	 * A shield phase with its centre and normal goes to the caster's trackers and the caster
	 * itself, stamped with the current game time.
	 */
	public static void sendLichtSchildToTrackingAndSelf(final Entity caster,
			final LichtSchildPayload.Phase phase, final Vec3 center, final Vec3 normal) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new LichtSchildPayload(caster.getId(), phase, caster.level().getGameTime(),
						center, normal));
	}

	/**
	 * The payload carries the caster's id with the radius and duration, so the indicator is tied
	 * to that entity on each client.
	 */
	public static void sendSakanadeZoneIndicatorToTrackingAndSelf(final Entity caster, final float radius, final int durationTicks) {
		if (caster == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new SakanadeZoneIndicatorPayload(caster.getId(), radius, durationTicks));
	}

	/**
	 * The anchor entity only selects the recipients, as its trackers and itself. The payload
	 * stores the absolute centre coordinates and no entity id, so the mist zone stays where it was
	 * placed. A null anchor or null centre sends nothing.
	 */
	public static void sendSakanadeMistZoneToTrackingAndSelf(final net.minecraft.world.entity.Entity anchor, final Vec3 center, final float radius, final int durationTicks, final float density, final float strength) {
		if (anchor == null || center == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(anchor,
				new SakanadeMistZonePayload(center.x, center.y, center.z, radius, durationTicks, density, strength));
	}

	/**
	 * Builds the weapon slot payload from the player's current state and sends it to the player
	 * and its trackers. It is the third part of sendPublicPlayerStateToTrackingAndSelf.
	 */
	public static void sendWeaponSlotToTrackingAndSelf(final ServerPlayer player) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, WeaponSlotSyncPayload.from(player));
	}

	/**
	 * The payload is built from the subject but delivered only to the recipient. It is the third
	 * part of sendPublicPlayerStateTo.
	 */
	public static void sendWeaponSlotTo(final ServerPlayer recipient, final ServerPlayer subject) {
		PacketDistributor.sendToPlayer(recipient, WeaponSlotSyncPayload.from(subject));
	}

	/**
	 * The slot number and tick count are sent unchanged. The parameter name slot1to9 indicates a
	 * slot numbered from 1, but this method does not check the range.
	 */
	public static void sendBattleHotbarCooldownTo(
			final ServerPlayer recipient,
			final int slot1to9,
			final int ticks
	) {
		PacketDistributor.sendToPlayer(recipient, new BattleHotbarCooldownPayload(slot1to9, ticks));
	}

	/**
	 * One player receives the remaining portal cooldown in ticks.
	 */
	public static void sendPortalCooldownTo(final ServerPlayer recipient, final int ticksRemaining) {
		PacketDistributor.sendToPlayer(recipient, new PortalCooldownSyncPayload(ticksRemaining));
	}

	/**
	 * The active flag, target label and duration for the Dangai transit go to one player, and
	 * nothing is checked before sending.
	 */
	public static void sendDangaiTransitTo(final ServerPlayer recipient, final boolean active,
			final String targetLabel, final int durationTicks) {
		PacketDistributor.sendToPlayer(recipient, new DangaiPortalTransitPayload(active, targetLabel, durationTicks));
	}

	/**
	 * The waypoint list is passed to the payload constructor as given. How it is encoded is
	 * decided by DangaiPortalWaypointPayload's codec.
	 */
	public static void sendDangaiWaypointsTo(final ServerPlayer recipient, final boolean active,
			final List<DangaiPortalWaypointPayload.Waypoint> waypoints) {
		PacketDistributor.sendToPlayer(recipient, new DangaiPortalWaypointPayload(active, waypoints));
	}

	/**
	 * Null recipient or payload returns silently, so damage feedback can be requested without
	 * prior checks.
	 */
	public static void sendDamageFeedbackTo(final ServerPlayer recipient, final DamageFeedbackS2CPayload payload) {
		if (recipient == null || payload == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/**
	 * The same null guard as sendDamageFeedbackTo, applied to the training-dummy stats payload.
	 */
	public static void sendDamageDummyStatsTo(final ServerPlayer recipient, final DamageDummyStatsS2CPayload payload) {
		if (recipient == null || payload == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/**
	 * Sends a prebuilt effect cue to the entity's trackers and, for a player entity, to the entity
	 * itself. Nulls are ignored.
	 */
	public static void sendWorldEffekseerCueToTrackingAndSelf(final Entity entity, final WorldEffekseerCueS2CPayload payload) {
		if (entity == null || payload == null) {
			return;
		}
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
	}

	/**
	 * The server's lock-on answer goes only to the requesting player. A null recipient or payload
	 * drops it.
	 */
	public static void sendLockOnTo(final ServerPlayer recipient, final LockOnTargetS2CPayload payload) {
		if (recipient == null || payload == null) {
			return;
		}
		PacketDistributor.sendToPlayer(recipient, payload);
	}

	/**
	 * Only the recipient is checked for null. The snapshot tag and message reach the
	 * BleachInventoryOpenPayload constructor unchecked, and openScreen is passed as given, which
	 * lets the same payload refresh the inventory without opening a screen.
	 */
	public static void sendBleachInventorySnapshotTo(
			final ServerPlayer recipient,
			final net.minecraft.nbt.CompoundTag snapshot,
			final String message,
			final boolean openScreen
	) {
		if (recipient == null) {
			return;
		}
		PacketDistributor.sendToPlayer(
				recipient,
				new BleachInventoryOpenPayload(snapshot, message, openScreen)
		);
	}

	/**
	 * Broadcasts a Vizard mask effect to every client tracking the player,
	 * including the player itself.
	 */
	public static void sendVizardMaskVfxToTrackingAndSelf(
			final ServerPlayer player, final int maskId, final int effectType,
			final int durationTicks, final long seed, final long startTick
	) {
		// The player's entity id is added by this method. The mask id, effect type, duration, seed
		// and start tick come from the caller, so every receiving client gets the same seed and
		// start.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new VizardMaskVfxPayload(
						player.getId(), maskId, effectType, durationTicks, seed, startTick));
	}

	/**
	 * The caller supplies the start game time, duration and loop flag. The player's id is added so
	 * trackers and the player itself can apply the state to the right entity.
	 */
	public static void sendMovementAnimationToTrackingAndSelf(
			final ServerPlayer player,
			final MovementAnimationState state,
			final long startGameTime,
			final int durationTicks,
			final boolean loop
	) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new MovementAnimStatePayload(player.getId(), state, startGameTime, durationTicks, loop));
	}

	/**
	 * Overload without a start time: it passes the level's current game time, or -1 when entity is
	 * null. The null case then returns early in the full overload.
	 */
	public static void sendVisionaryAnimationToTrackingAndSelf(
			final Entity entity,
			final String animationName,
			final int durationTicks,
			final boolean forceLoop,
			final float animationSpeed
	) {
		sendVisionaryAnimationToTrackingAndSelf(
				entity, animationName, durationTicks, forceLoop, animationSpeed,
				entity == null ? -1L : entity.level().getGameTime());
	}

	/**
	 * Full form of the animation send. For a player it first notifies HollowFormCombat and
	 * PlayerFlightPresentationService, then builds the payload, records it with ActiveClipSync,
	 * and broadcasts it to trackers and self.
	 */
	public static void sendVisionaryAnimationToTrackingAndSelf(
			final Entity entity,
			final String animationName,
			final int durationTicks,
			final boolean forceLoop,
			final float animationSpeed,
			final long startGameTime
	) {
		if (entity == null) {
			return;
		}
		// These two calls run on the server before any packet is sent. Only player entities reach
		// them, and they run whether or not any client receives the payload.
		if (entity instanceof ServerPlayer player) {
			HollowFormCombat.onAbilityAnimation(player, animationName, durationTicks);
			PlayerFlightPresentationService.setAuthoredAction(player, animationName, durationTicks, forceLoop);
		}
		// A negative start means "now". For example, -1 becomes the level's current game time,
		// while 12000 is kept as given, so callers can align an animation to an earlier tick.
		long start = startGameTime < 0L ? entity.level().getGameTime() : startGameTime;
		VisionaryAnimPayload payload = new VisionaryAnimPayload(entity.getId(), animationName, durationTicks, forceLoop, animationSpeed, start);
		// The payload is handed to ActiveClipSync.record with its entity before the broadcast, so
		// what is recorded is exactly what the clients receive.
		ActiveClipSync.record(entity, payload);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
	}

	/**
	 * One recipient receives the full ranged-weapon readout: profile, ammo and maximum ammo,
	 * reload progress and total, bloom, and the firing and reloading flags. None of these values
	 * are checked here.
	 */
	public static void sendQuincyRangedStateTo(
			final ServerPlayer recipient,
			final String profileId,
			final int ammo,
			final int maxAmmo,
			final int reloadRemaining,
			final int reloadTotal,
			final float bloom,
			final boolean firing,
			final boolean reloading
	) {
		PacketDistributor.sendToPlayer(recipient, new QuincyRangedStatePayload(
				profileId, ammo, maxAmmo, reloadRemaining, reloadTotal, bloom, firing, reloading));
	}

	/**
	 * The animation name is sent as a string with the player's id, to the player and everyone
	 * tracking it.
	 */
	public static void sendQuincyRangedAnimationToTrackingAndSelf(final ServerPlayer player, final String animation) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new QuincyRangedAnimPayload(player.getId(), animation));
	}

	/** Best-effort party state send; a failure is logged instead of thrown. */
	public static void sendPartyStateTo(ServerPlayer recipient, net.mcreator.bleachcraft.PartyManager.ClientState state) {
		// A null recipient returns before PartySyncPayload.from is called, so no conversion is
		// done for a send that cannot happen.
		if (recipient == null) return;
		try {
			PacketDistributor.sendToPlayer(recipient, PartySyncPayload.from(state));
		} catch (RuntimeException e) {
			// Only RuntimeException is caught. The failure is logged with the recipient's name and
			// the exception, and the caller carries on as if the send had succeeded.
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER
					.warn("Failed to send party state to {}", recipient.getName().getString(), e);
		}
	}
}
