/*
 * Reads a bundled JSON resource once, in the static initializer, into leg-tip anchors keyed by id,
 * a mouth anchor, two pelvis vectors and a 3x3 pin orientation matrix. Each anchor pairs a bone
 * name with a bone-local offset. A missing resource, a missing key or a broken contract fails
 * class initialization, so any later use of the class throws. Callers get the matrix only as a
 * copy through pinOrientation().
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;

/** Immutable combat attachment points and pinned-player transform loaded from the bundled JSON. */
public final class SpiderAttachments {
	/** Single-bone local offset. */
	public record Anchor(String bone, Vec3 offset) {
	}

	/**
	 * Unmodifiable; Map.copyOf does not keep the LinkedHashMap's insertion order.
	 */
	public static final Map<String, Anchor> TIPS;
	public static final Anchor MOUTH;
	public static final Vec3 PIN_PELVIS;
	public static final Vec3 REFERENCE_PELVIS;

	private static final Matrix3d PIN_ORIENTATION;

	static {
		// requireNonNull turns a missing resource into an exception during initialization, and
		// try-with-resources closes both the reader and the stream.
		try (InputStream stream = SpiderAttachments.class
				.getResourceAsStream("/assets/bleachcraft/combat/spider/combat_attachments.json");
				var reader = new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8);
		) {
			var root = JsonParser.parseReader(reader).getAsJsonObject();
			var tips = new LinkedHashMap<String, Anchor>();
			for (var id : root.getAsJsonObject("leg_tips").keySet())
				tips.put(id, anchor(root.getAsJsonObject("leg_tips").getAsJsonObject(id)));
			TIPS = Map.copyOf(tips);
			MOUTH = anchor(root.getAsJsonObject("roar_mouth"));

			var player = root.getAsJsonObject("pinned_player");
			PIN_PELVIS = vector(player.getAsJsonArray("pelvis"));
			REFERENCE_PELVIS = vector(player.getAsJsonArray("player_reference_pelvis"));
			var rows = player.getAsJsonArray("orientation_matrix");
			PIN_ORIENTATION = new Matrix3d();
			// The JSON is row-major and JOML's set takes column first, so element (row r, column
			// c) ends up equal to rows[r][c].
			for (var row = 0; row < 3; row++)
				for (var column = 0; column < 3; column++)
					PIN_ORIENTATION.set(column, row, rows.get(row).getAsJsonArray().get(column).getAsDouble());
			// Checked only after every field is assigned; it needs 16 units per block and exactly
			// six leg tips, otherwise initialization fails.
			if (root.get("units_per_block").getAsInt() != 16 || TIPS.size() != 6)
				throw new IllegalArgumentException("Spider attachment contract");
		} catch (IOException exception) {
			// Static initializers cannot throw checked exceptions, so read or close failures are
			// wrapped.
			throw new UncheckedIOException(exception);
		}
	}

	private static Vec3 vector(JsonArray array) {
		return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
	}

	private static Anchor anchor(JsonObject object) {
		return new Anchor(object.get("bone").getAsString(), vector(object.getAsJsonArray("bone_local_offset")));
	}

	/** Returns an independent copy of the pin orientation so callers cannot mutate the shared matrix. */
	public static Matrix3d pinOrientation() {
		// A new copy is made on every call.
		return new Matrix3d(PIN_ORIENTATION);
	}

	private SpiderAttachments() {
	}
}
