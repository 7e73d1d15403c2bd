/*
 * Builds and renders a large multi-part mesh on a 256 by 256 texture. Everything sits under an
 * empty root part, zentai, at (0, 24, 0). Its child bone holds a stacked body plus rods, and
 * migiashi and migiashi2 each hold the same set of foot boxes. The constructor takes zentai from
 * the root and the other three parts from zentai, so those names and that nesting must match
 * createBodyLayer. Rendering draws only zentai, and the rest follows as its children. m_6973_ is
 * empty, so no part moves.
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

public class Modelgirian<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("bleachcraft", "modelgirian"), "main");
	public final ModelPart zentai;
	public final ModelPart bone;
	public final ModelPart migiashi2;
	public final ModelPart migiashi;

	public Modelgirian(ModelPart root) {
		this.zentai = root.m_171324_("zentai");
		this.bone = zentai.m_171324_("bone");
		this.migiashi2 = zentai.m_171324_("migiashi2");
		this.migiashi = zentai.m_171324_("migiashi");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		PartDefinition zentai = partdefinition.m_171599_("zentai", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		// The four body boxes stack with no gaps, spanning y -44 to -10, -78 to -44, -132 to -78
		// and -155 to -132, each narrower than the one below. The last three 3 by 3 boxes stick
		// out along z; for example, the first runs from -29 to -6 at y -145.
		PartDefinition bone = zentai.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-19.0F, -44.0F, -13.0F, 38.0F, 34.0F, 34.0F, new CubeDeformation(0.0F)).m_171514_(0, 68).m_171488_(-16.0F, -78.0F, -10.0F, 32.0F, 34.0F, 28.0F, new CubeDeformation(0.0F)).m_171514_(120, 68).m_171488_(-13.0F, -132.0F, -8.0F, 26.0F, 54.0F, 24.0F, new CubeDeformation(0.0F)).m_171514_(0, 130).m_171488_(-11.0F, -155.0F, -6.0F, 22.0F, 23.0F, 20.0F, new CubeDeformation(0.0F)).m_171514_(144, 0).m_171488_(-1.5F, -145.0F, -29.0F, 3.0F, 3.0F, 23.0F, new CubeDeformation(0.0F)).m_171514_(144, 26).m_171488_(-1.5F, -120.0F, -25.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)).m_171514_(84, 166).m_171488_(-1.5F, -120.0F, 16.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Six 3 by 3 by 17 rods are posed around the body at y -107, each at its own x and z
		// position. Each is turned about Y by ±0.6981 radians (40 degrees) or -1.5708 (a quarter
		// turn).
		bone.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(164, 166).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-18.0F, -107.0F, -15.0F, 0.0F, 0.6981F, 0.0F));

		bone.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(124, 166).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-16.0F, -107.0F, 21.0F, 0.0F, -0.6981F, 0.0F));

		bone.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(124, 146).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-20.0F, -107.0F, 4.0F, 0.0F, -1.5708F, 0.0F));

		bone.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(84, 146).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(23.0F, -107.0F, 4.0F, 0.0F, -1.5708F, 0.0F));

		bone.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(164, 146).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(16.5F, -107.0F, 19.5F, 0.0F, 0.6981F, 0.0F));

		bone.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(144, 46).m_171488_(-2.0F, -13.0F, -7.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(18.5F, -107.0F, -14.5F, 0.0F, -0.6981F, 0.0F));

		// Both feet use the same box list, which spans x -12 to -4. Offsetting migiashi2 by 16
		// moves it to x 4 to 12, mirroring migiashi across x = 0. Inside a foot every box ends at
		// y 0, and each box starts on z where the previous one ends (8, 2, -2, -4, -6).
		zentai.m_171599_("migiashi2", CubeListBuilder.m_171558_().m_171514_(0, 173).m_171488_(-12.0F, -10.0F, 2.0F, 8.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(52, 173).m_171488_(-12.0F, -5.0F, -2.0F, 8.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(44, 182).m_171488_(-11.0F, -3.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(72, 182).m_171488_(-10.0F, -2.0F, -6.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(16.0F, 0.0F, 0.0F));

		zentai.m_171599_("migiashi", CubeListBuilder.m_171558_().m_171514_(84, 130).m_171488_(-12.0F, -10.0F, 2.0F, 8.0F, 10.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(28, 173).m_171488_(-12.0F, -5.0F, -2.0F, 8.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(28, 182).m_171488_(-11.0F, -3.0F, -4.0F, 6.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(60, 182).m_171488_(-10.0F, -2.0F, -6.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// The UV offsets abut. The 38x34x34 box unwraps to 2*(34+38) = 144 by 34+34 = 68 pixels
		// from (0,0), which is why the next boxes start at (144,0) and (0,68). The 32x34x28 box
		// then fills 0 to 120 across and 68 to 130 down.
		return LayerDefinition.m_171565_(meshdefinition, 256, 256);
	}

	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		zentai.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
