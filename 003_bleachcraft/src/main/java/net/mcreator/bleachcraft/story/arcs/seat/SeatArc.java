/*
 * Drives the seat tournament story arc for Shinigami and Quincy players. Story flag changes,
 * through onStoryChange, and four dialogue actions all lead to tryStart, which starts every seat
 * quest whose prerequisites hold, places the arena officer or registrar, and brings the captain
 * back when the final is won but Out on Top is unfinished. afterFinal starts Out on Top and
 * schedules captainArrives. CAPTAIN_HOST then either sends the captain away through captainLeaves
 * or brings it back after 100 ticks. Almost every step runs through later, which finds the player
 * again by UUID and drops the step if they have left or died; race picks the branch, and other
 * factions get nothing.
 */
package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Captains;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * The seat arc: the Shinigami 3rd Seat tournament and its Quincy counterpart.
 *
 * <p>Story flag changes and dialogue actions drive the arc. {@link #tryStart} walks
 * the seat quests and starts every one whose prerequisites are met, places the
 * arena officer or registrar, and once the final is won brings the captain (or
 * Haschwalth) for "Out on Top".
 *
 * @see QuestService
 * @see QuestConditions
 * @see AcademyWorld
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeatArc {

    // ── senders of the orders, indexed by division; 0 = the Gotei 13 ────────
    static final List<String> SPONSORS = List.of("Chojiro Sasakibe", "Chojiro Sasakibe", "Marechiyo Omaeda",
            "Izuru Kira", "Isane Kotetsu", "Momo Hinamori", "Renji Abarai", "Tetsuzaemon Iba", "Nanao Ise",
            "Shuhei Hisagi", "Rangiku Matsumoto", "Yachiru Kusajishi", "Nemu Kurotsuchi", "Kiyone Kotetsu");

    // ── named companions for the cameos ──────────────────────────────────────
    static final String TOMOE = "Tomoe Aragaki";
    /**
     * Names added by cameos; the third name of each race is only added when its rescue flag is
     * set.
     */
    static final String DAICHI = "Daichi Inugami";
    static final String SENA = "Sena Mibu";
    static final String MILA = "Mila";
    static final String TOBIAS = "Tobias";
    static final String RHEA = "Rhea";
    /**
     * Story flag that adds Rhea to the Quincy cameos; the Shinigami counterpart is the inline
     * academy.sena_saved key in cameos.
     */
    static final String RHEA_SAVED = "quincy_trainee.rhea_saved";
    // ── delays in ticks, and the officer's distance from the arena centre ───
    static final int START_DELAY = 30;
    /**
     * Ticks between the notice quest starting and its order message, so 3 seconds at 20 ticks per
     * second.
     */
    static final int NOTICE_DELAY = 60;
    /**
     * The officer stands this many blocks toward negative Z from the arena centre; with an integer
     * centre the .5 lands it mid-block, matching the centreX + 0.5 used in placeOfficer.
     */
    static final double OFFICER_OFFSET = 40.5;
    /**
     * Set by the first register call so that later calls add no second story listener or action
     * set.
     */
    private static boolean registered;

    private SeatArc() {
    }

    /** Registers the story listener and dialogue actions on common setup. */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Common setup is one caller of register; the guard makes any other caller harmless.
        register();
    }

    public static synchronized void register() {
        // The flag is checked and set inside the synchronized method, so of two racing calls only
        // one gets past this line.
        if (registered) return;
        registered = true;
        StoryState.listen(SeatArc::onStoryChange);
        registerActions();
    }

    public static void registerActions() {
        // Every action ignores a null player, and register defers its work 2 ticks through later.
        DialogueActions.register("seat_register", (p, a, c) -> {
            if (p != null) later(p, 2, SeatArc::afterRegister);
        });
        DialogueActions.register("seat_bracket", (p, a, c) -> {
            // race is only asked for a non-null player; a null result, from no player or another
            // faction, skips the bracket.
            Boolean quincy = p == null ? null : race(p);
            if (quincy != null) later(p, 2, q -> Tournament.openBracket(q, quincy, BracketPayload.State.OPENING));
        });
        DialogueActions.register("seat_out_on_top", (p, a, c) -> {
            Boolean quincy = p == null ? null : race(p);
            // Reports a talk with the player's own captain, or with Haschwalth for a Quincy, to
            // the quest service, which is how Out on Top can progress from dialogue.
            if (quincy != null) QuestService.onTalk(p, captainId(p, quincy), true);
        });
        DialogueActions.register("seat_rerolls", (p, a, c) -> {
            if (p != null) giveRerolls(p);
        });
    }

    /** {@code false} for a Shinigami, {@code true} for a Quincy, {@code null} for any other faction. */
    public static @Nullable Boolean race(ServerPlayer p) {
        // Only the player's main faction counts, so any secondary faction is ignored.
        FactionIdentity.Faction f = Factions.ofPlayer(p).main();
        if (f == FactionIdentity.Faction.SHINIGAMI) return false;
        if (f == FactionIdentity.Faction.QUINCY) return true;
        return null;
    }

    public static String firstName(ServerPlayer p) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(p);
        // The name falls back to the profile name when the variables are missing or the character
        // name is blank; for example, "  Kaito Mori " trims to "Kaito Mori" and yields "Kaito".
        String name = vars != null && vars.CharacterName != null ? vars.CharacterName.trim() : "";
        if (name.isEmpty()) name = p.getGameProfile().name();
        int space = name.indexOf(' ');
        // A name with no space is returned whole.
        return space > 0 ? name.substring(0, space) : name;
    }

    public static int division(ServerPlayer p) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(p);
        // The clamp keeps the result a valid SPONSORS index, 0 to 13 for its 14 entries: Squad 17
        // gives 13 and -2 gives 0, and missing variables give 0, the Gotei 13 label.
        return vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
    }

    // ── shared mechanics ─────────────────────────────────────────────────────

    /** The named companions who appear alongside the player, by race. */
    static List<String> cameos(ServerPlayer p, boolean quincy) {
        // Builds a new list on each call: two fixed companions, then the third only when its saved
        // flag is set.
        StoryState s = StoryState.of(p);
        List<String> out = new ArrayList<>();
        if (quincy) {
            out.add(MILA);
            out.add(TOBIAS);
            // Rhea only appears if she was saved earlier
            if (s.flag(RHEA_SAVED)) out.add(RHEA);
        } else {
            out.add(TOMOE);
            out.add(DAICHI);
            if (s.flag("academy.sena_saved")) out.add(SENA);
        }
        return out;
    }

    // ── trigger: story state ─────────────────────────────────────────────────

    static void onStoryChange(ServerPlayer p, StoryState s, StoryState.Change change) {
        // Reacts only to a flag turning to 1; clears, other values and other change kinds are
        // ignored.
        if (p == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) return;
        String key = change.key();
        // Finishing either hearing quest opens the arc after START_DELAY, which is 30 ticks.
        if (key.equals("shinigami_hear.complete") || key.equals("quincy_hear.complete")) {
            later(p, START_DELAY, SeatArc::tryStart);
        } else if (key.startsWith("shinigami_seat.") || key.startsWith("quincy_seat.")) {
            // one tick so the quest can finish setting its own flags
            later(p, 1, SeatArc::tryStart);
        }
    }

    /**
     * Opens whichever seat quests have their prerequisites met. Cheap and safe to
     * call whenever anything under the player changes.
     */
    public static void tryStart(ServerPlayer p) {
        // Dead or absent players and players outside both factions are skipped; a later flag
        // change calls this again.
        if (p == null || !p.isAlive()) return;
        Boolean quincy = race(p);
        if (quincy == null) return;
        // Steps are walked in SeatFlags.STEPS order, and the context is rebuilt for each step, so
        // a quest started early in the pass can satisfy the prerequisites of a later one.
        for (String step : SeatFlags.STEPS) {
            String id = SeatFlags.quest(quincy, step);
            QuestDefinition def = QuestRegistry.get(id);
            // Quests that are not registered, or that are already active or complete, are skipped,
            // so repeat calls never restart a quest.
            if (def == null || QuestService.state(p, id) != QuestConditions.State.NONE) continue;
            if (step.equals("out_on_top")) continue; // started by afterFinal, never here
            QuestConditions.Context ctx = QuestService.context(p);
            if (QuestConditions.all(def.prerequisites(), ctx)) {
                // Only a real STARTED result logs and schedules the notice, so the order message
                // goes out once per start.
                if (QuestService.start(p, id, false) == QuestService.StartResult.STARTED) {
                    BleachcraftMod.LOGGER.info("Story arc quest {} started for {}", id, p.getGameProfile().name());
                    if (step.equals("notice")) later(p, NOTICE_DELAY, pp -> notice(pp, quincy));
                }
            } else if (step.equals("round_1") && QuestConditions.all(withoutLevel(def), ctx)) {
                tellLevel(p, id);
            }
        }
        // Runs on every pass; placeOfficer returns early when the NPC already exists or the arc
        // has not reached it.
        placeOfficer(p, quincy);
        // a player who won the final but has not finished Out on Top gets the captain again
        String outOnTop = SeatFlags.outOnTop(quincy);
        // Recovery path: the final is complete, Out on Top is not, and no captain is present, as
        // after a relog or a lost NPC.
        if (QuestService.state(p, SeatFlags.quest(quincy, "final")) == QuestConditions.State.COMPLETE
                && QuestService.state(p, outOnTop) != QuestConditions.State.COMPLETE
                && !AcademyWorld.has(p, captainId(p, quincy))) {
            afterFinal(p, quincy);
        }
    }

    /** {@code def}'s prerequisites without its {@code level_at_least} conditions. */
    static List<QuestCondition> withoutLevel(QuestDefinition def) {
        // Keeps every prerequisite except those whose type is exactly level_at_least, in their
        // original order.
        List<QuestCondition> out = new ArrayList<>();
        for (QuestCondition c : def.prerequisites())
            if (!"level_at_least".equals(c.type())) out.add(c);
        return out;
    }

    private static void tellLevel(ServerPlayer p, String questId) {
        StoryState s = StoryState.of(p);
        // Slashes become dots, so a quest id a/b maps to story_arcs.level_told.a.b; the flag keeps
        // the message to once per quest.
        String told = "story_arcs.level_told." + questId.replace('/', '.');
        if (s.flag(told)) return;
        s.setFlag(told, true);
        // A gold system message with 40 put into the %s slot.
        p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", 40)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Sends the player the order that announces the tournament or selection. */
    static void notice(ServerPlayer p, boolean quincy) {
        if (quincy) {
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J")
                    .withStyle(ChatFormatting.AQUA));
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.notice.quincy",
                    "Directive: the Wandenreich will choose a Sternritter from its letter-bearers by combat. "
                            + "Go to the Battle Arena outside Silbern's south wall and register.")
                    .withStyle(ChatFormatting.WHITE));
        } else {
            // SPONSORS is indexed by the clamped division; squad 4 gives SPONSORS.get(4) and
            // "Division 4", while squad 0 gives the Gotei 13 label.
            int squad = division(p);
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki", "[Denreishinki] %s, %s", SPONSORS.get(squad), squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13") : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
                    .withStyle(ChatFormatting.AQUA));
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.notice.shinigami",
                    "Order: the squad is holding a tournament between its members for 3rd Seat. "
                            + "Go to the Shinigami Battle Arena in the Seireitei and register.")
                    .withStyle(ChatFormatting.WHITE));
        }
    }

    // ── the placed NPCs ──────────────────────────────────────────────────────

    static BattleArenaSites.Site site(boolean quincy) {
        return quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
    }

    static String officerId(boolean quincy) {
        return quincy ? SeatNpcs.REGISTRAR : SeatNpcs.OFFICER;
    }

    static void placeOfficer(ServerPlayer p, boolean quincy) {
        // The officer is only placed once the notice quest has begun and before the arc's complete
        // flag is set.
        if (QuestService.state(p, SeatFlags.notice(quincy)) == QuestConditions.State.NONE) return;
        if (StoryState.of(p).flag(SeatFlags.complete(quincy))) return;
        String id = officerId(quincy);
        // An existing officer is left alone, which keeps the repeated calls from tryStart from
        // placing duplicates.
        if (AcademyWorld.has(p, id)) return;
        BattleArenaSites.Site at = site(quincy);
        ServerLevel level = p.level().getServer().getLevel(at.dimension());
        if (level == null) return;
        // Loads the chunk under the officer spot first so that Tournament.ground works on real
        // terrain; shifting right by 4 turns block coordinates into chunk coordinates, so centreZ
        // 100 gives floor(59.5) = 59 and chunk 3.
        level.getChunk(at.centreX() >> 4, (int) Math.floor(at.centreZ() - OFFICER_OFFSET) >> 4);
        Vec3 pos = Tournament.ground(level, at.centreX() + 0.5, at.centreZ() - OFFICER_OFFSET);
        // place returns null when it fails, and only success is logged.
        if (AcademyWorld.place(p, level, id, pos, 0F) != null)
            BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at {}", id, p.getGameProfile().name(), pos);
    }

    // ── registration and Out on Top ──────────────────────────────────────────

    /** After the player registers: start any quests due and open the bracket if the first round is active. */
    static void afterRegister(ServerPlayer p) {
        Boolean quincy = race(p);
        if (quincy == null) return;
        // Runs tryStart first so the first round can start before its state is checked.
        tryStart(p);
        if (QuestService.state(p, SeatFlags.roundQuest(quincy, 0))
                == QuestConditions.State.ACTIVE) {
            // The bracket opens only if round 1 is active at this point; otherwise registration
            // just starts whatever quests are due.
            Tournament.openBracket(p, quincy, BracketPayload.State.OPENING);
        }
    }

    /** The final is won: start Out on Top and bring the captain. */
    public static void afterFinal(ServerPlayer p, boolean quincy) {
        String outOnTop = SeatFlags.outOnTop(quincy);
        QuestConditions.State cur = QuestService.state(p, outOnTop);
        // Complete means nothing to do. NONE must start successfully before the captain comes. An
        // already active Out on Top skips the start and only brings the captain.
        if (cur == QuestConditions.State.COMPLETE) return;
        if (cur == QuestConditions.State.NONE && QuestService.start(p, outOnTop, false)
                != QuestService.StartResult.STARTED) return;
        // The captain arrives 20 ticks later, re-checked against the live player by later.
        later(p, 20, pp -> captainArrives(pp, quincy));
    }

    static String captainId(ServerPlayer p, boolean quincy) {
        // A Shinigami gets the Arc6 captain for the clamped division, and a Quincy always gets
        // Haschwalth.
        return quincy ? "arc6_haschwalth" : Arc6Captains.forSquad(division(p)).id();
    }

    /** The captain or Haschwalth appears in front of the player and talks. */
    static void captainArrives(ServerPlayer p, boolean quincy) {
        if (!(p.level() instanceof ServerLevel level)) return;
        String id = captainId(p, quincy);
        // Removes any copy of this captain first, so repeated arrivals never stack NPCs.
        AcademyWorld.remove(p, id::equals); // a clean slate, whatever a prior visit left
        // The look direction is flattened to the horizontal plane, and a near-zero vector falls
        // back to +Z so that normalize never divides by zero.
        Vec3 forward = Vec3.directionFromRotation(0, p.getYRot()).multiply(1, 0, 1);
        if (forward.lengthSqr() < 0.0001) forward = new Vec3(0, 0, 1);
        forward = forward.normalize();
        // The NPC stands on the ground 4 blocks ahead of the player, and its yaw is the player's
        // yaw plus 180 degrees so it faces back at them.
        Vec3 pos = Tournament.ground(level, p.getX() + forward.x * 4.0, p.getZ() + forward.z * 4.0);
        float yaw = p.getYRot() + 180F;
        HumanNpcEntity captain = AcademyWorld.place(p, level, id, pos, yaw);
        if (captain == null) {
            BleachcraftMod.LOGGER.warn("Out on Top: {} could not be placed for {}", id, p.getGameProfile().name());
            return;
        }
        level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9F, 1F);
        // 15 ticks later the captain is looked up again by id and opens the race's dialogue, with
        // the player's first name as a variable and CAPTAIN_HOST handling its end.
        later(p, 15, pp -> Dialogues.open(pp, quincy ? "seat_haschwalth" : "seat_captain",
                AcademyWorld.find(pp, id), Dialogues.Options.DEFAULT.var("first_name", firstName(pp)).leash(0).host(CAPTAIN_HOST)));
    }

    /** Once Out on Top is complete the captain leaves; otherwise it returns after a while. */
    static final Dialogues.Host CAPTAIN_HOST = new Dialogues.Host() {
        @Override
        public void ended(ServerPlayer p, String dialogueId, Dialogues.EndReason reason) {
            Boolean quincy = race(p);
            if (quincy != null && QuestService.state(p, SeatFlags.outOnTop(quincy)) == QuestConditions.State.COMPLETE)
                later(p, 10, SeatArc::captainLeaves);
            else if (quincy != null) // 5 s delay, then the captain comes back
                later(p, 100, pp -> {
                    // Checked again at fire time, so a completion during the 100-tick wait cancels
                    // the return.
                    if (QuestService.state(pp, SeatFlags.outOnTop(quincy)) != QuestConditions.State.COMPLETE)
                        captainArrives(pp, quincy);
                });
        }
    };

    /**
     * Removes the captain with a flashstep sound and removes the arena officer too, then sends the
     * closing order 60 ticks later; a missing captain still leads to the officer removal and the
     * message.
     */
    static void captainLeaves(ServerPlayer p) {
        Boolean quincy = race(p);
        if (quincy == null) return;
        HumanNpcEntity captain = AcademyWorld.find(p, captainId(p, quincy));
        if (captain != null && captain.level() instanceof ServerLevel level) {
            Vec3 pos = captain.position();
            level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9F, 1F);
            // The placement is removed by the entity's UUID, not through AcademyWorld.
            StoryNpcPlacement.remove(level.getServer(), captain.getUUID());
        }
        AcademyWorld.remove(p, officerId(quincy)::equals);
        later(p, 60, pp -> {
            if (quincy) {
                pp.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J")
                        .withStyle(ChatFormatting.AQUA));
                pp.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.done.quincy",
                        "The selection is over. You are a Sternritter. The rank is yours at level 40.")
                        .withStyle(ChatFormatting.WHITE));
            } else {
                int squad = division(pp);
                // The same sender and division line as in notice, with the same clamp and index 0
                // rule.
                pp.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki", "[Denreishinki] %s, %s", SPONSORS.get(squad), squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13") : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
                        .withStyle(ChatFormatting.AQUA));
                pp.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.done.shinigami",
                        "The tournament is over. The 3rd Seat is yours at level 40.")
                        .withStyle(ChatFormatting.WHITE));
            }
        });
    }

    // ── the Element Rerolls ──────────────────────────────────────────────────

    /**
     * Gives 5 Element Rerolls for each race whose grant is pending and not yet
     * given, so each grant is made exactly once.
     */
    static void giveRerolls(ServerPlayer p) {
        // Checks Shinigami then Quincy independently, so a player with both grants pending gets 10
        // rerolls in one call.
        StoryState s = StoryState.of(p);
        for (boolean quincy : new boolean[]{false, true}) {
            // A grant is made only while pending is set and given is not; after it, pending is
            // cleared and given is set, so repeat calls add nothing.
            if (!s.flag(SeatFlags.rerollsPending(quincy)) || s.flag(SeatFlags.rerollsGiven(quincy))) continue;
            BleachInventoryService.addVirtualItemCountSilent(p, "item:element_reroll", 5);
            s.setFlag(SeatFlags.rerollsPending(quincy), false);
            s.setFlag(SeatFlags.rerollsGiven(quincy), true);
            p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.rerolls",
                    "Received 5 Element Rerolls.").withStyle(ChatFormatting.GREEN));
            BleachcraftMod.LOGGER.info("Arc 5: 5 Element Rerolls given to {}", p.getGameProfile().name());
        }
    }

    /**
     * Runs {@code action} after {@code ticks} on the overworld scheduler, if the
     * player is then still online and alive.
     */
    static void later(ServerPlayer p, int ticks, Consumer<ServerPlayer> action) {
        // The player's UUID is kept instead of the player object, so a reconnected player is found
        // again and one who left is skipped; the task runs on the overworld scheduler whatever
        // dimension the player is in.
        MinecraftServer server = p.level().getServer();
        UUID id = p.getUUID();
        KendoScheduler.runLater(
                server.overworld(), ticks, () -> {
                    ServerPlayer now = server.getPlayerList().getPlayer(id);
                    if (now != null && now.isAlive()) action.accept(now);
                });
    }
}
