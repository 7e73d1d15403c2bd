/*
 * Builds and renders a small mesh: one 1 by 1 by 15 box named bone, with four 1 by 1 by 6 boxes
 * attached as its children. createBodyLayer defines this part tree on a 32 by 32 texture, and the
 * constructor looks up bone by that same name. Rendering draws bone, and its children come with
 * it. m_6973_ is empty, so the parts keep the poses they were built with.
 */
package net.mcreator.bleachcraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class Modelbow<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("bleachcraft", "modelbow"), "main");
	public final ModelPart bone;

	public Modelbow(ModelPart root) {
		this.bone = root.m_171324_("bone");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The root pose puts bone at (0.5, 29, 2), turned 1.5708 radians (a quarter turn) about Y.
		// The child poses below are relative to this.
		PartDefinition bone = partdefinition.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-2.0F, -2.0F, -11.0F, 1.0F, 1.0F, 15.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5F, 29.0F, 2.0F, 0.0F, 1.5708F, 0.0F));

		// All four children are tilted 0.829 radians (about 47.5 degrees), cube_r2 with the
		// opposite sign. cube_r3 and cube_r4 are also turned a quarter turn about Z, in opposite
		// directions.
		bone.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2.0F, -2.0F, -11.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -8.7589F, -2.0939F, 0.829F, 0.0F, 0.0F));

		bone.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(14, 16).m_171488_(-2.0F, -2.0F, -11.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 7.7856F, -4.3058F, -0.829F, 0.0F, 0.0F));

		bone.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(14, 23).m_171488_(-2.0F, -2.0F, -11.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.7589F, 0.0F, -2.0939F, 0.829F, 0.0F, 1.5708F));

		bone.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(0, 23).m_171488_(-2.0F, -2.0F, -11.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.7589F, -3.0F, -2.0939F, 0.829F, 0.0F, -1.5708F));

		// The UVs tile the sheet exactly. The 1x1x15 box unwraps to 2*(15+1) = 32 by 15+1 = 16
		// pixels, and each 1x1x6 box to 14 by 7, so the four of them at (0,16), (14,16), (14,23)
		// and (0,23) fill rows 16 to 30.
		return LayerDefinition.m_171565_(meshdefinition, 32, 32);
	}

	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		bone.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
