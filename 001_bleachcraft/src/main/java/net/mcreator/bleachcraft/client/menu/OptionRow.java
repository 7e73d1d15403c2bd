package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Uniform view of one setting row, so the menu can render and drive it without caring whether the
 * backing store is a vanilla {@link Options} field or a boolean of our own. Built from a live
 * {@link OptionInstance}, section headers, links, and synthesized control rows.
 */
abstract class OptionRow {

	/**
	 * What kind of control a row offers. Sliders are dragged; cyclers step; links run an action;
	 * headers just group.
	 */
	enum Kind {SLIDER, CYCLE, LINK, HEADER}

	abstract Kind kind();

	abstract Component label();

	/**
	 * Current value as short display text (cyclers/sliders). Empty for links and headers.
	 */
	String value() {
		return "";
	}

	/**
	 * Strings {@link #value()} may return, used to reserve the value column. Sliders sample their
	 * whole range; everything else reports its current value.
	 */
	List<String> sampleValues() {
		return List.of(value());
	}

	/**
	 * The widest of {@link #sampleValues()} as measured with {@code measure}, cached until
	 * {@code texel} changes.
	 */
	private int valueWidth = -1;
	private int valueWidthTexel;

	int valueWidth(ToIntFunction<String> measure, int texel) {
		// The width is recomputed when it has never been measured (-1) or when the texel size
		// differs from the one it was measured at. Changes to the samples alone do not invalidate
		// it.
		if (valueWidth < 0 || valueWidthTexel != texel) {
			int widest = 0;
			for (String sample : sampleValues()) widest = Math.max(widest, measure.applyAsInt(sample));
			valueWidth = widest;
			valueWidthTexel = texel;
		}
		return valueWidth;
	}

	/**
	 * Slider knob position in [0,1]; 0 when there is no slider.
	 */
	float fraction() {
		return 0f;
	}

	/**
	 * Whether the control currently accepts input (mirrors Vanilla's active/greyed state).
	 */
	boolean enabled() {
		return true;
	}

	/**
	 * Explanation of what the setting does. Empty when there is none to show.
	 */
	String description() {
		return "";
	}

	/**
	 * Nudge the value one notch in {@code direction} (+1 next, -1 previous). Big steps true = bigger
	 * slider hop.
	 */
	void adjust(int direction, boolean big) {
	}

	/**
	 * Snap a slider straight to {@code fraction} (click/drag). No-op for cyclers/links.
	 */
	void setFraction(float fraction) {
	}

	/**
	 * Commit a slider drag on mouse-up (flush to the backing store).
	 */
	void release() {
	}

	/**
	 * Activate the row (run a link, advance a cycler).
	 */
	void activate() {
	}

	/**
	 * Reset an option back to its default. No-op for rows with no single default.
	 */
	void reset() {
	}

	/**
	 * Whether keyboard focus can rest here: headers are never focusable; other rows need to be enabled.
	 */
	boolean selectable() {
		// A disabled row is skipped by focus even when it is not a header.
		return kind() != Kind.HEADER && enabled();
	}

	// ------------------------------------------------------------------ factories

	static OptionRow header(Component label) {
		return new OptionRow() {
			Kind kind() {
				return Kind.HEADER;
			}

			Component label() {
				return label;
			}
		};
	}

	static OptionRow link(Component label, String description, Runnable action) {
		return new OptionRow() {
			Kind kind() {
				return Kind.LINK;
			}

			Component label() {
				return label;
			}

			@Override
			String description() {
				return description;
			}

			@Override
			void activate() {
				action.run();
			}
		};
	}

	/**
	 * A {@link #link(Component, String, Runnable)} that can also be greyed out.
	 */
	static OptionRow action(Component label, Supplier<String> description, Runnable action,
			BooleanSupplier enabled) {
		return new OptionRow() {
			Kind kind() {
				return Kind.LINK;
			}

			Component label() {
				return label;
			}

			@Override
			String description() {
				return description.get();
			}

			@Override
			boolean enabled() {
				return enabled.getAsBoolean();
			}

			@Override
			void activate() {
				action.run();
			}
		};
	}

	/**
	 * A cycler with no finite value list of its own. {@code turn} receives the same ±1 a cycler's
	 * arrows produce; activating it turns forward.
	 */
	static OptionRow cycle(Supplier<Component> label, Supplier<String> value, IntConsumer turn,
			Supplier<String> description, BooleanSupplier enabled) {
		return new OptionRow() {
			Kind kind() {
				return Kind.CYCLE;
			}

			Component label() {
				return label.get();
			}

			@Override
			String value() {
				return value.get();
			}

			@Override
			String description() {
				return description.get();
			}

			@Override
			boolean enabled() {
				return enabled.getAsBoolean();
			}

			@Override
			void adjust(int direction, boolean big) {
				// Only the sign-bearing direction is passed on, so big steps make no difference
				// here.
				turn.accept(direction);
			}

			@Override
			void activate() {
				adjust(1, false);
			}
		};
	}

	/**
	 * A synthesized on/off row backed by an arbitrary boolean (one that isn't an
	 * {@link OptionInstance}).
	 */
	static OptionRow toggle(Component label, String description, BooleanSupplier get, Consumer<Boolean> set,
			BooleanSupplier enabled) {
		return new OptionRow() {
			Kind kind() {
				return Kind.CYCLE;
			}

			Component label() {
				return label;
			}

			@Override
			String value() {
				// The text comes from the shared on/off components, so it follows the active
				// language.
				return (get.getAsBoolean() ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString();
			}

			@Override
			boolean enabled() {
				return enabled.getAsBoolean();
			}

			@Override
			String description() {
				return description;
			}

			@Override
			void adjust(int direction, boolean big) {
				// Any direction, and activation, flips the boolean. A two-state value has no order
				// to step through.
				set.accept(!get.getAsBoolean());
			}

			@Override
			void activate() {
				adjust(1, false);
			}
		};
	}

	/**
	 * Live row over a Vanilla {@link OptionInstance}.
	 */
	static <T> OptionRow of(OptionInstance<T> option, Options options) {
		return new Instance<>(option, options, () -> true);
	}

	/**
	 * Live row that greys out (and stops taking input) while {@code enabled} is false.
	 */
	static <T> OptionRow of(OptionInstance<T> option, Options options, BooleanSupplier enabled) {
		return new Instance<>(option, options, enabled);
	}

	/** Reflective read of a non-exposed field; null when access fails. */
	private static Object read(java.lang.reflect.Field field, Object owner) {
		try {
			return field.get(owner);
		} catch (IllegalAccessException ignored) {
			return null;
		}
	}

	private static java.lang.reflect.Field field(Class<?> owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException | RuntimeException ignored) {
			return null;
		}
	}

	/** Resolved lazily on first use. */
	private static java.lang.reflect.Field tooltipField;
	private static java.lang.reflect.Field messageField;
	private static java.lang.reflect.Field initialField;

	private static final class Instance<T> extends OptionRow {

		private final OptionInstance<T> option;
		private final Options options;
		private final BooleanSupplier enabled;

		/** Number of equal steps a slider's range is sampled in, both ends included. */
		private static final int SAMPLES = 40;

		Instance(OptionInstance<T> option, Options options, BooleanSupplier enabled) {
			this.option = option;
			this.options = options;
			this.enabled = enabled;
		}

		@Override
		Kind kind() {
			OptionInstance.ValueSet<T> values = option.values();
			if (values instanceof OptionInstance.SliderableOrCyclableValueSet<T> both)
				return both.createCycleButton() ? Kind.CYCLE : Kind.SLIDER;
			// Any value set that cannot slide is treated as a cycler.
			return values instanceof OptionInstance.SliderableValueSet ? Kind.SLIDER : Kind.CYCLE;
		}

		@Override
		Component label() {
			return option.caption;
		}

		@Override
		String value() {
			return valueOf(option.get());
		}

		/**
		 * Display text for a given value, without the caption prefix.
		 */
		private String valueOf(T value) {
			// Chat delay above zero is shown as a plain number with one decimal.
			if (option.caption.getContents() instanceof TranslatableContents contents
					&& contents.getKey().equals("options.chat.delay_instant")
					&& value instanceof Double delay
					&& delay > 0.0)
				return String.format(Locale.ROOT, "%.1f", delay);
			// The rest read as name-plus-value; keep only the value (e.g. "Fancy" instead of
			// "Graphics: Fancy").
			String full = option.toString.apply(value).getString();
			String caption = option.caption.getString();
			// Strip the caption plus a colon when the full text begins with it, e.g. caption
			// "Graphics" and "Graphics: Fancy" give "Fancy". Otherwise fall back to the first ": "
			// in the text. When there is none, or it sits at index 0, the full text is shown as
			// is.
			if (full.startsWith(caption + ":")) return full.substring(caption.length() + 1).trim();
			int colon = full.indexOf(": ");
			return colon > 0 ? full.substring(colon + 2).trim() : full;
		}

		/**
		 * A slider's current value plus samples across its whole range; other options report their
		 * current value only.
		 */
		@Override
		List<String> sampleValues() {
			if (option.values() instanceof OptionInstance.SliderableValueSet<T> slider) {
				List<String> out = new ArrayList<>();
				out.add(value());
				// Samples run from step 0 to step SAMPLES inclusive, which is 41 points including
				// fraction 0 and 1. The current value is added first because it may fall between
				// two samples.
				for (int step = 0; step <= SAMPLES; step++)
					out.add(valueOf(slider.fromSliderValue(step / (double) SAMPLES)));
				return out;
			}
			return List.of(value());
		}

		@Override
		float fraction() {
			if (option.values() instanceof OptionInstance.SliderableValueSet<T> slider)
				return (float) slider.toSliderValue(option.get());
			return 0f;
		}

		@Override
		boolean enabled() {
			return enabled.getAsBoolean();
		}

		/**
		 * Taken from the option's own tooltip message. Options without one read their description from
		 * the lang key {@code bleachcraft.options.desc.<option key>}, or none if that key is missing.
		 */
		@Override
		String description() {
			// Both fields are looked up together the first time tooltipField is null. If the
			// lookup fails it stays null and is tried again on each call.
			if (tooltipField == null) {
				tooltipField = OptionRow.field(OptionInstance.class, "tooltip");
				messageField = OptionRow.field(Tooltip.class, "message");
			}
			if (tooltipField != null && messageField != null) {
				OptionInstance.TooltipSupplier<T> supplier =
						(OptionInstance.TooltipSupplier<T>) OptionRow.read(tooltipField, option);
				Tooltip tooltip = supplier == null ? null : supplier.apply(option.get());
				// Only a Component message is used. A failed read yields null, and the code falls
				// through to the lang key.
				if (tooltip != null && OptionRow.read(messageField, tooltip) instanceof Component message)
					return message.getString();
			}
			if (option.caption.getContents() instanceof TranslatableContents contents) {
				String key = "bleachcraft.options.desc." + contents.getKey();
				String text = Component.translatable(key).getString();
				// An untranslated key resolves to the key text itself, so equality with the key
				// means no description exists.
				return text.equals(key) ? "" : text;
			}
			return "";
		}

		@Override
		void adjust(int direction, boolean big) {
			OptionInstance.ValueSet<T> values = option.values();
			// A value set that is both sliderable and cyclable steps through its list only when it
			// renders as a cycler. Otherwise it falls through to the slider branch.
			if (kind() == Kind.CYCLE && values instanceof OptionInstance.CycleableValueSet<T> cycle) {
				List<T> list = cycle.valueListSupplier().getSelectedList();
				// With no values to choose from there is nothing to step to, and nothing is saved.
				if (list.isEmpty()) return;
				// A current value missing from the selected list gives index -1, which becomes 0.
				// floorMod then wraps both ways, e.g. index 0 with direction -1 in a 3-item list
				// lands on index 2.
				int at = Math.max(0, list.indexOf(option.get()));
				cycle.valueSetter().set(option, list.get(Math.floorMod(at + direction, list.size())));
				options.save();
			} else if (values instanceof OptionInstance.SliderableValueSet<T> slider) {
				// A big step repeats the single step 10 times. Each pass reads the value the pass
				// before just set, so the hops add up.
				for (int step = 0; step < (big ? 10 : 1); step++) {
					T current = option.get();
					java.util.Optional<T> next = direction > 0 ? slider.next(current) : slider.previous(current);
					if (next.isPresent()) {
						option.set(next.get());
					} else {
						// Sliders with no discrete next or previous value move by 1% of their
						// range per step. The result is clamped to [0,1], so at an end it stays
						// put instead of leaving the range.
						double at = slider.toSliderValue(current) + direction * 0.01;
						option.set(slider.fromSliderValue(Math.max(0d, Math.min(1d, at))));
					}
				}
				options.save();
			}
		}

		@Override
		void setFraction(float fraction) {
			if (option.values() instanceof OptionInstance.SliderableValueSet<T> slider)
				option.set(slider.fromSliderValue(MenuPaint.clamp01(fraction)));
		}

		@Override
		void release() {
			options.save(); // commit a dragged slider once, not per frame
		}

		@Override
		void activate() {
			// Clicking a cycling option row advances it.
			if (kind() == Kind.CYCLE) adjust(1, false);
		}

		@Override
		void reset() {
			// Restore the option's stored initial value.
			if (initialField == null) initialField = OptionRow.field(OptionInstance.class, "initialValue");
			if (initialField != null) {
				// The stored initial value is written back. If the reflective read fails, set
				// receives null.
				option.set((T) OptionRow.read(initialField, option));
				options.save();
			}
		}
	}
}
