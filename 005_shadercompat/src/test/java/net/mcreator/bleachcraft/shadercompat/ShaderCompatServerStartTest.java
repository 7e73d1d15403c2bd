/*
 * Starts the program as a server in a new temporary game directory, feeds it a stop command on
 * standard input and mirrors standard output into a buffer. The log must show the add-on found and
 * the line "Dev joined", which shows the run got that far. The test then checks that no bridge
 * instance was set. It also posts a pipeline registration event on the add-on's own event bus and
 * expects it to collect nothing, which shows no pipeline listener was registered.
 */
package net.mcreator.bleachcraft.shadercompat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.junit.jupiter.api.Test;

/** The add-on on the program's server start: found beside the main mod, but a client-only mod is not constructed there. */
class ShaderCompatServerStartTest {
    @Test
    void theServerStartDoesNotLoadTheAddOn() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        InputStream in = System.in;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // The server reads this stop command from its console, so FMLLoader.main can return
        // instead of waiting for input.
        System.setIn(new ByteArrayInputStream("stop\n".getBytes(StandardCharsets.UTF_8)));
        try {
            FMLLoader.main(new String[] { "server", "--gameDir", Files.createTempDirectory("shadercompat-server").toString() });
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Found mod " + BleachCraftShaderCompatibility.ID) && log.contains("Dev joined"), log);
        // With the host's Iris found, a constructed add-on would have installed its bridge and its pipeline listener.
        assertNull(IrisReiatsuBridge.instance);
        // A new event posted straight to the add-on's bus goes only to the listeners registered
        // there, so an empty list means none added a pipeline.
        RegisterRenderPipelinesEvent pipelines = new RegisterRenderPipelinesEvent();
        ModList.get().getModContainerById(BleachCraftShaderCompatibility.ID).orElseThrow().getEventBus().post(pipelines);
        assertTrue(pipelines.pipelines().isEmpty(), pipelines.pipelines()::toString);
    }
}
