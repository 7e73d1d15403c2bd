/*
 * Binds each of the mod's entity types to the renderer that draws it on the client. The class
 * subscribes to the mod event bus with value Dist.CLIENT, so the subscription is skipped on a
 * dedicated server. registerEntityRenderers runs when Forge fires
 * EntityRenderersEvent.RegisterRenderers. It reads each entity type from its RegistryObject in
 * BleachcraftModEntities and pairs it with a renderer constructor reference, which Forge calls
 * later with a renderer context to build the renderer.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.client.renderer.BadhollowRenderer;
import net.mcreator.bleachcraft.client.renderer.DellRenderer;
import net.mcreator.bleachcraft.client.renderer.Diesbone2Renderer;
import net.mcreator.bleachcraft.client.renderer.DiesboneRenderer;
import net.mcreator.bleachcraft.client.renderer.DoghollowRenderer;
import net.mcreator.bleachcraft.client.renderer.FishboneDRenderer;
import net.mcreator.bleachcraft.client.renderer.FishhollowRenderer;
import net.mcreator.bleachcraft.client.renderer.GillianRenderer;
import net.mcreator.bleachcraft.client.renderer.GrimmjowRenderer;
import net.mcreator.bleachcraft.client.renderer.IceRenderer;
import net.mcreator.bleachcraft.client.renderer.IchigoRenderer;
import net.mcreator.bleachcraft.client.renderer.InoueorihimeRenderer;
import net.mcreator.bleachcraft.client.renderer.IshidauryuRenderer;
import net.mcreator.bleachcraft.client.renderer.RedhollowRenderer;
import net.mcreator.bleachcraft.client.renderer.RukiaRenderer;
import net.mcreator.bleachcraft.client.renderer.SadoyasutoraRenderer;
import net.mcreator.bleachcraft.client.renderer.SkeletonhollowRenderer;
import net.mcreator.bleachcraft.client.renderer.SpiritarrowRenderer;
import net.mcreator.bleachcraft.client.renderer.SwordhollowRenderer;
import net.mcreator.bleachcraft.client.renderer.TosenRenderer;
import net.mcreator.bleachcraft.client.renderer.YamamotogenryusaisigekuniRenderer;
import net.mcreator.bleachcraft.client.renderer.ZarakiRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class BleachcraftModEntityRenderers {
	// Twenty-two pairs are registered, one call per entity type. Calling get() on each
	// RegistryObject needs the entity types to exist already, and they do because this event fires
	// after registry loading. An entity type left out of this method gets no renderer from it.
	// Adding one means a new line pairing its RegistryObject with a renderer whose constructor
	// fits the provider shape.
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Constructor references such as FishboneDRenderer::new are passed as providers, not as
		// built renderers, so no renderer object exists until Forge asks for one.
		event.registerEntityRenderer(BleachcraftModEntities.FISHBONE_D.get(), FishboneDRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.SKELETONHOLLOW.get(), SkeletonhollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.FISHHOLLOW.get(), FishhollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.DOGHOLLOW.get(), DoghollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.REDHOLLOW.get(), RedhollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.ICHIGO.get(), IchigoRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.ZARAKI.get(), ZarakiRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.ICE.get(), IceRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.RUKIA.get(), RukiaRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.GILLIAN.get(), GillianRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.DELL.get(), DellRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.YAMAMOTOGENRYUSAISIGEKUNI.get(), YamamotogenryusaisigekuniRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.DIESBONE.get(), DiesboneRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.DIESBONE_2.get(), Diesbone2Renderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.SWORDHOLLOW.get(), SwordhollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.BADHOLLOW.get(), BadhollowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.TOSEN.get(), TosenRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.SPIRITARROW.get(), SpiritarrowRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.ISHIDAURYU.get(), IshidauryuRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.SADOYASUTORA.get(), SadoyasutoraRenderer::new);
		event.registerEntityRenderer(BleachcraftModEntities.INOUEORIHIME.get(), InoueorihimeRenderer::new);
		// Each call records only a pairing keyed by entity type, so the order of these lines does
		// not change which renderer an entity gets.
		event.registerEntityRenderer(BleachcraftModEntities.GRIMMJOW.get(), GrimmjowRenderer::new);
	}
}
