package net.mcreator.bleachcraft.block.furniture.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Sheet dokularını birden çok bloğa yayan model sarmalayıcısı: sheets/*.json
 * dosyalarında listelenen dokuların UV'leri, bloğun dünya konumuna göre
 * (4³'lük hücre) tam görselin ilgili parçasına kaydırılır.
 */
public final class SheetModels {
	private SheetModels() {
	}

	private record Sheets(Map<Identifier, Integer> sizes, Set<Identifier> blocks) {
	}

	/**
	 * Volatile so a fully built Sheets stored by one thread is seen by others; null means not
	 * loaded yet or cleared by clear(). Two threads making the first call at once may each build
	 * and store the data.
	 */
	private static volatile @Nullable Sheets sheets;

	/** sheets/*.json'u tek seferde okur (tembel). */
	private static Sheets sheets() {
		Sheets s = sheets;
		if (s != null)
			return s;
		Map<Identifier, Integer> sizes = new HashMap<>();
		Set<Identifier> blocks = new HashSet<>();
		try {
			Map<Identifier, Resource> files = Minecraft.getInstance().getResourceManager().listResources("sheets",
					id -> id.getNamespace().equals("bleachcraft") && id.getPath().endsWith(".json"));
			// The TreeMap sorts files by id, giving a fixed order; when two files list the same
			// texture, the size from the later file overwrites the earlier one.
			for (Map.Entry<Identifier, Resource> e : new TreeMap<>(files).entrySet()) {
				try (BufferedReader reader = e.getValue().openAsReader()) {
					JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
					for (Map.Entry<String, JsonElement> t : data.getAsJsonObject("sheets").entrySet()) {
						sizes.put(Identifier.parse(t.getKey()), t.getValue().getAsInt());
					}
					for (JsonElement b : data.getAsJsonArray("blocks")) {
						blocks.add(Identifier.parse(b.getAsString()));
					}
				} catch (Exception ex) {
					// Any read or shape error, such as a missing "sheets" object, a missing
					// "blocks" array or a non-integer size, is reported with the offending file's
					// id.
					throw new IllegalStateException("Invalid " + e.getKey(), ex);
				}
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		s = new Sheets(Map.copyOf(sizes), Set.copyOf(blocks));
		sheets = s;
		return s;
	}

	/** Blok başına önbellek: bu bloğun modeli sarılıyor mu? */
	private static final Map<Block, Boolean> WRAPS = new ConcurrentHashMap<>();

	public static boolean wraps(BlockState state) {
		// Cached per Block rather than per state because membership depends only on the registry
		// id; the first call for any block triggers loading the sheet data.
		return WRAPS.computeIfAbsent(state.getBlock(), b -> sheets().blocks().contains(BuiltInRegistries.BLOCK.getKey(b)));
	}

	/** Önbellek anahtarı: blok durumu + 4³'lük hücre içindeki konum. */
	private record Key(BlockState state, int cell) {
	}

	private static final Map<Key, List<BlockStateModelPart>> CACHE = new ConcurrentHashMap<>();

	/** Önbellekleri ve okunan sheet verisini temizler. */
	public static void clear() {
		CACHE.clear();
		WRAPS.clear();
		sheets = null;
	}

	/** Parçaları, UV'leri bloğun 4³'lük hücresine göre kaydırılmış kopyalarıyla değiştirir. */
	public static List<BlockStateModelPart> parts(List<BlockStateModelPart> parts, BlockPos pos, BlockState state) {
		// floorMod keeps each value in 0..3 for negative coordinates: x = -1 gives 3, where %
		// would give -1.
		int cx = Math.floorMod(pos.getX(), 4);
		int cy = Math.floorMod(pos.getY(), 4);
		int cz = Math.floorMod(pos.getZ(), 4);
		// Packs the three values into 0..63, e.g. (1,2,3) gives 1 + 8 + 48 = 57. The key does not
		// include the parts argument, so later calls for the same state and cell get the list
		// built from the first call's parts.
		return CACHE.computeIfAbsent(new Key(state, cx + 4 * cy + 16 * cz),
				k -> {
					ArrayList<BlockStateModelPart> out = new ArrayList<>(parts.size());
					for (BlockStateModelPart p : parts) {
						out.add(remap(p, cx, cy, cz));
					}
					return List.copyOf(out);
				});
	}

	/** Yüzleri ve UV'leri değişmiş, aksi halde özdeş parça. */
	private record SheetPart(Map<Direction, List<BakedQuad>> faces, List<BakedQuad> loose, boolean ao,
			Material.Baked particle, int flags) implements BlockStateModelPart {
		@Override
		public List<BakedQuad> getQuads(@Nullable Direction side) {
			// A null side returns the unculled quads; a direction with no entry returns an empty
			// list because remap only stores non-empty face lists.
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
	 * Visits all six directions and then the null side, and copies ambient occlusion, particle
	 * material and material flags unchanged.
	 */
	private static BlockStateModelPart remap(BlockStateModelPart part, int cx, int cy, int cz) {
		EnumMap<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
		for (Direction d : Direction.values()) {
			List<BakedQuad> quads = part.getQuads(d);
			if (!quads.isEmpty()) {
				faces.put(d, remap(quads, cx, cy, cz));
			}
		}
		return new SheetPart(faces, remap(part.getQuads(null), cx, cy, cz), part.useAmbientOcclusion(),
				part.particleMaterial(), part.materialFlags());
	}

	private static List<BakedQuad> remap(List<BakedQuad> quads, int cx, int cy, int cz) {
		ArrayList<BakedQuad> out = new ArrayList<>(quads.size());
		for (BakedQuad q : quads) {
			out.add(remap(q, cx, cy, cz));
		}
		return List.copyOf(out);
	}

	private static BakedQuad remap(BakedQuad q, int cx, int cy, int cz) {
		TextureAtlasSprite sprite = q.materialInfo().sprite();
		// Sprites are looked up by name; n is how many blocks the sheet spans along each axis.
		Integer size = sheets().sizes().get(sprite.contents().name());
		if (size == null)
			return q; // Sheet'te olmayan dokular değişmez
		int n = size;
		long[] uv = new long[4];
		// Dörtgenin merkezi
		float mx = 0, my = 0, mz = 0;
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			// Averages the four corners to get the quad's centre in block-local coordinates, e.g.
			// 0.5 on both in-plane axes for a full cube face.
			mx += p.x() / 4;
			my += p.y() / 4;
			mz += p.z() / 4;
		}
		// Hücre kaydırması; merkez bloğun dışına taşarsa bir sheet geri alınır
		float sx = (cx % n) - n * (float) Math.floor((cx % n + mx) / n);
		float sy = (cy % n) - n * (float) Math.floor((cy % n + my) / n);
		float sz = (cz % n) - n * (float) Math.floor((cz % n + mz) / n);
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			// Turns the position into a 0..1 coordinate across the whole sheet, e.g. with n = 4
			// and sx = 3, p.x from 0 to 1 gives x from 0.75 to 1.0.
			float x = (sx + p.x()) / n;
			float y = (sy + p.y()) / n;
			float z = (sz + p.z()) / n;
			float u, v;
			// Each face takes u and v from the two axes lying in its plane, with v built from 1 -
			// y on the side faces. NORTH and the default (EAST) branch flip u, and DOWN flips v.
			switch (q.direction()) {
				case UP -> {
					u = x;
					v = z;
				}
				case DOWN -> {
					u = x;
					v = 1 - z;
				}
				case SOUTH -> {
					u = x;
					v = 1 - y;
				}
				case NORTH -> {
					u = 1 - x;
					v = 1 - y;
				}
				case WEST -> {
					u = z;
					v = 1 - y;
				}
				default -> {
					u = 1 - z;
					v = 1 - y;
				}
			}
			// getU/getV map the 0..1 sheet coordinates into the sprite's region of the atlas.
			uv[i] = UVPair.pack(sprite.getU(u), sprite.getV(v));
		}
		// Positions, direction and material info are reused; only the four packed UVs differ from
		// the input quad.
		return new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(), uv[0], uv[1], uv[2], uv[3],
				q.direction(), q.materialInfo());
	}
}
