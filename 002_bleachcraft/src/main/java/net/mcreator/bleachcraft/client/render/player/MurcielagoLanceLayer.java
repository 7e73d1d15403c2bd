/*
 * Draws the lance on the right item bone, and only while the player is in the released look. Each
 * frame, addRenderData first resets the forearm cut to NaN. When the layer shows on this channel
 * and the player is released, it then stores the cut and a Caster in the render state.
 * addPerBoneRender later reads that Caster from the same state object, so it must run after
 * addRenderData. A state with no Caster draws no lance.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.vfx.MurcielagoLanceClient;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Renders the Murciélago lance on the right item bone of a player in the
 * released look. The render data step records the forearm cut, the caster's
 * colour and stance; the per-bone step submits the held lance from that same
 * recorded state.
 */
final class MurcielagoLanceLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    /** The lance's colour tint and stance flag, captured with the render state. */
    record Caster(int rgb, boolean stance) {
    }

    /**
     * Key under which addRenderData stores the Caster in the GeckoLib render state and
     * addPerBoneRender reads it back. A state that never received it returns null, and that null
     * is the per-bone step's signal to skip.
     */
    private static final DataTicket<Caster> CASTER = DataTicket.create("bleachcraft_murcielago_lance", Caster.class);
    /**
     * Bone the lance is anchored to; if the baked model lacks it, ifPresent submits nothing.
     */
    static final String BONE = "rightItem";

    /**
     * Supplies the render channel both steps pass to LichtSchildLayer.shows, so they apply the
     * same visibility test.
     */
    private final HumanoidPlayerRenderInstance renderInstance;

    MurcielagoLanceLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
        super(renderer);
        this.renderInstance = renderInstance;
    }

    @Override
    public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
        // NaN marks "no cut this frame". It is written before every early return, so a state
        // reused from an earlier frame never keeps a stale cut once the player leaves the released
        // look.
        state.murcielagoForearmCut = Double.NaN;
        if (player == null || player.level() == null || !LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
            return;
        var data = BleachcraftModVariables.get(player);
        if (!MurcielagoUtils.releasedLook(data))
            return;
        // The cut uses the fractional time (game time plus partial tick). The stance below uses
        // whole game ticks only.
        state.murcielagoForearmCut = MurcielagoForearmCut.cut(player.getId(), player.level().getGameTime() + partialTick);
        state.addGeckolibData(CASTER, new Caster(MurcielagoLanceClient.reiatsu(player),
                MurcielagoLanceClient.stanceLance(player.getId(), player.level().getGameTime())));
    }

    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        HumanoidPlayerGeoRenderState state = pass.renderState();
        Caster caster = state.getGeckolibData(CASTER);
        // The channel test is repeated here because the output-colour override can differ between
        // the data pass and this draw pass.
        if (caster == null || state.isInvisible || !LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
            return;
        // No held pose for the current weapon input: nothing to submit.
        MurcielagoLanceClient.Held held = MurcielagoLanceClient.held(state.weaponInput(), state.animationGameTime, caster.stance());
        if (held == null)
            return;
        // Copied into a local so the lambda below captures the value taken now.
        double distanceSq = state.distanceToCameraSq;
        // Registers a per-bone callback instead of drawing directly. The lance is submitted with
        // the anchor bone's final pose-stack entry, along with the recorded colour and the camera
        // distance.
        getDefaultBakedModel(state).getBone(BONE).ifPresent(anchor -> consumer.accept(anchor,
                (PerBoneRender<HumanoidPlayerGeoRenderState>) (renderPass, bone, tasks) -> MurcielagoLanceClient.submitHeld(
                        renderPass.poseStack().last(), tasks, held, caster.rgb(), distanceSq)));
    }
}
