package net.mcreator.bleachcraft.client.menu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;
import net.minecraft.client.Minecraft;

/// The message card text and its show-once flag.
/// The text comes from `assets/bleachcraft/letter/note_*.txt`: a first `# ` line is the title,
/// blank lines separate paragraphs, and consecutive lines join into one paragraph.
/// A `[label](http(s)://…)` word becomes a link word.
///
/// The flag lives in `config/bleachcraft-letter.properties`: `seen` = hash of the text, so
/// an edited text shows again, and deleting the file shows the card again.
final class LetterMessage {
    /// The card texts, in display order.
    private static final String[] FILES = {"letter/note_1.txt", "letter/note_2.txt"};

    private static final String CONFIG = "bleachcraft-letter.properties";

    /// One card; `closing` marks the last (closing) card.
    record Content(String title, List<String> paragraphs, boolean closing) {
        Content(String title, List<String> paragraphs) {
            this(title, paragraphs, false);
        }

        boolean isEmpty() {
            return paragraphs.isEmpty();
        }

        /// Identity by text content: editing the text brings the card back.
        String hash() {
            return Integer.toHexString((title + "\n" + String.join("\n\n", paragraphs)).hashCode());
        }
    }

    private LetterMessage() {}

    /// The non-empty notes in `FILES` order; the second file gets the `closing` mark.
    static List<Content> loadNotes(Minecraft mc) {
        var notes = new ArrayList<Content>();
        for (var file : FILES) {
            var c = load(mc, Identifier.fromNamespaceAndPath("bleachcraft", file));
            // The closing mark comes from the file name, so if note_1 is empty, note_2 is still
            // marked closing.
            if (!c.isEmpty()) notes.add(new Content(c.title(), c.paragraphs(), file.equals(FILES[1])));
        }
        return notes;
    }

    /// A missing resource is an empty card. A read error is logged and also gives an empty card.
    static Content load(Minecraft mc, Identifier file) {
        var resource = mc.getResourceManager().getResource(file);
        // Both cases give a card with no paragraphs, which loadNotes then leaves out.
        if (resource.isEmpty()) return new Content("", List.of());
        try (var in = resource.get().open()) {
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            BleachcraftMod.LOGGER.warn("Could not read the message screen text: {}", e.toString());
            return new Content("", List.of());
        }
    }

    static Content parse(String raw) {
        // The CR characters are removed after the ASCII folding because plain() keeps \r.
        var text = plain(raw).replace("\r", "");
        // The limit -1 keeps trailing empty lines; they only flush paragraphs, so they add
        // nothing.
        var lines = new ArrayList<>(List.of(text.split("\n", -1)));
        var title = "";
        // A title is only taken from the very first line. A "# " line further down is kept as
        // paragraph text.
        if (!lines.isEmpty() && lines.get(0).startsWith("# ")) {
            title = lines.remove(0).substring(2).trim();
        }
        var paragraphs = new ArrayList<String>();
        var current = new StringBuilder();
        for (var line : lines) {
            if (line.isBlank()) {
                flush(paragraphs, current);
            } else {
                // consecutive lines join into one paragraph, separated by spaces
                current.append(current.length() == 0 ? "" : " ").append(line.trim());
            }
        }
        flush(paragraphs, current);
        return new Content(title, paragraphs);
    }

    private static void flush(List<String> paragraphs, StringBuilder current) {
        if (current.length() > 0) {
            paragraphs.add(current.toString());
            current.setLength(0);
        }
    }

    /// Folds the text to printable ASCII: NFD splits the diacritics off their letters, and
    /// they are dropped with every other non-ASCII character; tabs become spaces.
    static String plain(String text) {
        var decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        var out = new StringBuilder(decomposed.length());
        for (var i = 0; i < decomposed.length(); i++) {
            var c = decomposed.charAt(i);
            // A character such as é decomposes to e plus a combining accent above 126, so it comes
            // out as "e".
            if (c == '\n' || c == '\r' || (c >= 32 && c <= 126)) out.append(c);
            else if (c == '\t') out.append(' ');
        }
        return out.toString();
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG);
    }

    /**
     * A missing or unreadable file gives empty properties, so the card counts as unseen and shows
     * again.
     */
    private static Properties read() {
        var p = new Properties();
        var f = file();
        if (Files.isRegularFile(f)) {
            try (var in = Files.newBufferedReader(f)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                BleachcraftMod.LOGGER.warn("Using default message screen settings: {}", e.toString());
            }
        }
        return p;
    }

    /// One word of a paragraph: `url` set = a link word, null = plain word.
    record Word(String text, String url) {}

    /// Splits a paragraph into words at spaces. A `[label](url)rest` word with an http(s) url
    /// becomes a link word with the text `label` + `rest`; other words stay plain.
    static List<Word> words(String paragraph) {
        var out = new ArrayList<Word>();
        // Repeated spaces produce empty pieces, which are dropped. A link's label therefore can't
        // contain a space, because the split would break it apart.
        for (var w : paragraph.split(" ")) {
            var m = LINK.matcher(w);
            if (m.matches()) out.add(new Word(m.group(1) + m.group(3), m.group(2)));
            else if (!w.isEmpty()) out.add(new Word(w, null));
        }
        return out;
    }

    private static final Pattern LINK =
            Pattern.compile("\\[([^\\]]+)]\\((https?://[^)]+)\\)(.*)");

    /// Combined hash of all cards' texts.
    static String hash(List<Content> notes) {
        // Each card hash ends in '/', so the same card hashes in a different grouping give a
        // different combined string.
        var all = new StringBuilder();
        for (var n : notes) all.append(n.hash()).append('/');
        return Integer.toHexString(all.toString().hashCode());
    }

    /// True if there are cards and their hash differs from the stored `seen` value.
    static boolean due(List<Content> notes) {
        // An empty card list is never due, so markSeen is only useful when there are cards to
        // show.
        return !notes.isEmpty() && !hash(notes).equals(read().getProperty("seen", ""));
    }

    /// Stores the current hash as `seen` in the config file, creating the directory if needed.
    static void markSeen(List<Content> notes) {
        // The existing file is read first so that any other keys in it survive the rewrite.
        var p = read();
        p.setProperty("seen", hash(notes));
        try {
            Files.createDirectories(file().getParent());
            try (var out = Files.newBufferedWriter(file())) {
                p.store(out, "BleachCraft message card: seen=<hash of the text> after Never see again;" +
                        " delete this file to see the card again");
            }
        } catch (IOException e) {
            BleachcraftMod.LOGGER.warn("Could not save the message screen flag: {}", e.toString());
        }
    }
}
