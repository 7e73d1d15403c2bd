/*
 * Hooks a listener onto the mod event bus so that, when NeoForge fires the renderer registration
 * event, each entity type listed below is bound to the renderer factory that draws it. register
 * must run before that event fires, or none of these bindings take effect. Each factory receives
 * the renderer context and builds the renderer for its one type.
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
 * Holds only static registration code; the private constructor keeps it from being instantiated.
 */
public final class TrialHollowRenderers {
    private TrialHollowRenderers() {
    }

    /**
     * Adds onRegisterRenderers as a listener; the bus matches it to the renderer registration
     * event through the method's parameter type.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(TrialHollowRenderers::onRegisterRenderers);
    }

    /**
     * Each call pairs an entity type, resolved with get(), with a constructor reference or lambda
     * that the game calls with the renderer context to make that type's renderer; every type
     * appears here once.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BleachEntities.SUBMARINE.get(), SubmarineRenderer::new);
        event.registerEntityRenderer(BleachEntities.BAWA_BAWA.get(), BawaBawaRenderer::new);
        // Pesche and Dondochakka share the NeutralHollowRenderer class, but each registration
        // still builds its own renderer instance from its own context.
        event.registerEntityRenderer(BleachEntities.HOLLOW_PESCHE.get(), NeutralHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_DONDOCHAKKA.get(), NeutralHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_FISHBONE_D.get(), FishboneDRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_SPIDER.get(), SpiderHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.HOLLOW_ACIDWIRE.get(), AcidwireRenderer::new);
        // Menos uses the procedural renderer; its stomp dust effect on the next line is a separate
        // entity type with its own renderer.
        event.registerEntityRenderer(BleachEntities.HOLLOW_MENOS.get(), ProceduralHollowRenderer::new);
        event.registerEntityRenderer(BleachEntities.MENOS_STOMP_DUST_VFX.get(), MenosStompDustVfxRenderer::new);
        // The seven static hollows share StaticHollowRenderer, and the StaticHollowDefinition
        // constant passed in the lambda is the only thing that sets them apart, so adding another
        // means a new constant plus one more line in this form.
        event.registerEntityRenderer(BleachEntities.HOLLOW_DEMI_MINDLESS.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.DEMI_MINDLESS));
        event.registerEntityRenderer(BleachEntities.HOLLOW_SCORPION.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.SCORPION));
        event.registerEntityRenderer(BleachEntities.HOLLOW_MOSQUITO.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.MOSQUITO));
        event.registerEntityRenderer(BleachEntities.HOLLOW_CYCLOPS.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.CYCLOPS));
        event.registerEntityRenderer(BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.ADJUCHA_TENTACLES));
        event.registerEntityRenderer(BleachEntities.HOLLOW_ADJUCHA_HORNED.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.ADJUCHA_HORNED));
        event.registerEntityRenderer(BleachEntities.HOLLOW_BOSS_DEMON.get(),
                context -> new StaticHollowRenderer<>(context, StaticHollowDefinition.BOSS_DEMON));
        event.registerEntityRenderer(BleachEntities.TARGET_DUMMY.get(), TargetDummyRenderer::new);
        event.registerEntityRenderer(BleachEntities.DANGAI_CLEANER.get(), DangaiCleanerRenderer::new);
        event.registerEntityRenderer(
                BleachEntities.DIMENSIONAL_PORTAL.get(),
                DimensionalPortalRenderer::new);
        // The remaining entries each map one type to a renderer class of its own and pass nothing
        // beyond the context.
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
        event.registerEntityRenderer(BleachEntities.SAKANADE_BANKAI_FLOWER.get(),
                SakanadeBankaiFlowerRenderer::new);
        event.registerEntityRenderer(BleachEntities.SENBONZAKURA_KAGEYOSHI.get(),
                SenbonzakuraKageyoshiRenderer::new);
        // The tutorial katana renderer comes from the client tutorial package and the two Yume
        // renderers from the yume subpackage, hence their imports; every other renderer here is in
        // this package.
        event.registerEntityRenderer(BleachEntities.TUTORIAL_KATANA.get(), TutorialKatanaRenderer::new);
        event.registerEntityRenderer(BleachEntities.TENSHINTAI.get(), TenshintaiRenderer::new);
        event.registerEntityRenderer(BleachEntities.YUME.get(), YumeRenderer::new);
        event.registerEntityRenderer(BleachEntities.YUME_BLADE.get(), YumeBladeRenderer::new);
    }
}
