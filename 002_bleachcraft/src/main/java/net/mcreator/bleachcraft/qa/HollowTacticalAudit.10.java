package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

@EventBusSubscriber(modid = "bleachcraft")
public final class HollowTacticalAudit {
	private static Run active;

	private static final class Run {
		final MinecraftServer server;
		ServerLevel level;
		final List<Entity> actors = new ArrayList<>();
		final List<ChunkPos> chunks = new ArrayList<>();
		final List<Runnable> releaseGeneratedChunks = new ArrayList<>();
		final List<String> checks = new ArrayList<>();
		final List<String> failures = new ArrayList<>();
		final List<Map<String, Object>> trace = new ArrayList<>();
		FakePlayer player;
		final Map<BlockPos, BlockState> terrain = new HashMap<>();
		Stage stage;

		void finish(Throwable failure) {
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			// Passes only when nothing was thrown and no check recorded a failure.
			report.put("status", failure == null && failures.isEmpty() ? "passed" : "failed");
			report.put("checks", checks);
			report.put("failures", failures);
			report.put("trace", trace);
			if (failure != null) {
				report.put("failure", failure.toString());
				// A null stage means the run failed before any stage began.
				report.put("stage", stage == null ? "prepare" : stage.name);
				BleachcraftMod.LOGGER.error("Tactical audit failed", failure);
			}
			try {
				// Resolving to an absolute path gives even a bare default file name a parent, so
				// createDirectories never receives null.
				java.nio.file.Path out = java.nio.file.Path.of(System.getProperty("bleachcraft.tacticalAuditOutput", "tactical-audit.json")).toAbsolutePath();
				Files.createDirectories(out.getParent());
				Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			} catch (Exception writeFailure) {
				BleachcraftMod.LOGGER.error("Tactical report", writeFailure);
			}
			// Flag 2 puts each saved block state back and sends it to clients.
			terrain.forEach((pos, state) -> level.setBlock(pos, state, 2));
			terrain.clear();
			// The run stops being active before teardown, so a failure below still leaves no
			// active run.
			active = null;
			clearPressurePlayer();
			actors.forEach(Entity::discard);
			if (player != null) {
				clearMeleeFixture();
				server.getPlayerList().getPlayersByUUID().remove(player.getUUID());
				level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
			}
			releaseGeneratedChunks.forEach(Runnable::run);
			// Chunks are always unforced in the overworld, whatever level the run used.
			for (ChunkPos chunk : chunks)
				server.overworld().setChunkForced(chunk.x(), chunk.z(), false);
			if (Boolean.getBoolean("bleachcraft.tacticalAuditStop"))
				server.halt(false);
		}
	}

	/**
	 * Looks only at fields the runtime class itself declares, not inherited ones. Any reflection
	 * failure becomes an IllegalStateException.
	 */
	private static Object field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}
	private static void setField(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}
	private static Object call(Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method method = target.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

}
