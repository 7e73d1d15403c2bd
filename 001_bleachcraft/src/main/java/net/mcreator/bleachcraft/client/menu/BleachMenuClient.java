package net.mcreator.bleachcraft.client.menu;

import java.lang.reflect.Field;

import net.mcreator.bleachcraft.client.audio.BleachMusicController;
import net.mcreator.bleachcraft.client.audio.BleachMusicControls;
import net.mcreator.bleachcraft.client.audio.DeathAudio;
import net.mcreator.bleachcraft.mixin.DeathScreenAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.ExperimentsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Hosts the client-side menu replacement: swaps vanilla screens for the mod's own, hooks the
 * loading and connect screens, registers the audio handlers and the screen skins.
 */
public final class BleachMenuClient {
    private static boolean startShown;

    private BleachMenuClient() {}

    public static void register(IEventBus modBus) {
        // The window icon is refreshed from the client tick, independent of which screen is open.
        NeoForge.EVENT_BUS.addListener(BleachWindowIcon::onClientTick);
        NeoForge.EVENT_BUS.addListener(BleachMenuClient::onScreenOpening);
        NeoForge.EVENT_BUS.addListener(BleachMenuClient::onRenderPre);
        NeoForge.EVENT_BUS.addListener(BleachMenuClient::onKeyPressed);
        NeoForge.EVENT_BUS.addListener(BleachMenuClient::onMousePressed);
        NeoForge.EVENT_BUS.addListener(TitleAudio::onSelectMusic);
        // Runs after the normal-priority music handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, BleachMusicController::onSelectMusic);
        NeoForge.EVENT_BUS.addListener(BleachMusicController::onClientTick);
        // The death music beats every other music handler: LOWEST runs last, so its choice wins.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DeathAudio::onSelectMusic);
        BleachMusicControls.register(modBus);
        DeathReveal.register(modBus);

        // Only the exact vanilla classes are skinned; subclasses keep their own look.
        ScreenSkin.register(screen -> {
            // Exact class comparison, not instanceof, so a subclass of the vanilla screen falls
            // through to the next check and stays unskinned.
            if (screen.getClass() == CreateWorldScreen.class)
                return new CreateWorldSkin((CreateWorldScreen) screen);
            if (screen.getClass() == ExperimentsScreen.class)
                return new WidgetFormSkin(screen, "experiments", "bleachcraft.form.desc.", screen::onClose);
            if (screen.getClass() == MultiplayerOptionsScreen.class)
                return new LanSkin((MultiplayerOptionsScreen) screen);
            if (screen.getClass() == EditWorldScreen.class)
                return new WidgetFormSkin(screen, "edit_world", "bleachcraft.form.desc.", screen::onClose);
            // Only the pack screen titled as the data pack screen is skinned.
            if (screen instanceof PackSelectionScreen packs
                    && packs.getTitle().getContents() instanceof TranslatableContents key
                    && key.getKey().equals("dataPack.title"))
                return DataPackSkin.of(packs);
            // Null means this skin factory leaves the screen as it is.
            return null;
        });
    }

    private static void onScreenOpening(ScreenEvent.Opening evt) {
        // A null new screen means the current screen is being closed; there is nothing to replace.
        if (evt.getNewScreen() == null)
            return;

        if (evt.getNewScreen().getClass() == LevelLoadingScreen.class) {
            // Replace vanilla's terrain wait screen with the mod's loading screen.
            evt.setNewScreen(BleachLoading.replaceTerrainWait((LevelLoadingScreen) evt.getNewScreen()));
            return;
        }

        // World create/open and saving message screens become the mod's loading screen.
        String message = BleachLoading.worldMessageKey(evt.getNewScreen());
        // This check runs before the saving and progress checks, so a screen matching both is
        // treated as opening a world.
        if (message != null) {
            evt.setNewScreen(new BleachMessageScreen(evt.getNewScreen().getTitle(),
                    BleachLoading.isCreating(message)
                            ? BleachLoading.Mode.CREATED
                            : BleachLoading.Mode.SINGLEPLAYER));
            return;
        }
        if (BleachLoading.isSaving(evt.getNewScreen())) {
            evt.setNewScreen(new BleachMessageScreen(evt.getNewScreen().getTitle(), BleachLoading.Mode.SAVING));
            return;
        }

        // Only the exact vanilla class is caught; the checks above have already claimed any
        // message screen they recognise.
        if (evt.getNewScreen().getClass() == ProgressScreen.class) {
            Component stage = BleachLoading.progressStage();
            // Without a known stage the vanilla progress screen stays, but the method still
            // returns so no later rule can claim it.
            if (stage != null)
                evt.setNewScreen(new BleachMessageScreen(stage, BleachLoading.openingMode()));
            return;
        }

        // The accessor reads the death screen's private cause, hardcore flag and player, so the
        // replacement gets the same data.
        if (evt.getNewScreen() instanceof DeathScreen death && death.getClass() == DeathScreen.class) {
            DeathScreenAccessor opened = (DeathScreenAccessor) death;
            evt.setNewScreen(new BleachDeathScreen(opened.bleachcraft$causeOfDeath(),
                    opened.bleachcraft$hardcore(), opened.bleachcraft$player()));
            return;
        }

        // Avoid replacing mod-owned pause derivatives. Only the vanilla pause root that shows
        // its menu becomes ours.
        if (evt.getNewScreen() instanceof PauseScreen pause
                && pause.getClass() == PauseScreen.class
                && pause.showsPauseMenu()) {
            evt.setNewScreen(new BleachPauseScreen());
            return;
        }

        // Statistics stores its return screen privately. Read it before replacing the screen.
        if (evt.getNewScreen().getClass() == StatsScreen.class
                && Minecraft.getInstance().player != null) {
            // A failed read gives null, which is passed on to the stats screen as its return
            // screen.
            Screen back = lastScreen(evt.getNewScreen());
            evt.setNewScreen(new BleachStatsScreen(back, Minecraft.getInstance().player.getStats()));
            return;
        }

        // Preserve vanilla's OptionsScreen return path by wrapping it where it is shown.
        if (evt.getNewScreen() instanceof OptionsScreen vanilla
                && vanilla.getClass() == OptionsScreen.class) {
            // Reopening options from our own options screen reuses that screen rather than nesting
            // a new wrapper inside it.
            evt.setNewScreen(vanilla.getLastScreen() instanceof BleachOptionsScreen ours
                    ? ours : new BleachOptionsScreen(vanilla.getLastScreen()));
            return;
        }
        // Wrap ONLY the vanilla class; subclasses keep their own screens.
        if (evt.getNewScreen().getClass() == JoinMultiplayerScreen.class) {
            Screen back = lastScreen(evt.getNewScreen());
            if (back != null) // keep vanilla's screen if the return screen could not be read
                evt.setNewScreen(new BleachMultiplayerScreen(back));
            return;
        }
        // Only the vanilla class is wrapped — an inherited mod screen keeps its own behaviour
        if (evt.getNewScreen().getClass() == SelectWorldScreen.class) {
            Screen back = lastScreen(evt.getNewScreen());
            if (back != null) // fall back to vanilla if reflection failed
                evt.setNewScreen(new BleachWorldsScreen(back));
            return;
        }
        // Every screen not matched above is left untouched; only the title screen continues past
        // here.
        if (evt.getNewScreen().getClass() != TitleScreen.class)
            return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.isDemo()) // leave demo mode alone
            return;

        // The first title screen of the session shows the start screen; every later one goes
        // straight to the main menu.
        if (!startShown) {
            startShown = true;
            evt.setNewScreen(new BleachStartScreen());
        } else {
            evt.setNewScreen(new BleachMainMenuScreen(true));
        }
    }

    private static void onRenderPre(ScreenEvent.Render.Pre evt) {
        // Cancel vanilla's connect screen rendering and draw the loading screen in its place.
        if (evt.getScreen() instanceof ConnectScreen connect) {
            // Cancelling skips vanilla's drawing for this frame, and the loading painter draws in
            // its place.
            evt.setCanceled(true);
            // The connect screen can be drawn without passing through the opening hook, so make
            // sure the multiplayer join mode is set.
            BleachLoading.beginJoin(BleachLoading.Mode.MULTIPLAYER);
            LoadingPainter.session()
                    .draw(
                            evt.getGuiGraphics(),
                            Minecraft.getInstance().font,
                            new LoadingPainter.Frame(
                                    BleachLoading.eyebrow(BleachLoading.Mode.MULTIPLAYER),
                                    BleachLoading.name(BleachLoading.Mode.MULTIPLAYER),
                                    BleachLoading.connectStatus(connect),
                                    null,
                                    null,
                                    true,
                                    0F));
        }
    }

    // Escape on the connect screen presses its first button (the cancel button) to disconnect.
    private static void onKeyPressed(ScreenEvent.KeyPressed.Pre evt) {
        // Only the first button in render order is pressed; if it is not the cancel button, that
        // button's action runs instead.
        if (evt.getScreen() instanceof ConnectScreen connect && evt.getKeyEvent().isEscape()) {
            // If no button is found, normal input handling goes on.
            for (Renderable renderable : connect.renderables) {
                if (renderable instanceof AbstractButton button) {
                    button.onPress(evt.getKeyEvent());
                    evt.setCanceled(true);
                    return;
                }
            }
        }
    }

    // Swallow mouse clicks on the connect screen so nothing underneath is clickable.
    private static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre evt) {
        // Canceling every press also blocks the connect screen's own buttons; Escape remains the
        // only way out.
        if (evt.getScreen() instanceof ConnectScreen)
            evt.setCanceled(true);
    }

    /** Reads a screen's private {@code lastScreen} field by name; null if it cannot be read. */
    static Screen lastScreen(Screen screen) {
        try {
            // getDeclaredField searches only the runtime class itself, so a subclass that inherits
            // the field gives null here.
            Field field = screen.getClass().getDeclaredField("lastScreen");
            field.setAccessible(true);
            return (Screen) field.get(screen);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The installed mod version — the menu shows what build is actually loaded. */
    static String modVersion() {
        // Falls back to "dev" when no container with the id "bleachcraft" is loaded.
        return ModList.get().getModContainerById("bleachcraft")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("dev");
    }
}
