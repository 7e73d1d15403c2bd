// Stand-in for the host (net.minecraft.nbt): the members the mods call; not the real library.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Reads the text form of tags (SNBT), as CompoundTag.toString and the others write it. */
public final class TagParser {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.literal("Invalid tag text"));

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        TagParser parser = new TagParser(reader);
        Tag tag = parser.readValue();
        reader.skipWhitespace();
        if (!(tag instanceof CompoundTag compound) || reader.canRead()) {
            throw INVALID.createWithContext(reader);
        }
        return compound;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw INVALID.createWithContext(reader);
        }
        char c = reader.peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (StringReader.isQuotedStringStart(c)) {
            return StringTag.valueOf(reader.readQuotedString());
        }
        return readScalar(reader.readUnquotedString());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.readString();
            if (key.isEmpty()) {
                throw INVALID.createWithContext(reader);
            }
            reader.skipWhitespace();
            reader.expect(':');
            tag.put(key, readValue());
            if (!separator()) {
                break;
            }
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();
        if (reader.canRead(2) && reader.peek(1) == ';' && (reader.peek() == 'I' || reader.peek() == 'L')) {
            char kind = reader.read();
            reader.read();
            List<Number> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                Tag value = readValue();
                values.add(value.asNumber().orElseThrow(() -> INVALID.createWithContext(reader)));
                if (!separator()) {
                    break;
                }
            }
            reader.skipWhitespace();
            reader.expect(']');
            if (kind == 'I') {
                return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
            }
            return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            if (!separator()) {
                break;
            }
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private static Tag readScalar(String text) {
        if (text.equals("true")) {
            return ByteTag.valueOf((byte) 1);
        }
        if (text.equals("false")) {
            return ByteTag.valueOf((byte) 0);
        }
        try {
            if (!text.isEmpty()) {
                char suffix = Character.toLowerCase(text.charAt(text.length() - 1));
                String body = text.substring(0, text.length() - 1);
                switch (suffix) {
                    case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                    case 's': return ShortTag.valueOf(Short.parseShort(body));
                    case 'l': return LongTag.valueOf(Long.parseLong(body));
                    case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                    case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                    default: break;
                }
                if (text.matches("[-+]?\\d+")) {
                    return IntTag.valueOf(Integer.parseInt(text));
                }
                if (text.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) {
                    return DoubleTag.valueOf(Double.parseDouble(text));
                }
            }
        } catch (NumberFormatException ignored) {
            // not a number: a plain string
        }
        return StringTag.valueOf(text);
    }
}
