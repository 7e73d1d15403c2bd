/*
 * Registers a gamemaster-only command that reports or changes the calling player's Arrancar
 * inner-world variant and starts or ends a free visit. Each branch needs a player as the source,
 * delegates to ArrancarInnerWorlds or InnerWorldVisits, and replies with the status line built by
 * status through say.
 */
package net.mcreator.bleachcraft.story.arcs.inner;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /bcarrinner status | variant <id> | enter | leave} for GMs. */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarInnerWorldCommand {

    /**
     * Only suggestions: the word argument accepts any text, and resolve adds the "arrancar_"
     * prefix, so "menos" becomes "arrancar_menos".
     */
    private static final List<String> SHORT = List.of("dunes", "menos", "las_noches");

    private ArrancarInnerWorldCommand() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bcarrinner")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(c -> say(c.getSource(),
                        status(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("variant")
                        .then(Commands.argument("variant", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SHORT, b))
                                .executes(c -> {
                                    ServerPlayer player = c.getSource().getPlayerOrException();
                                    // An unknown name leaves the stored counter untouched, so the
                                    // status that follows shows the variant still in effect.
                                    boolean ok = ArrancarInnerWorlds.setVariant(player,
                                            StringArgumentType.getString(c, "variant"));
                                    return say(c.getSource(),
                                            (ok ? "set; " : "unknown variant; ") + status(player));
                                })))
                .then(Commands.literal("enter").executes(c -> {
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    // enter assigns a random variant first if none is set, and returns false when
                    // no slot or inner world is available. The live visit is recorded before the
                    // delayed teleport, so status already shows the arena.
                    return say(c.getSource(), "enter="
                            + ArrancarInnerWorlds.enter(player, ArrancarInnerWorlds.FREE_VISIT)
                            + "; " + status(player));
                }))
                .then(Commands.literal("leave").executes(c -> {
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    // Safe to run outside a visit: the fade still plays and the return home runs
                    // after it.
                    InnerWorldVisits.leave(player);
                    return say(c.getSource(), "leaving");
                })));
    }

    private static String status(ServerPlayer player) {
        // A null arena means no live visit, while the slot is printed from InnerWorldSlots
        // regardless.
        PlacedArena arena = ArrancarInnerWorlds.arena(player);
        return "variant=" + ArrancarInnerWorlds.variant(player)
                + " arrancar=" + ArrancarInnerWorlds.isArrancar(player)
                + " slot=" + InnerWorldSlots.slotOf(player.getUUID())
                + (arena == null ? " (no visit)"
                : " arena=" + arena.themeId() + "@" + arena.centerX() + "," + arena.centerZ());
    }

    /**
     * Returns 1 as the command's success result; false keeps the reply from being broadcast to
     * other operators.
     */
    private static int say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }
}
