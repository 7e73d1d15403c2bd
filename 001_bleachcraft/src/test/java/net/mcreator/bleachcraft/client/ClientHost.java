package net.mcreator.bleachcraft.client;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.Tee;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The program, started once per test JVM as its client start starts it: the loader's {@code FMLLoader client} on
 * the mods of the class path, in a temporary game folder. Tests read what the start printed, let the player Dev
 * join a client level as the game does when a world opens, and press keys and run client ticks as the game loop
 * does.
 */
public final class ClientHost {
	private static ClientHost host;

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private ClientHost() {
	}

	/** The started client; the first call runs the client start. */
	public static synchronized ClientHost get() {
		if (host == null) {
			ClientHost started = new ClientHost();
			started.start();
			host = started;
		}
		return host;
	}

	private void start() {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new Tee(out, printed), true, StandardCharsets.UTF_8));
		try {
			FMLLoader.main(new String[] { "client", "--gameDir", Files.createTempDirectory("bleachcraft-client").toString() });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the client start printed under one registration event: one "modid: what" line each. */
	public List<String> registered(String event) {
		List<String> lines = new ArrayList<>();
		boolean in = false;
		for (String line : printed().lines().toList()) {
			if (line.startsWith("[client] ") && !line.startsWith("[client]   "))
				in = line.startsWith("[client] " + event + ": ");
			else if (in && line.startsWith("[client]   "))
				lines.add(line.substring(11));
		}
		return lines;
	}

	public String printed() {
		synchronized (printed) {
			return printed.toString(StandardCharsets.UTF_8);
		}
	}

	/** Dev in a client level of the overworld, as the client is when a world has opened; joined once. */
	public LocalPlayer join() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			ClientLevel level = new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384, false),
					RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
			LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"), null);
			level.addEntity(player);
			minecraft.level = level;
			minecraft.player = player;
			NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(null, player, null));
		}
		return minecraft.player;
	}

	/** A press of the mapping's key as the window reports it, then one client tick with the key held. */
	public void press(KeyMapping mapping) {
		KeyMapping.click(mapping.getKey());
		KeyMapping.set(mapping.getKey(), true);
		Minecraft.getInstance().tick();
		KeyMapping.set(mapping.getKey(), false);
	}
}
