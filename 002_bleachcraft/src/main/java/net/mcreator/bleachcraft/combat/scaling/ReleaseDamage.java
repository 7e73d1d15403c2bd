package net.mcreator.bleachcraft.combat.scaling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The number table for release-move damage. Every release move multiplies the shared spiritual
 * curve by a per-move factor (stage factor × move weight) and, while the caster's major mode is
 * active, a flat mode boost.
 *
 * <p>The table is read from the bundled {@code /assets/bleachcraft/combat/release_damage.json}
 * on first use. An unreadable file degrades every move to multiplier 1 — never a crash.
 */
public final class ReleaseDamage {
	private static final String PATH = "/assets/bleachcraft/combat/release_damage.json";

	/** Which progression stat a curve reads for this move's kit. */
	public enum Stat { ZANJUTSU, KIDO }

	/** One move row: its curve stat and its final factor = stage factor × move weight. */
	public record Move(String stage, Stat stat, double factor) {
	}

	/** The parsed table. */
	public static final class Table {
		public final double b;
		public final double c;
		public final double modeBoost;
		private final Map<String, Move> moves = new HashMap<>();

		Table(double b, double c, double modeBoost) {
			this.b = b;
			this.c = c;
			this.modeBoost = modeBoost;
		}

		/** Parse, or throw — the loader owns the degrade-to-1 policy. */
		public static Table parse(Reader reader) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			JsonObject curve = root.getAsJsonObject("curve");
			Table t = new Table(curve.get("b").getAsDouble(), curve.get("c").getAsDouble(),
					root.get("modeBoost").getAsDouble());
			for (Map.Entry<String, JsonElement> kit : root.getAsJsonObject("kits").entrySet()) {
				JsonObject k = kit.getValue().getAsJsonObject();
				JsonObject stageFactor = k.getAsJsonObject("stageFactor");
				for (Map.Entry<String, JsonElement> mv : k.getAsJsonObject("moves").entrySet()) {
					JsonObject m = mv.getValue().getAsJsonObject();
					String stage = m.get("stage").getAsString();
					// Any stat value other than "kido" counts as zanjutsu.
					Stat stat = "kido".equals(m.get("stat").getAsString()) ? Stat.KIDO : Stat.ZANJUTSU;
					// Example: stageFactor 1.2 × weight 0.5 gives 0.6. A stage with no stageFactor
					// entry throws here, so the loader falls back for the whole table.
					double factor = stageFactor.get(stage).getAsDouble() * m.get("weight").getAsDouble();
					// Keys are lowercased. Rows whose names differ only in case collapse, and the
					// later one wins.
					t.moves.put(key(kit.getKey(), mv.getKey()), new Move(stage, stat, factor));
				}
			}
			return t;
		}

		public Move move(String kit, String move) {
			return this.moves.get(key(kit, move));
		}

		public Map<String, Move> all() {
			return Collections.unmodifiableMap(this.moves);
		}

		/** The bare spiritual curve. */
		public double curve(double power) {
			return DamageScaling.ability(power, this.b, this.c);
		}

		/** factor × curve × (in Mode ? modeBoost : 1). Unknown move ⇒ factor 1 (curve only). */
		public double multiplier(String kit, String move, double power, boolean inMode) {
			Move m = move(kit, move);
			double factor = m == null ? 1.0 : m.factor();
			// This variant applies no config dial. Example: factor 0.6 × curve 2.0 × modeBoost 1.5
			// = 1.8.
			return factor * curve(power) * (inMode ? this.modeBoost : 1.0);
		}

		private static String key(String kit, String move) {
			// Locale.ROOT keeps lowercasing the same in every JVM locale, so lookups match the
			// parsed keys.
			return kit.toLowerCase(Locale.ROOT) + "/" + move.toLowerCase(Locale.ROOT);
		}
	}

	private static Table table;
	private static final Set<String> WARNED = new HashSet<>();

	private ReleaseDamage() {
	}

	/** The loaded table — read once on first use. */
	public static synchronized Table table() {
		// The null check runs under the class lock, so the file is parsed at most once. A fallback
		// table is cached too, so a failed file is never retried.
		if (table == null) {
			try (InputStream in = ReleaseDamage.class.getResourceAsStream(PATH)) {
				if (in == null) throw new IllegalStateException("missing " + PATH);
				table = Table.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.error("Release damage table unreadable; release moves deal their authored base", failure);
				// With b = 0 the curve is 1 at every power, and modeBoost 1 adds nothing, so each
				// move multiplies by 1.
				table = new Table(0.0, 1.0, 1.0); // curve 1, no boost: every move keeps its authored base
			}
		}
		return table;
	}

	/** The damage multiplier for a player-cast release move. Non-players keep ×1. */
	public static double multiplier(LivingEntity attacker, String kit, String move) {
		if (!(attacker instanceof Player player)) return 1.0;
		Table t = table();
		Move m = t.move(kit, move);
		// A missing row still scales: it gets factor 1, the zanjutsu stat and the full curve.
		if (m == null) warnOnce(kit, move); // move has no row in the json
		Stat stat = m == null ? Stat.ZANJUTSU : m.stat();
		double factor = m == null ? 1.0 : m.factor();
		double dial = stat == Stat.KIDO ? BleachServerConfig.kidoScaling() : BleachServerConfig.zanjutsuScaling();
		// The dial bends only the curve, not the move factor or the mode boost. Example: a curve
		// of 2.0 with dial 0.5 gives 1.5.
		double curve = DamageScaling.dial(t.curve(power(player, stat)), dial);
		double boost = TransformationModeService.isMajorModeActive(player) ? t.modeBoost : 1.0;
		return factor * curve * boost;
	}

	/**
	 * Scale {@code base} for the move {@code kit/move} used by {@code attacker}. A move without a
	 * row uses factor 1 × the curve and is warned once by {@link #warnOnce}.
	 */
	public static float scale(LivingEntity attacker, String kit, String move, float base) {
		// Zero or negative damage returns at once, so no table load or warning happens for it.
		return base <= 0f ? base : (float) (base * multiplier(attacker, kit, move));
	}

	/** Double-typed overload of {@link #scale(LivingEntity, String, String, float)}. */
	public static double scale(LivingEntity attacker, String kit, String move, double base) {
		return base <= 0 ? base : base * multiplier(attacker, kit, move);
	}

	/** The caster power the move's curve reads, including gear bonuses. */
	public static double power(Player player, Stat stat) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) return 0;
		return stat == Stat.KIDO
				? GearStatBonusService.getKidoPower(player, vars)
				: GearStatBonusService.getZanjutsuPower(player, vars);
	}

	private static void warnOnce(String kit, String move) {
		// This key is not lowercased, so case variants of one missing move each warn once.
		String key = kit + "/" + move;
		// HashSet is not thread-safe, hence the lock. add returns false for a key already warned.
		synchronized (WARNED) {
			if (WARNED.add(key))
				BleachcraftMod.LOGGER.warn("Release damage: no row for {} in {}; using factor 1", key, PATH);
		}
	}
}
