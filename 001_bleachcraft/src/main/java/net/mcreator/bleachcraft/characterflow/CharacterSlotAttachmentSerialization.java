/*
 * Converts an attachment value to and from a plain CompoundTag by wrapping the tag in the value
 * input and output types the serializer expects.
 */
package net.mcreator.bleachcraft.characterflow;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

/** Round-trips an attachment serializer through tag-backed ValueInput/Output. */
final class CharacterSlotAttachmentSerialization {
	private CharacterSlotAttachmentSerialization() {
	}

	static <T> CompoundTag write(T data, IAttachmentSerializer<T> serializer, HolderLookup.Provider registries) {
		// Problems found while writing are discarded, not reported; the registries give the output
		// context for registry-backed values.
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		serializer.write(data, output);
		return output.buildResult();
	}

	static <T> T read(ServerPlayer holder, CompoundTag tag, IAttachmentSerializer<T> serializer) {
		// Reading uses the holder's own registry access, so no separate provider is passed.
		return serializer.read(holder, TagValueInput.create(ProblemReporter.DISCARDING, holder.registryAccess(), tag));
	}
}
