/*
 * Supplies the colours and material settings for the Hasshein galaxy visuals. An entity is
 * resolved to a real player or an NPC puppet, and its Reiatsu colour is read from the mod
 * variables, falling back to the palette's primary colour. Authored layout colours are then
 * shifted toward that colour by converting to HSL, rotating hue and scaling saturation, and
 * converting back. galaxy() feeds those tinted colours, the numeric look settings and the caller's
 * placement values into numbered slots of a material builder.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shared definition of the Hasshein galaxy's look. Every tunable here reads
 * from the {@code HASSHEIN_LOOK} layout export.
 */
public final class DeathdealingLook {
	private DeathdealingLook() {}

	/** Resolve a player by id, falling back to an NPC puppet with that id. */
	public static Player player(Level level, UUID id) {
		// A missing level or id yields null instead of a lookup.
		if(level == null || id == null)
			return null;
		Player real = level.getPlayerByUUID(id);
		// A real player in the level wins; the puppet table is consulted only when no player has
		// that id.
		return real != null ? real : HumanoidNpcPuppets.byUuid(id);
	}

	public static Player player(Entity owner) {
		// Resolution goes through the puppet helper with the entity's numeric id, and any result
		// that is not a Player becomes null.
		return owner == null ? null : HumanoidNpcPuppets.resolve(owner, owner.getId()) instanceof Player player ? player : null;
	}

	public static float[] reiatsu(Entity owner) {
		Player player = player(owner);
		if(player != null) {
			var variables = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
			// A stored colour counts as unset only when all three channels lie within 0.001 of
			// zero; in that case the palette primary is used.
			if(variables != null && (Math.abs(variables.ReiatsuR) > 0.001 || Math.abs(variables.ReiatsuG) > 0.001 || Math.abs(variables.ReiatsuB) > 0.001))
				return new float[] {channel(variables.ReiatsuR), channel(variables.ReiatsuG), channel(variables.ReiatsuB)};
		}
		return DeathdealingLayout.rgb("PALETTE", "primary", 0xB58CFF);
	}

	private static float channel(double raw) {
		// Values above 1 are read as 0–255 bytes and values up to 1 as already normalised, so 128
		// gives about 0.502 and 0.5 stays 0.5; the result is clamped to 0–1.
		float value = raw > 1.0D ? (float) raw / 255.0F : (float) raw;
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	/**
	 * Shift authored form colours to the wearer's own Reiatsu. The palette's
	 * primary colour maps to zero hue movement; every authored colour follows
	 * the same hue rotation and a saturation gain capped at 1.4, keeping its
	 * authored lightness.
	 */
	public static float[] tint(float[] authored, float[] reiatsu) {
		// If the wearer's colour equals the palette primary, hue moves by zero and gain is 1, so
		// authored colours come back unchanged apart from float rounding.
		float[] baseline = hsl(DeathdealingLayout.rgb("PALETTE", "primary", 0xB58CFF));
		float[] user = hsl(reiatsu);
		float[] color = hsl(authored);
		float hue = color[0] + user[0] - baseline[0];
		// The 0.001 floor keeps a grey baseline from dividing by zero.
		float gain = Math.min(1.4F, user[1] / Math.max(0.001F, baseline[1]));
		// Hue can leave 0–1 here; rgb() wraps it.
		float saturation = Math.min(1F, color[1] * gain);
		return rgb(hue, saturation, color[2]);
	}

	public static float[] tinted(String layout, String path, float[] reiatsu) {
		return tint(DeathdealingLayout.rgb(layout, path, 0xFFFFFF), reiatsu);
	}

	public static float[] hsl(float[] color) {
		float red = color[0], green = color[1], blue = color[2];
		float high = Math.max(red, Math.max(green, blue));
		float low = Math.min(red, Math.min(green, blue));
		float lightness = (high + low) * 0.5F;
		float chroma = high - low;
		// Greys have no defined hue, and returning early also avoids the saturation formula.
		if(chroma < 0.000001F)
			return new float[] {0, 0, lightness};
		float saturation = chroma / (1F - Math.abs(2F * lightness - 1F));
		float hue;
		// The hue sector comes from whichever channel is largest, so pure red gives 0 and pure
		// blue gives 4/6 ≈ 0.667; a negative red-sector value is wrapped at the next steps.
		if(high == red)
			hue = ((green - blue) / chroma) % 6F;
		else if(high == green)
			hue = (blue - red) / chroma + 2F;
		else
			hue = (red - green) / chroma + 4F;
		hue /= 6F;
		if(hue < 0F) hue += 1F;
		return new float[] {hue, saturation, lightness};
	}

	public static float[] rgb(float hue, float saturation, float lightness) {
		float chroma = (1F - Math.abs(2F * lightness - 1F)) * saturation;
		// Any hue is wrapped into 0–6 first, so hue −0.25 becomes 0.75 and then segment 4.5, which
		// is band 4.
		float segment = (hue % 1F + 1F) % 1F * 6F;
		float second = chroma * (1F - Math.abs(segment % 2F - 1F));
		float match = lightness - chroma * 0.5F;
		int band = (int) Math.floor(segment);
		float[][] table = {
				{chroma, second, 0F}, {second, chroma, 0F}, {0F, chroma, second},
				{0F, second, chroma}, {second, 0F, chroma}, {chroma, 0F, second}
		};
		// The band is clamped so rounding that lands segment exactly on 6 cannot index past the
		// table.
		float[] base = table[Math.max(0, Math.min(5, band))];
		return new float[] {clamp(base[0] + match), clamp(base[1] + match), clamp(base[2] + match)};
	}

	private static float clamp(float value) {
		return Math.max(0F, Math.min(1F, value));
	}

	/**
	 * galaxy() passes the mode into slot 0 unchanged and only branches on MODE_GIFT_BALL, which
	 * picks fire.root rather than orb.deep for slot 10.
	 */
	public static final int MODE_WING = 0;
	public static final int MODE_CLOTHING = 1;
	public static final int MODE_ORB = 2;
	public static final int MODE_LIT = 3;
	public static final int MODE_CLOTH = 4;
	public static final int MODE_GIFT_BALL = 5;

	/**
	 * Build the Hasshein galaxy shader material. Callers differ only in where
	 * the grid-space {@code geometry} comes from.
	 */
	public static net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial.Builder galaxy(
			java.util.function.BiConsumer<com.mojang.blaze3d.vertex.PoseStack.Pose, com.mojang.blaze3d.vertex.VertexConsumer> geometry,
			net.minecraft.resources.Identifier atlas, int mode, float time, float opacity, float spread,
			float offsetX, float offsetY, float offsetZ, float yaw,
			float[] formCentre, float interruption, boolean belt, float[] reiatsu, float[] tint, float tintWeight) {
		// belt chooses which authored colour set fills slots 4–6.
		String seg = belt ? "belt" : "wing";
		float[] look = DeathdealingLayout.nums("HASSHEIN_LOOK", "look", 1.60F, 0.05F, 9.00F, 0.93F);
		// Every layout colour is passed through tinted() so it follows the wearer's Reiatsu, but
		// slot 12 takes the caller's tint and weight as given; scene capture is enabled only when
		// interruption is positive.
		return net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial
				.builder(net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial.Block.GALAXY, geometry)
				.texture(atlas)
				.alpha(opacity)
				// params0: time, alpha, mode, spread (mode is MODE_*, not texture-scaled)
				.set(0, time, opacity, mode, spread)
				// params1: position offset + yaw
				.set(1, offsetX, offsetY, offsetZ, yaw)
				// params2: form centre + reach.
				.set(2, formCentre[0], formCentre[1], formCentre[2], DeathdealingLayout.num("HASSHEIN_LOOK", "form_reach", 1.70F))
				.rgb(3, tinted("HASSHEIN_LOOK", "outline_glow", reiatsu), 0F)
				.rgb(4, tinted("HASSHEIN_LOOK", seg + ".deep", reiatsu), 0F)
				.rgb(5, tinted("HASSHEIN_LOOK", seg + ".cloud", reiatsu), 0F)
				.rgb(6, tinted("HASSHEIN_LOOK", seg + ".glow", reiatsu), 0F)
				.rgb(7, tinted("HASSHEIN_LOOK", "cloth_galaxy.base", reiatsu), 0F)
				.rgb(8, tinted("HASSHEIN_LOOK", "cloth_galaxy.shade", reiatsu), 0F)
				.rgb(9, tinted("HASSHEIN_LOOK", "cloth_galaxy.glow", reiatsu), 0F)
				.rgb(10, tinted("HASSHEIN_LOOK", mode == MODE_GIFT_BALL ? "fire.root" : "orb.deep", reiatsu), 0F)
				.set(11, look[0], look[1], look[2], look[3])
				.rgb(12, tint, tintWeight)
				.set(13, interruption, 1F, 0F, 0F)
				.captures(interruption > 0F);
	}
}
