/*
 * Draws the Los Lobos gun normally, but first passes the current pose matrix to an audit observer
 * and a muzzle observer. Drawing then proceeds unchanged through the GeckoLib base renderer.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.mcreator.bleachcraft.client.qa.LosLobosMovesClientAudit;
import net.mcreator.bleachcraft.client.vfx.LosLobosMuzzles;
import net.mcreator.bleachcraft.item.ResurreccionLosLobosGunItem;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class ResurreccionLosLobosGunRenderer extends GeoItemRenderer<ResurreccionLosLobosGunItem> {
   public ResurreccionLosLobosGunRenderer() {
      super(new ResurreccionLosLobosGunModel());
   }

   @Override
   public void submitRenderTasks(
      RenderPassInfo<GeoRenderState> renderPassInfo,
      OrderedSubmitNodeCollector renderTasks,
      RenderType renderType
   ) {
      // A null render type skips both observers, but the super call below still runs.
      if (renderType != null) {
         LosLobosMovesClientAudit.observeItem(renderPassInfo.poseStack().last().pose());
         LosLobosMuzzles.observeGun(renderPassInfo.poseStack().last().pose());
      }
      // Always delegates, so the observers only watch the pose and never change what is drawn.
      super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
   }
}
