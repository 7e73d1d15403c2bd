/*
 * Runs a scripted end-to-end check of the inner-world reroll item from the client tick loop, then
 * writes a report and stops the client. Once the output property is non-empty, tick first requests
 * a fresh flat world from the menu. On the first in-world tick it mutes audio and turns off
 * pause-on-focus-loss, and plan builds an ordered list of steps. Steps run strictly one after
 * another, each waiting for a minimum tick count and a readiness test, or for its timeout.
 * Server-side work is queued onto the integrated server thread, and probe publishes a snapshot
 * through the volatile srv field that later steps wait on. Screenshots are counted in pending so
 * steps can wait for outstanding grabs, and finish restores the options before writing the JSON
 * report and verdict.txt.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.innerworld.InnerWorldRevealScreen;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryEntries;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.BleachInventoryMenu;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.client.menu.TutorialChoiceScreen;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.story.arcs.inner.ArrancarInnerWorlds;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldPool;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * End-to-end audit of the Inner-World Reroll item, driven through the real inventory screen and
 * captured in screenshots. A flat survival world is created, the character is created, the
 * inventory is opened, and the item is used the way a player uses it: select it, use it, read the
 * note, use it again. Server state is read on the integrated server; the on-screen state is read
 * by reflection over the screens' private fields. The reveal is sampled at set times through its
 * lifetime. The enter/leave half is driven through the server entry points directly, for a
 * Shinigami and then an Arrancar, followed by pick statistics over the pool and a scan of the log.
 *
 * Results are written as a JSON report and a verdict.txt. Gated on the
 * bleachcraft.innerWorldRerollAudit system property; normal sessions are untouched.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class InnerWorldRerollClientAudit {
    /**
     * Directory for screenshots and reports. An empty value turns every handler off, because tick
     * and frame return at once when it is empty.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.innerWorldRerollAudit", "");
    /**
     * Save name handed to createFreshLevel and also recorded in the report under "world".
     */
    private static final String WORLD = "InnerWorldRerollQa";
    /**
     * Name of the file written into the save folder on the first in-world tick, labelling the
     * world as disposable.
     */
    private static final String MARKER = ".bleachcraft-inner-world-reroll-qa";
    /** Elapsed seconds into the reveal at which shots are taken. */
    private static final double[] REVEAL_SHOTS = {0.6, 3.0, 6.6};
    /**
     * Reroll count the Shinigami setup brings the player to. Checks compare against GIVE before
     * any spend and GIVE - 1 after the single rolling use.
     */
    private static final int GIVE = 3;
    private static final String ARRANCAR_SET = "kazeshini";

    /**
     * One scripted step. It fires once stepTicks reaches minTicks and ready passes, or once
     * stepTicks exceeds timeout, whichever comes first; run is then called exactly once.
     */
    private record Step(String name, int minTicks, Predicate<Minecraft> ready, int timeout,
            Consumer<Minecraft> run) {}
    /**
     * Server snapshot built by probe: the rolled theme id ("none" if nothing is rolled), the
     * reroll count, the current arena theme id ("none" if there is none), and whether the player
     * is in the inner-world dimension.
     */
    private record Srv(String rolled, int count, String arena, boolean inner) {}

    /**
     * Filled once by plan. The index field points at the next step to run.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Insertion-ordered, so report sections appear in the JSON in the order the steps add them.
     */
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    /**
     * Scratch facts for the current section. They are copied into REPORT and cleared at the login,
     * shinigami and arrancar boundaries; any leftovers are stored under "last" by finish.
     */
    private static final Map<String, Object> facts = new LinkedHashMap<>();
    /**
     * PASS/FAIL lines appended by check. The overall verdict is PASS only if this list is
     * non-empty, every line starts with PASS, and no throwable ended the run.
     */
    private static final List<String> VERDICT = new ArrayList<>();
    private static final List<String> SHOTS = new ArrayList<>();
    /**
     * Remaining reveal capture times, each a one-element array, consumed front to back by frame.
     * use_2 fills this list and reveal_ends expects it to be empty.
     */
    private static final List<double[]> WANTED = new ArrayList<>();
    /**
     * ticks counts in-world ticks against the 12000-tick cap, pending counts screenshot grabs
     * whose callback has not yet run, and menuTicks counts menu ticks before the world is
     * requested.
     */
    private static int index, stepTicks, ticks, pending, shotNo, menuTicks;
    private static boolean finished, planned, worldRequested;
    private static String skipTo;
    /**
     * Written on the server thread by probe and read on the client thread, hence volatile. It is
     * set to null before each probe or use, so a ready test of srv != null waits for a fresh
     * snapshot.
     */
    private static volatile Srv srv;
    /**
     * Snapshot taken before an action and compared with srv afterwards. verify_2 replaces it, so
     * the visit checks compare against the newly rolled theme.
     */
    private static Srv base;
    /**
     * Captured on the first in-world tick so finish can restore them. Null means they were never
     * changed.
     */
    private static Double savedVolume;
    private static Boolean savedPauseOnLostFocus;
    /**
     * Byte offset into latest.log taken at settle, so the errors step scans only lines logged
     * during the audit itself.
     */
    private static long logFrom;
    /**
     * The reveal screen seen when it opened. reveal_ends waits until the current screen is no
     * longer this instance.
     */
    private static InnerWorldRevealScreen reveal;
    /**
     * Seconds into the reveal at which it was seen closed. Stays -1 until measured, or when
     * startNanos cannot be read.
     */
    private static double revealEnded = -1.0;

    private InnerWorldRerollClientAudit() {}

    /**
     * Steps are listed in run order and each run executes on the client thread. Server actions
     * queued through server or command complete later, which is why most actions are followed by a
     * probe step and then a verify step gated on srv != null.
     */
    private static void plan() {
        // Allows up to 600 ticks for the tutorial choice screen, the longest wait in the login
        // chain, since it must cover world load and login.
        add("skip_tutorial", 20, mc -> mc.gui.screen() instanceof TutorialChoiceScreen, 600,
                mc -> {
                    facts.put("login_screen", screenName(mc));
                    facts.put("tutorial_declined", CharacterFlowClient.chooseTutorial(0, false));
                });
        add("choose_race", 20, mc -> mc.gui.screen() instanceof RacePickerScreen, 200,
                mc -> facts.put("race_sent", CharacterFlowClient.selectRace(0, "Shinigami")));
        add("finish_creation", 20, mc -> mc.gui.screen() instanceof BleachCharacterScreen, 200,
                mc -> facts.put("finish_sent", CharacterFlowClient.finishCreationOnce("Sora")));
        // Either screen may follow character creation. Clearing the screen returns control to the
        // world.
        add("close_select", 20, mc -> mc.gui.screen() instanceof CharacterSelectScreen
                || mc.gui.screen() instanceof TutorialDialogueScreen, 200,
                mc -> mc.gui.setScreen(null));
        // Files the login facts, then queues commands that fix time, weather, game mode and a
        // lasting resistance effect for the player. The log offset is taken only after these
        // commands, so their log lines fall before it.
        add("settle", 40, mc -> true, 200, mc -> {
            REPORT.put("login", new LinkedHashMap<>(facts));
            facts.clear();
            command(mc, "time set noon");
            command(mc, "weather clear");
            command(mc, "gamemode survival Dev");
            command(mc, "effect give Dev minecraft:resistance infinite 4 true");
            logFrom = logSize(mc);
        });
        // Waits 200 ticks before probing so the commands queued by settle have run on the server.
        add("server_idle", 200, mc -> true, 400, InnerWorldRerollClientAudit::probe);
        // Resets the player to a Shinigami with shikai, no rank and no rolled world, then brings
        // the reroll count to GIVE by adding GIVE - now. For example, holding 0 adds 3, and a
        // count already equal to GIVE makes no inventory call.
        add("shinigami_setup", 10, mc -> srv != null, 400, mc -> server(mc, sp -> {
            var v = BleachcraftModVariables.get(sp);
            RaceHungerService.setRace(sp, "Shinigami");
            v.Rank = "";
            v.ArrancarStage = 0;
            v.Shikai = true;
            v.CurrentShikai = "zangetsu";
            v.syncPlayerVariables(sp);
            InnerWorldPool.set(sp, "none");
            int now = count(sp);
            if (now != GIVE)
                BleachInventoryService.addVirtualItemCountSilent(sp,
                        "item:inner_world_reroll",
                        GIVE - now);
        }));
        add("probe_setup", 10, mc -> true, 100, InnerWorldRerollClientAudit::probe);
        // Snapshots the baseline and checks it holds exactly GIVE rerolls, nothing rolled, and the
        // player outside the inner world. The inventory is opened by a request to the server, so
        // the select step has to wait for the screen to arrive.
        add("open_inventory", 4, mc -> srv != null, 100, mc -> {
            base = srv;
            if (base == null)
                throw new IllegalStateException("no server probe (" + screenName(mc) + ")");
            check("setup", base.count == GIVE && base.rolled.equals("none")
                    && !base.inner, "rerolls " + base.count + ", rolled " + base.rolled
                    + ", inner " + base.inner);
            ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
        });
        add("select", 30, mc -> mc.gui.screen() instanceof BleachInventoryScreen, 200,
                InnerWorldRerollClientAudit::select);
        add("inventory_shot", 25, mc -> true, 100, mc -> shot(mc, "inventory"));
        // Waiting for pending to reach zero lets the inventory screenshot finish before the screen
        // changes.
        add("use_1", 4, mc -> pending == 0, 100, mc -> use(mc));
        add("probe_1", 20, mc -> true, 100, InnerWorldRerollClientAudit::probe);
        // The first use should only arm a confirmation: the count is unchanged, nothing is rolled,
        // the inventory is still open, and the status note asks for a second use within 6 seconds.
        add("verify_1", 4, mc -> srv != null, 100, mc -> {
            String note = String.valueOf(get(mc.gui.screen(), "statusMessage"));
            check("first use asks", srv.count == GIVE && srv.rolled.equals("none")
                    && mc.gui.screen() instanceof BleachInventoryScreen
                    && note.startsWith("Use again within 6 seconds"), "rerolls " + srv.count + ", rolled "
                    + srv.rolled + ", note '" + note + "', screen " + screenName(mc));
            shot(mc, "confirm_note");
        });
        // Reveal capture times are loaded before the second use, so frame can start capturing from
        // the reveal's first frame.
        add("use_2", 4, mc -> pending == 0, 100, mc -> {
            WANTED.clear();
            for (double t : REVEAL_SHOTS)
                WANTED.add(new double[] {t});
            use(mc);
        });
        // If after 30 ticks the reveal has not opened and the note still asks for another use, the
        // item is used once more. facts records which case occurred.
        add("use_2_again", 30, mc -> true, 60, mc -> {
            String note = String.valueOf(get(mc.gui.screen(), "statusMessage"));
            facts.put("note_after_use_2", mc.gui.screen() instanceof InnerWorldRevealScreen
                    ? "(reveal open)" : note);
            if (!(mc.gui.screen() instanceof InnerWorldRevealScreen) && note.startsWith("Use again")) {
                facts.put("use_2_again", true);
                use(mc);
            }
        });
        // Reads private fields of the open reveal: theme id, display name, texture, and parent
        // screen. It checks that a texture exists and that the reveal sits over the inventory.
        add("reveal_opens", 1, mc -> mc.gui.screen() instanceof InnerWorldRevealScreen, 100, mc -> {
            if (mc.gui.screen() instanceof InnerWorldRevealScreen r) {
                reveal = r;
                facts.put("reveal_theme", get(reveal, "themeId"));
                facts.put("reveal_name", get(reveal, "name"));
                check("reveal composed", get(reveal, "texture") != null,
                        "texture " + get(reveal, "textureId"));
                check("reveal over the inventory",
                        get(reveal, "parent") instanceof BleachInventoryScreen, "parent "
                        + (get(reveal, "parent") == null ? "none"
                        : get(reveal, "parent").getClass().getSimpleName()));
            }
        });
        add("probe_2", 10, mc -> true, 60, InnerWorldRerollClientAudit::probe);
        // After the reveal, one reroll must be spent and the rolled theme must equal the theme the
        // reveal showed. The snapshot then becomes the new baseline.
        add("verify_2", 2, mc -> srv != null, 100, mc -> {
            check("second use rolls and spends one",
                    srv.count == GIVE - 1 && !srv.rolled.equals("none")
                    && srv.rolled.equals(facts.get("reveal_theme")), "rerolls " + base.count + " -> "
                    + srv.count + ", rolled " + srv.rolled + ", reveal " + facts.get("reveal_theme"));
            base = srv;
        });
        // Allows up to 240 ticks for the reveal to close. Passes only if every wanted shot was
        // taken, control returned to the inventory, and the time measured when this step runs is
        // between 7.3 and 8.5 seconds.
        add("reveal_ends", 20, mc -> mc.gui.screen() != reveal, 240, mc -> {
            revealEnded = elapsed(reveal);
            check("reveal shots", WANTED.isEmpty(), "missing " + WANTED.size());
            check("reveal returns to the inventory",
                    mc.gui.screen() instanceof BleachInventoryScreen
                    && revealEnded > 7.3
                    && revealEnded < 8.5,
                    String.format(Locale.ROOT, "after %.2f s, screen %s", revealEnded, screenName(mc)));
            WANTED.clear();
            // Closes the inventory so the inWorld test of the next step can pass.
            mc.gui.setScreen(null);
        });
        add("after_shot", 10, InnerWorldRerollClientAudit::inWorld, 60,
                mc -> shot(mc, "after_reveal"));
        // Enters through the audit's own visit descriptor, with the theme chosen by themeFor given
        // a null argument. The result is handed to the client thread with execute, so facts is
        // only touched there.
        add("enter", 4, mc -> pending == 0, 60, mc -> server(mc, sp -> {
            boolean ok = InnerWorldVisits.enter(sp, InnerWorldVisits.themeFor(sp, (String) null),
                    VISIT);
            Minecraft.getInstance().execute(() -> facts.put("shinigami_enter", ok));
        }));
        // Arrival is detected when the client's level switches to the inner-world dimension; a
        // fresh snapshot is then probed.
        add("arrive", 40,
                mc -> mc.level.dimension().equals(BleachDimensions.INNER_WORLD), 400,
                InnerWorldRerollClientAudit::probe);
        add("verify_inside", 30, mc -> srv != null, 100, mc -> {
            // The player must be inside, with the arena theme equal to the theme rolled earlier.
            check("Shinigami enters the rolled world", srv.inner && srv.arena.equals(base.rolled),
                    "arena " + srv.arena + ", rolled " + base.rolled + ", inner " + srv.inner);
            shot(mc, "shinigami_inside");
        });
        // Using the item while inside must return exactly the refusal message and leave the count
        // at GIVE - 1, meaning nothing was spent.
        add("use_inside", 4, mc -> pending == 0, 100, mc -> server(mc, sp -> {
            String message = BleachInventoryService
                    .useVirtualItem(sp, "item:inner_world_reroll").getMessage();
            int left = count(sp);
            Minecraft.getInstance().execute(() -> check("refused inside",
                    "Leave your inner world first.".equals(message) && left == GIVE - 1,
                    "'" + message + "', rerolls " + left));
        }));
        // Leaves through the server entry point directly. The next step waits for the client's
        // dimension to change.
        add("leave", 10, mc -> true, 100, mc -> server(mc, InnerWorldVisits::leave));
        add("left", 40,
                mc -> !mc.level.dimension().equals(BleachDimensions.INNER_WORLD), 400,
                InnerWorldRerollClientAudit::probe);
        add("verify_left", 10, mc -> srv != null, 100, mc -> {
            check("leaves", !srv.inner && srv.arena.equals("none"),
                    "inner " + srv.inner + ", arena " + srv.arena);
            REPORT.put("shinigami", new LinkedHashMap<>(facts));
            facts.clear();
        });
        // The Arrancar path: a set world, entered through the free visit.
        add("arrancar_setup", 20, mc -> true, 100, mc ->
                command(mc, "unlockhollow arrancar pantera Dev"));
        // Sets the pool to a fixed world and records whether the player now counts as an Arrancar,
        // along with its variant. The check needs both the set and the Arrancar test to succeed.
        add("arrancar_set", 20, mc -> true, 100, mc -> server(mc, sp -> {
            boolean set = InnerWorldPool.set(sp, "kazeshini");
            boolean arrancar = ArrancarInnerWorlds.isArrancar(sp);
            String variant = String.valueOf(ArrancarInnerWorlds.variant(sp));
            Minecraft.getInstance().execute(() -> {
                facts.put("arrancar", arrancar);
                facts.put("variant", variant);
                check("Arrancar setup", set && arrancar, "set " + set + ", arrancar " + arrancar
                        + ", variant " + variant);
            });
        }));
        // Enters through the Arrancar free visit rather than by spending a reroll.
        add("arrancar_enter", 10, mc -> true, 100, mc -> server(mc, sp -> {
            boolean ok = ArrancarInnerWorlds.enter(sp, ArrancarInnerWorlds.FREE_VISIT);
            Minecraft.getInstance().execute(() -> facts.put("arrancar_enter", ok));
        }));
        add("arrancar_arrive", 30,
                mc -> mc.level.dimension().equals(BleachDimensions.INNER_WORLD), 400,
                InnerWorldRerollClientAudit::probe);
        // The free visit must land in the world set above.
        add("arrancar_verify", 20, mc -> srv != null, 100, mc -> {
            check("Arrancar free visit enters the rolled world",
                    srv.inner && srv.arena.equals("kazeshini"), "arena " + srv.arena + ", rolled "
                    + srv.rolled + ", variant " + facts.get("variant"));
            shot(mc, "arrancar_inside");
        });
        // Calls leave only while a visit is active, so a visit that never started is not left.
        add("arrancar_leave", 4, mc -> pending == 0, 100, mc -> server(mc, sp -> {
            if (InnerWorldVisits.active(sp))
                InnerWorldVisits.leave(sp);
        }));
        add("arrancar_left", 40,
                mc -> !mc.level.dimension().equals(BleachDimensions.INNER_WORLD), 400, mc -> {
                    REPORT.put("arrancar", new LinkedHashMap<>(facts));
                    facts.clear();
                });
        // Pick statistics over the available pool: every world reachable, spread even.
        add("stats", 10, mc -> true, 100, mc -> server(mc, sp -> {
            var pool = InnerWorldPool.available();
            var counts = new LinkedHashMap<String, Integer>();
            // Seeding each theme at zero means a world that is never picked shows a count of 0 and
            // fails the evenness test, instead of being absent from the map.
            for (var w : pool)
                counts.put(w.themeId(), 0);
            int rolls = 9000 * Math.max(1, pool.size()) / 9;
            for (int i = 0; i < rolls; i++)
                counts.merge(InnerWorldPool.pick(pool, sp.getRandom()::nextInt).themeId(), 1,
                        Integer::sum);
            double expected = (double) rolls / pool.size();
            boolean even = counts.values().stream()
                    .allMatch(c -> Math.abs(c - expected) < expected * 0.12);
            Minecraft.getInstance().execute(() -> {
                REPORT.put("stats", counts);
                check("pool", pool.size() == InnerWorldPool.WORLDS.size() && even,
                        pool.size() + " worlds, " + rolls + " picks " + counts);
            });
        }));
        // Scans only the part of the log written after the offset recorded at settle.
        add("errors", 10, mc -> true, 100, mc -> {
            List<String> errors = logErrors(mc, logFrom);
            REPORT.put("log_errors", errors);
            check("no errors in the log", errors.isEmpty(), errors.size() + " lines");
        });
        // Waits for outstanding screenshots before finishing. tick does not treat a timeout of
        // this step as a failure.
        add("done", 20, mc -> pending == 0, 200, mc -> finish(mc, null));
    }

    /** Switches the inventory to Items and selects the Inner-World Reroll row. */
    private static void select(Minecraft mc) {
        try {
            var screen = mc.gui.screen();
            // chooseFilter is private to BleachInventoryMenu, so it is invoked reflectively on the
            // open screen to switch the list to Items.
            var chooseFilter = BleachInventoryMenu.class.getDeclaredMethod("chooseFilter",
                    BleachInventoryEntries.Filter.class);
            chooseFilter.setAccessible(true);
            chooseFilter.invoke(screen, BleachInventoryEntries.Filter.ITEMS);
            var entries = (List<?>) get(screen, "entries");
            int at = -1;
            // Keeps the last matching row. at stays -1 when the item is absent.
            for (int i = 0; i < entries.size(); i++)
                if (((BleachInventoryEntries.Entry) entries.get(i))
                        .id()
                        .equals("item:inner_world_reroll"))
                    at = i;
            if (at < 0) {
                check("inventory", false, "no Inner-World Reroll in the inventory's Items");
                return;
            }
            var entry = (BleachInventoryEntries.Entry) entries.get(at);
            // The row must show the expected label and a count of exactly GIVE.
            check("inventory",
                    entry.label().equals("Inner-World Reroll") && entry.count() == GIVE,
                    entry.label() + " x" + entry.count() + ", row " + at + " of "
                    + entries.size());
            // Builds a private Sel with the arguments shown (the LIST zone and the found row) and
            // passes it to the private setAt method, which moves the selection onto the item.
            @SuppressWarnings({"unchecked", "rawtypes"})
            var zone = (Class<Enum>) Class.forName(
                    "net.mcreator.bleachcraft.client.menu.BleachInventoryMenu$Zone");
            var sel = Class.forName("net.mcreator.bleachcraft.client.menu.BleachInventoryMenu$Sel");
            var make = sel.getDeclaredConstructor(int.class, zone, int.class);
            make.setAccessible(true);
            var next = make.newInstance(2, Enum.valueOf(zone, "LIST"), at);
            var setAt = BleachInventoryMenu.class.getDeclaredMethod("setAt", sel);
            setAt.setAccessible(true);
            setAt.invoke(screen, next);
        } catch (ReflectiveOperationException | RuntimeException e) {
            check("inventory", false, "select: " + e);
        }
    }

    /** Uses the Inner-World Reroll through the inventory screen's own use action. */
    private static void use(Minecraft mc) {
        // Cleared so the following verify step waits for a probe taken after this use.
        srv = null;
        try {
            var screen = mc.gui.screen();
            if (!(screen instanceof BleachInventoryScreen)) {
                check("use", false, "inventory not open: " + screenName(mc));
                return;
            }
            Object found = null;
            // Searches the full "all" list rather than the filtered entries, so the item is found
            // whichever filter is active. The last match wins.
            for (var entry : (List<?>) get(screen, "all"))
                if (((BleachInventoryEntries.Entry) entry)
                        .id()
                        .equals("item:inner_world_reroll"))
                    found = entry;
            if (found == null) {
                check("use", false, "no Inner-World Reroll in the inventory");
                return;
            }
            // Goes through the screen's own private use action, so the same confirmation and
            // reveal logic a player triggers is the logic exercised.
            var useItem = BleachInventoryMenu.class.getDeclaredMethod("useItem",
                    BleachInventoryEntries.Entry.class);
            useItem.setAccessible(true);
            useItem.invoke(screen, found);
        } catch (ReflectiveOperationException | RuntimeException e) {
            check("use", false, e.toString());
        }
    }

    /**
     * Clears srv on the client, then builds the snapshot on the server thread. srv becomes
     * non-null only once the server has run the task; if the player is not found, it stays null
     * and any step waiting on it times out.
     */
    private static void probe(Minecraft mc) {
        srv = null;
        server(mc, sp -> {
            var rolled = InnerWorldPool.rolled(sp);
            var arena = InnerWorldVisits.arena(sp);
            srv = new Srv(rolled == null ? "none" : rolled.themeId(),
                    count(sp), arena == null ? "none" : arena.themeId(),
                    sp.level().dimension().equals(BleachDimensions.INNER_WORLD));
        });
    }

    /**
     * A player with no entry for the item counts as 0.
     */
    private static int count(ServerPlayer sp) {
        return BleachInventoryService.getData(sp)
                .getVirtualItems()
                .getOrDefault("item:inner_world_reroll", 0);
    }

    /**
     * Creates a survival world from the flat preset with a random seed, using the current screen
     * as the parent.
     */
    private static void createWorld(Minecraft mc) {
        REPORT.put("world", WORLD);
        mc.createWorldOpenFlows().createFreshLevel(WORLD, new LevelSettings(
                "Inner-World Reroll QA", GameType.SURVIVAL,
                LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                WorldOptions.defaultWithRandomSeed(),
                registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.FLAT)
                        .value()
                        .createWorldDimensions(),
                mc.gui.screen());
    }

    /**
     * Runs every client tick. It creates the world once from the menu, then advances at most one
     * step per tick until finished is set.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (OUTPUT.isEmpty() || finished)
            return;
        var mc = Minecraft.getInstance();
        // Waits for 40 menu ticks with a screen shown and no overlay before requesting the world,
        // and does so only once.
        if (!worldRequested && mc.level == null && mc.gui.overlay() == null
                && mc.gui.screen() != null && ++menuTicks > 40) {
            worldRequested = true;
            createWorld(mc);
            return;
        }
        // Steps run only when a level, a player and the integrated server are all present, because
        // server and command rely on them.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null)
            return;
        try {
            // First in-world tick only: mutes the master volume, turns off pause-on-focus-loss so
            // an unfocused window keeps running, and creates the output folder and marker file.
            if (ticks++ == 0) {
                savedVolume = mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).get();
                mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0D);
                savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
                mc.options.pauseOnLostFocus = false;
                Files.createDirectories(Path.of(OUTPUT));
                Path save = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
                Files.writeString(save.resolve(MARKER), "Inner-World Reroll QA world: disposable."
                        + System.lineSeparator());
                REPORT.put("world_dir", save.toAbsolutePath().normalize().toString());
            }
            if (!planned) {
                planned = true;
                plan();
            }
            // Closes any pause screen each tick, since a paused singleplayer game would stall the
            // queued server work.
            if (mc.gui.screen() instanceof PauseScreen)
                mc.gui.setScreen(null);
            if (index < STEPS.size()) {
                var s = STEPS.get(index);
                stepTicks++;
                boolean ready = stepTicks >= s.minTicks() && s.ready().test(mc);
                // The index advances before run, so the next step's counter starts from zero even
                // if this step's run queues further work.
                if (ready || stepTicks > s.timeout()) {
                    index++;
                    stepTicks = 0;
                    // Timeouts are recorded as failed checks except for done. run still executes
                    // after a timeout, acting on whatever state exists at that point.
                    if (!ready && !s.name().equals("done") && !s.name().equals("character_flow")) {
                        check("step " + s.name(), false, "timeout (" + screenName(mc) + ")");
                        BleachcraftMod.LOGGER.warn("INNER-ROLL-QA timeout at {}", s.name());
                    }
                    s.run().accept(mc);
                }
            }
            // Caps the audit at 12000 in-world ticks, which is ten minutes at 20 ticks per second.
            // The exception is caught below and ends the audit as failed.
            if (ticks > 12000)
                throw new IllegalStateException("Audit timeout");
        } catch (Throwable x) {
            finish(mc, x);
        }
    }

    /**
     * Checked every render frame for finer timing than ticks allow. It takes at most one reveal
     * shot per frame, only while a reveal is open and capture times remain.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        if (OUTPUT.isEmpty() || finished || WANTED.isEmpty())
            return;
        var mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof InnerWorldRevealScreen screen))
            return;
        double t = elapsed(screen);
        double[] next = WANTED.getFirst();
        // The small tolerance keeps float error from deferring a shot by a frame. The file name
        // records both the target time and the actual time; for example, target 3.0 taken at 3.02
        // seconds gives reveal_t3.0_at3.02.
        if (t + 0.000001D < next[0])
            return;
        WANTED.removeFirst();
        shot(mc, String.format(Locale.ROOT, "reveal_t%.1f_at%.2f", next[0], t));
    }

    /**
     * Reads the reveal's private start time in nanoseconds and converts the difference to seconds.
     * Returns -1 when the field is missing or not a Long.
     */
    private static double elapsed(InnerWorldRevealScreen screen) {
        Object start = get(screen, "startNanos");
        return start instanceof Long n ? (System.nanoTime() - n) / 1_000_000_000.0D : -1.0D;
    }

    private static void add(String name, int minTicks, Predicate<Minecraft> ready, int timeout,
            Consumer<Minecraft> run) {
        STEPS.add(new Step(name, minTicks, ready, timeout, run));
    }

    /**
     * Each call adds one verdict line and logs it with the audit tag, which logErrors skips when
     * scanning.
     */
    private static void check(String what, boolean ok, String detail) {
        String line = (ok ? "PASS " : "FAIL ") + what + ": " + detail;
        VERDICT.add(line);
        BleachcraftMod.LOGGER.info("INNER-ROLL-QA {}", line);
    }

    /**
     * The tutorial dialogue counts as being in the world, so a leftover dialogue does not block
     * the step.
     */
    private static boolean inWorld(Minecraft mc) {
        return mc.gui.screen() == null || mc.gui.screen() instanceof TutorialDialogueScreen;
    }

    private static String screenName(Minecraft mc) {
        return mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName();
    }

    /** Reflective read of a private field, searched up the class hierarchy. */
    private static Object get(Object target, String name) {
        if (target == null)
            return null;
        for (var c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                var f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // Climb to the declaring class.
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the player's UUID on the calling thread, then looks the player up again on the server
     * thread when the task runs. The work is skipped silently if that player is gone.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        server.execute(() -> {
            var sp = server.getPlayerList().getPlayer(id);
            if (sp != null)
                work.accept(sp);
        });
    }

    /**
     * Runs the command from the server's own command source with output suppressed.
     * Player-specific commands therefore name their target explicitly.
     */
    private static void command(Minecraft mc, String command) {
        var server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(), command));
    }

    private static Path logFile(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve("logs").resolve("latest.log");
    }

    private static long logSize(Minecraft mc) {
        try {
            return Files.size(logFile(mc));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Decodes the log from the saved byte offset. When the offset is past the end of the file, the
     * start is clamped to the file length and the length to 0, so nothing is scanned. It keeps
     * error-level lines, exception lines, and stack frames from the mod's package, skips the
     * audit's own tagged lines, and returns at most 30 lines of up to 300 characters each.
     */
    private static List<String> logErrors(Minecraft mc, long from) {
        List<String> out = new ArrayList<>();
        try {
            byte[] all = Files.readAllBytes(logFile(mc));
            String text = new String(all, (int) Math.min(from, all.length),
                    (int) Math.max(0, all.length - from), StandardCharsets.UTF_8);
            for (String l : text.split("\\R"))
                if (!l.contains("INNER-ROLL-QA") && (l.contains("/ERROR]")
                        || l.contains("Exception") || l.contains("\tat net.mcreator"))) {
                    if (out.size() >= 30)
                        break;
                    out.add(l.length() > 300 ? l.substring(0, 300) : l);
                }
        } catch (Exception e) {
            out.add("log unreadable: " + e);
        }
        return out;
    }

    /**
     * Numbers shots in the order they were taken; for example, shot 0 labelled inventory becomes
     * 00_inventory.png. pending rises before the grab and falls when the callback runs on the
     * client thread, which lets steps wait on pending == 0.
     */
    private static void shot(Minecraft mc, String label) {
        String name = String.format(Locale.ROOT, "%02d_%s", shotNo++, label);
        pending++;
        Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png",
                mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
                    SHOTS.add(name + ": " + message.getString());
                    pending--;
                }));
    }

    /**
     * Sets finished first so tick and frame stop at once, then restores the saved options and
     * writes them. It stops the client afterwards, even if writing the report fails.
     */
    private static void finish(Minecraft mc, Throwable failure) {
        finished = true;
        if (savedVolume != null)
            mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(savedVolume);
        if (savedPauseOnLostFocus != null)
            mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
        mc.options.save();
        REPORT.put("status", failure == null ? "done" : "failed");
        if (failure != null) {
            REPORT.put("failure", failure.toString());
            BleachcraftMod.LOGGER.error("Inner-world reroll audit", failure);
            VERDICT.add("FAIL audit: " + failure);
        }
        if (!facts.isEmpty())
            REPORT.put("last", new LinkedHashMap<>(facts));
        REPORT.put("verdict", VERDICT);
        REPORT.put("screenshots", SHOTS);
        try {
            Files.createDirectories(Path.of(OUTPUT));
            // serializeSpecialFloatingPointValues lets NaN or infinite doubles be written instead
            // of making Gson throw.
            Files.writeString(Path.of(OUTPUT).resolve("inner-world-reroll-audit.json"),
                    new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
                            .create().toJson(REPORT));
            // An empty verdict never counts as a pass, so a run that reached no checks reports
            // FAIL.
            boolean ok = failure == null && !VERDICT.isEmpty()
                    && VERDICT.stream().allMatch(v -> v.startsWith("PASS"));
            long passed = VERDICT.stream().filter(v -> v.startsWith("PASS")).count();
            Files.writeString(Path.of(OUTPUT).resolve("verdict.txt"),
                    (ok ? "PASS" : "FAIL") + " (" + passed + "/" + VERDICT.size() + " checks)"
                            + System.lineSeparator() + String.join(System.lineSeparator(), VERDICT)
                            + System.lineSeparator());
            BleachcraftMod.LOGGER.info("INNER-ROLL-QA verdict {}", ok ? "PASS" : "FAIL");
        } catch (Exception e) {
            BleachcraftMod.LOGGER.error("Inner-world reroll audit report", e);
        }
        mc.stop();
    }

    /** The visit descriptor the audit enters through. */
    private static final InnerWorldVisits.Visit VISIT = () -> "inner_world_reroll_audit";
}
