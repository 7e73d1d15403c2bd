// Stand-in for the host (net.neoforged.neoforge.client.loading): the members the mods call; not the real library.
// (stand-in helper) The client start's console, which stands in for the player's keyboard and mouse.
package net.neoforged.neoforge.client.loading;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.neoforged.neoforge.client.ClientCommandHandler;

/**
 * The client's console on standard input, read on a thread of its own; each line runs on the client thread, the next
 * one once the line has had a few ticks to take effect (and, while a world loads, once it has opened):
 * <ul>
 * <li>{@code key NAME [TICKS]} presses a key and lets it go a tick later (or after the ticks given, for a key that is
 * held): a key mapping's name ({@code key.bleachcraft.flashstep}) or a key's ({@code enter}, {@code escape}, {@code c},
 * {@code key.mouse.right}); a mapping that is bound to no key is pressed itself;</li>
 * <li>{@code click TEXT} clicks the open screen's widget of that text;</li>
 * <li>{@code use} and {@code attack} are the right and left mouse buttons; {@code slot N} presses the hotbar key N;</li>
 * <li>{@code look YAW PITCH} turns the player;</li>
 * <li>{@code /command} runs a client command if one has the name, else the command on the server;</li>
 * <li>{@code screen} prints the open screen and the texts of its widgets;</li>
 * <li>{@code stop} (or the end of input) stops the game; any other line is typed into the open screen (a name, say), or
 * with none said in chat.</li>
 * </ul>
 */
public final class ClientConsole {
    private static final long TICK_NANOS = 50_000_000L;
    /** The ticks a line has to take effect (a payload to the server and its answer) before the next is read. */
    private static final int SETTLE_TICKS = 3;

    private ClientConsole() { }

    /** Reads the console until "stop" or the end of input, which stop the game. */
    public static void start(InputStream console) {
        Thread reader = new Thread(() -> read(console), "Client console");
        reader.setDaemon(true);
        reader.start();
    }

    private static void read(InputStream console) {
        Minecraft minecraft = Minecraft.getInstance();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
                if (line.isBlank())
                    continue;
                type(line.strip());
                LockSupport.parkNanos(SETTLE_TICKS * TICK_NANOS);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft.stop();
    }

    /** Does what the console line says, once no world is loading; a key line returns once the key is up again. */
    public static void type(String line) {
        while (Minecraft.getInstance().isLoadingWorld())
            LockSupport.parkNanos(TICK_NANOS);
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "key" -> press(words.length > 1 ? words[1] : "", words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "use" -> press("key.mouse.right", 1);
                case "attack" -> press("key.mouse.left", 1);
                case "slot" -> press("key.hotbar." + (words.length > 1 ? words[1] : ""), 1);
                case "look" -> {
                    float yaw = Float.parseFloat(words.length > 1 ? words[1] : "");
                    float pitch = Float.parseFloat(words.length > 2 ? words[2] : "");
                    onClient(() -> look(yaw, pitch));
                }
                default -> onClient(() -> typeOnClient(line));
            }
        } catch (NumberFormatException e) {
            System.out.println("[client] not a number: " + e.getMessage());
        }
    }

    /** A key goes down, is held through the ticks, and goes up. */
    private static void press(String name, int ticks) {
        onClient(() -> key(name, InputConstants.PRESS));
        LockSupport.parkNanos(ticks * TICK_NANOS + TICK_NANOS / 5);
        onClient(() -> key(name, InputConstants.RELEASE));
    }

    /** Runs the work on the client thread and waits for it; what it throws is reported and the console reads on. */
    private static void onClient(Runnable work) {
        try {
            CompletableFuture.runAsync(work, Minecraft.getInstance()).join();
        } catch (CompletionException e) {
            System.err.println("[client] the console line failed:");
            e.getCause().printStackTrace();
        }
    }

    /** A key by its console name goes down or up, through the window's keyboard or mouse. */
    private static void key(String name, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping mapping = Arrays.stream(minecraft.options.keyMappings).filter(candidate -> candidate.getName().equals(name))
                .findFirst().orElse(null);
        InputConstants.Key key = mapping != null ? mapping.getKey() : InputConstants.getKey(name.startsWith("key.") ? name : "key.keyboard." + name);
        if (key.equals(InputConstants.UNKNOWN)) {
            if (mapping != null) mapping.setDown(action == InputConstants.PRESS);
            else if (action == InputConstants.PRESS) System.out.println("[client] no key " + name);
            return;
        }
        long window = minecraft.getWindow().handle();
        if (key.getType() == InputConstants.Type.MOUSE)
            minecraft.mouseHandler.onButton(window, key.getValue(), action, 0);
        else
            minecraft.keyboardHandler.keyPress(window, action, new KeyEvent(key.getValue(), 0, 0));
    }

    /** Any line but a key: on the client thread. */
    private static void typeOnClient(String line) {
        Minecraft minecraft = Minecraft.getInstance();
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("screen")) {
            printScreen(minecraft.gui.screen());
        } else if (words[0].equals("click") && words.length > 1) {
            click(minecraft, line.substring(5).strip());
        } else if (!line.startsWith("/") && minecraft.gui.screen() != null) {
            line.codePoints().forEach(character -> minecraft.keyboardHandler.charTyped(minecraft.getWindow().handle(), new CharacterEvent(character)));
        } else if (minecraft.player == null) {
            System.out.println("[client] no world is open");
        } else if (line.startsWith("/")) {
            if (!ClientCommandHandler.runCommand(line.substring(1)))
                minecraft.getConnection().send(new ServerboundChatCommandPacket(line.substring(1)));
        } else {
            minecraft.getConnection().send(new ServerboundChatPacket(line));
        }
    }

    private static void look(float yaw, float pitch) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            System.out.println("[client] no world is open");
            return;
        }
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + screen.getClass().getName() + ": " + screen.getTitle().getString());
        for (AbstractWidget widget : widgets(screen))
            System.out.println("[screen]   " + widget.getMessage().getString());
    }

    /** The cursor goes to the middle of the widget with the text, and the left button clicks there. */
    private static void click(Minecraft minecraft, String text) {
        Screen screen = minecraft.gui.screen();
        AbstractWidget widget = screen == null ? null : widgets(screen).stream()
                .filter(candidate -> candidate.getMessage().getString().equalsIgnoreCase(text)).findFirst().orElse(null);
        if (widget == null) {
            System.out.println("[client] no widget \"" + text + "\" on the screen");
            return;
        }
        long window = minecraft.getWindow().handle();
        int scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.onMove(window, (widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale);
        minecraft.mouseHandler.onButton(window, InputConstants.MOUSE_BUTTON_LEFT, InputConstants.PRESS, 0);
        minecraft.mouseHandler.onButton(window, InputConstants.MOUSE_BUTTON_LEFT, InputConstants.RELEASE, 0);
    }

    /** The visible widgets of a screen, those inside its containers too. */
    private static List<AbstractWidget> widgets(ContainerEventHandler container) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : container.children()) {
            if (child instanceof AbstractWidget widget && widget.visible)
                widgets.add(widget);
            if (child instanceof ContainerEventHandler inner)
                widgets.addAll(widgets(inner));
        }
        return widgets;
    }
}
