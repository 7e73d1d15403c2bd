/*
 * Registers an admin-only "bcvfx" command tree that spawns particles in front of or around the
 * calling player, keeps spawn parameters as JSON preset files, and lists registered particle
 * types. Each spawning handler first reads the particle argument as raw typed text through
 * rawArgument, turns it into a particle with resolveParticle against the built-in registry, and
 * only then sends particles through the player's server level. Presets live one file per sanitized
 * name in PRESET_DIR: presetSave writes the command's arguments, and presetLoad reads them back,
 * clamped to the same ranges the command accepts. Results and failures are reported through the
 * inherited success and error helpers.
 */
package net.mcreator.bleachcraft.command.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

public final class VfxCommand extends BleachCommand
{
	/**
	 * Pretty printing keeps preset files readable by hand, and with HTML escaping off, characters
	 * such as '<' or '=' are written literally instead of as unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Created on first save by presetSave; until then listPresetNames treats the missing folder as
	 * having no presets.
	 */
	private static final Path PRESET_DIR = FMLPaths.CONFIGDIR.get().resolve("bleachcraft").resolve("vfx_presets");
	/**
	 * Limits only how many names listParticles prints; the header and the command result still use
	 * the full match count.
	 */
	private static final int MAX_LIST_RESULTS = 20;

	/**
	 * Offers every registered particle id unfiltered; SharedSuggestionProvider.suggest narrows the
	 * list to what the player has already typed.
	 */
	private static final SuggestionProvider<CommandSourceStack> PARTICLE_SUGGESTIONS = (context, builder) ->
			SharedSuggestionProvider.suggest(listParticleNames(""), builder);

	/**
	 * Reads the preset folder on every suggestion request, so newly saved or deleted presets show
	 * up without a reload.
	 */
	private static final SuggestionProvider<CommandSourceStack> PRESET_SUGGESTIONS = (context, builder) ->
			SharedSuggestionProvider.suggest(listPresetNames(), builder);

	private VfxCommand()
	{
	}

	/**
	 * The spawn branch can be executed after the particle, after count, after the three spreads,
	 * or after speed; there is no executor after spreadX or spreadY alone, so "spawn flame 5 1" is
	 * incomplete. Values left out default to count 1 and zero spread and speed. The burst, ring
	 * and preset save branches need every argument. Their numeric bounds are the same ones
	 * presetLoad clamps to.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
	{
		// Level-admin permission applies to the root literal, so it gates every subcommand.
		dispatcher.register(Commands.literal("bcvfx")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("editor")
						.executes(context -> error(context.getSource(), "The visual VFX editor is not ported to NeoForge 26.2 yet.")))
				.then(Commands.literal("spawn")
						.then(Commands.argument("particle", IdentifierArgument.id()).suggests(PARTICLE_SUGGESTIONS)
								.executes(context -> spawnParticle(context, 1, 0.0D, 0.0D, 0.0D, 0.0D))
								.then(Commands.argument("count", IntegerArgumentType.integer(1, 500))
										.executes(context -> spawnParticle(context, IntegerArgumentType.getInteger(context, "count"), 0.0D, 0.0D, 0.0D, 0.0D))
										.then(Commands.argument("spreadX", DoubleArgumentType.doubleArg(0.0D, 10.0D))
												.then(Commands.argument("spreadY", DoubleArgumentType.doubleArg(0.0D, 10.0D))
														.then(Commands.argument("spreadZ", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																.executes(context -> spawnParticle(context,
																		IntegerArgumentType.getInteger(context, "count"),
																		DoubleArgumentType.getDouble(context, "spreadX"),
																		DoubleArgumentType.getDouble(context, "spreadY"),
																		DoubleArgumentType.getDouble(context, "spreadZ"),
																		0.0D))
																.then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																		.executes(context -> spawnParticle(context,
																				IntegerArgumentType.getInteger(context, "count"),
																				DoubleArgumentType.getDouble(context, "spreadX"),
																				DoubleArgumentType.getDouble(context, "spreadY"),
																				DoubleArgumentType.getDouble(context, "spreadZ"),
																				DoubleArgumentType.getDouble(context, "speed"))))))))))
				.then(Commands.literal("burst")
						.then(Commands.argument("particle", IdentifierArgument.id()).suggests(PARTICLE_SUGGESTIONS)
								.then(Commands.argument("count", IntegerArgumentType.integer(1, 500))
										.then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0D, 10.0D))
												.executes(VfxCommand::burstParticle)))))
				.then(Commands.literal("ring")
						.then(Commands.argument("particle", IdentifierArgument.id()).suggests(PARTICLE_SUGGESTIONS)
								.then(Commands.argument("count", IntegerArgumentType.integer(1, 200))
										.then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.5D, 20.0D))
												.executes(VfxCommand::ringParticle)))))
				.then(Commands.literal("preset")
						.then(Commands.literal("save")
								.then(Commands.argument("name", StringArgumentType.word())
										.then(Commands.argument("particle", IdentifierArgument.id()).suggests(PARTICLE_SUGGESTIONS)
												.then(Commands.argument("count", IntegerArgumentType.integer(1, 500))
														.then(Commands.argument("spreadX", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																.then(Commands.argument("spreadY", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																		.then(Commands.argument("spreadZ", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																				.then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0D, 10.0D))
																						.executes(VfxCommand::presetSave)))))))))
						.then(Commands.literal("load")
								.then(Commands.argument("name", StringArgumentType.word()).suggests(PRESET_SUGGESTIONS)
										.executes(VfxCommand::presetLoad)))
						.then(Commands.literal("list")
								.executes(VfxCommand::presetList))
						.then(Commands.literal("delete")
								.then(Commands.argument("name", StringArgumentType.word()).suggests(PRESET_SUGGESTIONS)
										.executes(VfxCommand::presetDelete))))
				.then(Commands.literal("list")
						.executes(context -> listParticles(context.getSource(), ""))
						.then(Commands.argument("filter", StringArgumentType.greedyString())
								.executes(context -> listParticles(context.getSource(), StringArgumentType.getString(context, "filter"))))));
	}

	/**
	 * Shared by all spawn variants; the lambdas in register pass in the defaults for arguments the
	 * player left out.
	 */
	private static int spawnParticle(CommandContext<CommandSourceStack> context, int count, double spreadX, double spreadY, double spreadZ, double speed) throws CommandSyntaxException
	{
		// Throws for non-player sources such as the console, so the command fails before any
		// particle lookup.
		ServerPlayer player = context.getSource().getPlayerOrException();
		if (!(player.level() instanceof ServerLevel level))
			return error(context.getSource(), "Particles can only be spawned in a server level.");

		// The raw text is used instead of the parsed identifier so that a bare name can go through
		// parseParticleId, which tries the bleachcraft namespace before minecraft.
		String particleName = rawArgument(context, "particle");
		ParticleOptions particle = resolveParticle(particleName);
		if (particle == null)
			return error(context.getSource(), "Unknown or unsupported particle: " + particleName);

		// Two blocks ahead of the eyes along the view direction; for example, eyes at (0, 65.6, 0)
		// looking along +Z give (0, 65.6, 2).
		Vec3 pos = player.getEyePosition().add(player.getLookAngle().scale(2.0D));
		level.sendParticles(particle, pos.x, pos.y, pos.z, count, spreadX, spreadY, spreadZ, speed);
		return success(context.getSource(), "Spawned " + count + "x " + particleName + " (spread=" + format(spreadX) + "," + format(spreadY) + "," + format(spreadZ) + " speed=" + format(speed) + ")");
	}

	/**
	 * Walks the parsed nodes and returns the slice of the input string covered by the node with
	 * this name, so "bcvfx spawn flame 10" yields "flame". An absent node gives "", which
	 * resolveParticle rejects as unknown.
	 */
	private static String rawArgument(CommandContext<CommandSourceStack> context, String name)
	{
		for (ParsedCommandNode<CommandSourceStack> node : context.getNodes())
			if (node.getNode().getName().equals(name))
				return node.getRange().get(context.getInput());
		return "";
	}

	/**
	 * Sends one packet centred one block above the player's feet, with the spread scaled from the
	 * requested speed.
	 */
	private static int burstParticle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
	{
		ServerPlayer player = context.getSource().getPlayerOrException();
		if (!(player.level() instanceof ServerLevel level))
			return error(context.getSource(), "Particles can only be spawned in a server level.");

		String particleName = rawArgument(context, "particle");
		int count = IntegerArgumentType.getInteger(context, "count");
		double speed = DoubleArgumentType.getDouble(context, "speed");
		ParticleOptions particle = resolveParticle(particleName);
		if (particle == null)
			return error(context.getSource(), "Unknown or unsupported particle: " + particleName);

		// Spread grows with speed, so speed 2 scatters particles over 1 block per axis and speed 0
		// puts them all at one point.
		double spread = speed * 0.5D;
		level.sendParticles(particle, player.getX(), player.getY() + 1.0D, player.getZ(), count, spread, spread, spread, speed);
		return success(context.getSource(), "Burst " + count + "x " + particleName + " (speed=" + format(speed) + ")");
	}

	/**
	 * Places count single particles evenly on a horizontal circle around the player, one
	 * sendParticles call per point.
	 */
	private static int ringParticle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
	{
		ServerPlayer player = context.getSource().getPlayerOrException();
		if (!(player.level() instanceof ServerLevel level))
			return error(context.getSource(), "Particles can only be spawned in a server level.");

		String particleName = rawArgument(context, "particle");
		int count = IntegerArgumentType.getInteger(context, "count");
		double radius = DoubleArgumentType.getDouble(context, "radius");
		ParticleOptions particle = resolveParticle(particleName);
		if (particle == null)
			return error(context.getSource(), "Unknown or unsupported particle: " + particleName);

		double centerX = player.getX();
		// Just above the feet, so the ring sits near ground level instead of inside the floor
		// block.
		double centerY = player.getY() + 0.1D;
		double centerZ = player.getZ();
		for (int i = 0; i < count; i++)
		{
			// Count is at least 1 by the argument bounds, so the division is defined. With count 4
			// and radius 2, the angles are 0, π/2, π and 3π/2, giving offsets (2,0), (0,2), (-2,0)
			// and (0,-2) in x and z.
			double angle = (Math.PI * 2.0D * i) / count;
			double x = centerX + Math.cos(angle) * radius;
			double z = centerZ + Math.sin(angle) * radius;
			// Zero spread and speed keep each particle exactly on its point of the circle.
			level.sendParticles(particle, x, centerY, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
		return success(context.getSource(), "Ring " + count + "x " + particleName + " (radius=" + format(radius) + ")");
	}

	/**
	 * Needs no player or level, so presets can also be saved from a non-player source.
	 */
	private static int presetSave(CommandContext<CommandSourceStack> context)
	{
		// For example, "fire.blast!" becomes "fireblast"; a name with no allowed characters ends
		// up empty and is rejected below.
		String name = sanitizePresetName(StringArgumentType.getString(context, "name"));
		String particleName = rawArgument(context, "particle");
		ParticleOptions particle = resolveParticle(particleName);
		if (name.isEmpty())
			return error(context.getSource(), "Preset name cannot be empty.");
		if (particle == null)
			return error(context.getSource(), "Unknown or unsupported particle: " + particleName);

		JsonObject json = new JsonObject();
		// The raw typed text is stored, so a bare name like "flame" is resolved again with the
		// same namespace rule on load.
		json.addProperty("particle", particleName);
		json.addProperty("count", IntegerArgumentType.getInteger(context, "count"));
		json.addProperty("spreadX", DoubleArgumentType.getDouble(context, "spreadX"));
		json.addProperty("spreadY", DoubleArgumentType.getDouble(context, "spreadY"));
		json.addProperty("spreadZ", DoubleArgumentType.getDouble(context, "spreadZ"));
		json.addProperty("speed", DoubleArgumentType.getDouble(context, "speed"));

		try
		{
			// Does nothing if the folder already exists, so every save can call it.
			Files.createDirectories(PRESET_DIR);
			// Default open options create or truncate the file, so saving under an existing name
			// replaces that preset.
			try (Writer writer = Files.newBufferedWriter(PRESET_DIR.resolve(name + ".json")))
			{
				GSON.toJson(json, writer);
			}
		}
		catch (IOException exception)
		{
			return error(context.getSource(), "Error saving preset: " + exception.getMessage());
		}

		return success(context.getSource(), "Saved VFX preset: " + name);
	}

	private static int presetLoad(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
	{
		ServerPlayer player = context.getSource().getPlayerOrException();
		if (!(player.level() instanceof ServerLevel level))
			return error(context.getSource(), "Particles can only be spawned in a server level.");

		// Same sanitizing as presetSave, so a typed name maps to the same file it was saved under.
		String name = sanitizePresetName(StringArgumentType.getString(context, "name"));
		Path path = PRESET_DIR.resolve(name + ".json");
		if (!Files.isRegularFile(path))
			return error(context.getSource(), "Preset not found: " + name);

		JsonObject json;
		try (Reader reader = Files.newBufferedReader(path))
		{
			// getAsJsonObject throws when the top level is not an object, which the
			// RuntimeException branch turns into an error message, as it does for malformed JSON.
			json = JsonParser.parseReader(reader).getAsJsonObject();
		}
		catch (RuntimeException | IOException exception)
		{
			return error(context.getSource(), "Error loading preset: " + exception.getMessage());
		}

		// A file with no "particle" key is taken to be an editor preset and is not spawned.
		if (!json.has("particle"))
			return error(context.getSource(), "Preset '" + name + "' is an editor preset and needs the unported VFX editor.");

		String particleName = json.get("particle").getAsString();
		ParticleOptions particle = resolveParticle(particleName);
		if (particle == null)
			return error(context.getSource(), "Preset uses unknown or unsupported particle: " + particleName);

		// Missing keys fall back to the spawn defaults, and all values are clamped to the
		// command's ranges; for example, a hand-edited count of 9999 spawns 500 and a negative
		// speed becomes 0.
		int count = getInt(json, "count", 1, 1, 500);
		double spreadX = getDouble(json, "spreadX", 0.0D, 0.0D, 10.0D);
		double spreadY = getDouble(json, "spreadY", 0.0D, 0.0D, 10.0D);
		double spreadZ = getDouble(json, "spreadZ", 0.0D, 0.0D, 10.0D);
		double speed = getDouble(json, "speed", 0.0D, 0.0D, 10.0D);

		Vec3 pos = player.getEyePosition().add(player.getLookAngle().scale(2.0D));
		level.sendParticles(particle, pos.x, pos.y, pos.z, count, spreadX, spreadY, spreadZ, speed);
		return success(context.getSource(), "Loaded VFX preset '" + name + "': " + count + "x " + particleName);
	}

	/**
	 * The command result is the number of presets listed.
	 */
	private static int presetList(CommandContext<CommandSourceStack> context)
	{
		List<String> names = listPresetNames();
		if (names.isEmpty())
			return success(context.getSource(), "No VFX presets saved.");

		// Passing false keeps these lines from being broadcast to other operators.
		context.getSource().sendSuccess(() -> Component.literal("VFX presets (" + names.size() + "):"), false);
		for (String name : names)
			context.getSource().sendSuccess(() -> Component.literal("  " + name), false);
		return names.size();
	}

	private static int presetDelete(CommandContext<CommandSourceStack> context)
	{
		String name = sanitizePresetName(StringArgumentType.getString(context, "name"));
		Path path = PRESET_DIR.resolve(name + ".json");
		// Missing files are reported as errors, so deleting twice fails the second time instead of
		// failing silently.
		if (!Files.isRegularFile(path))
			return error(context.getSource(), "Preset not found: " + name);

		try
		{
			Files.delete(path);
		}
		catch (IOException exception)
		{
			return error(context.getSource(), "Error deleting preset: " + exception.getMessage());
		}

		return success(context.getSource(), "Deleted VFX preset: " + name);
	}

	/**
	 * Returns the total number of matches, not the number printed.
	 */
	private static int listParticles(CommandSourceStack source, String filter)
	{
		List<String> names = listParticleNames(filter);
		if (names.isEmpty())
			return success(source, "No particles matching '" + filter + "'.");

		// The "matching" part is added only for a non-blank filter.
		source.sendSuccess(() -> Component.literal("Particles" + (filter == null || filter.isBlank() ? "" : " matching '" + filter + "'") + " (" + names.size() + " total):"), false);
		// For example, 35 matches print 20 names followed by "... and 15 more".
		int shown = Math.min(MAX_LIST_RESULTS, names.size());
		for (int i = 0; i < shown; i++)
		{
			String name = names.get(i);
			source.sendSuccess(() -> Component.literal("  " + name), false);
		}
		if (names.size() > shown)
		{
			int more = names.size() - shown;
			source.sendSuccess(() -> Component.literal("  ... and " + more + " more"), false);
		}
		return names.size();
	}

	/**
	 * Returns null for a blank, malformed or unregistered name, and also for a type that is not
	 * itself a ParticleOptions. Every caller reports those cases as unknown or unsupported.
	 */
	private static ParticleOptions resolveParticle(String rawName)
	{
		Identifier id = parseParticleId(rawName);
		// Checks the key first so that getValue is only reached for ids that are registered.
		if (id == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(id))
			return null;

		ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(id);
		return type instanceof ParticleOptions options ? options : null;
	}

	/**
	 * A name that contains a colon is parsed as given, and tryParse can return null for invalid
	 * text. A bare name prefers the bleachcraft namespace when that id is registered and otherwise
	 * falls back to minecraft, so "flame" becomes minecraft:flame unless bleachcraft:flame exists.
	 */
	private static Identifier parseParticleId(String rawName)
	{
		String value = rawName == null ? "" : rawName.trim();
		if (value.isEmpty())
			return null;
		if (value.contains(":"))
			return Identifier.tryParse(value);

		Identifier bleachcraft = Identifier.fromNamespaceAndPath("bleachcraft", value);
		if (BuiltInRegistries.PARTICLE_TYPE.containsKey(bleachcraft))
			return bleachcraft;
		return Identifier.fromNamespaceAndPath("minecraft", value);
	}

	/**
	 * Matches the filter as a case-insensitive substring of the full namespaced id, so
	 * "minecraft:" lists every vanilla type and an empty filter lists all types, sorted without
	 * regard to case.
	 */
	private static List<String> listParticleNames(String filter)
	{
		String normalizedFilter = normalize(filter);
		return BuiltInRegistries.PARTICLE_TYPE.keySet().stream()
				.map(Identifier::toString)
				.filter(name -> normalizedFilter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(normalizedFilter))
				.sorted(String::compareToIgnoreCase)
				.toList();
	}

	/**
	 * Returns bare preset names sorted without regard to case, with ".json" removed; a missing
	 * folder or a listing failure both give an empty list.
	 */
	private static List<String> listPresetNames()
	{
		if (!Files.isDirectory(PRESET_DIR))
			return List.of();

		List<String> names = new ArrayList<>();
		// try-with-resources closes the directory stream, which Files.list keeps open until it is
		// closed.
		try (Stream<Path> stream = Files.list(PRESET_DIR))
		{
			stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
					.map(path -> path.getFileName().toString())
					.map(file -> file.substring(0, file.length() - ".json".length()))
					.sorted(String::compareToIgnoreCase)
					.forEach(names::add);
		}
		catch (IOException ignored)
		{
			return List.of();
		}
		return names;
	}

	/**
	 * Keeps only ASCII letters, digits, '_' and '-', so a name cannot contain dots or path
	 * separators and the resolved file stays directly inside PRESET_DIR; "../x" becomes "x".
	 */
	private static String sanitizePresetName(String rawName)
	{
		String value = rawName == null ? "" : rawName.trim();
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-')
				builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Clamps after the fallback, so with min 1 a stored 0 becomes 1, and a missing key returns the
	 * fallback clamped.
	 */
	private static int getInt(JsonObject json, String key, int fallback, int min, int max)
	{
		int value = json.has(key) ? json.get(key).getAsInt() : fallback;
		return Math.max(min, Math.min(max, value));
	}

	private static double getDouble(JsonObject json, String key, double fallback, double min, double max)
	{
		double value = json.has(key) ? json.get(key).getAsDouble() : fallback;
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Locale.ROOT keeps the decimal point as '.', so 1.5 prints as "1.50" whatever the server
	 * locale is.
	 */
	private static String format(double value)
	{
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String normalize(String value)
	{
		// A null filter becomes "", which listParticleNames treats as matching everything.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
