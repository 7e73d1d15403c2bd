package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A block that wires can be attached to.
 */
public interface WireHost {
	/**
	 * Whether the host is wired, and if so whether in mirrored form.
	 */
	EnumProperty<Wired> WIRED = EnumProperty.create("wired", Wired.class);

	/**
	 * Serialized lowercase as false, true and mirrored.
	 */
	enum Wired implements StringRepresentable {
		/** Not wired. */
		FALSE,
		/** Wired. */
		TRUE,
		/** Wired, mirrored. */
		MIRRORED;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** Swaps TRUE and MIRRORED; FALSE stays. */
		public Wired flipped() {
			return switch (this) {
				case TRUE -> MIRRORED;
				case MIRRORED -> TRUE;
				case FALSE -> FALSE;
			};
		}
	}

	static boolean isWired(BlockState state) {
		// The state must have the WIRED property.
		return state.getValue(WIRED) != Wired.FALSE;
	}

	/** Flips the wired state under a mirror. */
	static BlockState mirrored(BlockState state, Mirror mirror) {
		// Both mirror axes flip the wired state once. States without the property come back
		// unchanged.
		return mirror == Mirror.NONE || !state.hasProperty(WIRED)
				? state : state.setValue(WIRED, state.getValue(WIRED).flipped());
	}

	/** The block id this host's connectors are listed under. */
	String wireBlockId();

	/** The connector section for this state. */
	String wireSection(BlockState state);

	/** Whether wires can be attached to this state. */
	boolean wireable(BlockState state);
}
