/*
 * Carries a named effect, a position and a seed from the server to clients, and registers the bcfx
 * command that sends it. The command checks the effect name, builds one payload and passes it to
 * SENDER for each player in the command source's level within RANGE of the effect's position. On
 * the receiving side apply() hands the payload to PLAYER. SENDER and PLAYER are both no-ops until
 * other code replaces them, so delivery and playback depend on that wiring.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Asks a client to play a named effect at a position with a given seed.
 *
 * <p>The {@code bcfx} command, gated behind gamemaster permission, sends it to every player
 * within {@link #RANGE} of the effect.
 */
public record StudioFxPayload(String effect, double x, double y, double z, int seed) implements CustomPacketPayload {
	public static final Type<StudioFxPayload> TYPE = new Type<>(FurnitureBlockFactory.id("studio_fx"));

	/**
	 * Writes fields in record order, the effect name as UTF-8 capped at 48 characters, three
	 * doubles and the seed as a VarInt, and decodes through the canonical constructor.
	 */
	public static final StreamCodec<ByteBuf, StudioFxPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.stringUtf8(48), StudioFxPayload::effect,
			ByteBufCodecs.DOUBLE, StudioFxPayload::x,
			ByteBufCodecs.DOUBLE, StudioFxPayload::y,
			ByteBufCodecs.DOUBLE, StudioFxPayload::z,
			ByteBufCodecs.VAR_INT, StudioFxPayload::seed,
			StudioFxPayload::new);

	// Players within this distance of the effect receive it.
	private static final double RANGE = 128;

	/**
	 * Delivers one payload to one player; the default does nothing, yet play still counts and
	 * reports the players it passed.
	 */
	public static BiConsumer<ServerPlayer, StudioFxPayload> SENDER = (player, payload) -> {};

	/** Handles a received payload; does nothing until replaced. */
	public static Consumer<StudioFxPayload> PLAYER = payload -> {};

	@Override
	public Type<StudioFxPayload> type() {
		return TYPE;
	}

	public void apply() {
		PLAYER.accept(this);
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Three forms: the effect alone plays at the source's position, adding pos plays there,
		// and adding seed fixes the seed; the first two draw a seed from the level's random.
		dispatcher.register(Commands.literal("bcfx")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("effect", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(effects(), b))
						.executes(c -> play(c, c.getSource().getPosition(), c.getSource().getLevel().getRandom().nextInt()))
						.then(Commands.argument("pos", Vec3Argument.vec3())
								.executes(c -> play(c, Vec3Argument.getVec3(c, "pos"), c.getSource().getLevel().getRandom().nextInt()))
								.then(Commands.argument("seed", IntegerArgumentType.integer())
										.executes(c -> play(c, Vec3Argument.getVec3(c, "pos"), IntegerArgumentType.getInteger(c, "seed")))))));
	}

	private static int play(CommandContext<CommandSourceStack> c, Vec3 pos, int seed) {
		String effect = StringArgumentType.getString(c, "effect");
		// word() also admits upper-case letters and characters such as '.', '+' and '-', so the
		// name is narrowed here to 1 to 48 lower-case letters, digits and underscores, within the
		// codec's 48-character limit.
		if (!effect.matches("[a-z0-9_]{1,48}")) {
			c.getSource().sendFailure(Component.literal("Effect names are a to z, 0 to 9 and _"));
			return 0;
		}

		StudioFxPayload payload = new StudioFxPayload(effect, pos.x, pos.y, pos.z, seed);
		// Compares squared distances, strictly below 128² = 16384, so a player exactly 128 blocks
		// away is left out.
		List<ServerPlayer> players = c.getSource().getLevel().getPlayers(p -> p.distanceToSqr(pos) < RANGE * RANGE);
		players.forEach(p -> SENDER.accept(p, payload));
		c.getSource().sendSuccess(() -> Component.literal("Played " + effect + " for " + players.size() + " player" + (players.size() == 1 ? "" : "s")), false);
		// The command result is the number of players addressed; a rejected name returns 0.
		return players.size();
	}

	/** Effect names from the bundled index, for tab completion; empty if the index is missing or unreadable. */
	private static List<String> effects() {
		List<String> out = new ArrayList<>();
		// getResourceAsStream gives null for a missing index, and try-with-resources closes the
		// stream either way.
		try (InputStream in = StudioFxPayload.class.getResourceAsStream("/assets/bleachcraft/fx/index.json")) {
			if (in != null)
				for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray())
					out.add(e.getAsString());
		} catch (Exception e) {
			// Completion is convenience; play still works by typing the name out.
		}
		// If an entry fails to read partway through, the names read before it are still returned.
		return out;
	}
}
