/*
 * Bootstraps the mod when the loader constructs it. The constructor hands each content registry
 * and configuration to the mod bus or mod container. It then subscribes static handler methods
 * either to the mod bus, for registration and setup events, or to NeoForge's game bus, for ticks,
 * damage, death, login and other runtime events. The class holds only its mod id and logger, and
 * everything is wired once, in the order written. Client hooks come last: they are named only as
 * strings and invoked by reflection, and only when the running dist is CLIENT. Any reflective
 * failure becomes an IllegalStateException that aborts construction.
 */
package net.mcreator.bleachcraft;

import com.mojang.logging.LogUtils;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarElRechazo;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarReleaseAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMovesServer;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroDoble;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichDomeBroadcast;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosagePayload;
import net.mcreator.bleachcraft.ability.explode.ExplodeAmmoService;
import net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepRuntime;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoHarai;
import net.mcreator.bleachcraft.ability.kendo.KendoPassives;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kendo.KendoSuriage;
import net.mcreator.bleachcraft.ability.kendo.KendoUchiotoshi;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.quincy.QuincyBlutVeneAnhaben;
import net.mcreator.bleachcraft.ability.quincy.QuincyGintoAbility;
import net.mcreator.bleachcraft.ability.quincy.QuincyHeiligGeschoss;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtRegen;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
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
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoWorldCut;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.vizard.VizardServerEvents;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotPersistence;
import net.mcreator.bleachcraft.combat.DamageFeedbackServerEvents;
import net.mcreator.bleachcraft.combat.HitStun;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.combat.KillReiryokuRegain;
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
import net.mcreator.bleachcraft.dependency.BlocksDependency;
import net.mcreator.bleachcraft.entity.ProceduralHollowSpawner;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.mcreator.bleachcraft.network.ActiveClipSync;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.BleachPlayerSyncEvents;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.party.PartyService;
import net.mcreator.bleachcraft.phone.DenreishinkiRadarService;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.qa.CharacterPortalGameplayAudit;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.racetag.RaceTagServer;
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
import net.mcreator.bleachcraft.registry.SpiderSpawnRegistration;
import net.mcreator.bleachcraft.registry.StaticHollowSpawnRegistration;
import net.mcreator.bleachcraft.server.PatreonWhitelistSync;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.souls.SoulItemDrops;
import net.mcreator.bleachcraft.souls.SoulItems;
import net.mcreator.bleachcraft.souls.SoulsDeath;
import net.mcreator.bleachcraft.souls.SoulsShares;
import net.mcreator.bleachcraft.stats.StatNormalizationHandler;
import net.mcreator.bleachcraft.story.halloween.HalloweenEvent;
import net.mcreator.bleachcraft.story.quest.Decrees;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.DangaiCleanerRouteService;
import net.mcreator.bleachcraft.world.DangaiPortalService;
import net.mcreator.bleachcraft.world.NewWorldDefaults;
import net.mcreator.bleachcraft.world.arena.BattleArenaKeeper;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.mcreator.bleachcraft.world.fauna.AnimalHabitatRules;
import net.mcreator.bleachcraft.world.fauna.FaunaRuntimeAudit;
import net.mcreator.bleachcraft.world.inner.InnerWorldSystems;
import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyBopCompatibility;
import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyWorldgenAudit;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation value must equal the mod id declared in the mod's metadata file, or the loader
 * will not match this class to the mod. The loader instantiates the class once and supplies the
 * mod bus and container to the constructor below.
 */
@Mod(BleachcraftMod.MODID)
public final class BleachcraftMod {
    public static final String MODID = "bleachcraft";
    /**
     * One logger for the whole mod, created through the Mojang logging helper, which names it
     * after the calling class. Other classes can log through this field without creating their
     * own.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once during mod construction, before any world exists. Every line here only registers
     * something; no gameplay happens yet. The registries, configs and listeners take effect later,
     * when the bus fires the matching events. If any call throws, construction fails and the
     * remaining registrations never happen, so the final log line is the marker that the whole
     * sequence completed.
     */
    public BleachcraftMod(IEventBus modBus, ModContainer container) {
        // The dependency check also receives the bus and container, so it may register hooks of
        // its own. Only a false result triggers the client hook below; loading then carries on
        // with every other registration regardless of the result.
        if (!BlocksDependency.check(modBus, container)) {
            // This call is not behind the dist check that registerClientEvents applies, so it runs
            // on either side whenever the check fails. As with every reflective hook, a missing
            // class or method surfaces as an IllegalStateException from invokeClientStatic.
            invokeClientStatic("net.mcreator.bleachcraft.client.menu.MissingBlocksClient", "register");
        }

        // The three config classes register against the mod container rather than a bus, which
        // ties their values to this mod. They come before the content registries, though nothing
        // shown here reads a config value during construction.
        CombatImpactConfig.register(container);
        BleachServerConfig.register(container);
        PatreonWhitelistSync.register(container);

        // Each registry holder is handed the mod bus, so its entries are created when the bus
        // fires registration events after construction, not here. Game rules lead the list, and
        // worldgen types follow blocks, entities and items. Nothing in this file reads an entry at
        // this point.
        BleachcraftGameRules.GAME_RULES.register(modBus);
        // NewWorldDefaults.register takes no bus argument, so any hooking it does is internal to
        // that class.
        NewWorldDefaults.register();
        // Block, entity, item, sound, particle, effect, attachment and creative-tab holders are
        // all passed the same mod bus. The flora, bonfire, ocean-feature, ore-placement and animal
        // helpers use their own register methods rather than exposing a holder field.
        BleachBlocks.BLOCKS.register(modBus);
        BleachFlora.register(modBus);
        ReishiBonfires.register(modBus);
        BleachOceanFeatures.register(modBus);
        BleachOrePlacements.register(modBus);
        BleachEntities.ENTITY_TYPES.register(modBus);
        BleachAnimals.register(modBus);
        BleachItems.ITEMS.register(modBus);
        BleachSounds.SOUNDS.register(modBus);
        BleachMusicRegistry.SOUNDS.register(modBus);
        BleachParticleTypes.PARTICLE_TYPES.register(modBus);
        BleachMobEffects.MOB_EFFECTS.register(modBus);
        BleachAttachments.ATTACHMENT_TYPES.register(modBus);
        BleachCreativeTabs.CREATIVE_MODE_TABS.register(modBus);
        // The worldgen holders cover chunk generators, biome sources, density-function types,
        // carvers, placements and structure types, pieces and placements. Structure pieces and
        // placements are registered separately from structure types, so a new structure generally
        // needs entries in more than one of these holders.
        BleachWorldgen.CHUNK_GENERATORS.register(modBus);
        BleachWorldgen.BIOME_SOURCES.register(modBus);
        BleachWorldgen.DENSITY_FUNCTION_TYPES.register(modBus);
        BleachWorldgen.CARVERS.register(modBus);
        BleachWorldgen.PLACEMENTS.register(modBus);
        BleachWorldgen.STRUCTURE_TYPES.register(modBus);
        BleachWorldgen.STRUCTURE_PIECES.register(modBus);
        BleachWorldgen.STRUCTURE_PLACEMENTS.register(modBus);
        // The inner-world systems also take the mod bus. This call closes the content-registration
        // phase; everything after it subscribes event handlers.
        InnerWorldSystems.register(modBus);

        // The only listener here on the mod bus adds the Soul Society compatibility packs. The
        // audit listeners that follow sit on the game bus and are split between server start and
        // per-tick handlers.
        modBus.addListener(SoulSocietyBopCompatibility::addPacks);
        // Audits are split by timing: onServerStarted handlers run when the server has finished
        // starting, while onServerTick handlers run on every server tick. Per-tick audits cost
        // work every tick, so heavy checks belong in the started hook.
        NeoForge.EVENT_BUS.addListener(SoulSocietyWorldgenAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CharacterPortalGameplayAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CharacterPortalGameplayAudit::onServerTick);
        NeoForge.EVENT_BUS.addListener(FaunaRuntimeAudit::onServerStarted);
        NeoForge.EVENT_BUS.addListener(FaunaRuntimeAudit::onServerTick);
        // Dome broadcasts and arena upkeep are driven by the server tick rather than by per-player
        // or per-level ticks, so their handlers receive one event per server tick instead of one
        // per player or per level.
        NeoForge.EVENT_BUS.addListener(GiftBereichDomeBroadcast::onServerTick);
        NeoForge.EVENT_BUS.addListener(BattleArenaKeeper::onServerTick);

        // Network payloads must be registered on the mod bus during setup; sending a payload type
        // that was never registered here fails when it is encoded or handled.
        modBus.addListener(BleachNetwork::registerPayloads);
        // These services register themselves without receiving a bus, so whatever hooks they add
        // are chosen inside each class, not here.
        DenreishinkiService.register();
        DatenService.register();
        Decrees.register();
        // The sheathe transition service listens to player tick, logout, dimension change,
        // respawn, death and server stop, plus every common interaction handler: attacking an
        // entity, right-clicking an item, block or entity, left-clicking a block and using an
        // item. Each of these handlers has to exist as a static method with a single event
        // parameter, because addListener takes the event type from that parameter.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onPlayerDeath);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onServerStopped);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onRightClickEntity);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService::onUseItem);
        // The radar service registers itself as well, placed after the sheathe handlers; any
        // ordering between them depends on event type and priority, not on position here.
        DenreishinkiRadarService.register();
        // Hollow-form events register themselves through a static call, like the Denreishinki and
        // Daten services above.
        net.mcreator.bleachcraft.hollowform.HollowFormEvents.register();
        // Entity attributes and spawn placements are mod-bus events. Each spawn-registration class
        // contributes placement rules for its own entities, and attribute registration must cover
        // every living entity type added by the entity registry, or those entities cannot be
        // spawned.
        modBus.addListener(BleachEntities::registerAttributes);
        modBus.addListener(StaticHollowSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(AcidwireSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(SpiderSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(net.mcreator.bleachcraft.registry.FishboneSpawnRegistration::onRegisterSpawnPlacements);
        modBus.addListener(AnimalHabitatRules::onRegisterSpawnPlacements);

        // Player sync handlers run on login and on the handlers named onStartTracking. The clip,
        // bankai, stage-dissolve and dosage classes below add their own tracking handlers next to
        // them.
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onStartTracking);
        // ActiveClipSync hooks the start of tracking, an entity leaving a level and server stop.
        // That matches state created per entity and dropped when the entity leaves or the server
        // shuts down.
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onStartTracking);
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(ActiveClipSync::onServerStopped);
        // The Zangetsu and Senbonzakura bankai servers are given fully qualified names even though
        // both classes are also imported; both forms refer to the same class.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve::onStartTracking);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve::onEntityLeaveLevel);
        // LethalDosagePayload is subscribed to tracking, login and dimension change, the same
        // points at which BleachPlayerSyncEvents is hooked.
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onStartTracking);
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(LethalDosagePayload::onPlayerChangedDimension);
        // Player sync also covers dimension change, respawn and clone. Clone handlers receive both
        // the old and the new player object, which is where data can be carried across a death or
        // dimension return.
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerRespawned);
        NeoForge.EVENT_BUS.addListener(BleachPlayerSyncEvents::onPlayerClone);
        // Character slot persistence hooks only the clone handler, next to the player-sync clone
        // handler above. Both are NORMAL priority, so priority does not separate them.
        NeoForge.EVENT_BUS.addListener(CharacterSlotPersistence::onPlayerClone);
        // The character flow service spans the widest set of hooks in this file: login, logout,
        // respawn, dimension change, player and server ticks, incoming damage, target change,
        // server stopping and server stopped. Stopping and stopped are distinct events, fired
        // before and after shutdown.
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onServerTick);
        // Registered at NORMAL priority, so for incoming damage it runs after the HIGHEST handlers
        // registered later (HitStun and the Danku handler) and before the LOW and LOWEST ones.
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onChangeTarget);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onServerStopped);
        NeoForge.EVENT_BUS.addListener(CharacterFlowService::onServerStopping);
        // Humanoid customization reacts to logout, dimension change and respawn but not to login.
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(HumanoidCustomizationService::onPlayerRespawn);
        // Party and Halloween logic receive the game bus as an argument and subscribe themselves,
        // so their handler list is not visible here.
        PartyService.register(NeoForge.EVENT_BUS);
        HalloweenEvent.register(NeoForge.EVENT_BUS);
        // Portal travel reacts to login, dimension change and respawn, and additionally to level
        // ticks. A level tick fires once per loaded level, so its handler runs several times per
        // server tick when several dimensions are loaded.
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(PortalTravelService::onLevelTick);
        // The Lost Soul, Demi Hollow and Beast Hollow services each subscribe the same login,
        // dimension-change and respawn trio.
        NeoForge.EVENT_BUS.addListener(LostSoulProgressionRewards::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(LostSoulProgressionRewards::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(LostSoulProgressionRewards::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(DemiHollowProgressionRewards::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DemiHollowProgressionRewards::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(DemiHollowProgressionRewards::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(BeastHollowFormService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(BeastHollowFormService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(BeastHollowFormService::onPlayerRespawn);
        // Weapon draw state uses the same trio of player events. Its logout hook, if any, is not
        // registered here.
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(WeaponDrawService::onPlayerChangedDimension);
        // The Menos, Adjuchas and Vasto evolution services repeat the trio here; their per-tick
        // and death handlers are registered further down.
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerRespawn);
        // Kill credit is resolved on incoming damage, which fires before a death. That gives the
        // credit logic a chance to record an attacker before the death handlers below (loot,
        // combat, reiryoku) run.
        NeoForge.EVENT_BUS.addListener(KillCreditResolver::onLivingIncomingDamage);
        // Hostile loot runs on living death at NORMAL priority, ahead of the LOWEST death handlers
        // registered later, such as leveling and souls.
        NeoForge.EVENT_BUS.addListener(HostileLootService::onLivingDeath);
        // Although listed among game-bus listeners, the spirit ore hook is given the mod bus, so
        // any events it adds there are setup events.
        net.mcreator.bleachcraft.spiritore.SpiritOre.registerEvents(modBus);
        // CombatSystem is subscribed in three separate places: here for death, further down at
        // LOWEST for incoming damage, and for player ticks. Each registration is independent.
        NeoForge.EVENT_BUS.addListener(CombatSystem::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(KillReiryokuRegain::onLivingDeath);
        // Commands are added when the command-registration event fires, which happens on server
        // start and on reload, not at construction.
        NeoForge.EVENT_BUS.addListener(BleachCommandRegistry::onRegisterCommands);
        // The cast gate, transformation mode and flashstep ability services each subscribe logout,
        // dimension change and respawn, which are the points where a player's server-side entity
        // is replaced or leaves.
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onLogout);
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(AbilityCastGateService::onRespawn);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onLogout);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(TransformationModeService::onRespawn);
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(FlashstepAbility::onPlayerRespawn);
        // Combat control, status, glow and Quincy basic combat all run per player tick. Status
        // also hooks per-entity ticks and falls, so it applies to non-player entities too.
        NeoForge.EVENT_BUS.addListener(CombatControlService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onEntityTick);
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onLivingFall);
        // Glow state hooks login and dimension change as well as ticking, unlike the tick-only
        // services around it.
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onLogin);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(PlayerStateGlowService::onLogout);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerTick);
        // Weapon guard hooks the player tick and the tracking handler, plus logout, dimension
        // change, respawn and server stop.
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onStartTracking);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onLogout);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onRespawn);
        NeoForge.EVENT_BUS.addListener(WeaponGuardService::onServerStopped);
        // Melee combat subscribes tick, attack, tracking, logout, dimension change, respawn, death
        // and server stop. Its attack handler sits alongside the sheathe service's attack handler
        // at the same NORMAL priority.
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onStartTracking);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onLogout);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onRespawn);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onDeath);
        NeoForge.EVENT_BUS.addListener(MeleeCombatService::onServerStopped);
        // The Quincy basic combat lifecycle hooks are registered here, apart from its tick handler
        // above; registration order across different event types has no effect on when each one
        // fires.
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(QuincyBasicCombatService::onPlayerRespawn);
        // Lock-on tracks state per player across ticks and clears points such as logout, dimension
        // change and respawn; its death hook is registered much later.
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onPlayerRespawn);
        // FlashstepRuntime ticks per player, separately from FlashstepAbility, whose only hooks
        // are the lifecycle ones registered above.
        NeoForge.EVENT_BUS.addListener(FlashstepRuntime::onPlayerTick);
        // Air walk and smooth movement both subscribe to player ticks and jumps, plus logout,
        // dimension change and respawn. Both jump handlers are NORMAL priority and receive the
        // same jump event.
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
        // Dangai services use level ticks; the cleaner route also watches dimension changes, and
        // the portal service adds login and dimension-change hooks further down.
        NeoForge.EVENT_BUS.addListener(DangaiCleanerRouteService::onLevelTick);
        NeoForge.EVENT_BUS.addListener(DangaiCleanerRouteService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onLevelTick);
        // The procedural spawner ticks per level and also watches mob despawn checks.
        NeoForge.EVENT_BUS.addListener(ProceduralHollowSpawner::onLevelTick);
        NeoForge.EVENT_BUS.addListener(ProceduralHollowSpawner::onMobDespawn);
        // BleachServerConfig, besides being registered with the container, also handles the
        // spawn-finalization event.
        NeoForge.EVENT_BUS.addListener(BleachServerConfig::onFinalizeSpawn);
        // BleachServerRules hooks respawn and incoming damage; the damage handler is deliberately
        // at LOW.
        NeoForge.EVENT_BUS.addListener(BleachServerRules::onRespawn);
        // LOW priority puts this rule after every NORMAL incoming-damage handler, such as
        // ParryService, CombatArmorService and the ability damage hooks, but before the LOWEST
        // handlers such as CombatSystem. Changing it shifts which modifications it sees.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, BleachServerRules::onIncomingDamage);
        // Vanilla mob blocking acts at three points: the spawn placement check, an entity joining
        // a level, and the potential-spawns list.
        NeoForge.EVENT_BUS.addListener(VanillaMobSpawnBlocker::onSpawnPlacementCheck);
        NeoForge.EVENT_BUS.addListener(VanillaMobSpawnBlocker::onEntityJoinLevel);
        // LOWEST priority runs this after all higher-priority potential-spawn listeners, including
        // those of other mods, so it sees the list as they left it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VanillaMobSpawnBlocker::onPotentialSpawns);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DangaiPortalService::onPlayerChangedDimension);
        // The three resurrección servers, the Vizard events and the Vollständig transformation run
        // per player tick; their other hooks are registered later.
        NeoForge.EVENT_BUS.addListener(PanteraResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(TiburonResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(LosLobosResurreccionServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onPlayerTick);
        // The Hyorinmaru bankai server covers tick, logout, dimension change, respawn, tracking
        // and incoming damage.
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onStartTracking);
        // This damage hook runs at NORMAL priority with the other ability damage handlers. Among
        // handlers of one priority, this list does not establish a documented order to rely on.
        NeoForge.EVENT_BUS.addListener(HyorinmaruBankaiServer::onIncomingDamage);
        // Hyorinmaru moves run off the server tick rather than a player tick, so the moves class
        // handles any per-player iteration itself.
        NeoForge.EVENT_BUS.addListener(HyorinmaruMovesServer::onServerTick);
        // The Nozarashi bankai server takes the usual tick and lifecycle hooks here; its
        // incoming-damage hook is registered further down, next to the Arrancar handlers.
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onPlayerRespawn);
        // The Sakanade bankai, the possession controller and the inverted world form one group.
        // The controller hooks both player and entity ticks, plus damage and logout.
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(SakanadeBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onEntityTick);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionController::onLogout);
        // Inverted-world logic ticks per entity here; its damage, death and chat hooks appear
        // further down.
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorld::onEntityTick);
        // The Senbonzakura bankai subscribes to both player and server ticks. Blood loss uses
        // level ticks, and every technique class below runs from server ticks.
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraBloodLossHelper::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraProjectileShredder::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraViolentThorns::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraSakuraVortex::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraSenkei::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraGokei::onServerTick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraShroud::onServerTick);
        // The Shroud technique is the only one in this group with a damage hook besides a tick.
        NeoForge.EVENT_BUS.addListener(SenbonzakuraShroud::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteiken::onServerTick);
        // Hakuteiken also listens to the effect-applicable check, which lets a handler change
        // whether a mob effect may be applied to an entity.
        NeoForge.EVENT_BUS.addListener(SenbonzakuraHakuteiken::onEffectApplicable);
        // The Zangetsu bankai takes the tick and lifecycle hooks; the moves class, named in full,
        // uses server ticks and incoming damage.
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer::onIncomingDamage);
        // Hozukimaru moves hook both incoming damage and damage-post. Incoming damage fires before
        // armor and reductions are applied, and post fires after health has changed, so each sees
        // a different stage of the same hit.
        NeoForge.EVENT_BUS.addListener(HozukimaruMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(HozukimaruMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(HozukimaruMovesServer::onDamagePost);
        // HitStun is split in two: at damage-post it runs at NORMAL priority, while its
        // incoming-damage hook runs at HIGHEST.
        NeoForge.EVENT_BUS.addListener(HitStun::onDamagePost);
        // HIGHEST makes this the first incoming-damage handler, before the Danku hook and before
        // every NORMAL and lower one; whatever it changes is what all later damage handlers see.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HitStun::onIncomingDamage);
        // Hozukimaru moves also hook tracking and logout.
        NeoForge.EVENT_BUS.addListener(HozukimaruMovesServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(HozukimaruMovesServer::onLoggedOut);
        // The Hozukimaru bankai follows the same tick and lifecycle pattern as the other bankai
        // servers above.
        NeoForge.EVENT_BUS.addListener(HozukimaruBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(HozukimaruBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HozukimaruBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(HozukimaruBankaiServer::onPlayerRespawn);
        // The death hooks at LOWEST (this one, the Shinso bankai and moves, Tigre, Giralda,
        // leveling and souls) run after every higher-priority death handler, such as loot, kill
        // reiryoku and DeathDissolve.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, HozukimaruBankaiServer::onDeath);
        // The Shinso bankai server adds a tracking hook alongside its tick, lifecycle and LOWEST
        // death hooks.
        NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ShinsoBankaiServer::onDeath);
        NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onStartTracking);
        // World Cut and Shinso moves both run from server ticks; the moves class also watches
        // tracking, logout, healing, death and server stop.
        NeoForge.EVENT_BUS.addListener(ShinsoWorldCut::onServerTick);
        NeoForge.EVENT_BUS.addListener(ShinsoMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(ShinsoMovesServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(ShinsoMovesServer::onLoggedOut);
        // The healing hook can adjust or cancel a heal before it is applied, the only healing
        // listener registered in this file.
        NeoForge.EVENT_BUS.addListener(ShinsoMovesServer::onLivingHeal);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ShinsoMovesServer::onDeath);
        NeoForge.EVENT_BUS.addListener(ShinsoMovesServer::onServerStopped);
        // The per-tick handlers of the Beast and evolution services are registered here, apart
        // from their lifecycle hooks above; Beast's death hook is in BeastEvolutionService, a
        // different class.
        NeoForge.EVENT_BUS.addListener(BeastHollowFormService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onPlayerTick);
        // The Kendo scheduler ticks per level and is told when a level unloads, which lets it drop
        // anything queued for that level.
        NeoForge.EVENT_BUS.addListener(KendoScheduler::onLevelTick);
        NeoForge.EVENT_BUS.addListener(KendoScheduler::onLevelUnload);
        // Kendo Suriage hooks incoming damage, while Harai and Uchiotoshi use handlers named
        // onDamaged, whose event type is set by each method's parameter.
        NeoForge.EVENT_BUS.addListener(KendoSuriage::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(KendoHarai::onDamaged);
        // Gear damage listens to the same onDamaged-style hook plus respawn.
        NeoForge.EVENT_BUS.addListener(GearDamageEvents::onDamaged);
        NeoForge.EVENT_BUS.addListener(GearDamageEvents::onRespawn);
        // DeathDissolve runs at NORMAL priority on death, before the LOWEST death handlers.
        NeoForge.EVENT_BUS.addListener(DeathDissolveEvents::onDeath);
        NeoForge.EVENT_BUS.addListener(KendoUchiotoshi::onDamaged);
        // The Arrancar and Nozarashi incoming-damage handlers are registered here at NORMAL
        // priority.
        NeoForge.EVENT_BUS.addListener(ArrancarElRechazo::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(NozarashiBankaiServer::onIncomingDamage);
        // Pantera moves hook damage, server tick and logout. Tigre and Giralda repeat that set,
        // adding dimension change, LOWEST death and server stop.
        NeoForge.EVENT_BUS.addListener(PanteraMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(PanteraMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(PanteraMovesServer::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(TigreMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(TigreMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(TigreMovesServer::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(TigreMovesServer::onChangedDimension);
        // At LOWEST, Tigre's death handler runs after the NORMAL death handlers such as loot, kill
        // reiryoku and status.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, TigreMovesServer::onDeath);
        NeoForge.EVENT_BUS.addListener(TigreMovesServer::onServerStopped);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesServer::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesServer::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GiraldaMovesServer::onDeath);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesServer::onServerStopped);
        // Tiburón moves also hook falls, which can alter or cancel fall damage.
        NeoForge.EVENT_BUS.addListener(TiburonMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(TiburonMovesServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(TiburonMovesServer::onLivingFall);
        // Los Lobos moves take only damage and server tick hooks.
        NeoForge.EVENT_BUS.addListener(LosLobosMovesServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(LosLobosMovesServer::onServerTick);
        // The spellbook's general damage hook runs at NORMAL priority; its Danku hooks below use
        // different priorities.
        NeoForge.EVENT_BUS.addListener(KidoSpellbook::onIncomingDamage);

        // Both Danku hooks at HIGHEST run before any NORMAL damage or knockback handler, so, for
        // example, the Visionary knockback hook sees what the knockback one leaves.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, KidoSpellbook::onDankuIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, KidoSpellbook::onDankuKnockBack);
        // Danku explosion knockback at LOWEST runs after all higher-priority listeners of its
        // event, so it acts on the final value they produce.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KidoSpellbook::onDankuExplosionKnockback);
        // Every Quincy ability class below hooks death, and most hook incoming damage, player tick
        // and server tick. LichtRegen and PfeilSturm add fall hooks.
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onFall);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onPlayerTick);
        // Heilig Geschoss reacts after damage is dealt rather than before, unlike most Quincy
        // hooks, which act on incoming damage.
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onLivingDamagePost);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onDeath);
        NeoForge.EVENT_BUS.addListener(QuincyHeiligGeschoss::onServerTick);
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
        // Ginto hooks tracking, server tick and damage-post but not death.
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onStartTracking);
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuincyGintoAbility::onLivingDamagePost);
        // Explode hooks server ticks, login, logout, dimension change, death and falls; its ammo
        // service ticks per player and refreshes on login, dimension change and respawn.
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onDeath);
        NeoForge.EVENT_BUS.addListener(ExplodeReworkServer::onFall);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ExplodeAmmoService::onPlayerRespawn);
        // The Visionary server is the only one here with a plain knockback hook besides the Danku
        // ones; at NORMAL it runs after the HIGHEST Danku knockback handler.
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onDeath);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onFall);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(VisionaryReworkServer::onKnockBack);
        // Vizard, Cero Doble, the inverted world, status, parry, invincibility frames, combat
        // armor and defense all hook incoming damage at NORMAL priority; only CombatSystem below
        // is set to LOWEST.
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CeroDoble::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorld::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(ParryService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(InvincibilityFrameService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(DefenseSystemHandler::onIncomingDamage);
        // LOWEST puts CombatSystem after every incoming-damage handler above, including the LOW
        // server rule, so it works with the amount as all of them left it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CombatSystem::onIncomingDamage);
        // These death handlers run at NORMAL priority. Combat armor also hooks logout and
        // dimension change.
        NeoForge.EVENT_BUS.addListener(BleachStatusService::onDeath);
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorld::onDeath);
        NeoForge.EVENT_BUS.addListener(ParryService::onDeath);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onDeath);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onLogout);
        NeoForge.EVENT_BUS.addListener(CombatArmorService::onDimensionChange);
        // Damage feedback reads incoming damage at NORMAL priority and drops per-player state at
        // logout.
        NeoForge.EVENT_BUS.addListener(DamageFeedbackServerEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(DamageFeedbackServerEvents::onPlayerLogout);
        // The Kendo, Shinigami kido, Arrancar kendo, release and kido, Cero, Quincy kido and
        // evolution dispatchers all take logout, dimension-change and respawn hooks.
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(KendoAbilityDispatcher::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher::onPlayerLogout);
        // The Shinigami kido dispatcher is the only dispatcher here that also hooks login.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher::onPlayerRespawn);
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
        // Vizard events also cover logout, respawn and player death.
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(VizardServerEvents::onPlayerDeath);
        // The Beast, Menos, Adjuchas and Vasto services read living death at NORMAL priority,
        // ahead of the LOWEST leveling and souls handlers.
        NeoForge.EVENT_BUS.addListener(BeastEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(MenosEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(AdjuchasEvolutionService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(VastoEvolutionService::onLivingDeath);
        // Vollständig adds lifecycle and tracking hooks to its tick handler, and the Vizard system
        // and Blut Vene add tracking hooks.
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(VollstandigTransformationServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(VizardSystem::onStartTracking);
        NeoForge.EVENT_BUS.addListener(QuincyBlutVeneAnhaben::onStartTracking);
        // Lock-on reacts to a living death at NORMAL priority.
        NeoForge.EVENT_BUS.addListener(LockOnServerState::onLivingDeath);
        // Leveling and souls death both run at LOWEST, after all NORMAL death handlers above,
        // including the evolution and loot ones.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LevelingSystem::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(LevelingSystem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsDeath::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(SoulsDeath::onLogout);
        // Respawn position and clone are separate hooks: the first can change where the player
        // reappears, the second carries data to the new player object.
        NeoForge.EVENT_BUS.addListener(SlotRespawn::onRespawnPosition);
        NeoForge.EVENT_BUS.addListener(SlotRespawn::onClone);
        // Soul items hook pickups and logout; their drops come from a separate living-drops
        // handler.
        NeoForge.EVENT_BUS.addListener(SoulItems::onPickup);
        NeoForge.EVENT_BUS.addListener(SoulItemDrops::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(SoulItems::onLogout);
        // SoulsShares hooks both the pre and post stages of damage at LOWEST, so it runs after
        // every other listener of each stage.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsShares::onDamagePre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoulsShares::onDamagePost);
        // Stat normalization runs on login, respawn, dimension change and every player tick.
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onLogin);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onRespawn);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(StatNormalizationHandler::onPlayerTick);
        // Reikaku protection hooks incoming damage at NORMAL priority.
        NeoForge.EVENT_BUS.addListener(net.mcreator.bleachcraft.stats.ReikakuProtectionService::onIncomingDamage);
        // Reiryoku regen and CombatSystem both tick per player, each independently of the other.
        NeoForge.EVENT_BUS.addListener(ReiryokuRegenSystem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CombatSystem::onPlayerTick);
        // Kendo passives tick per player and also run on login, respawn and tracking.
        NeoForge.EVENT_BUS.addListener(KendoPassives::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onLogin);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onRespawn);
        NeoForge.EVENT_BUS.addListener(KendoPassives::onStartTracking);
        // The inverted world also hooks chat, which the server receives when a player sends a
        // message.
        NeoForge.EVENT_BUS.addListener(SakanadeInvertedWorld::onChat);

        // RaceTagServer registers itself like the other no-argument services.
        RaceTagServer.register();

        // Client registrations come after every common registration; the method returns at once on
        // a dedicated server.
        registerClientEvents(modBus);

        // The placeholder is filled with the current dist, for example CLIENT or DEDICATED_SERVER.
        // Reaching this line shows that no registration above threw.
        LOGGER.info("Booting BleachCraft NeoForge 26.2 port shell on {}", FMLLoader.getCurrent().getDist());
    }

    /**
     * Every client hook goes through invokeClientStatic, so this class has no compile-time link to
     * any client class and never loads one on a server. Hooks that receive the bus get it as their
     * single IEventBus argument; the others are called with no arguments.
     */
    private static void registerClientEvents(IEventBus modBus) {
        // The dist enum is compared by name; on a dedicated server name() is DEDICATED_SERVER, so
        // the method returns before any Class.forName runs.
        if (!"CLIENT".equals(FMLLoader.getCurrent().getDist().name())) return;
        // The first three hooks take no arguments and use the two-argument overload.
        invokeClientStatic("net.mcreator.bleachcraft.client.render.rigid.RigidGroupedClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.stats.RaceHungerClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.effect.SpiritualPressureEffectClient", "register");
        // From here most hooks are passed the mod bus. The target must declare register with
        // exactly one IEventBus parameter, or getMethod throws NoSuchMethodException.
        invokeClientStatic("net.mcreator.bleachcraft.client.weapon.WeaponKeyClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.racetag.RaceTagClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.hotbar.BattleHotbarClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.hud.BleachStatusHudClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.menu.BleachAreaTitle", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.travel.DimensionUnlockBanner", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.menu.BleachBossBars", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.movement.FlashstepKeyClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.movement.AirWalkClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.movement.SmoothMovementClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // These hooks are invoked with no arguments, so each must declare a no-argument public
        // static register.
        invokeClientStatic("net.mcreator.bleachcraft.client.MovementAnimationClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.VisionaryAnimationClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.kendo.KendoFeintClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.QuincyM1InputClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.WeaponGuardInputClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.combat.MeleeCombatInputClient", "register");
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
        // Dangai audio, bow sound and fog hooks take no bus; the inner-world and ambience-particle
        // ones do.
        invokeClientStatic("net.mcreator.bleachcraft.client.audio.DangaiAmbienceAudioClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.sound.BowSoundManagerClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.DangaiFogClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.inner.InnerWorldClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // This hook lives in the particle package rather than under client, but is still reached
        // only through this client-only path.
        invokeClientStatic("net.mcreator.bleachcraft.particle.DangaiAmbienceParticles", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.DangaiAmbienceClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.OceanPlanktonClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SpiritOreSparkleParticle", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ParrySparkContactClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ParrySparksClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.healthbar.HealthBarClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.QuincyBowShotClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoSlashClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoThrustClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoTobikomiClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoSuriageClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoHaraiClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoDebanaClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoKaeshiClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KendoWazaClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalsClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraBloodClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // These Senbonzakura effect hooks take no bus, while the release hook below it does; the
        // parameter list must match each target's declaration.
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraThornsClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraVortexClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraAuraClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraGokeiClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraShroudClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraReleaseClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.ShikaiReleaseClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.DaigurenClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.HyorinMovesClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.HozukiMovesClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.hud.HozukimaruCrestHud", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ShinsoCutClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ShinsoClientHandler", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ShinsoMovesClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.TigreMovesClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.GiraldaBeaksClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.GiraldaMovesClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.GiraldaGhostMaterials", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.shinso.ShinsoSwordRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraHakuteikenClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.SenbonzakuraSenkeiClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // The Quincy bow debug hook is registered like any other client hook.
        invokeClientStatic("net.mcreator.bleachcraft.client.debug.QuincyBowAttackDebugClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.QuincyBowSummonClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.FlashstepPixelClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.HirenkyakuClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.CombatImpactClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.visionary.VisionaryClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.ginto.GintoLetztStilClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.explode.ExplodeClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.trialfx.TrialFxClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.halloween.HalloweenClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // The Underbelly, Zombie and Morphine grid hooks take no arguments.
        invokeClientStatic("net.mcreator.bleachcraft.client.underbelly.UnderbellyClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.zombie.ZombieClient", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.underbelly.MorphineGridPass", "register");
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.KatanaMeleeVfxClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vizard.VizardMaskEffects", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.souls.SoulsClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.bonfire.ReishiBonfireClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.AirMovementRingClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.overlay.QuincyCrosshairOverlayClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.overlay.QuincyRangedHudOverlayClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.defaults.VanillaTutorialOff", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.tutorial.TutorialClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.story.FirstTalkPromptClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.story.NpcPromptClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.effect.SakanadeInversionEffectClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.deathdealing.DeathdealingVfxClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.deathdealing.GiftBereichClientEffects", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.effect.SakanadeZoneVisualClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.SakanadeChatToggleClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.SakanadePossessionClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.party.PartyClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.inventory.BleachInventoryClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.menu.BleachMenuClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.mount.SubmarinePreview", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.mount.SubmarineHud", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // Model, preview and rendering hooks all take the mod bus.
        invokeClientStatic("net.mcreator.bleachcraft.client.render.block.ShaderAppearanceModel", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoHeldRenderingClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.phone.DenreishinkiRadarClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // Same two-element form as the calls around it, written on one line.
        invokeClientStatic("net.mcreator.bleachcraft.client.PhoneInputClient", "register", new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.phone.DenreishinkiOrdersClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.daten.DatenClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.decree.DecreeOrdersClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.skilltree.SkillTreeClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.lockon.LockOnClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.DamageFeedbackOverlayClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.BleachStatusOverlayClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.DebuffStackOverlayRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.overlay.SakanadeInvertedWorldOverlayRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.evolution.BeastEvolutionClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.layer.VizardMaskLayer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // Player and Hollow-form renderers are registered through the same reflective path as
        // every other client hook.
        invokeClientStatic("net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.entity.TrialHollowRenderers", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.flora.BioluminescentFloraRenderer", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.render.entity.animal.AnimalRenderers", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.qa.OceanWildlifeClientAudit", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        invokeClientStatic("net.mcreator.bleachcraft.client.world.BiomeFoliageColors", "register",
                new Class<?>[]{IEventBus.class}, modBus);
        // The last client hook; a failure in any earlier hook throws before this one runs.
        invokeClientStatic("net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient", "register",
                new Class<?>[]{IEventBus.class}, modBus);
    }

    /**
     * Shorthand for hooks without parameters; it passes an empty parameter-type array and no
     * arguments.
     */
    private static void invokeClientStatic(String className, String methodName) {
        // With an empty type array and no args, getMethod finds only a no-argument register.
        invokeClientStatic(className, methodName, new Class<?>[0]);
    }

    /**
     * Resolves a class by name, looks up a public method with the exact parameter types and
     * invokes it statically. For example, RaceTagClient with IEventBus.class and modBus calls
     * RaceTagClient.register(modBus). Each element of parameterTypes must line up with the
     * corresponding args value.
     */
    private static void invokeClientStatic(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // Class.forName also initializes the class, so its static initializers run here, on
            // the first call for that class.
            Class<?> type = Class.forName(className);
            // getMethod sees only public methods. The null receiver means the target must be
            // static; calling an instance method with a null receiver throws NullPointerException,
            // which is not a ReflectiveOperationException and so escapes the catch.
            type.getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // A missing class or method, an inaccessible method or an exception thrown inside the
            // hook (wrapped by invoke) becomes this exception. Its message reads as class name, a
            // hash sign and the method name, and it propagates out of the constructor, failing mod
            // loading.
            throw new IllegalStateException("Failed to invoke client hook " + className + "#" + methodName, e);
        }
    }
}
