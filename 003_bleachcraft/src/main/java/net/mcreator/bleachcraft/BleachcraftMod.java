/*
 * Acts as the mod's entry point: the loader constructs it once with the mod's loading-event bus
 * and its container, and the constructor wires up the rest of the mod. Configs and registry
 * holders come first. Next come a few loading-time listeners on the mod bus and a long run of
 * game-bus listeners that route ticks, player lifecycle, tracking, damage and death events to
 * static handlers. On a physical client only, it then loads each client hook by name and calls its
 * static register method through reflection. Order matters only among listeners that share an
 * event and priority; a few damage and death handlers run at LOW or LOWEST.
 */
package net.mcreator.bleachcraft;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarReleaseAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichDomeBroadcast;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosagePayload;
import net.mcreator.bleachcraft.ability.explode.ExplodeAmmoService;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepRuntime;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoHarai;
import net.mcreator.bleachcraft.ability.kendo.KendoPassives;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kendo.KendoSuriage;
import net.mcreator.bleachcraft.ability.kendo.KendoUchiotoshi;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.quincy.QuincyBlutVeneAnhaben;
import net.mcreator.bleachcraft.ability.quincy.QuincyGintoAbility;
import net.mcreator.bleachcraft.ability.quincy.QuincyHeiligGeschoss;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtRegen;
import net.mcreator.bleachcraft.ability.quincy.QuincyPfeilSturm;
import net.mcreator.bleachcraft.ability.quincy.QuincyQualKreis;
import net.mcreator.bleachcraft.ability.quincy.QuincySanktBogen;
import net.mcreator.bleachcraft.ability.quincy.QuincySanktZwinger;
import net.mcreator.bleachcraft.ability.quincy.QuincySchatten;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld;
import net.mcreator.bleachcraft.ability.sakanade.SakanadePossessionController;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBloodLossHelper;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraGokei;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraHakuteiken;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraProjectileShredder;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraSakuraVortex;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraSenkei;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraShroud;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraViolentThorns;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.vizard.VizardServerEvents;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotPersistence;
import net.mcreator.bleachcraft.combat.DamageFeedbackServerEvents;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.frames.PlayerStateGlowService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.lockon.LockOnServerState;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.command.BleachCommandRegistry;
import net.mcreator.bleachcraft.customization.HumanoidCustomizationService;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.deathdissolve.DeathDissolveEvents;
import net.mcreator.bleachcraft.entity.ProceduralHollowSpawner;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.hollowform.HollowFormEvents;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.mcreator.bleachcraft.network.ActiveClipSync;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.BleachPlayerSyncEvents;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.phone.DenreishinkiRadarService;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.qa.CharacterPortalGameplayAudit;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.AcidwireSpawnRegistration;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachCreativeTabs;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachFlora;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachMobEffects;
import net.mcreator.bleachcraft.registry.BleachMusicRegistry;
import net.mcreator.bleachcraft.registry.BleachOceanFeatures;
import net.mcreator.bleachcraft.registry.BleachOrePlacements;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.registry.FishboneSpawnRegistration;
import net.mcreator.bleachcraft.registry.SpiderSpawnRegistration;
import net.mcreator.bleachcraft.registry.StaticHollowSpawnRegistration;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.souls.SoulItemDrops;
import net.mcreator.bleachcraft.souls.SoulItems;
import net.mcreator.bleachcraft.souls.SoulsDeath;
import net.mcreator.bleachcraft.souls.SoulsShares;
import net.mcreator.bleachcraft.stats.StatNormalizationHandler;
import net.mcreator.bleachcraft.story.quest.Decrees;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.mcreator.bleachcraft.world.DangaiCleanerRouteService;
import net.mcreator.bleachcraft.world.DangaiPortalService;
import net.mcreator.bleachcraft.world.arena.BattleArenaKeeper;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.mcreator.bleachcraft.world.fauna.AnimalHabitatRules;
import net.mcreator.bleachcraft.world.fauna.FaunaRuntimeAudit;
import net.mcreator.bleachcraft.world.inner.InnerWorldSystems;
import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyBopCompatibility;
import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyWorldgenAudit;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * FML finds this class through the annotation and builds one instance of it. The annotation value
 * must equal a mod id declared in the mod's metadata for this class to be taken as that mod's
 * entry point.
 */
@Mod(BleachcraftMod.MODID)
public final class BleachcraftMod {
    /**
     * Read by the annotation above, so it has to stay a compile-time constant. Changing the string
     * changes which metadata entry this class is matched to.
     */
    public static final String MODID = "bleachcraft";
    /**
     * One logger for the whole mod, exposed as a public static field. LogUtils.getLogger names it
     * after the class that calls it, which here is BleachcraftMod.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * FML supplies both parameters. modBus carries loading events for this mod only, while
     * NeoForge.EVENT_BUS, used for most of the lines below, is the global game bus. Everything
     * here runs once, during mod construction, before registries are filled and before any server
     * or world exists, so every handler added here is already in place for the first event of its
     * kind.
     */
    public BleachcraftMod(IEventBus modBus, ModContainer container) {
        // The two config classes are handed the container rather than a bus, since in NeoForge the
        // container is what holds a mod's configs. BleachServerConfig also gets a game-bus
        // listener for spawn finalization further down.
        CombatImpactConfig.register(container);
        BleachServerConfig.register(container);
        // BleachcraftGameRules, BleachServerConfig, BleachServerRules, PartyManager, PartyTicker,
        // PartyEvents, VanillaMobSpawnBlocker, DefenseSystemHandler, CombatSystem, LevelingSystem
        // and ReiryokuRegenSystem have no import, so each resolves from this same package.
        BleachcraftGameRules.GAME_RULES.register(modBus);
        // Where these holders are deferred registers, the registry events that fill them fire on
        // modBus after this constructor returns. Attaching them here is what gets their entries
        // registered; attaching them after those events have fired would leave the entries out.
        BleachBlocks.BLOCKS.register(modBus);
        // BleachFlora, ReishiBonfires, BleachOceanFeatures, BleachOrePlacements, BleachAnimals and
        // InnerWorldSystems receive the bus through their own register methods rather than a
        // public holder field, so what each one attaches is decided inside that class.
        BleachFlora.register(modBus);
        ReishiBonfires.register(modBus);
        BleachOceanFeatures.register(modBus);
        BleachOrePlacements.register(modBus);
        // Entity types are attached here. The attribute sets for living types are supplied
        // separately, through a mod-bus listener added further down.
        BleachEntities.ENTITY_TYPES.register(modBus);
        BleachAnimals.register(modBus);
        BleachItems.ITEMS.register(modBus);
        // Two separate sound holders are attached, one from BleachSounds and one from
        // BleachMusicRegistry. Each takes part in sound registration on its own.
        BleachSounds.SOUNDS.register(modBus);
        BleachMusicRegistry.SOUNDS.register(modBus);
        BleachParticleTypes.PARTICLE_TYPES.register(modBus);
        BleachMobEffects.MOB_EFFECTS.register(modBus);
        BleachAttachments.ATTACHMENT_TYPES.register(modBus);
        BleachCreativeTabs.CREATIVE_MODE_TABS.register(modBus);
        // Eight worldgen holders follow: chunk generators, biome sources, density function types,
        // carvers, placements, structure types, structure pieces and structure placements.
        // Codec-backed types like these must exist in their registries before any data pack that
        // names them is read.
        BleachWorldgen.CHUNK_GENERATORS.register(modBus);
        BleachWorldgen.BIOME_SOURCES.register(modBus);
        BleachWorldgen.DENSITY_FUNCTION_TYPES.register(modBus);
        BleachWorldgen.CARVERS.register(modBus);
        BleachWorldgen.PLACEMENTS.register(modBus);
        BleachWorldgen.STRUCTURE_TYPES.register(modBus);
        BleachWorldgen.STRUCTURE_PIECES.register(modBus);
        BleachWorldgen.STRUCTURE_PLACEMENTS.register(modBus);
        // InnerWorldSystems is the last holder given the bus before the listeners begin.
        InnerWorldSystems.register(modBus);
        // From here on, each listener binds to the event class named by its method's parameter, so
        // the method reference alone decides which event it hears. NeoForge rejects a listener
        // whose event belongs to the other bus, so moving a line between modBus and
        // NeoForge.EVENT_BUS fails at construction. addPacks goes on modBus, the bus for
        // loading-time events such as pack discovery.
        modBus.addListener(SoulSocietyBopCompatibility::addPacks);
        // The three audit classes hook server start, and two of them also hook every server tick.
        // Nothing here checks the side, so they run on dedicated and integrated servers alike.
        NeoForge.EVENT_BUS.addListener(SoulSocietyWorldgenAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CharacterPortalGameplayAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CharacterPortalGameplayAudit::onServerTick);
        NeoForge.EVENT_BUS.addListener(FaunaRuntimeAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(FaunaRuntimeAudit::onServerTick);

        // These two classes receive only a server-tick listener from this constructor, so any
        // state they keep advances only as the server ticks.
        NeoForge.EVENT_BUS.addListener(GiftBereichDomeBroadcast::onServerTick);
        NeoForge.EVENT_BUS.addListener(BattleArenaKeeper::onServerTick);
        // Payload registration is a mod-bus event. It has to be done before any connection opens,
        // because NeoForge's network negotiation checks the registered payload types.
        modBus.addListener(BleachNetwork::registerPayloads);
        // DenreishinkiService, DatenService and Decrees register through methods that take no bus,
        // so whatever they hook up is chosen inside those classes without access to modBus from
        // here.
        DenreishinkiService.register();
        DatenService.register();
        Decrees.register();
        // WeaponSheatheTransitionService is hooked to the player tick and to every exit or reset
        // point listed: logout, dimension change, respawn, death and server stop. It also gets
        // each kind of attack, click and item use, so it hears both what the player does and each
        // way the player can leave or be recreated.
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(
                WeaponSheatheTransitionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onPlayerDeath);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onServerStopped);
        // At equal priority this attack listener is called before
        // MeleeCombatService::onAttackEntity, which is added later. If this one cancels an attack,
        // the melee listener never receives it, because listeners added this way skip cancelled
        // events.
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onRightClickEntity);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheTransitionService::onUseItem);
        // DenreishinkiRadarService and HollowFormEvents follow the same self-registering pattern
        // as the three services above.
        DenreishinkiRadarService.register();
        HollowFormEvents.register();
        // Attribute creation is a mod-bus event. Every living entity type registered by
        // BleachEntities needs its attributes supplied through this listener, or creating that
        // entity fails.
        modBus.addListener(BleachEntities::registerAttributes);
        // Spawn placement rules for the static hollows, acidwire, spider and fishbone mobs and the
        // animals are set on the mod bus. Natural spawning checks these rules, and
        // VanillaMobSpawnBlocker adds game-bus checks on top of them further down.
        modBus.addListener(StaticHollowSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(AcidwireSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(SpiderSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(FishboneSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(AnimalHabitatRules::onRegisterSpawnPlacements);
        // Login reaches only the joining player. Start-tracking fires whenever a player begins
        // receiving updates for an entity, so state has to be resent on both events for every
        // viewer to stay current.
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onStartTracking);
        // ActiveClipSync also listens for entities leaving a level and for server stop, which mark
        // the end of an entity's presence and the end of the server.
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onStartTracking);
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onServerStopped);
        // These fully qualified names refer to the same classes that are imported above. The
        // qualification has no effect on which handler is added.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer::onStartTracking);
        // ZanpakutoStageDissolve pairs start-tracking with level leave, so it gets a callback both
        // when a viewer begins seeing an entity and when that entity leaves.
        NeoForge.EVENT_BUS.addListener(ZanpakutoStageDissolve::onStartTracking);
        NeoForge.EVENT_BUS.addListener(ZanpakutoStageDissolve::onEntityLeaveLevel);

        // Lethal Dosage player sync.
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onStartTracking);
        // Login, tracking and dimension change are the three moments a client can be missing this
        // data: a new connection, a new viewer, and a client that has rebuilt its level.
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onPlayerChangedDimension);
        // When a player respawns or returns from the End, vanilla replaces the server player
        // object. The clone event is where data on the old player object can be copied to the new
        // one.
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerRespawned);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerClone);
        // Two clone listeners share the default priority. BleachPlayerSyncEvents was added first
        // and so is called before CharacterSlotPersistence on each clone.
        NeoForge.EVENT_BUS.addListener(CharacterSlotPersistence::onPlayerClone);
        // CharacterFlowService hears the full player lifecycle, plus server tick, incoming damage,
        // target changes and server stop. Its damage handler runs at NORMAL priority, ahead of
        // BleachServerRules at LOW and CombatSystem at LOWEST.
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onServerTick);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onChangeTarget);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onServerStopped);
        // HumanoidCustomizationService gets logout, dimension change and respawn from this
        // constructor, but no login listener.
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerRespawn);
        // Party handling is split over three classes in this package: PartyManager for the player
        // lifecycle, PartyTicker for the server tick, and PartyEvents, added further down, for
        // incoming damage.
        NeoForge.EVENT_BUS.addListener(PartyManager::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(PartyManager::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(PartyManager::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(PartyManager::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(PartyTicker::onServerTick);
        // A level tick fires once for each loaded level, not once per server tick. With three
        // dimensions loaded, the onLevelTick handlers here and below run three times for every
        // phase they listen to.
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onLevelTick);
        // Each of the three hollow classes in this group gets the same three hooks: login,
        // dimension change and respawn. These are the points where the server player object is new
        // or the client has reloaded its level.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService::onPlayerRespawn);
        // WeaponDrawService takes the same three hooks but has no tick or logout listener here.
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerChangedDimension);
        // The three evolution services register their lifecycle hooks here. Their player-tick and
        // living-death listeners are added further down.
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerRespawn);
        // PartyEvents and KillCreditResolver both hear incoming damage at NORMAL priority, in that
        // order. Both run before BleachServerRules and CombatSystem, whose damage listeners have
        // lower priority.
        NeoForge.EVENT_BUS.addListener(PartyEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(KillCreditResolver::onLivingIncomingDamage);
        // This death listener is NORMAL, so loot is handled before LevelingSystem and SoulsDeath,
        // which are added later at LOWEST.
        NeoForge.EVENT_BUS.addListener(HostileLootService::onLivingDeath);
        // The command registration event fires each time a server builds its command dispatcher,
        // including on reload and for each world opened in single player. BleachCommandRegistry
        // can therefore be called more than once in a session.
        NeoForge.EVENT_BUS.addListener(BleachCommandRegistry::onRegisterCommands);
        // Logout, dimension change and respawn recur across many services below. A service that
        // lacks one of them gets no callback from this constructor at that moment.
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onLogout);
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onRespawn);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onLogout);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onRespawn);
        // FlashstepAbility handles only lifecycle events here; per-tick work is hooked through
        // FlashstepRuntime::onPlayerTick further down.
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerRespawn);
        // Entity tick fires for every ticking entity, not just players, so the cost of
        // BleachStatusService::onEntityTick grows with the entity count. Its damage and death
        // listeners come later.
        NeoForge.EVENT_BUS.addListener(CombatControlService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onEntityTick);
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onLivingFall);
        // PlayerStateGlowService gets tick, login, dimension change and logout here, but no
        // respawn listener.
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onLogin);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onLogout);
        // QuincyBasicCombatService's tick is registered here; its logout, dimension change and
        // respawn listeners come a little further down.
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerTick);
        // WeaponGuardService covers tick, tracking, the three lifecycle exits and server stop,
        // which gives it a hook at every point where a guard shown to others could need sending or
        // clearing.
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onStartTracking);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onLogout);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onRespawn);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onServerStopped);
        // MeleeCombatService both runs per tick and reads attacks. Its attack listener comes after
        // WeaponSheatheTransitionService's at equal priority, so it receives each attack second.
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onStartTracking);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onLogout);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onRespawn);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onDeath);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onServerStopped);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerRespawn);
        // LockOnServerState also gets a living-death listener further down, so a lock can react
        // when its target dies.
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerRespawn);
        // AirWalkHandler and SmoothMovementHandler both hear jumps at equal priority.
        // AirWalkHandler was added first and so is called first on each jump.
        NeoForge.EVENT_BUS.addListener(FlashstepRuntime::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AirWalkHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AirWalkHandler::onLivingJump);
        NeoForge.EVENT_BUS.addListener(AirWalkHandler::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(AirWalkHandler::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(AirWalkHandler::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(SmoothMovementHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SmoothMovementHandler::onLivingJump);
        NeoForge.EVENT_BUS.addListener(SmoothMovementHandler::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(SmoothMovementHandler::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(SmoothMovementHandler::onPlayerRespawn);
        // Both Dangai services run on level ticks, so they run once per loaded level per tick
        // phase.
        NeoForge.EVENT_BUS.addListener(DangaiCleanerRouteService::onLevelTick);
        NeoForge.EVENT_BUS.addListener(DangaiCleanerRouteService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onLevelTick);
        // ProceduralHollowSpawner pairs the level tick with a mob-despawn listener, which gives it
        // a say both when spawning happens and when a mob would be removed.
        NeoForge.EVENT_BUS.addListener(
                ProceduralHollowSpawner::onLevelTick);
        NeoForge.EVENT_BUS.addListener(
                ProceduralHollowSpawner::onMobDespawn);
        // BleachServerConfig, handed the container above, also hears spawn finalization on the
        // game bus.
        NeoForge.EVENT_BUS.addListener(BleachServerConfig::onFinalizeSpawn);
        // LOW places BleachServerRules' damage handler after every NORMAL incoming-damage
        // listener, wherever those appear in the constructor, and before CombatSystem at LOWEST.
        // Its respawn listener keeps the default priority.
        NeoForge.EVENT_BUS.addListener(BleachServerRules::onRespawn);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, BleachServerRules::onIncomingDamage);
        // These are two separate gates. The placement check runs while a spawn position is being
        // tested. Entity join level sees every entity added to a level, including ones loaded from
        // chunks or created by commands.
        NeoForge.EVENT_BUS.addListener(VanillaMobSpawnBlocker::onSpawnPlacementCheck);
        NeoForge.EVENT_BUS.addListener(VanillaMobSpawnBlocker::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onPlayerChangedDimension);
        // The three resurrección servers, the Vizard events and the Vollstandig transformation
        // each get a player tick here. Their lifecycle and damage listeners are spread further
        // down.
        NeoForge.EVENT_BUS.addListener(PanteraResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(TiburonResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(LosLobosResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onPlayerTick);
        // HyorinmaruBankaiServer gets the full set from this constructor: tick, the three
        // lifecycle exits, tracking and incoming damage. HyorinmaruMovesServer runs on the server
        // tick instead.
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onIncomingDamage);
        // A server tick fires once per tick for the whole server, however many levels or players
        // there are, unlike the per-player and per-level ticks.
        NeoForge.EVENT_BUS.addListener(HyorinmaruMovesServer::onServerTick);
        // NozarashiBankaiServer's damage listener is added later with its fully qualified name; it
        // is the same class.
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerRespawn);
        // Sakanade is split across three classes: bankai lifecycle, possession, and the inverted
        // world. The inverted world class also gets damage, death and chat listeners further down.
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerRespawn);
        // The possession controller hears both player ticks and general entity ticks, so it runs
        // for non-player entities as well.
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onEntityTick);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onLogout);
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorld::onEntityTick);
        // SenbonzakuraBankaiServer hears both player and server ticks. The separate technique
        // classes below each get their own server tick.
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerRespawn);
        // The blood-loss helper runs on level ticks rather than server ticks, so it runs once per
        // loaded level.
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBloodLossHelper::onLevelTick);
                // Each Senbonzakura technique class gets its own server-tick listener, and they
                // are called in the order added here.
                NeoForge.EVENT_BUS.addListener(SenbonzakuraProjectileShredder::onServerTick);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraViolentThorns::onServerTick);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraSakuraVortex::onServerTick);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraSenkei::onServerTick);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraGokei::onServerTick);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraShroud::onServerTick);
                // Shroud is the only Senbonzakura technique with an incoming-damage listener, and
                // it runs at NORMAL priority.
                NeoForge.EVENT_BUS.addListener(SenbonzakuraShroud::onIncomingDamage);
                NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteiken::onServerTick);
                // Hakuteiken is the only class in this constructor with an effect-applicability
                // listener.
                NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteiken::onEffectApplicable);
        // ZangetsuBankaiServer takes tick and lifecycle exits. ZangetsuMovesServer, like the other
        // moves servers, runs on server ticks and also hears incoming damage.
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(ZangetsuMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(ZangetsuMovesServer::onIncomingDamage);
        // Ticks for the beast form and the three evolution stages come after their lifecycle
        // hooks. At equal priority they receive each player tick in this order: beast form, Menos,
        // Adjuchas, Vasto.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerTick);
        // Pairing the level tick with level unload gives KendoScheduler a callback both while a
        // level runs and when it is removed.
        NeoForge.EVENT_BUS.addListener(KendoScheduler::onLevelTick);
        NeoForge.EVENT_BUS.addListener(KendoScheduler::onLevelUnload);
        // The Kendo counters hook damage at NORMAL priority. KendoSuriage hears incoming damage,
        // while KendoHarai and KendoUchiotoshi hear a damaged event.
        NeoForge.EVENT_BUS.addListener(KendoSuriage::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(KendoHarai::onDamaged);
        // GearDamageEvents hears a damaged event and respawn. DeathDissolveEvents hears death at
        // NORMAL priority, ahead of the LOWEST death listeners.
        NeoForge.EVENT_BUS.addListener(GearDamageEvents::onDamaged);
        NeoForge.EVENT_BUS.addListener(GearDamageEvents::onRespawn);
        NeoForge.EVENT_BUS.addListener(DeathDissolveEvents::onDeath);

        NeoForge.EVENT_BUS.addListener(KendoUchiotoshi::onDamaged);
        // The long qualified names in this group refer to classes not covered by any import, apart
        // from NozarashiBankaiServer, which is imported above.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.ArrancarElRechazo
                        ::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer
                        ::onIncomingDamage);
        // PanteraMovesServer has damage, server tick and logout listeners here, but no dimension
        // or respawn hook.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer
                        ::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer
                        ::onServerTick);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer
                        ::onLoggedOut);
        // TiburonMovesServer adds a fall listener beside its damage and tick listeners.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer
                        ::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer
                        ::onServerTick);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer
                        ::onLivingFall);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.LosLobosMovesServer
                        ::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.arrancar.LosLobosMovesServer
                        ::onServerTick);

        // KidoSpellbook's damage listener is added after every Arrancar moves listener, so at
        // equal priority it sees each hit after them.
        NeoForge.EVENT_BUS.addListener(
                KidoSpellbook::onIncomingDamage);
        // QuincyLichtSchild gets damage, tick and death listeners here; the other Quincy
        // techniques below follow a similar pattern.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild
                        ::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild
                        ::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild
                        ::onDeath);
        // Each Quincy technique registers its own set. Those with fall or death listeners hear
        // those events for every living entity that falls or dies.
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onFall);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onLivingDamagePost);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onServerTick);
        // At equal priority the Quincy incoming-damage listeners run in the order added: Schatten,
        // PfeilSturm, BlutVeneAnhaben, QualKreis, SanktBogen, SanktZwinger.
        NeoForge.EVENT_BUS.addListener(QuincySchatten::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincySchatten::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincySchatten::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincySchatten::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyPfeilSturm::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincyPfeilSturm::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyPfeilSturm::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincyPfeilSturm::onFall);
        NeoForge.EVENT_BUS.addListener(QuincyPfeilSturm::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyBlutVeneAnhaben::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincyBlutVeneAnhaben::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyBlutVeneAnhaben::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyQualKreis::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincyQualKreis::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyQualKreis::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincyQualKreis::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincySanktBogen::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincySanktBogen::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincySanktBogen::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincySanktBogen::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincySanktZwinger::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincySanktZwinger::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincySanktZwinger::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincySanktZwinger::onDeath);
        // QuincyGintoAbility gets tracking, server tick and a post-damage listener, with no
        // player-lifecycle hook here.
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onStartTracking);
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onLivingDamagePost);
        // ExplodeReworkServer gets login, logout and dimension change but no respawn listener.
        // ExplodeAmmoService, just below, has the respawn hook instead of logout.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onDeath);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer::onFall);
        // ExplodeAmmoService gets a player tick plus login, dimension change and respawn.
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerRespawn);
        // VisionaryReworkServer is the only class here that hears knockback. Its damage listener
        // is NORMAL.
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onDeath);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onFall);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onKnockBack);

        // This group adds the last NORMAL incoming-damage listeners. At equal priority, each hit
        // reaches them in the order added: Vizard, CeroDoble, inverted world, status, parry,
        // invincibility frames, combat armor, defense, and finally damage feedback further down.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.vizard.VizardServerEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.cero.CeroDoble::onIncomingDamage);
                NeoForge.EVENT_BUS.addListener(
                                net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld::onIncomingDamage);
        // Status, parry, invincibility frames, combat armor and defense run in this order at
        // NORMAL priority. If one of them cancels a hit, the later ones and the LOW and LOWEST
        // listeners never see it.
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(ParryService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(InvincibilityFrameService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(DefenseSystemHandler::onIncomingDamage);
        // LOWEST makes CombatSystem the last incoming-damage listener to run, after every NORMAL
        // handler and after BleachServerRules at LOW. Any change the earlier handlers made to the
        // event is already applied when it runs.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CombatSystem::onIncomingDamage);
        // The death listeners from status, inverted world, parry and combat armor are NORMAL, so
        // they run before the LOWEST death handlers below.
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onDeath);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld::onDeath);
        NeoForge.EVENT_BUS.addListener(ParryService::onDeath);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onDeath);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onLogout);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onDimensionChange);
        // DamageFeedbackServerEvents is added after every other NORMAL damage listener, so among
        // those it sees the hit last.
        NeoForge.EVENT_BUS.addListener(DamageFeedbackServerEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(DamageFeedbackServerEvents::onPlayerLogout);

		// Ability dispatcher
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerRespawn);

        // Each of the ten dispatcher classes gets the same three hooks, logout, dimension change
        // and respawn, and nothing else from this constructor.
        NeoForge.EVENT_BUS.addListener(ShinigamiKidoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ShinigamiKidoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ShinigamiKidoAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(ArrancarKendoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ArrancarKendoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ArrancarKendoAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(ArrancarReleaseAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ArrancarReleaseAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ArrancarReleaseAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(ArrancarKidoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ArrancarKidoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ArrancarKidoAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(CeroAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(CeroAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(CeroAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(QuincyKidoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(QuincyKidoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(QuincyKidoAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(MenosEvolutionAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionAbilityDispatcher::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(VastoEvolutionAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionAbilityDispatcher::onPlayerRespawn);

        // VizardServerEvents completes its set here with logout, respawn and death. Its tick and
        // damage listeners were added earlier.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.vizard.VizardServerEvents::onPlayerLogout);

        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.vizard.VizardServerEvents::onPlayerRespawn);

        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.vizard.VizardServerEvents::onPlayerDeath);

        // These four evolution services hear every living death at NORMAL priority, not only
        // player deaths, and run before LevelingSystem and SoulsDeath at LOWEST.
        NeoForge.EVENT_BUS.addListener(BeastEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onLivingDeath);
        // VollstandigTransformationServer gets its lifecycle and tracking hooks here; its tick was
        // added earlier.
        NeoForge.EVENT_BUS.addListener(
                VollstandigTransformationServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(
                VollstandigTransformationServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(
                VollstandigTransformationServer
                        ::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(
                VollstandigTransformationServer::onStartTracking);
        // VizardSystem and QuincyBlutVeneAnhaben each get a tracking listener, so viewers who
        // arrive later receive their state.
        NeoForge.EVENT_BUS.addListener(VizardSystem::onStartTracking);
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.quincy.QuincyBlutVeneAnhaben::onStartTracking);
        // LockOnServerState's death listener is NORMAL and runs before the LOWEST death listeners.
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onLivingDeath);
        // LevelingSystem and SoulsDeath both hear death at LOWEST, after every NORMAL death
        // listener such as loot and the evolution services. LevelingSystem was added first, so it
        // runs first of the two.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LevelingSystem::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(LevelingSystem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsDeath::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(SoulsDeath::onLogout);
        // SlotRespawn adjusts the respawn position and handles cloning. Its clone listener runs
        // after those of BleachPlayerSyncEvents and CharacterSlotPersistence, because they share a
        // priority and were added earlier.
        NeoForge.EVENT_BUS.addListener(SlotRespawn::onRespawnPosition);
        NeoForge.EVENT_BUS.addListener(SlotRespawn::onClone);
        // SoulItems hears pickups and logout, and SoulItemDrops hears living drops, all at NORMAL
        // priority.
        NeoForge.EVENT_BUS.addListener(SoulItems::onPickup);
        NeoForge.EVENT_BUS.addListener(SoulItemDrops::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(SoulItems::onLogout);

        // SoulsShares hooks a pre-damage and a post-damage event at LOWEST, so it runs after every
        // other listener for each of those events.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsShares::onDamagePre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsShares::onDamagePost);
        // StatNormalizationHandler gets login, respawn, dimension change and tick, which covers
        // each point where a player's stats could start fresh.
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onLogin);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onRespawn);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onPlayerTick);
        // CombatSystem has this ordinary tick listener in addition to its LOWEST damage listener.
        NeoForge.EVENT_BUS.addListener(ReiryokuRegenSystem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CombatSystem::onPlayerTick);
        // KendoPassives gets tick, login, respawn and tracking, but no dimension-change hook.
        NeoForge.EVENT_BUS.addListener(KendoPassives::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onLogin);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onRespawn);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onStartTracking);
        // This is the only chat listener in the constructor.
        NeoForge.EVENT_BUS.addListener(
                net.mcreator.bleachcraft.ability.sakanade.SakanadeInvertedWorld::onChat);
        // Client hooks come last, after every shared listener. registerClientEvents returns at
        // once on a dedicated server, so the same constructor serves both distributions.
        registerClientEvents(modBus);

        // This is logged only after the whole constructor, client hooks included, has finished
        // without throwing. The placeholder is filled with the physical side.
        LOGGER.info("Booting BleachCraft NeoForge 26.2 port shell on {}", FMLLoader.getCurrent().getDist());
    }

    /**
     * Loads each client hook by its fully qualified name and calls its static register method, in
     * the order listed. Because the names are strings, none of these classes is referenced from
     * this class's bytecode, so they load only when this method gets past the side check.
     */
    private static void registerClientEvents(IEventBus modBus) {
        // Compares the name of the Dist constant: CLIENT on a physical client, DEDICATED_SERVER
        // otherwise. A dedicated server returns here before any client class is touched. Single
        // player counts as CLIENT.
        if (!"CLIENT".equals(FMLLoader.getCurrent().getDist().name())) {
            return;
        }

        // Hooks called with only a class and a method name must declare a public static register()
        // with no parameters. The rest must declare exactly register(IEventBus).
        invokeClientStatic("net.mcreator.bleachcraft.client.stats.RaceHungerClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.effect.SpiritualPressureEffectClient", "register");
        // Passing modBus lets a hook attach its own listeners for loading-time client events. The
        // hooks called without it get no bus from here.
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.weapon.WeaponKeyClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.hotbar.BattleHotbarClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.hud.BleachStatusHudClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.menu.BleachAreaTitle",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.travel.DimensionUnlockBanner",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.menu.BleachBossBars",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.movement.FlashstepKeyClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.movement.AirWalkClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.movement.SmoothMovementClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        // Calls run one after another. If any hook fails, the exception leaves the constructor, so
        // no hook after it is registered and the mod does not load.
        invokeClientStatic("net.mcreator.bleachcraft.client.MovementAnimationClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.VisionaryAnimationClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.kendo.KendoFeintClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.QuincyM1InputClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.WeaponGuardInputClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.MeleeCombatInputClient", "register");
        // This shorter two-line style is the same call as the multi-line form above: class, method
        // name, a one-element type array, and modBus.
        invokeClientStatic("net.mcreator.bleachcraft.client.portal.PortalCooldownHudClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.portal.PortalKeyClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.portal.DangaiPortalClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.portal.DangaiPortalTransitClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.portal.DangaiPortalBellClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.audio.DangaiAmbienceAudioClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.sound.BowSoundManagerClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.DangaiFogClient", "register");
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.inner.InnerWorldClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        // This class lives outside the client package, but it is loaded only through this
        // client-only path, so it never loads from here on a dedicated server.
        invokeClientStatic("net.mcreator.bleachcraft.particle.DangaiAmbienceParticles", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.DangaiAmbienceClient", "register");
                // The deeper indentation in this block does not change behavior; each call is
                // still a plain statement run in sequence.
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.OceanPlanktonClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.ParrySparkContactClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.ParrySparksClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.healthbar.HealthBarClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.QuincyBowShotClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoSlashClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoThrustClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoTobikomiClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoSuriageClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoHaraiClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoDebanaClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoKaeshiClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KendoWazaClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalsClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraBloodClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                // The five Senbonzakura hooks that follow are called without a bus, so each of
                // them must declare a no-argument register.
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraVortexClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraAuraClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraGokeiClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraShroudClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashClient",
                                "register"
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraReleaseClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                // ShikaiReleaseClient sits directly in the client package, unlike the vfx hooks
                // around it; only the string changes.
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.ShikaiReleaseClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.DaigurenClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.HyorinMovesClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraHakuteikenClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.SenbonzakuraSenkeiClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
        // The debug hook is called on every client, with no further condition.
        invokeClientStatic("net.mcreator.bleachcraft.client.debug.QuincyBowAttackDebugClient", "register");
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.QuincyBowSummonClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.FlashstepPixelClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.HirenkyakuClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.CombatImpactClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
            // The extra indentation here is cosmetic; the call is unconditional like the rest.
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.visionary.VisionaryClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.ginto.GintoLetztStilClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.explode.ExplodeClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.KatanaMeleeVfxClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
        // The Vizard mask hook is registered here, and a separate mask render layer hook is
        // registered further down.
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vizard.VizardMaskEffects",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.souls.SoulsClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                        "net.mcreator.bleachcraft.client.bonfire.ReishiBonfireClient",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.vfx.AirMovementRingClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
        invokeClientStatic(
                        "net.mcreator.bleachcraft.client.overlay.QuincyCrosshairOverlayClient",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
            invokeClientStatic(
                        "net.mcreator.bleachcraft.client.overlay.QuincyRangedHudOverlayClient",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
            );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.tutorial.TutorialClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.story.FirstTalkPromptClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.story.NpcPromptClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
                // The Sakanade client hooks are spread across several places in this list, and
                // each one still runs in the order it appears.
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.effect.SakanadeInversionEffectClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.deathdealing.DeathdealingVfxClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.deathdealing.GiftBereichClientEffects",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.effect.SakanadeZoneVisualClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.SakanadeChatToggleClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
                invokeClientStatic(
                                "net.mcreator.bleachcraft.client.SakanadePossessionClient",
                                "register",
                                new Class<?>[]{IEventBus.class},
                                modBus
                );
            // PartyOverlayClient is registered after the deathdealing and Sakanade hooks. If hooks
            // register for the same event at the same priority, earlier ones are called first.
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.party.PartyOverlayClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        // The inventory and menu hooks both take the bus, so each can add its own loading-time
        // listeners.
        invokeClientStatic("net.mcreator.bleachcraft.client.inventory.BleachInventoryClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.menu.BleachMenuClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.mount.SubmarinePreview",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.mount.SubmarineHud",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            // This hook comes from a render block package but goes through the same reflective
            // path as the others.
            invokeClientStatic(
                    "net.mcreator.bleachcraft.client.render.block.ShaderAppearanceModel",
                    "register",
                    new Class<?>[]{IEventBus.class},
                    modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
                // The held-weapon and sheathed-weapon render hooks are registered next to each
                // other, in this order.
                invokeClientStatic(
                        "net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoHeldRenderingClient",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
                invokeClientStatic(
                        "net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
        // The phone, Daten and decree client hooks pair with the DenreishinkiService, DatenService
        // and Decrees register calls made in the constructor.
        invokeClientStatic("net.mcreator.bleachcraft.client.phone.DenreishinkiRadarClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.PhoneInputClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.phone.DenreishinkiOrdersClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.daten.DatenClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.decree.DecreeOrdersClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic(
                        "net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.skilltree.SkillTreeClient",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
        invokeClientStatic("net.mcreator.bleachcraft.client.lockon.LockOnClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // Four overlay renderers are registered in sequence; at equal priority, each one's
        // listeners are called in this order.
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.DamageFeedbackOverlayClient",
                "register", new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.BleachStatusOverlayClient",
                "register", new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.DebuffStackOverlayRenderer",
                "register", new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.SakanadeInvertedWorldOverlayRenderer",
                "register", new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.evolution.BeastEvolutionClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.render.layer.VizardMaskLayer",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
            // HumanoidPlayerRenderer is registered before HollowFormPlayerRenderer. If both listen
            // to the same event at the same priority, the humanoid one is called first.
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
        invokeClientStatic(
                        "net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer",
                        "register",
                        new Class<?>[]{IEventBus.class},
                        modBus
        );
            // Entity and flora renderer hooks follow the player renderers.
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.render.entity.TrialHollowRenderers",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
        invokeClientStatic(
                "net.mcreator.bleachcraft.client.render.flora.BioluminescentFloraRenderer",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
        );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.render.entity.animal.AnimalRenderers",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            // The client-side wildlife audit is registered on every client, like the server-side
            // audits are on every server.
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.qa.OceanWildlifeClientAudit",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            invokeClientStatic(
                "net.mcreator.bleachcraft.client.world.BiomeFoliageColors",
                "register",
                new Class<?>[]{IEventBus.class},
                modBus
            );
            // This is the last hook in the list. It runs only after every earlier hook has
            // registered without throwing.
            invokeClientStatic(
                    "net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient",
                    "register",
                    new Class<?>[]{IEventBus.class},
                    modBus
            );
    }

    /**
     * Zero-argument form: it passes an empty parameter-type array and, through varargs, an empty
     * argument array, so the lookup finds register() and calls it with no arguments.
     */
    private static void invokeClientStatic(String className, String methodName) {
        invokeClientStatic(className, methodName, new Class<?>[0]);
    }

    /**
     * Shared reflective call for every hook: it resolves the class, finds the public method with
     * exactly these parameter types, and calls it with no receiver. args must match parameterTypes
     * in count and type; callers here pass either nothing or modBus for IEventBus.
     */
    private static void invokeClientStatic(
            String className,
            String methodName,
            Class<?>[] parameterTypes,
            Object... args
    ) {
        try {
            // Class.forName with one argument uses this class's loader and runs the hook's static
            // initializer before the lookup, so any static setup in the hook happens here, during
            // mod construction.
            Class<?> type = Class.forName(className);
            // getMethod finds only public methods, inherited ones included, and needs an exact
            // match of parameter types. A register declared with a supertype of IEventBus, or one
            // that is not public, is reported as NoSuchMethodException.
            Method method = type.getMethod(methodName, parameterTypes);
            // A null receiver works only for a static method, and any return value is discarded.
            // An exception thrown inside register arrives wrapped in InvocationTargetException.
            method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            // ClassNotFoundException, NoSuchMethodException, IllegalAccessException and
            // InvocationTargetException are all ReflectiveOperationException. Any of them becomes
            // an IllegalStateException whose message names the class and method joined by '#',
            // keeping the original as the cause. For the fog hook, the message ends with
            // net.mcreator.bleachcraft.client.DangaiFogClient#register.
            throw new IllegalStateException("Failed to invoke client hook " + className + "#" + methodName, exception);
        }
    }
}
