/*
 * On the client, registers an avatar render-state modifier that, for a player riding a spider
 * hollow whose grab is active, moves the render position to the spider's grab attachment, turns
 * the body to the spider's pose yaw and clears movement and pose flags. Each capture stores a
 * small frame holding an active flag and the yaw. Humanoid Geo render states keep it as GeckoLib
 * data, and other states keep it as plain render data, so active can read either. apply uses that
 * flag to zero the limb and head bone rotations and turn the root biped bone.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;

import net.mcreator.bleachcraft.entity.hollow.spider.SpiderAttachments;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/** Pins a player held by a grabbing spider hollow to the spider's grab attachment in a fixed pose. */
@EventBusSubscriber(modid="bleachcraft",value=Dist.CLIENT) public final class SpiderPinPose {
	/**
	 * Two keys exist because the frame is stored in different places depending on the kind of
	 * render state.
	 */
	private record Frame(boolean active,float yaw){} private static final ContextKey<Frame> FRAME=new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft","spider_pin")); private static final DataTicket<Frame> GECKO=DataTickets.create("bleachcraft_spider_pin",Frame.class); private SpiderPinPose(){}
	/**
	 * Only client players are captured, and this path never passes frozen.
	 */
	@SubscribeEvent public static void register(RegisterRenderStateModifiersEvent event){event.registerAvatarEntityModifier(new AvatarRenderStateModifier(){@Override public <T extends Avatar & ClientAvatarEntity> void accept(T avatar,AvatarRenderState state){if(avatar instanceof AbstractClientPlayer player)capture(player,state,state.partialTick,false);}});}
	static void capture(AbstractClientPlayer player,AvatarRenderState state,float partial,boolean frozen){
		// The frame starts inactive and stays so when capture is frozen or the player is not held
		// by a grabbing spider.
		Frame frame=new Frame(false,0F);
		if(!frozen&&player.getVehicle() instanceof SpiderHollowEntity spider&&spider.isGrabActive()){
			frame=new Frame(true,spider.poseYaw(partial));
			// The height is lowered by the reference pelvis y, converted from sixteenths to blocks
			// and scaled by 0.9375 and by the player's scale.
			Vec3 pelvis=spider.grabAttachmentPosition(partial); state.x=pelvis.x; state.y=pelvis.y-SpiderAttachments.REFERENCE_PELVIS.y/16.0*0.9375*player.getScale(); state.z=pelvis.z;
			// Head rotation, swimming, walking, crouching and flight flags are reset and the pose
			// is forced to standing, so no vanilla movement pose shows while pinned.
			state.bodyRot=frame.yaw; state.xRot=0F; state.yRot=0F; state.swimAmount=0F; state.walkAnimationSpeed=0F; state.walkAnimationPos=0F; state.isUpsideDown=false; state.isAutoSpinAttack=false; state.isFallFlying=false; state.isVisuallySwimming=false; state.isCrouching=false; state.pose=Pose.STANDING;
		}
		if(state instanceof HumanoidPlayerGeoRenderState geo)geo.addGeckolibData(GECKO,frame); else state.setRenderData(FRAME,frame);
	}
	/**
	 * A missing frame reads as inactive on both storage paths.
	 */
	static boolean active(AvatarRenderState state){return state instanceof HumanoidPlayerGeoRenderState geo?geo.getGeckolibData(GECKO)!=null&&geo.getGeckolibData(GECKO).active:state.getRenderDataOrDefault(FRAME,new Frame(false,0F)).active;}
	/**
	 * Absent bones are skipped through ifPresent; the root is rotated π/2 about x and π about y
	 * after its translation is cleared.
	 */
	static void apply(HumanoidPlayerGeoRenderState state,BoneSnapshots snapshots){if(!active(state))return;for(String bone:new String[]{"bipedRightArm","bipedLeftArm","bipedRightLeg","bipedLeftLeg","bipedHead"})snapshots.ifPresent(bone,snapshot->snapshot.setRotation(0F,0F,0F)); snapshots.ifPresent("biped",snapshot->snapshot.setTranslation(0F,0F,0F).setRotation((float)Math.PI/2F,(float)Math.PI,0F));}
}
