package net.mcreator.bleachcraft.story.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class DialogueActionsTest {
    @Test
    void unknownAndFailingActionsAreLoggedAndSkippedWhileTheRestRun() {
        StoryState state = StoryState.detached(new CompoundTag(), UUID.randomUUID());
        StoryPlayer subject = (StoryPlayer) Proxy.newProxyInstance(StoryPlayer.class.getClassLoader(),
                new Class<?>[]{StoryPlayer.class}, (proxy, method, args) -> state);
        DialogueActions.register("test_fails", (player, args, ctx) -> {
            throw new IllegalStateException("broken action");
        });
        DialogueActions.runAll(null, JsonParser.parseString(
                "[{\"type\": \"no_such_action\"}, {\"type\": \"test_fails\"}, {\"type\": \"set_flag\", \"flag\": \"met\"}]"),
                DialogueContext.pure(subject, "test_dialogue", null, null));
        assertTrue(state.flag("met"));
    }
}
