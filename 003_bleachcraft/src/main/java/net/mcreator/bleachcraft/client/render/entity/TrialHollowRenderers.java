/*
 * Binds each of the mod's entity types to the client renderer that draws it. register hooks a
 * listener onto the mod event bus, and when NeoForge fires the renderer-registration event, that
 * listener hands over each entity type with a factory that builds its renderer from the supplied
 * context. Until register has been called, none of these types gets a renderer from this class.
 */
package net.mcreator.bleachcraft.client.render.entity;

import net.mcreator.bleachcraft.client.render.entity.yume.YumeBladeRenderer;
import net.mcreator.bleachcraft.client.render.entity.yume.YumeRenderer;
import net.mcreator.bleachcraft.client.tutorial.TutorialKatanaRenderer;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renderer bindings for the trial Hollows and related entities.
 */
public final class TrialHollowRenderers {
    /**
     * The class holds only static members, so the empty private constructor blocks instantiation.
     */
    private TrialHollowRenderers() {}

    /**
     * Must be called before the renderer-registration event fires on this bus, since a listener
     * added later never receives it.
     */
    public static void register(IEventBus modBus) {
        // The parameter type of the method reference tells the bus which event to deliver, so only
        // RegisterRenderers events reach onRegisterRenderers.
        modBus.addListener(TrialHollowRenderers::onRegisterRenderers);
    }

    /**
     * Each call pairs a type, read from its registry holder with get(), with a factory that is
     * called later with an EntityRendererProvider.Context to build the renderer.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BleachEntities.SUBMARINE.get(), SubmarineRenderer::new);
        event.registerEntityRenderer(BleachEntities.BAWA_BAWA.get(), BawaBawaRenderer::new);
        // Pesche and Dondochakka are separate entity types bound to the same NeutralHollowRenderer
        // constructor.
        event.registerEntityRenderer(BleachEntities.HOLLOW_PESCHE.get(), NeutralHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_DONDOCHAKKA.get(), NeutralHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_FISHBONE_D.get(), FishboneDRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_SPIDER.get(), SpiderHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_ACIDWIRE.get(), AcidwireRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_MENOS.get(), ProceduralHollowRenderer::new);
        // InnerHollowBeastRenderer reads the beast's form and render scale each frame to choose
        // its model, texture and size.
        event.registerEntityRenderer(BleachEntities.INNER_HOLLOW_BEAST.get(), InnerHollowBeastRenderer::new);
        event.registerEntityRenderer(BleachEntities.MENOS_STOMP_DUST_VFX.get(), MenosStompDustVfxRenderer::new);
        // Static Hollows share one renderer, parameterised by their definition.
        event.registerEntityRenderer(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.DEMI_MINDLESS));
        // These lambdas differ only in the captured definition constant; seven static Hollow types
        // in all use StaticHollowRenderer.
        event.registerEntityRenderer(BleachEntities.HOLLOW_SCORPION.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.SCORPION));
        event.registerEntityRenderer(BleachEntities.HOLLOW_MOSQUITO.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.MOSQUITO));
        event.registerEntityRenderer(BleachEntities.HOLLOW_CYCLOPS.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.CYCLOPS));
        event.registerEntityRenderer(BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.ADJUCHA_TENTACLES));
        event.registerEntityRenderer(BleachEntities.HOLLOW_ADJUCHA_HORNED.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.ADJUCHA_HORNED));
        event.registerEntityRenderer(BleachEntities.HOLLOW_BOSS_DEMON.get(), context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.BOSS_DEMON));
        // From here on, each type has its own renderer class, passed as a constructor reference.
        event.registerEntityRenderer(BleachEntities.TARGET_DUMMY.get(), TargetDummyRenderer::new);
        event.registerEntityRenderer(BleachEntities.DANGAI_CLEANER.get(), DangaiCleanerRenderer::new);
        event.registerEntityRenderer(BleachEntities.DIMENSIONAL_PORTAL.get(), DimensionalPortalRenderer::new);
        event.registerEntityRenderer(BleachEntities.CERO.get(), CeroEntityRenderer::new);
        event.registerEntityRenderer(BleachEntities.SPIRIT_ARROW.get(), SpiritArrowRenderer::new);
        event.registerEntityRenderer(BleachEntities.GIFT_BALL.get(), GiftBallRenderer::new);
        event.registerEntityRenderer(BleachEntities.GIFT_BALL_DELUXE_BALL.get(), GiftBallDeluxeBallRenderer::new);
        event.registerEntityRenderer(BleachEntities.GIFT_RING.get(), GiftRingRenderer::new);
        event.registerEntityRenderer(BleachEntities.VOLLSTANDIG_PILLAR.get(), VollstandigPillarRenderer::new);
        event.registerEntityRenderer(BleachEntities.GIFT_BAD_ZONE.get(), GiftBadZoneRenderer::new);
        event.registerEntityRenderer(BleachEntities.REIATSU_POISON.get(), ReiatsuPoisonRenderer::new);
        event.registerEntityRenderer(BleachEntities.ACID_CLOUD.get(), AcidCloudRenderer::new);
        event.registerEntityRenderer(BleachEntities.GIFT_BEREICH_ZONE.get(), GiftBereichZoneRenderer::new);
        event.registerEntityRenderer(BleachEntities.SAKANADE_BANKAI_FLOWER.get(), SakanadeBankaiFlowerRenderer::new);
        event.registerEntityRenderer(BleachEntities.SENBONZAKURA_KAGEYOSHI.get(), SenbonzakuraKageyoshiRenderer::new);
        event.registerEntityRenderer(BleachEntities.TUTORIAL_KATANA.get(), TutorialKatanaRenderer::new);
        event.registerEntityRenderer(BleachEntities.TENSHINTAI.get(), TenshintaiRenderer::new);
        event.registerEntityRenderer(BleachEntities.YUME.get(), YumeRenderer::new);
        // An entity type registered without a line in this method gets no renderer from this
        // class.
        event.registerEntityRenderer(BleachEntities.YUME_BLADE.get(), YumeBladeRenderer::new);
    }
}
