// Stand-in for the host (net.minecraft.nbt): the members the mods call; not the real library.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

/** An ordered list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index).flatMap(Tag::asCompound);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(int index) {
        return at(index).flatMap(Tag::asList).orElseGet(ListTag::new);
    }

    public int getIntOr(int index, int fallback) {
        return at(index).flatMap(Tag::asInt).orElse(fallback);
    }

    public double getDoubleOr(int index, double fallback) {
        return at(index).flatMap(Tag::asDouble).orElse(fallback);
    }

    public float getFloatOr(int index, float fallback) {
        return at(index).flatMap(Tag::asFloat).orElse(fallback);
    }

    public String getStringOr(int index, String fallback) {
        return at(index).flatMap(Tag::asString).orElse(fallback);
    }

    /** The compounds of the list, in order. */
    public java.util.stream.Stream<CompoundTag> compoundStream() {
        return list.stream().flatMap(t -> t.asCompound().stream());
    }

    private Optional<Tag> at(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return new ListTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // This stub takes the element type from the first entry and writes every entry as it is,
        // so a list that mixes tag types gets a header that matches only its first entry; the game
        // instead writes such a list as compounds that each wrap one entry.
        out.writeByte(list.isEmpty() ? TAG_END : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) {
            t.write(out);
        }
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Tag t : list) {
            j.add(t.toString());
        }
        return j.toString();
    }
}
