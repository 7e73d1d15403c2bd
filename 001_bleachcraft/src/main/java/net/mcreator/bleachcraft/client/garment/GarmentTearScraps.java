/*
 * Turns a rise in a player's synced gear-damage state into flying pixel debris. onSync parses the
 * old and new states for each garment and, where the torn or burnt level went up, calls
 * throwPieces. throwPieces loads that garment's texture and model, picks out the texels that have
 * just disappeared, and hands PixelDebris one batch of pieces. Torn texels become scraps that fly
 * outward, and burnt texels become slow rising embers. A missing texture ends quietly and runtime
 * failures are logged at debug level, so sync handling carries on. One shared RandomSource drives
 * sampling, timing and jitter.
 */
package net.mcreator.bleachcraft.client.garment;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.player.BleachWearableAssetCatalog;
import net.mcreator.bleachcraft.client.vfx.PixelDebris;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class GarmentTearScraps {

	private static final float MODEL_SCALE = 0.9375F;
	private static final int MAX_SCRAPS = 70;
	private static final int MAX_EMBERS = 40;
	private static final RandomSource RANDOM = RandomSource.create();

	private GarmentTearScraps() {
	}

	public static void onSync(Player player, String oldState, String newState) {
		if (player == null || newState == null || newState.equals(oldState))
			return;
		Map<String, Integer> before = GearDamageState.parse(oldState);
		Map<String, Integer> after = GearDamageState.parse(newState);
		for (Map.Entry<String, Integer> entry : after.entrySet()) {
			int now = entry.getValue();
			// Garments absent from the old state count as level 0. Garments that appear only in
			// the old state are never visited, because the loop runs over the new map.
			int was = before.getOrDefault(entry.getKey(), 0);
			if (now != was) {
				int nowTorn = GearDamageState.torn(now);
				int nowBurnt = GearDamageState.burnt(now);
				int wasTorn = GearDamageState.torn(was);
				int wasBurnt = GearDamageState.burnt(was);
				// Only an increase in either level spawns debris; a drop changes the state but
				// throws nothing.
				if (nowTorn > wasTorn || nowBurnt > wasBurnt) {
					try {
						throwPieces(player, entry.getKey(), wasTorn, wasBurnt, nowTorn, nowBurnt);
					} catch (RuntimeException failure) {
						BleachcraftMod.LOGGER.debug("Garment scraps for {} skipped: {}", entry.getKey(), failure.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns the texture path and the model path, in that order, or null when no debris applies:
	 * for hair, or for an id the catalog does not know.
	 */
	private static String[] source(Player player, String sourceId, boolean female) {
		if ("hair".equals(sourceId))
			return null;
		if ("zangetsu_bankai_outfit".equals(sourceId)) {
			return new String[]{"gear/" + (female ? "armor_shihakusho_female" : "armor_shihakusho_bankai_zangetsu") + ".png",
					"geckolib/models/" + (female ? "armor_shihakusho_female" : "armor_shihakusho_bankai_zangetsu") + ".geo.json"};
		}
		if (sourceId.startsWith("res_")) {
			return new String[]{"gear/" + sourceId + ".png",
					"geckolib/models/" + sourceId + (female ? "_female" : "") + ".geo.json"};
		}
		BleachWearableAssetCatalog.GenderedAsset asset = BleachWearableAssetCatalog.all().get(sourceId);
		if (asset == null)
			return null;
		Identifier texture = female ? asset.femaleTexture() : asset.maleTexture();
		return new String[]{texture.getPath(), GarmentTear.geoPath(female ? asset.femaleModel() : asset.maleModel())};
	}

	private static void throwPieces(Player player, String sourceId, int oldTorn, int oldBurnt, int nowTorn, int nowBurnt) {
		var appearance = AppearanceVariables.get(player);
		// Without appearance data, the male assets are used.
		boolean female = appearance != null && "female".equalsIgnoreCase(appearance.Gender);
		String[] paths = source(player, sourceId, female);
		if (paths == null)
			return;
		Identifier texture = Identifier.fromNamespaceAndPath("bleachcraft", paths[0]);
		GarmentTexels.Table table;
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(texture);
				var image = NativeImage.read(in)) {
			table = GarmentTear.table(paths[1], image);
		} catch (IOException missing) {
			return;
		}
		if (table == null || table.count() == 0)
			return;
		GarmentTear.Field field = new GarmentTear.Field(table, GarmentTear.kindOf(sourceId), female, sourceId);
		boolean armor = field.kind == 1;

		List<Integer> tornAway = new ArrayList<>();
		List<Integer> burntAway = new ArrayList<>();
		for (int t = 0; t < table.count(); t++) {
			// Each texel is tested at three levels. Texels already gone at the old levels are
			// skipped. Texels gone with only the tear raised count as torn. Texels gone only at
			// the full new levels count as burnt. A texel removed by both increases is therefore
			// classed as torn.
			boolean goneBefore = field.gone(t, oldTorn, oldBurnt);
			if (goneBefore)
				continue;
			if (nowTorn > oldTorn && field.gone(t, nowTorn, oldBurnt))
				tornAway.add(t);
			else if (nowBurnt > oldBurnt && field.gone(t, nowTorn, nowBurnt))
				burntAway.add(t);
		}
		if (tornAway.isEmpty() && burntAway.isEmpty())
			return;

		// Yaw in degrees becomes flat basis vectors: at yaw 0, forward is (0,0,1) and right is
		// (-1,0,0).
		double radians = player.yBodyRot * Math.PI / 180.0;
		Vec3 forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
		Vec3 right = new Vec3(-Math.cos(radians), 0.0, -Math.sin(radians));
		Vec3 origin = player.position();
		// Game ticks are converted to seconds at 20 ticks per second.
		double t0 = player.level().getGameTime() / 20.0;
		// one model pixel (1/16 block) at model scale
		float size = 0.0625F * MODEL_SCALE;
		List<PixelDebris.Piece> pieces = new ArrayList<>();
		int own = PixelDebris.color(0xFFFFFF, 0.0F);
		int ember = PixelDebris.color(0xFF5A1A, 1.2F);

		for (int i = 0; i < Math.min(MAX_SCRAPS, tornAway.size()); i++) {
			// With at most 70 torn texels, each is used once in order. Beyond that, 70 random
			// picks are made with replacement, so the same texel can repeat.
			int t = tornAway.get(tornAway.size() <= MAX_SCRAPS ? i : RANDOM.nextInt(tornAway.size()));
			Vec3 at = at(table, t, origin, right, forward);
			// Speed is 0.6 to 1.4 along the outward direction, plus a sideways jitter of ±0.25 on
			// x and z and a lift of 0.4 to 1.1.
			Vec3 velocity = outward(at, origin, forward).scale(0.6 + RANDOM.nextDouble() * 0.8)
					.add((RANDOM.nextDouble() - 0.5) * 0.5, 0.4 + RANDOM.nextDouble() * 0.7,
							(RANDOM.nextDouble() - 0.5) * 0.5);
			float[] uv = PixelDebris.texel(table.uv()[t * 2], table.uv()[t * 2 + 1], table.w(), table.h());
			// Start times are staggered up to 0.1 seconds after now, and scraps are up to twice
			// the base pixel size.
			pieces.add(new PixelDebris.Piece(t0 + RANDOM.nextDouble() * 0.1, 1.2 + RANDOM.nextDouble() * 0.8, at, velocity,
					size * (1.0F + RANDOM.nextFloat()), uv[0], uv[1], uv[2], uv[3],
					2, own, armor ? PixelDebris.Motion.THROWN : PixelDebris.Motion.CLOTH,
					RANDOM.nextFloat() * 6.28F));
		}
		for (int i = 0; i < Math.min(MAX_EMBERS, burntAway.size()); i++) {
			// Uses the same sampling as the scraps, capped at 40.
			int t = burntAway.get(burntAway.size() <= MAX_EMBERS ? i : RANDOM.nextInt(burntAway.size()));
			Vec3 at = at(table, t, origin, right, forward);
			// Embers get a weak outward push of 0.2 and a lift of 0.3 to 0.7.
			Vec3 velocity = outward(at, origin, forward).scale(0.2).add(0.0, 0.3 + RANDOM.nextDouble() * 0.4, 0.0);
			float[] uv = PixelDebris.texel(table.uv()[t * 2], table.uv()[t * 2 + 1], table.w(), table.h());
			pieces.add(new PixelDebris.Piece(t0 + RANDOM.nextDouble() * 0.2, 0.5 + RANDOM.nextDouble() * 0.5, at, velocity,
					size * 0.7F, uv[0], uv[1], uv[2], uv[3],
					3, ember, PixelDebris.Motion.DRIFT, RANDOM.nextFloat() * 6.28F));
		}
		PixelDebris.add(texture, pieces);
	}

	/**
	 * Model coordinates are in pixels, each scaled to 0.0625 × 0.9375 = 0.05859375 blocks. x runs
	 * along right, y runs up and z runs against forward.
	 */
	private static Vec3 at(GarmentTexels.Table table, int t, Vec3 origin, Vec3 right, Vec3 forward) {
		float k = 0.0625F * MODEL_SCALE;
		return origin
				.add(right.scale(table.xyz()[t * 3] * k))
				.add(0.0, table.xyz()[t * 3 + 1] * k, 0.0)
				.add(forward.scale(-table.xyz()[t * 3 + 2] * k));
	}

	private static Vec3 outward(Vec3 at, Vec3 origin, Vec3 forward) {
		Vec3 out = new Vec3(at.x - origin.x, 0.0, at.z - origin.z);
		// A texel directly above the origin has no horizontal offset, so forward is used instead
		// of normalizing a zero vector.
		return out.lengthSqr() > 1e-6 ? out.normalize() : forward;
	}
}
