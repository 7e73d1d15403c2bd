/*
 * Registers six data attachment types: player variables, appearance variables and four hollow
 * evolution progress records. Each follows one pattern: a no-argument constructor makes default
 * data the first time a holder reads it, a Serializer saves and loads it, and a copy handler
 * supplies data.copy() when the attachment is copied to another holder. The holders resolve only
 * after ATTACHMENT_TYPES is registered on the mod event bus.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BleachAttachments {
	/**
	 * Attachment ids are registry paths in the bleachcraft namespace, such as
	 * bleachcraft:player_variables. Renaming one changes the key that saved data is stored under.
	 */
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "bleachcraft");

	/**
	 * The copy handler hands the new holder whatever copy() returns rather than the original
	 * instance, so the two holders do not share one object as long as copy() builds a new one.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BleachcraftModVariables.PlayerVariables>> PLAYER_VARIABLES = ATTACHMENT_TYPES.register(
			"player_variables", () -> AttachmentType.builder(BleachcraftModVariables.PlayerVariables::new)
					.serialize(new BleachcraftModVariables.PlayerVariables.Serializer()).copyHandler((data, holder, provider) -> data.copy()).build());

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<AppearanceVariables>> APPEARANCE_VARIABLES = ATTACHMENT_TYPES.register(
			"appearance_variables", () -> AttachmentType.builder(AppearanceVariables::new).serialize(new AppearanceVariables.Serializer())
					.copyHandler((data, holder, provider) -> data.copy()).build());

	/**
	 * The four evolution attachments share the same builder shape, and each stage needs its own
	 * type with its own Serializer and copy().
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeastEvolutionProgress>> BEAST_EVOLUTION = ATTACHMENT_TYPES.register(
			"beast_evolution", () -> AttachmentType.builder(BeastEvolutionProgress::new).serialize(new BeastEvolutionProgress.Serializer())
					.copyHandler((data, holder, provider) -> data.copy()).build());

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<MenosEvolutionProgress>> MENOS_EVOLUTION = ATTACHMENT_TYPES.register("menos_evolution",
			() -> AttachmentType.builder(MenosEvolutionProgress::new).serialize(new MenosEvolutionProgress.Serializer())
					.copyHandler((data, holder, provider) -> data.copy()).build());

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<AdjuchasEvolutionProgress>> ADJUCHAS_EVOLUTION = ATTACHMENT_TYPES.register(
			"adjuchas_evolution", () -> AttachmentType.builder(AdjuchasEvolutionProgress::new).serialize(new AdjuchasEvolutionProgress.Serializer())
					.copyHandler((data, holder, provider) -> data.copy()).build());

	public static final DeferredHolder<AttachmentType<?>, AttachmentType<VastoEvolutionProgress>> VASTO_EVOLUTION = ATTACHMENT_TYPES.register("vasto_evolution",
			() -> AttachmentType.builder(VastoEvolutionProgress::new).serialize(new VastoEvolutionProgress.Serializer())
					.copyHandler((data, holder, provider) -> data.copy()).build());

	private BleachAttachments() {
	}
}
