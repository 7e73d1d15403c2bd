/*
 * Splits block model parts by texture, using lists read once from the classpath file
 * sky_sheets.json. Quads whose sprite is under "sheets" get UVs shifted by the block's 8³ cell and
 * move into a separate part drawn without ambient occlusion and with a rebuilt, fully lit
 * material; quads under "plain" get position-based UVs but stay with the other quads; unlisted
 * quads pass through unchanged. `parts` computes the cell, looks each part up in a cache keyed by
 * part identity and cell, and on a miss calls `split`, which hands each quad to `plain` or
 * `remap`. Roof states use y cell 0 and project every face from above. `clear` empties only the
 * part cache, leaving WRAPS and the loaded data in place.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Gökyüzü dokuları için model sarmalayıcısı (sky_sheets.json). "sheets"
 * dokuları bloğun 8³'lük hücresine göre kaydırılıp tam ışıklı ayrı bir
 * parçaya taşınır; "plain" dokular konuma göre sarılıp kalan parçada
 * kalır. Çatı bloklarında y hücresi yok sayılır.
 */
public final class SkyModels {
	private SkyModels() {
	}

	/**
	 * Eight positions per axis, so cell indexes run from 0 to 511.
	 */
	private static final int CELLS = 8;

	private record Sheets(Map<Identifier, Integer> sizes, Map<Identifier, Integer> plain, Set<Identifier> blocks) {
	}

	private static volatile @Nullable Sheets sheets;

	private static Sheets sheets() {
		Sheets s = sheets;
		if (s != null)
			return s;
		Map<Identifier, Integer> sizes = new HashMap<>();
		Map<Identifier, Integer> plain = new HashMap<>();
		Set<Identifier> blocks = new HashSet<>();
		// Read through the class loader rather than the resource manager. A missing file leaves
		// all three collections empty, so no block is wrapped.
		try (InputStream stream = SkyModels.class.getResourceAsStream("/assets/bleachcraft/sky_sheets.json")) {
			if (stream != null) {
				JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
						.getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("sheets").entrySet()) {
					// A texture's size may be any integer from the file; it becomes the modulus in
					// remap.
					sizes.put(Identifier.parse(e.getKey()), e.getValue().getAsInt());
				}
				if (data.has("plain")) {
					for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("plain").entrySet()) {
						plain.put(Identifier.parse(e.getKey()), e.getValue().getAsInt());
					}
				}
				for (JsonElement b : data.getAsJsonArray("blocks")) {
					// Block entries are bare paths and get the namespace added here, while texture
					// keys are parsed exactly as written.
					blocks.add(Identifier.parse("bleachcraft:" + b.getAsString()));
				}
			}
		} catch (Exception e) {
			// "plain" is optional, but a missing "sheets" or "blocks" member or a bad value fails
			// the whole load.
			throw new IllegalStateException("Invalid sky_sheets.json", e);
		}
		s = new Sheets(Map.copyOf(sizes), Map.copyOf(plain), Set.copyOf(blocks));
		sheets = s;
		return s;
	}

	public static boolean wraps(BlockState state) {
		// Cached per Block; clear() never empties WRAPS, so each answer lasts as long as the
		// class.
		return WRAPS.computeIfAbsent(state.getBlock(), b -> sheets().blocks().contains(BuiltInRegistries.BLOCK.getKey(b)));
	}

	/** Blok başına önbellek: bu bloğun modeli sarılıyor mu? */
	private static final Map<Block, Boolean> WRAPS = new ConcurrentHashMap<>();

	/**
	 * Parts are compared by identity, not record equality, so parts that only look equal are
	 * cached separately; the cell separates positions of the same part.
	 */
	private record Key(BlockStateModelPart part, int cell) {
		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && k.part == part && k.cell == cell;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(part) * 31 + cell;
		}
	}

	/** Parça bazında önbellek: kalan kısım + gökyüzü kopyası. */
	private static final Map<Key, List<BlockStateModelPart>> CACHE = new ConcurrentHashMap<>();

	public static void clear() {
		CACHE.clear();
	}

	public static List<BlockStateModelPart> parts(List<BlockStateModelPart> parts, BlockPos pos, BlockState state) {
		boolean roof = RoofTileBlock.isRoof(state);
		int cx = Math.floorMod(pos.getX(), CELLS);
		// Roof tiles always use y cell 0, so every roof block in the same x/z column gets the same
		// slice.
		int cy = roof ? 0 : Math.floorMod(pos.getY(), CELLS);
		int cz = Math.floorMod(pos.getZ(), CELLS);
		// Packs the cell as cx + 8 * (cy + 8 * cz), e.g. (1,2,3) gives 1 + 8 * (2 + 24) = 209.
		int cell = cx + CELLS * (cy + CELLS * cz);
		// One extra slot because splitting a part can yield two parts. The returned list is new on
		// each call, while the cached per-part lists are shared.
		ArrayList<BlockStateModelPart> out = new ArrayList<>(parts.size() + 1);
		for (BlockStateModelPart p : parts) {
			out.addAll(CACHE.computeIfAbsent(new Key(p, cell), k -> split(p, cx, cy, cz, roof)));
		}
		return out;
	}

	/** Yüzleri/UV'leri değişmiş, aksi halde özdeş parça. */
	private record Part(Map<Direction, List<BakedQuad>> faces, List<BakedQuad> loose, boolean ao,
			Material.Baked particle, int flags) implements BlockStateModelPart {
		@Override
		public List<BakedQuad> getQuads(@Nullable Direction side) {
			return side == null ? loose : faces.getOrDefault(side, List.of());
		}

		@Override
		public boolean useAmbientOcclusion() {
			return ao;
		}

		@Override
		public Material.Baked particleMaterial() {
			return particle;
		}

		@Override
		public int materialFlags() {
			return flags;
		}
	}

	/**
	 * Bir parçayı kalan kısım ve gökyüzü kısmı olarak ikiye böler. Hiç
	 * sheet ya da plain dokusu yoksa parça olduğu gibi döner.
	 */
	private static List<BlockStateModelPart> split(BlockStateModelPart part, int cx, int cy, int cz, boolean roof) {
		EnumMap<Direction, List<BakedQuad>> restFaces = new EnumMap<>(Direction.class);
		EnumMap<Direction, List<BakedQuad>> skyFaces = new EnumMap<>(Direction.class);
		ArrayList<BakedQuad> restLoose = new ArrayList<>();
		ArrayList<BakedQuad> skyLoose = new ArrayList<>();
		boolean any = false;
		int restFlags = 0, skyFlags = 0;
		// Index 6 stands for the null side, so culled and unculled quads go through the same loop.
		for (int i = 0; i <= 6; i++) {
			Direction side = i < 6 ? Direction.values()[i] : null;
			for (BakedQuad q : part.getQuads(side)) {
				Identifier name = q.materialInfo().sprite().contents().name();
				Integer n = sheets().sizes().get(name);
				Integer w = sheets().plain().get(name);
				// Plain is checked first, so a texture listed under both "plain" and "sheets" is
				// treated as plain.
				if (w != null) {
					// plain doku: konuma göre sarılır, kalan parçada kalır
					(side == null ? restLoose : restFaces.computeIfAbsent(side, d -> new ArrayList<>()))
							.add(plain(q, w, cx, cy, cz));
					// The flags of every quad kept in the rest part are ORed together, so the new
					// part's materialFlags cover all of them.
					restFlags |= q.materialInfo().flags();
					any = true;
					continue;
				}
				if (n == null) {
					(side == null ? restLoose : restFaces.computeIfAbsent(side, d -> new ArrayList<>())).add(q);
					restFlags |= q.materialInfo().flags();
					continue;
				}
				// Sky flags are taken from the remapped quad, whose MaterialInfo has been rebuilt.
				BakedQuad r = remap(q, n, cx, cy, cz, roof);
				(side == null ? skyLoose : skyFaces.computeIfAbsent(side, d -> new ArrayList<>())).add(r);
				skyFlags |= r.materialInfo().flags();
				any = true;
			}
		}
		// any stays false only when no quad matched either list, and the original part is then
		// returned unchanged.
		if (!any)
			return List.of(part);
		ArrayList<BlockStateModelPart> out = new ArrayList<>(2);
		// The rest part is added only if it kept at least one quad, so a part made only of sheet
		// quads becomes a single sky part.
		if (!restLoose.isEmpty() || !restFaces.isEmpty()) {
			out.add(new Part(copy(restFaces), List.copyOf(restLoose), part.useAmbientOcclusion(),
					part.particleMaterial(), restFlags));
		}
		// Gökyüzü parçası ortam gölgelemesi (AO) olmadan çizilir
		out.add(new Part(copy(skyFaces), List.copyOf(skyLoose), false, part.particleMaterial(), skyFlags));
		return List.copyOf(out);
	}

	/**
	 * Freezes each face list into an immutable copy inside a new EnumMap.
	 */
	private static Map<Direction, List<BakedQuad>> copy(EnumMap<Direction, List<BakedQuad>> faces) {
		EnumMap<Direction, List<BakedQuad>> out = new EnumMap<>(Direction.class);
		faces.forEach((d, l) -> out.put(d, List.copyOf(l)));
		return out;
	}

	/**
	 * Dokuyu n bloğa yayarak, bloğun konumuna göre ilgili parçasını
	 * gösterecek şekilde UV'leri kaydırır; ışık ve malzeme değişmez.
	 */
	private static BakedQuad plain(BakedQuad q, int n, int cx, int cy, int cz) {
		TextureAtlasSprite sprite = q.materialInfo().sprite();
		long[] uv = new long[4];
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			// No centre-based correction is made here, so a quad reaching past the block can yield
			// values outside 0..1, which are clamped below. With n = 3 and cx = 7: 7 mod 3 = 1,
			// and x runs from 0.333 to 0.667.
			float x = (Math.floorMod(cx, n) + p.x()) / n;
			float y = (Math.floorMod(cy, n) + p.y()) / n;
			float z = (Math.floorMod(cz, n) + p.z()) / n;
			float u, v;
			switch (q.direction()) {
				case SOUTH -> { u = x; v = 1 - y; }
				case NORTH -> { u = 1 - x; v = 1 - y; }
				case WEST -> { u = z; v = 1 - y; }
				case UP -> { u = x; v = z; }
				case DOWN -> { u = x; v = 1 - z; }
				default -> { u = 1 - z; v = 1 - y; }
			}
			uv[i] = UVPair.pack(sprite.getU(Math.clamp(u, 0f, 1f)), sprite.getV(Math.clamp(v, 0f, 1f)));
		}
		return new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(),
				uv[0], uv[1], uv[2], uv[3], q.direction(), q.materialInfo());
	}

	private static BakedQuad remap(BakedQuad q, int n, int cx, int cy, int cz, boolean roof) {
		BakedQuad.MaterialInfo info = q.materialInfo();
		TextureAtlasSprite sprite = info.sprite();
		float mx = 0, my = 0, mz = 0;
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			mx += p.x() / 4;
			my += p.y() / 4;
			mz += p.z() / 4;
		}
		// Dörtgen merkezinin düştüğü blok (kenarlar için küçük pay)
		int kx = (int) Math.floor(mx + 1e-4f);
		int ky = (int) Math.floor(my + 1e-4f);
		int kz = (int) Math.floor(mz + 1e-4f);
		// The slice index wraps around the sheet, e.g. n = 8, cx = 7, kx = 1 gives floorMod(8, 8)
		// = 0, the first slice.
		int sx = Math.floorMod(cx + kx, n);
		int sy = Math.floorMod(cy + ky, n);
		int sz = Math.floorMod(cz + kz, n);
		long[] uv = new long[4];
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			// Subtracting kx measures the position from that block, so the east face (p.x = 1, kx
			// = 1) maps to x = sx / n.
			float x = (sx + p.x() - kx) / n;
			float y = (sy + p.y() - ky) / n;
			float z = (sz + p.z() - kz) / n;
			float u, v;
			// With roof set, every face uses x/z, so sloped and side faces continue the top-down
			// image.
			if (roof) {
				// Çatıda tüm yüzler yukarıdan izdüşürülür
				u = x;
				v = z;
			} else {
				// No branch flips u, unlike SheetModels; NORTH shares SOUTH's mapping and EAST
				// shares WEST's.
				switch (q.direction()) {
					case UP, DOWN -> { u = x; v = z; }
					case SOUTH, NORTH -> { u = x; v = 1 - y; }
					default -> { u = z; v = 1 - y; }
				}
			}
			uv[i] = UVPair.pack(sprite.getU(Math.clamp(u, 0f, 1f)), sprite.getV(Math.clamp(v, 0f, 1f)));
		}
		// Gölgesiz, ışık yayımı 15
		BakedQuad.MaterialInfo lit = new BakedQuad.MaterialInfo(sprite, info.layer(), info.itemRenderType(),
				info.tintIndex(), false, 15);
		return new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(),
				uv[0], uv[1], uv[2], uv[3], q.direction(), lit);
	}
}
