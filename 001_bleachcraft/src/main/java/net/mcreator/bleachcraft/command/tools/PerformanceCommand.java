/*
 * Prints a diagnostics report to the caller covering three sections: JVM heap figures, a tick rate
 * derived from tick times, and the render settings held by the PerformanceTracker singleton.
 * Running the command with no argument calls showAll for all three sections. A type word routes to
 * handleSubcommand, which recognises only tps. Every line passes through send, so output reaches
 * the caller alone and is not broadcast to other operators.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.command.PerformanceTracker;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;

/**
 * Performance diagnostics command.
 *
 * <p>Usage: {@code /performance} or {@code /performance <type>}</p>
 *
 * <p>Permission: {@link Commands#LEVEL_ADMINS}</p>
 *
 * @see PerformanceTracker
 */
public final class PerformanceCommand {
    /**
     * These are tab suggestions for the type argument only; any word is accepted and
     * handleSubcommand rejects the rest.
     */
    private static final List<String> SUBCOMMANDS = List.of("tps");

    private PerformanceCommand() {
    }

    /**
     * Registers the performance command with the dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("performance")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                    .executes(PerformanceCommand::showAll)
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(SUBCOMMANDS, builder))
                    .executes(context -> handleSubcommand(context.getSource(),
                        StringArgumentType.getString(context, "type")))));
    }

    private static int handleSubcommand(CommandSourceStack source, String type) {
        // The match is case-insensitive, so "TPS" also works.
        if ("tps".equalsIgnoreCase(type)) {
            send(source, header("TPS Statistics"));
            sendTpsStats(source);
            return 1;
        }
        source.sendFailure(Component.literal("Unknown subcommand '" + type + "'. Use: tps"));
        return 0;
    }

    private static int showAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        send(source, header("Performance Report"));
        sendMemoryStats(source);
        sendTpsStats(source);
        sendBloomStats(source);
        return 1;
    }

    private static void sendMemoryStats(CommandSourceStack source) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        // Usage is measured against the heap ceiling, not the allocated heap. With 2 GB allocated,
        // 512 MB free and a 4 GB maximum, 1.5 GB is used, shown as 37.5%.
        double usedPercent = usedMemory * 100.0 / maxMemory;

        send(source, statLine("Used Memory",
            formatBytes(usedMemory) + " (" + String.format(Locale.ROOT, "%.1f%%", usedPercent) + ")"));
        send(source, statLine("Allocated", formatBytes(totalMemory)));
        send(source, statLine("Max Memory", formatBytes(maxMemory)));
        send(source, statLine("Free Memory", formatBytes(freeMemory)));
    }

    private static void sendTpsStats(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // A null server prints N/A instead of failing.
        if (server == null) {
            send(source, statLine("TPS", "N/A"));
            return;
        }

        // Converts nanoseconds to milliseconds, for example 62,500,000 ns to 62.5 ms.
        double averageTickTime = server.getAverageTickTimeNanos() / 1_000_000.0;
        // When the average is not positive, the raw per-tick samples are averaged instead. If
        // those are missing or empty, the value stays at or below zero.
        if (averageTickTime <= 0) {
            long[] tickTimes = server.getTickTimesNanos();
            if (tickTimes != null && tickTimes.length > 0) {
                long total = 0;
                for (long tickTime : tickTimes) {
                    total += tickTime;
                }
                averageTickTime = total / (double) tickTimes.length / 1_000_000.0;
            }
        }

        // A 50 ms tick is the 20 TPS budget, so TPS is 1000 divided by the tick time, capped at
        // 20. 62.5 ms gives 16.0, and 25 ms gives 40, shown as 20.0. A non-positive tick time is
        // reported as 20.
        double tps = averageTickTime > 0 ? Math.min(20.0, 1000.0 / averageTickTime) : 20.0;

        send(source, statLine("TPS", String.format(Locale.ROOT, "%.1f", tps)));
        send(source, statLine("Avg Tick Time", String.format(Locale.ROOT, "%.2f ms", averageTickTime)));

        if (averageTickTime > 50.0) {
            send(source, Component.literal("  [WARNING] Server is lagging! (>50ms/tick)"));
        }
    }

    private static void sendBloomStats(CommandSourceStack source) {
        PerformanceTracker tracker = PerformanceTracker.getInstance();

        send(source, statLine("Bloom Enabled", tracker.isBloomEnabled() ? "Yes" : "No"));

        // The detailed bloom lines, and the energy lines below, appear only when the matching
        // feature is enabled.
        if (tracker.isBloomEnabled()) {
            send(source, statLine("Item Bloom Active", tracker.hasItemBloom() ? "Yes" : "No"));
            send(source, statLine("Entity Bloom Active", tracker.hasEntityBloom() ? "Yes" : "No"));
            send(source, statLine("FBO Count", String.valueOf(tracker.getFBOCount())));
            send(source, statLine("Est. VRAM Usage", formatBytes(tracker.getEstimatedVRAM())));
            send(source, statLine("Blur Passes", String.valueOf(tracker.getBlurPasses())));
            send(source, statLine("Bloom Intensity",
                String.format(Locale.ROOT, "%.1f", tracker.getBloomIntensity())));
        }

        send(source, statLine("Energy Overlay", tracker.isEnergyOverlayEnabled() ? "Yes" : "No"));

        if (tracker.isEnergyOverlayEnabled()) {
            send(source, statLine("Energy Layers", String.valueOf(tracker.getEnergyLayers())));
            send(source, statLine("Animation Style", tracker.getAnimationStyleName()));
        }
    }

    private static MutableComponent header(String title) {
        // Style.EMPTY leaves the header unformatted, like the stat lines.
        return Component.literal("=== " + title + " ===").withStyle(Style.EMPTY);
    }

    private static MutableComponent statLine(String label, String value) {
        return Component.literal("  " + label + ": " + value);
    }

    private static void send(CommandSourceStack source, Component component) {
        // The false flag keeps these lines from being broadcast to other operators. The supplier
        // just returns the prebuilt component.
        source.sendSuccess(() -> component, false);
    }

    /**
     * Thresholds are checked in ascending order using 1024-based units. 512 gives "512 B", 1536
     * gives "1.5 KB" and 3,221,225,472 gives "3.00 GB". 1024 * 1024 * 1024 still fits in an int,
     * so the third comparison does not overflow.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
