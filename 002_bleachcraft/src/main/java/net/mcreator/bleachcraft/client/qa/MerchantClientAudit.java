/*
 * Runs a scripted merchant test inside a single-player client, one step per client tick, and
 * writes what it saw to a JSON report before stopping the game. The static initializer fills PLAN
 * with lambda acts. The tick handler runs them strictly in order through the shared counters
 * `act`, `actTicks` and `wait`, and each act returns false until its condition holds. Acts reach
 * the integrated server through `onServer` (blocking) or `command` and `fly` (queued). They read
 * the shop screen's private fields by reflection, record results in REPORT and CHECKS, and queue
 * screenshots whose outstanding count `pending` holds back `finish`. A separate sound listener
 * appends matching sound ids to SOUNDS until `finish` sets `finished`.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.menu.MerchantScreen;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.merchant.MerchantDefinitions;
import net.mcreator.bleachcraft.merchant.MerchantService;
import net.mcreator.bleachcraft.merchant.MerchantView;
import net.mcreator.bleachcraft.merchant.UraharaShopkeepers;
import net.mcreator.bleachcraft.merchant.WanderingMerchantEntity;
import net.mcreator.bleachcraft.merchant.WanderingMerchantLooks;
import net.mcreator.bleachcraft.network.MerchantBuyPayload;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * End-to-end merchant QA against the integrated server. Armed by -Dbleachcraft.merchantAudit=&lt;dir&gt;;
 * writes merchant-audit.json, screenshot PNGs, and a listing of every ui_* / katana sound heard
 * during the run. -Dbleachcraft.merchantCreateFlat=true creates a fresh superflat world from the menu.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MerchantClientAudit {
    /**
     * An empty value (property unset) makes both event handlers return at once. Otherwise it is
     * the output directory, created on the first tick with a world and again just before the
     * report is written.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.merchantAudit", "");
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; any
     * other value or an absent property leaves world creation off.
     */
    private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.merchantCreateFlat");
    /**
     * Save-folder name handed to createFreshLevel; the display name in LevelSettings is separate.
     */
    private static final String FLAT_WORLD = "MerchantQaFlat";

    /**
     * Passed as the `mods` argument of `key`, so `key(mc, ENTER, SHIFT)` delivers Shift+Enter to
     * the open screen.
     */
    private static final int SHIFT = GLFW.GLFW_MOD_SHIFT;
    private static final int ENTER = GLFW.GLFW_KEY_ENTER;
    private static final int DOWN = GLFW.GLFW_KEY_DOWN;
    private static final int UP = GLFW.GLFW_KEY_UP;
    private static final int ESC = GLFW.GLFW_KEY_ESCAPE;

    /**
     * Insertion order is kept, so the JSON lists keys in the order the acts wrote them; a key
     * written twice keeps its first position with the latest value.
     */
    private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Check name to pass flag. A repeated name overwrites the earlier result, and `finish` derives
     * the overall status from these values.
     */
    private static final Map<String, Boolean> CHECKS = new LinkedHashMap<>();
    /**
     * Filled by the screenshot callbacks on the client thread, one "name: message" entry per
     * finished shot.
     */
    private static final List<String> SHOT_FILES = new ArrayList<>();
    /**
     * Appended by the sound listener; copied into the report by `finish`.
     */
    private static final List<String> SOUNDS = new ArrayList<>();
    /**
     * Log of every issued command (with a leading slash) and every completed act with the tick it
     * ended on.
     */
    private static final List<String> STEPS = new ArrayList<>();
    /**
     * Acts run in list order; `act` is the index of the one currently being polled.
     */
    private static final List<Act> PLAN = new ArrayList<>();

    /**
     * `ticks` counts client ticks since the first one with a world, `menuTicks` title-screen
     * ticks, and `actTicks` the calls made to the current act (reset to 0 on completion, so an act
     * first sees 1). `wait` is the cooldown between acts, and `pending` counts screenshots not yet
     * written.
     */
    private static int ticks, menuTicks, actTicks, wait, act, pending;
    /**
     * `flatRequested` makes world creation one-shot; `finished` silences both handlers after the
     * report is written.
     */
    private static boolean flatRequested, finished;
    /**
     * Entity ids shared by later acts; -1 until the placing or spawning act stores the real id.
     */
    private static int uraharaId = -1, wanderId = -1;
    /**
     * Wanderer-to-player distance just before it is hit, the baseline for the flee check.
     */
    private static double fleeFrom;
    /**
     * Inventory counts taken before any purchase, so each check compares against them instead of
     * assuming an empty inventory.
     */
    private static int baseRerolls, baseBags;

    static {
        // Builds the whole plan once at class load, before any tick can poll it.
        plan();
    }

    /**
     * An act is polled once per tick, after the inter-act cooldown, until it returns true; any
     * exception ends the run through the tick handler's catch.
     */
    private interface Act {
        /** True once the act is complete; may throw to abort the audit. */
        boolean run(Minecraft mc) throws Exception;
    }

    private MerchantClientAudit() {}

    /**
     * Runs on every client post-tick and advances the plan by at most one act per tick. It holds
     * to a 7200-tick overall limit and an 800-call limit per act, with a 10-tick pause after each
     * act.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Once `finish` has run nothing more happens, so the report is written only once.
        if (OUTPUT.isEmpty() || finished) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Because `&&` short-circuits, `menuTicks` only advances while there is no world, no
        // loading overlay and a screen is shown; the 41st such tick creates the world.
        if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null
                && mc.gui.screen() != null && ++menuTicks > 40) {
            // Once the title menu has been up for a while, create the flat world directly.
            flatRequested = true;
            createFlatWorld(mc);
            // The new world is not open yet; later ticks stop at the null check below until level,
            // player and integrated server all exist.
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        // `getSingleplayerServer` is null on a remote connection, so the run only starts in
        // single-player.
        if (mc.level == null || mc.player == null || server == null) {
            return;
        }
        try {
            // True only on the first tick with a world, which prepares the output folder and
            // clears the character pick once.
            if (ticks++ == 0) {
                Files.createDirectories(Path.of(OUTPUT));
                passCharacterSelect(mc);
            }
            // The pick screen can reappear after the first pass; close it whenever it shows up,
            // since it blocks the key input the whole run needs.
            if (mc.gui.screen() instanceof CharacterSelectScreen) {
                passCharacterSelect(mc);
            }
            // Keep ticking when the window loses focus.
            mc.options.pauseOnLostFocus = false;
            // Only an open shop may sit on top of the game; close anything else that lands in the way.
            if (mc.gui.screen() != null && !(mc.gui.screen() instanceof MerchantScreen)) {
                mc.gui.setScreen(null);
            }
            // No clouds, so the shots stay comparable.
            if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
                mc.options.cloudStatus().set(CloudStatus.OFF);
            }
            // Counted from the first world tick, cooldown ticks included; 7200 ticks is six
            // minutes at the normal 20 ticks per second.
            if (ticks > 7200) {
                throw new IllegalStateException("Audit timeout in act " + act);
            }
            // Cooldown ticks return before `actTicks++`, so they do not count toward the per-act
            // limit.
            if (wait > 0) {
                wait--;
                return;
            }
            // After the last act, `finish` is held off until every queued screenshot has reported
            // back, so all file names reach the report.
            if (act >= PLAN.size()) {
                if (pending == 0) {
                    finish(mc, null);
                }
                return;
            }
            actTicks++;
            if (actTicks > 800) {
                throw new IllegalStateException("Act " + act + " never finished");
            }
            // On completion the act is logged and the index advanced. The 10-tick pause gives
            // queued server commands and packets time to land before the next act looks.
            if (PLAN.get(act).run(mc)) {
                STEPS.add("act " + act + " done at tick " + ticks);
                act++;
                actTicks = 0;
                wait = 10;
            }
        } catch (Throwable x) {
            // Throwable also catches Errors; every helper's IllegalStateException ends up here,
            // which writes a "failed" report and stops the game.
            finish(mc, x);
        }
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (OUTPUT.isEmpty() || finished || event.getOriginalSound() == null) {
            return;
        }
        // String.valueOf turns a null identifier into "null" instead of throwing.
        String id = String.valueOf(event.getOriginalSound().getIdentifier());
        if (id.contains("ui_") || id.contains("katana")) {
            SOUNDS.add(String.format(Locale.ROOT, "%s at tick %d (act %d)", id, ticks, act));
        }
    }

    private static void plan() {
        // 0. settle the world: noon, clear weather, creative, level view, fixed FOV
        PLAN.add(mc -> {
            // Waits until 60 ticks after the first world tick so the world has loaded before it is
            // adjusted.
            if (ticks < 60) {
                return false;
            }
            command(mc, "time set noon");
            command(mc, "weather clear");
            command(mc, "gamemode creative @a");
            // Rotation 0 0 leaves every player looking along +Z and level, which the shopkeeper's
            // placement below relies on.
            command(mc, "execute as @a at @s run tp @s ~ ~ ~ 0 0");
            mc.options.fov().set(70);
            // No FOV-driven zoom effects in the shots.
            mc.options.fovEffectScale().set(0.0D);
            return true;
        });
        // 1. Urahara + 40000 souls
        PLAN.add(mc -> {
            // Runs on the server thread and blocks until done; -1 stands for a failed placement.
            Integer id = onServer(mc, sp -> {
                Souls.set(sp, 40_000L);
                // The shopkeeper stands 2.5 blocks along +Z from the player with yaw 180, that is
                // facing -Z, straight back at the player set to yaw 0 in the first act.
                Entity e = UraharaShopkeepers.placeShopkeeper(
                        sp.level(), sp.position().add(0.0D, 0.0D, 2.5D), 180.0F);
                return e == null ? -1 : e.getId();
            });
            if (id < 0) {
                throw new IllegalStateException("Urahara could not be placed");
            }
            uraharaId = id;
            // Read after souls are set but before any purchase; every later count check adds to
            // these.
            baseRerolls = count(mc, "item:element_reroll");
            baseBags = count(mc, "item:element_bag");
            REPORT.put("base_counts", "rerolls " + baseRerolls + ", bags " + baseBags);
            REPORT.put("merchants_loaded", MerchantDefinitions.all().keySet().toString());
            return true;
        });
        // 2. screenshot Urahara once he is on the client
        PLAN.add(mc -> {
            // The id comes from the server entity and is looked up in the client level, so this
            // waits for the entity to be sent to the client.
            if (mc.level.getEntity(uraharaId) == null) {
                return false; // waits until the injected entity has tracked to the client
            }
            if (actTicks < 40) {
                return false; // let the chunk and the entity's render state settle
            }
            grab(mc, "00_urahara");
            return true;
        });
        // 3. open the shop by interaction
        PLAN.add(mc -> interact(mc, uraharaId));
        PLAN.add(mc -> {
            MerchantScreen s = screen(mc);
            if (s == null) {
                return false;
            }
            // Until `actTicks` reaches 20 this act re-records the rows and checks every tick; the
            // values from the final tick stand.
            REPORT.put("urahara_open_rows", rows(view(s)));
            check("urahara opens on interact", "urahara".equals(view(s).merchantId()));
            check("urahara lists 3 slots", view(s).rows().size() == 3);
            if (actTicks < 20) {
                return false; // let the screen settle before the shot
            }
            grab(mc, "01_urahara_open");
            return true;
        });
        // 4. buy one
        PLAN.add(mc -> {
            // Selecting and pressing Enter happen in one tick and the act ends at once; the next
            // act waits for the purchase to settle.
            selectRow(screen(mc), "element_reroll");
            key(mc, ENTER, 0);
            return true;
        });
        // Stock drops from 10 to 9 once the server has answered and nothing is pending.
        PLAN.add(mc -> settled(mc, "buy_one", s -> row(s, "element_reroll").remaining() == 9));
        // 5. the bought item lands in the inventory
        PLAN.add(mc -> {
            // 40000 - 25000 = 15000, the price of one reroll.
            check("enter bought one (40000 -> 25000, 1 reroll)",
                    souls(mc) == 25_000L && count(mc, "item:element_reroll") == baseRerolls + 1);
            // Shift+Enter is pressed here and judged by the next two acts.
            key(mc, ENTER, SHIFT);
            return true;
        });
        // 6. shift+enter clamps to the purse: 25000 affords exactly one more
        PLAN.add(mc -> settled(mc, "buy_ten_clamped", s -> row(s, "element_reroll").remaining() == 8));
        // With 25000 souls and a price of 15000 only one more fits, so stock goes 9 to 8 and souls
        // 25000 to 10000.
        PLAN.add(mc -> {
            check("shift+enter clamped to the souls (one more, 10000 left)",
                    souls(mc) == 10_000L && count(mc, "item:element_reroll") == baseRerolls + 2);
            check("the row now reads SOULS", row(screen(mc), "element_reroll").stateValue().name().equals("SOULS"));
            // clear the message, then expect a local refusal with nothing pending
            setField(screen(mc), "msg", null);
            // 10000 is below the 15000 price, so the screen is expected to refuse on its own. The
            // fields are read in the same tick, and a null `pending` shows no buy was sent.
            key(mc, ENTER, 0);
            REPORT.put("souls_refusal_local_pending", getField(screen(mc), "pending"));
            REPORT.put("souls_refusal_local_msg", getField(screen(mc), "msg"));
            check("the screen refuses with 'Not enough souls'",
                    String.valueOf(getField(screen(mc), "msg")).contains("souls")
                    && getField(screen(mc), "pending") == null);
            return true;
        });
        // 7. the hint is only a hint: a raw server buy still earns the server's SOULS answer
        PLAN.add(mc -> {
            setField(screen(mc), "msg", null);
            // Sends the buy packet directly, past the screen's own refusal; the server's answer
            // lands in `msg` on a later tick.
            raw(mc, "element_reroll", 15_000, 1);
            return true;
        });
        PLAN.add(mc -> {
            // `msg` was cleared before the packet went out, so a non-null value means the server
            // has answered.
            Object msg = getField(screen(mc), "msg");
            if (msg == null) {
                return false;
            }
            REPORT.put("souls_refusal_server_msg", msg);
            check("the server answers SOULS and takes nothing",
                    String.valueOf(msg).contains("souls") && souls(mc) == 10_000L
                    && count(mc, "item:element_reroll") == baseRerolls + 2);
            return true;
        });
        // 8. enough souls, but only the 8 rerolls left in the stock
        PLAN.add(mc -> {
            // Runs synchronously; reopening the shop makes the server send a view with the new
            // purse.
            onServer(mc, sp -> {
                Souls.set(sp, 1_000_000L);
                return 0;
            });
            return interact(mc, uraharaId);
        });
        PLAN.add(mc -> {
            MerchantScreen s = screen(mc);
            // The reopen lands on a later tick, so the old view's 10000 purse means the refreshed
            // view has not arrived yet.
            if (s == null || view(s).souls() != 1_000_000L) {
                return false; // wait until the screen shows the new purse
            }
            selectRow(s, "element_reroll");
            // 8 × 15000 = 120000, so 1,000,000 drops to 880,000 and stock reaches 0.
            key(mc, ENTER, SHIFT); // clamps to the 8 left
            return true;
        });
        PLAN.add(mc -> settled(mc, "buy_out", s -> row(s, "element_reroll").remaining() == 0));
        PLAN.add(mc -> {
            check("shift+enter bought the last 8 (10 in all)",
                    count(mc, "item:element_reroll") == baseRerolls + 10
                    && souls(mc) == 880_000L);
            check("the row now reads SOLD_OUT", row(screen(mc), "element_reroll").stateValue().name().equals("SOLD_OUT"));
            setField(screen(mc), "msg", null);
            // With stock at 0 the screen should refuse locally; the message is read in the same
            // tick.
            key(mc, ENTER, 0);
            REPORT.put("sold_out_local_msg", getField(screen(mc), "msg"));
            check("the screen refuses with 'Sold out'",
                    String.valueOf(getField(screen(mc), "msg")).toLowerCase(Locale.ROOT).contains("sold out"));
            setField(screen(mc), "msg", null);
            // raw buy to read the server's own answer
            raw(mc, "element_reroll", 15_000, 1);
            return true;
        });
        PLAN.add(mc -> {
            Object msg = getField(screen(mc), "msg");
            if (msg == null) {
                return false;
            }
            REPORT.put("sold_out_server_msg", msg);
            check("the server answers SOLD_OUT",
                    String.valueOf(msg).toLowerCase(Locale.ROOT).contains("sold out")
                    && count(mc, "item:element_reroll") == baseRerolls + 10);
            grab(mc, "02_sold_out");
            return true;
        });
        // get the bag for real
        PLAN.add(mc -> {
            // Plus 0 keeps the baseline comparison consistent with the other count checks.
            check("no element bag before", count(mc, "item:element_bag") == baseBags + 0);
            selectRow(screen(mc), "element_bag");
            key(mc, ENTER, 0); // cursor rests on the bag row
            return true;
        });
        // wait until nothing is pending and the bag row no longer reads OK
        PLAN.add(mc -> settled(mc, "buy_bag", s -> !row(s, "element_bag").stateValue().name().equals("OK")));
        // 9. the bag lands in the inventory
        PLAN.add(mc -> {
            MerchantView.RowData bag = row(screen(mc), "element_bag");
            REPORT.put("bag_row_after", bag.stateValue().name());
            // 880,000 - 200,000 = 680,000 after one bag.
            check("the bag was bought (200000)",
                    count(mc, "item:element_bag") == baseBags + 1 && souls(mc) == 680_000L);
            check("the bag row reads OWNED", bag.stateValue().name().equals("OWNED"));
            // ... and the server refuses the second one
            setField(screen(mc), "msg", null);
            // Same direct packet as before; the reply is checked in the next act.
            raw(mc, "element_bag", 200_000, 1);
            return true;
        });
        PLAN.add(mc -> {
            Object msg = getField(screen(mc), "msg");
            if (msg == null) {
                return false;
            }
            REPORT.put("bag_again_server_msg", msg);
            // Only the bag count is checked here, not the souls.
            check("a second bag is refused, still one bag",
                    count(mc, "item:element_bag") == baseBags + 1);
            grab(mc, "03_bag_owned");
            // Escape closes the shop; the next act waits for the screen to go before asking the
            // server.
            key(mc, ESC, 0);
            return true;
        });
        // 10. leaving the shop ends the server's session
        PLAN.add(mc -> {
            if (mc.gui.screen() instanceof MerchantScreen) {
                return false; // wait for the shop to close
            }
            if (actTicks < 5) {
                return false; // give the close time to reach the server
            }
            // Asks the server-side entity whether its shop session is still open; false is
            // expected after the close.
            check("leaving ends the server's session", !onServer(mc, sp ->
                    MerchantService.isOpen(sp.level().getEntity(uraharaId))));
            // 11. refill: a new day reissues the stock, a bought bag stays bought
            command(mc, "bcmerchant day 1");
            return true;
        });
        PLAN.add(mc -> interact(mc, uraharaId)); // reopen after leaving: a fresh session
        PLAN.add(mc -> {
            MerchantScreen s = screen(mc);
            // The screen is given 20 calls to receive the refilled view before it is read.
            if (s == null || actTicks < 20) {
                return false;
            }
            REPORT.put("refill_rows", rows(view(s)));
            check("refill: 10 element rerolls again", row(s, "element_reroll").remaining() == 10
                    && row(s, "element_reroll").stateValue().name().equals("OK"));
            // Any state other than OK counts as still bought.
            check("refill: the bag stays bought", !row(s, "element_bag").stateValue().name().equals("OK"));
            grab(mc, "04_refill");
            key(mc, ESC, 0);
            // Queued like every command, so it takes effect before the next act's server calls.
            command(mc, "bcmerchant day 0"); // back to day 0 for the rest of the run
            return true;
        });
        // 12. Urahara takes no damage and no zombie turns on him
        PLAN.add(mc -> {
            if (mc.gui.screen() instanceof MerchantScreen) {
                return false; // wait for the shop to close
            }
            // `hurtServer` returns whether damage was taken; both a player hit and magic are tried
            // for 10 each.
            Map<String, Object> r = onServer(mc, sp -> {
                ServerLevel level = sp.level();
                LivingEntity u = (LivingEntity) level.getEntity(uraharaId);
                Map<String, Object> m = new LinkedHashMap<>();
                float h0 = u.getHealth();
                m.put("player_hit_took", u.hurtServer(level, level.damageSources().playerAttack(sp), 10));
                m.put("magic_took", u.hurtServer(level, level.damageSources().magic(), 10));
                m.put("health_before", h0);
                m.put("health_after", u.getHealth());
                // a zombie told to target him must not keep him as its target
                m.put("zombie_target", targetWith(level, u));
                return m;
            });
            REPORT.put("urahara_hits", r);
            check("urahara takes no damage", Boolean.FALSE.equals(r.get("player_hit_took"))
                    && Boolean.FALSE.equals(r.get("magic_took"))
                    && r.get("health_before").equals(r.get("health_after")));
            check("urahara is never a zombie's target", Boolean.FALSE.equals(r.get("zombie_target")));
            return true;
        });
        // 13. the wanderer appears next to the player
        PLAN.add(mc -> {
            // `execute as @a` runs the command with each player as its source, so the spawn is
            // placed relative to that player.
            command(mc, "execute as @a run bcmerchant wander");
            return true;
        });
        PLAN.add(mc -> {
            Map<String, Object> r = onServer(mc, sp -> {
                WanderingMerchantEntity w = null;
                // Takes the nearest wanderer inside the player's box widened by 64 blocks each
                // way; none found means retry next tick.
                for (WanderingMerchantEntity e : sp.level().getEntitiesOfClass(
                        WanderingMerchantEntity.class, sp.getBoundingBox().inflate(64.0D))) {
                    if (w == null || e.distanceToSqr(sp) < w.distanceToSqr(sp)) {
                        w = e;
                    }
                }
                if (w == null) {
                    return null;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", w.getId());
                m.put("max_health", w.getAttributeValue(Attributes.MAX_HEALTH));
                m.put("health", w.getHealth());
                m.put("distance", w.distanceTo(sp));
                m.put("merchant", w.merchantId());
                m.put("zombie_target", targetWith(sp.level(), w));
                return m;
            });
            if (r == null) {
                return false; // it has not spawned yet
            }
            // The casts match the boxed types put in the map: `getId` gives Integer, the attribute
            // Double, health Float.
            wanderId = (Integer) r.get("id");
            REPORT.put("wander_server", r);
            // Exact equality works because full health is exactly 200.
            check("wandering merchant has 200 HP", (Double) r.get("max_health") == 200.0D
                    && (Float) r.get("health") == 200.0F);
            check("wandering merchant is never a zombie's target", Boolean.FALSE.equals(r.get("zombie_target")));
            return true;
        });
        PLAN.add(mc -> {
            Entity e = mc.level.getEntity(wanderId);
            // The pattern is false while the entity is still unknown on the client, so the act
            // retries.
            if (e instanceof WanderingMerchantEntity w) {
                NpcLook look = w.definition().look();
                // A null gear is passed as an empty string.
                int hairs = WanderingMerchantLooks.hairLayers(look.hair(), look.gear() == null ? "" : look.gear());
                REPORT.put("wander_look", Map.of("hair", look.hair(), "gear", String.valueOf(look.gear()),
                        "hair_layers", hairs, "female", look.female()));
                check("wandering merchant draws exactly one hair", look.hair() >= 0 && hairs == 1);
                // Flying keeps the player at the teleported eye height instead of dropping to the
                // ground.
                fly(mc);
                camAt(mc, wanderId, 1.3D); // close in front: the hair fills the frame
                return true;
            }
            return false;
        });
        PLAN.add(mc -> {
            fly(mc);
            // head-cam: keep re-centering on the wanderer for a while
            if (actTicks % 10 == 0 && actTicks < 30) {
                camAt(mc, wanderId, 1.3D);
            }
            if (actTicks < 36) {
                return false; // past yaw smoothing, then settled
            }
            grab(mc, "05_wander_head");
            return true;
        });
        // 14. it flees
        PLAN.add(mc -> {
            Map<String, Object> r = onServer(mc, sp -> {
                ServerLevel level = sp.level();
                LivingEntity w = (LivingEntity) level.getEntity(wanderId);
                Map<String, Object> m = new LinkedHashMap<>();
                // Cast to double so the map holds a Double that `fleeFrom` can read back.
                m.put("distance_before", (double) w.distanceTo(sp));
                m.put("took", w.hurtServer(level, level.damageSources().playerAttack(sp), 20));
                m.put("health_after", w.getHealth());
                return m;
            });
            REPORT.put("wander_hit", r);
            fleeFrom = (Double) r.get("distance_before");
            // 200 max health minus a 20-point hit leaves exactly 180.
            check("the hit hurts it (200 -> 180)", Boolean.TRUE.equals(r.get("took"))
                    && (Float) r.get("health_after") == 180.0F);
            return true;
        });
        PLAN.add(mc -> {
            fly(mc);
            // 60 calls are three seconds at 20 ticks per second, giving the wanderer time to run.
            if (actTicks < 60) {
                return false; // the flee plays out in camera
            }
            if (actTicks == 60) {
                camLook(mc, wanderId); // re-center on it from the new position
                return false;
            }
            if (actTicks < 66) {
                return false; // past yaw smoothing, then settled
            }
            // Measured on the server, so it does not depend on client interpolation.
            double d = onServer(mc, sp -> (double) sp.level().getEntity(wanderId).distanceTo(sp));
            REPORT.put("wander_distance_after_3s", d);
            // Example: 3.0 blocks away before the hit needs at least 7.0 after.
            check("it flees (at least 4 blocks further after 3 s)", d >= fleeFrom + 4.0D);
            grab(mc, "06_wander_flees");
            return true;
        });
        // 15. its shop opens off the client-side entity
        PLAN.add(mc -> {
            // Puts the player 2 blocks in front of the wanderer's face to be within reach for the
            // interaction.
            camAt(mc, wanderId, 2.0D);
            return true;
        });
        PLAN.add(mc -> {
            // 15 calls give the teleport time to reach the client before clicking.
            if (actTicks < 15) {
                return false;
            }
            return interact(mc, wanderId);
        });
        PLAN.add(mc -> {
            MerchantScreen s = screen(mc);
            if (s == null) {
                // Every 40 calls it re-centers at call 39 and clicks again at call 40, so the
                // click uses the fresh position.
                if (actTicks % 40 == 39) {
                    camAt(mc, wanderId, 2.0D); // it keeps walking away
                }
                if (actTicks % 40 == 0 && actTicks > 0) {
                    interact(mc, wanderId); // the open may have lost the race against the flee steer
                }
                return false;
            }
            // wait up to 20 ticks for the wanderer's own shop to show
            if (actTicks < 20 && !"wandering_merchant".equals(view(s).merchantId())) {
                return false;
            }
            REPORT.put("wander_rows", rows(view(s)));
            check("the wandering merchant's shop opens", "wandering_merchant".equals(view(s).merchantId())
                    && !view(s).rows().isEmpty());
            grab(mc, "07_wander_shop");
            return true;
        });
        // 16. close the wanderer's shop, or note that the server already closed it
        PLAN.add(mc -> {
            if (actTicks < 10) {
                // Without this the screen state could still change from the open round trip.
                return false; // let the open round-trip settle
            }
            // The server may already have closed the shop, so decide from the screen's own state.
            if (mc.gui.screen() instanceof MerchantScreen) {
                key(mc, ESC, 0);
            } else {
                REPORT.put("wander_shop_closed_by_server", true);
            }
            return true;
        });
    }

    private static void check(String name, boolean ok) {
        // Only records; a false result never stops the run, it only sets the final status.
        CHECKS.put(name, ok);
    }

    // ---- helpers ----

    /** True once the shop has no buy pending and the predicate holds; records the screen's message. */
    private static boolean settled(Minecraft mc, String name, Predicate<MerchantScreen> done) {
        // No open shop yet is treated as not settled, not as a failure.
        MerchantScreen s = screen(mc);
        if (s == null) {
            return false;
        }
        // A non-null `pending` means a buy is still waiting for the server's answer.
        if (getField(s, "pending") != null || !done.test(s)) {
            return false;
        }
        // Stored as "<name>_msg", for example "buy_one_msg".
        REPORT.put(name + "_msg", getField(s, "msg"));
        return true;
    }

    private static boolean interact(Minecraft mc, int id) {
        // Returns false while the client has no such entity, so the calling act retries.
        Entity e = mc.level.getEntity(id);
        if (e == null) {
            return false;
        }
        // Eye-to-centre distance is logged per entity id to show how far the click reached.
        double distance = mc.player.getEyePosition().distanceTo(e.getBoundingBox().getCenter());
        REPORT.put("interact_distance_" + id, distance);
        // The hit location is the bounding-box centre; the method returns true whatever the
        // interaction does, so the result is judged by later acts.
        mc.gameMode.interact(mc.player, e, new EntityHitResult(e, e.getBoundingBox().getCenter()),
                InteractionHand.MAIN_HAND);
        return true;
    }

    private static MerchantScreen screen(Minecraft mc) {
        // Null when no shop screen is on top.
        return mc.gui.screen() instanceof MerchantScreen s ? s : null;
    }

    private static MerchantView view(MerchantScreen s) {
        // Reads the screen's private view by reflection; it is replaced when the server sends a
        // new one.
        return (MerchantView) getField(s, "view");
    }

    private static MerchantView.RowData row(MerchantScreen s, String id) {
        // Returns the first row with that id and throws if none matches, which ends the run.
        for (MerchantView.RowData r : view(s).rows()) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        throw new IllegalStateException("No row " + id);
    }

    private static void selectRow(MerchantScreen s, String id) {
        List<MerchantView.RowData> rows = view(s).rows();
        int want = -1;
        // No break, so with duplicate ids the last matching index is chosen.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(id)) {
                want = i;
            }
        }
        if (want < 0) {
            throw new IllegalStateException("No row " + id);
        }
        // Presses Down or Up according to the current `selected` value until it equals the target,
        // stopping after 80 presses.
        for (int guard = 0; guard < 80 && (Integer) getField(s, "selected") != want; guard++) {
            int key = (Integer) getField(s, "selected") < want ? DOWN : UP;
            s.keyPressed(new KeyEvent(key, 0, 0));
        }
    }

    private static void key(Minecraft mc, int glfw, int mods) {
        // Throws without a screen, which ends the run as failed.
        if (mc.gui.screen() == null) {
            throw new IllegalStateException("No screen for key " + glfw);
        }
        mc.gui.screen().keyPressed(new KeyEvent(glfw, 0, mods));
    }

    private static void raw(Minecraft mc, String slot, int price, int qty) {
        // Uses the open view's entity and merchant ids so the server sees a buy for the same shop;
        // price and quantity are sent as given.
        MerchantView v = view(screen(mc));
        ClientPacketDistributor.sendToServer(
                new MerchantBuyPayload(v.entityId(), v.merchantId(), slot, price, qty));
    }

    private static List<String> rows(MerchantView v) {
        // One line per row: id, price, remaining over max, and state.
        List<String> out = new ArrayList<>();
        for (MerchantView.RowData r : v.rows()) {
            out.add(String.format(Locale.ROOT, "%s price %d left %d/%d %s",
                    r.id(), r.price(), r.remaining(), r.max(), r.stateValue()));
        }
        return out;
    }

    private static boolean targetWith(ServerLevel level, LivingEntity victim) {
        // A zombie spawned 4 blocks along +X from the victim, silenced, added to the level, told
        // to target the victim and then discarded. The result is whether the target was still the
        // victim right after being set.
        Mob zombie = (Mob) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        if (zombie == null) {
            throw new IllegalStateException("No zombie");
        }
        zombie.setPos(victim.getX() + 4.0D, victim.getY(), victim.getZ());
        zombie.setSilent(true);
        level.addFreshEntity(zombie);
        zombie.setTarget(victim);
        // Read back right away, so it shows whether setting the target was refused, not later
        // behaviour.
        boolean kept = zombie.getTarget() == victim;
        zombie.discard();
        return kept;
    }

    private static long souls(Minecraft mc) {
        // Reads the player's souls on the server thread.
        return onServer(mc, Souls::get);
    }

    private static int count(Minecraft mc, String virtual) {
        // Counts a virtual item such as "item:element_reroll" on the server thread.
        return onServer(mc, sp -> BleachInventoryService.getVirtualItemCount(sp, virtual));
    }

    private static <T> T onServer(Minecraft mc, Function<ServerPlayer, T> work) {
        // Submits work to the server thread and blocks the client thread for up to 10 seconds.
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        try {
            return server.submit(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(id);
                if (sp == null) {
                    // The player is looked up by the client's UUID inside the server task.
                    throw new IllegalStateException("No server player");
                }
                return work.apply(sp);
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Every failure, the 10-second timeout included, is rethrown as one
            // IllegalStateException, so the tick handler ends the run.
            throw new IllegalStateException("Server work failed", e);
        }
    }

    private static Object getField(Object o, String name) {
        try {
            // Only fields declared on MerchantScreen itself are found. A null object (no open
            // shop) makes Field.get throw a NullPointerException, which also ends the run.
            Field f = MerchantScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object o, String name, Object value) {
        try {
            // Same lookup rules as getField; used to clear `msg` so the next answer can be told
            // apart from an old one.
            Field f = MerchantScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the player in front of the entity's face, looking at it. */
    private static void camAt(Minecraft mc, int id, double dist) {
        onServer(mc, sp -> {
            // A missing entity leaves the player where it is.
            Entity e = sp.level().getEntity(id);
            if (e == null) {
                return 0;
            }
            // Living entities use body yaw so the camera goes in front of the torso.
            float yaw = e instanceof LivingEntity l ? l.yBodyRot : e.getYRot();
            Vec3 eye = e.getEyePosition();
            // `directionFromRotation` with pitch 0 gives a horizontal unit vector along the yaw;
            // scaled by `dist` it puts the camera that many blocks in front of the eyes, level
            // with them.
            Vec3 cam = eye.add(Vec3.directionFromRotation(0.0F, yaw).scale(dist));
            place(sp, cam, eye);
            return 0;
        });
    }

    /** Aims the current camera position at the entity from wherever it stands now. */
    private static void camLook(Minecraft mc, int id) {
        onServer(mc, sp -> {
            Entity e = sp.level().getEntity(id);
            if (e != null) {
                // Keeps the current eye position and only turns toward the entity's eyes.
                place(sp, sp.getEyePosition(), e.getEyePosition());
            }
            return 0;
        });
    }

    private static void place(ServerPlayer sp, Vec3 cam, Vec3 target) {
        Vec3 d = target.subtract(cam);
        // Yaw 0 looks along +Z. A target straight along +Z gives atan2(1, 0) = 90°, and minus 90
        // gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F;
        // Pitch is the negated elevation: a target 1 up and 1 ahead gives -45, looking up.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Eye height is subtracted so the eyes, not the feet, end up at `cam`; the empty Relative
        // set makes every value absolute.
        sp.teleportTo(sp.level(), cam.x, cam.y - sp.getEyeHeight(), cam.z,
                EnumSet.noneOf(Relative.class), yaw, pitch, true);
    }

    private static void fly(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The client flag is set first; the server task below confirms it.
        mc.player.getAbilities().flying = true; // optimistic; server pushes truth below
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            // Only a player that is not flying yet is changed, and `onUpdateAbilities` sends the
            // abilities to the client.
            if (sp != null && !sp.getAbilities().flying) {
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
            }
        });
    }

    private static void command(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        // Logged before it runs, since execution is queued on the server thread and not awaited.
        STEPS.add("/" + command);
        // Output is suppressed so nothing shows in chat during the shots.
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(), command));
    }

    private static void createFlatWorld(Minecraft mc) {
        REPORT.put("flat_world_created", FLAT_WORLD);
        // The flat preset, a random seed and creative mode are used, with the current screen as
        // the one to return to.
        mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD,
                new LevelSettings("Merchant QA (flat)", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT,
                        true, WorldDataConfiguration.DEFAULT),
                WorldOptions.defaultWithRandomSeed(),
                registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                mc.gui.screen());
    }

    /** First join on a fresh world: close the character-pick screen server-side and drop the client hold. */
    private static void passCharacterSelect(Minecraft mc) {
        // The server part is queued and not awaited, while the client hold and screen are cleared
        // at once; the tick handler repeats this whenever the pick screen reappears.
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp == null) {
                return;
            }
            CharacterFlowService.close(sp);
            CharacterFlowService.releaseHold(sp);
        });
        CharacterFlowClient.dropHold();
        mc.gui.setScreen(null);
    }

    private static void grab(Minecraft mc, String name) {
        // Counted up here and down in the callback on the client thread; the end of the run waits
        // for zero.
        pending++;
        // The image file is written as "<name>.png" in the output directory.
        Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                message -> mc.execute(() -> {
                    SHOT_FILES.add(name + ": " + message.getString());
                    pending--;
                }));
    }

    private static void finish(Minecraft mc, Throwable failure) {
        // Set first so neither handler does anything more, even if writing the report fails.
        finished = true;
        // "pass" needs at least one check and none false; an empty map gives "checks failed".
        boolean all = !CHECKS.isEmpty() && !CHECKS.containsValue(Boolean.FALSE);
        REPORT.put("status", failure != null ? "failed" : all ? "pass" : "checks failed");
        if (failure != null) {
            // The cause is appended, so `onServer` failures show the underlying server error.
            REPORT.put("failure", failure.toString() + (failure.getCause() == null ? "" : " / " + failure.getCause()));
            BleachcraftMod.LOGGER.error("Merchant audit", failure);
        }
        REPORT.put("checks", CHECKS);
        REPORT.put("sounds", SOUNDS);
        REPORT.put("steps", STEPS);
        REPORT.put("screenshots", SHOT_FILES);
        try {
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT).resolve("merchant-audit.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
        } catch (Exception e) {
            BleachcraftMod.LOGGER.error("Merchant audit report", e);
        }
        // The game stops after every run, passed or failed.
        mc.stop();
    }
}
