/*
 * Converts a player attachment value to and from a CompoundTag through its NeoForge attachment
 * serializer, so network payloads can carry it as NBT. Both directions discard serializer problem
 * reports instead of failing on them.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

final class AttachmentPayloadSerialization {
	private AttachmentPayloadSerialization() {
	}

	static <T> CompoundTag write(T data, IAttachmentSerializer<T> serializer, HolderLookup.Provider registries) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		serializer.write(data, output);
		return output.buildResult();
	}

	/**
	 * Decoding uses the receiving player's own registry access, so registry references resolve
	 * against the side doing the read.
	 */
	static <T> T read(Player holder, CompoundTag tag, IAttachmentSerializer<T> serializer) {
		return serializer.read(holder, TagValueInput.create(ProblemReporter.DISCARDING, holder.registryAccess(), tag));
	}
}
