/*
 * Starts the whole program as a client through FMLLoader.main, with a new temporary game
 * directory, and copies everything written to standard output into a buffer while still echoing
 * it. It then checks the captured log for the add-on being found and for each of its four render
 * pipelines being registered.
 */
package net.mcreator.bleachcraft.shadercompat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;

/** The add-on on the program's client start: constructed for the client, its bridge and pipelines registered. */
class ShaderCompatClientStartTest {
    @Test
    void theClientStartLoadsTheAddOnWithItsPipelines() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte goes both to the real console and to the buffer, so the run stays visible
        // while the assertions read the same text. The stream flushes on its own and encodes
        // UTF-8, which matches the decoding below.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // The console ends at once, and with it the client start.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            FMLLoader.main(new String[] { "client", "--gameDir", Files.createTempDirectory("shadercompat-client").toString() });
        } finally {
            // The original stream is put back even when the start throws, so later output doesn't
            // land in this buffer.
            System.setOut(out);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Found mod bleachcraft_shader_compatibility"), log);
        // Each pipeline has to appear as a whole log line, trailing newline included, so
        // "composite" can't pass on the strength of the "composite_reverse" line.
        for (String pipeline : new String[] { "composite", "composite_reverse", "colored_light", "colored_light_reverse" })
            assertTrue(log.contains("[client]   bleachcraft_shader_compatibility: render pipeline bleachcraft_shader_compatibility:pipeline/"
                    + pipeline + "\n"), pipeline + " not registered:\n" + log);
    }
}
