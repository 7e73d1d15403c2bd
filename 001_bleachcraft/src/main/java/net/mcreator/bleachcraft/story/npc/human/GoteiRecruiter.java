package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.progression.GoteiDivisions;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.StoryPlayer;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The Gotei 13 recruiter: her look, her definition and the dialogue hooks that let a player
 * join a division through her talk ({@code gotei_recruiter}).
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GoteiRecruiter {
    public static final String ID = "gotei_recruiter";
    public static final String DIALOGUE = "gotei_recruiter";

    /** A Shinigami lieutenant in shihakusho, carrying a zanpakuto. */
    public static final NpcLook LOOK = new NpcLook(true, 20, 0x14141C, 2, 0x6A64B8, 27, -1,
            1.0f, 0xF2D8C2, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Lieutenant", 0, 0, -1, 0x2A2430, -1, -1,
            java.util.List.of(), 0, 8);

    public static final StoryNpcDefinition DEFINITION = new StoryNpcDefinition(
            ID,
            "bleachcraft.npc.gotei_recruiter.name",
            "bleachcraft.npc.gotei_recruiter.title",
            NpcKind.PASSIVE,
            FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI),
            0,
            LOOK,
            StoryNpcDefinition.Body.HUMAN,
            null);

    public static final PocNpcs.Profile PROFILE = new PocNpcs.Profile(ID, PocNpcs.Brain.PASSIVE, DIALOGUE, 20.0, 0.25);

    private static boolean registered;

    private GoteiRecruiter() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /** Registers the recruiter's dialogue condition and actions (idempotent). */
    public static synchronized void register() {
        // Guarded so the condition and actions are registered only once, however many times
        // register() is called.
        if (registered) return;
        registered = true;
        // Condition: the player's division matches "is".
        DialogueConditions.register("division",
                (p, args, c) -> GoteiDivisions.matches(c.string(args, "is"), c.subject().division()),
                "is");
        // Joins the given division; a failed join ends the talk.
        DialogueActions.register("join_division", (p, args, c) -> {
            if (!join(c.subject(), c.integer(args, "division", 0))) c.end();
        }, "division");
        // Hands the candidate the picker instead of listing the thirteen as chat.
        DialogueActions.register("open_division_picker", (p, args, c) -> {
            ServerPlayer player = p;
            if (player == null) return;
            switch (DivisionPicker.open(player, c.speaker())) {
                // FAILED keeps the talk open so the player is not left with neither dialogue nor
                // picker.
                case OPENED, NOT_ALLOWED -> c.end();
                case FAILED -> {}
            }
        });
    }

    /** Joins the division if it is valid and the subject may choose one. */
    static boolean join(StoryPlayer subject, int division) {
        // Only the main faction counts as Shinigami; the join only goes ahead after both validity
        // and permission checks pass.
        boolean shinigami = subject.identity().main() == FactionIdentity.Faction.SHINIGAMI;
        return GoteiDivisions.valid(division)
                && GoteiDivisions.mayChoose(shinigami, subject.level(), subject.division())
                && subject.joinDivision(division);
    }
}
