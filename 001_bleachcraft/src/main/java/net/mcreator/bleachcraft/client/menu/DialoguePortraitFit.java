package net.mcreator.bleachcraft.client.menu;

/**
 * Fitting of a model's bounds, in blocks around the model origin at its feet,
 * into a gui frame for the dialogue portrait.
 */
public final class DialoguePortraitFit {

    /** A vertical extent and half-width around the model origin (feet), in blocks. */
    public record Bounds(double halfWidth, double bottom, double top) {
        public Bounds {
            // Construction always enforces a minimum half-width of 0.05 and a height of at least
            // 0.1, so fits never divide by zero.
            halfWidth = Math.max(0.05, halfWidth);
            top = Math.max(bottom + 0.1, top);
        }

        public double height() {
            return top - bottom;
        }

        public Bounds union(Bounds other) {
            if (other == null) {
                return this;
            }
            return new Bounds(Math.max(halfWidth, other.halfWidth),
                    Math.min(bottom, other.bottom), Math.max(top, other.top));
        }
    }

    /** A gui rect: {@code x0,y0} top-left, {@code x1,y1} bottom-right. */
    public record Rect(float x0, float y0, float x1, float y1) {
        public float width() {
            return x1 - x0;
        }

        public float height() {
            return y1 - y0;
        }
    }

    /** The chosen gui region, the pixels-per-block it renders at and the model y to focus on. */
    public record Fit(Rect frame, float pixelsPerBlock, float focusY) {
    }

    private DialoguePortraitFit() {
    }

    /**
     * Fit {@code figure} into {@code preferred}, growing the frame upward and to
     * the right up to {@code max} when the figure needs more room, and lowering
     * the scale only when even that space cannot hold it. The frame stays pinned
     * to the bottom and left of {@code preferred}.
     *
     * @param figure       what must be contained
     * @param preferred    the preferred render region
     * @param max          the largest region the frame may grow to
     * @param preferredPpb the preferred scale
     * @param margin       air around {@code figure}, as a fraction of its size
     * @return the fitted frame, scale, and the model y the focus should track
     */
    public static Fit fit(Bounds figure, Rect preferred, Rect max, float preferredPpb, float margin) {
        double padded = 1.0 + 2.0 * Math.max(0, margin);
        double needH = figure.height() * padded;
        double needW = 2.0 * figure.halfWidth() * padded;
        // The available space reaches up to max.y0 from the preferred bottom, and right to max.x1
        // from the preferred left. Both are at least 1 px.
        float availH = Math.max(1, preferred.y1() - Math.min(max.y0(), preferred.y0()));
        float availW = Math.max(1, Math.max(max.x1(), preferred.x1()) - preferred.x0());
        // The scale is lowered only if even the maximum region cannot hold the padded figure. It
        // never rises above the preferred scale.
        double ppb = Math.min(preferredPpb, Math.min(availH / needH, availW / needW));

        // The frame grows beyond the preferred size only as far as the figure needs, and never
        // past the available space.
        float frameH = (float) Math.min(availH, Math.max(preferred.height(), needH * ppb));
        float frameW = (float) Math.min(availW, Math.max(preferred.width(), needW * ppb));
        Rect frame = new Rect(preferred.x0(), preferred.y1() - frameH, preferred.x0() + frameW, preferred.y1());

        // Place the padded feet on the frame bottom.
        double feet = figure.bottom() - Math.max(0, margin) * figure.height();
        // The focus is the model y at the frame's vertical centre. Half the frame height above the
        // padded feet puts those feet on the frame bottom.
        float focus = (float) (feet + (frameH / 2.0) / ppb);
        return new Fit(frame, (float) ppb, focus);
    }

    /** The waist-up window: bottom cut at the waist, top kept. */
    public static Bounds waistUp(Bounds full, double waist) {
        // The cut is kept between the figure bottom and 0.1 below its top, so the window is never
        // empty.
        double cut = Math.min(Math.max(full.bottom(), waist), full.top() - 0.1);
        return new Bounds(full.halfWidth(), cut, full.top());
    }

    /**
     * Like {@link #fit}, but for a waist-up window: the margin pads only the top
     * vertically, both sides horizontally, and the window's bottom sits on the
     * frame bottom.
     */
    public static Fit fitWaistUp(Bounds figure, Rect preferred, Rect max, float preferredPpb, float margin) {
        double pad = Math.max(0, margin);
        double needH = figure.height() * (1.0 + pad);
        // Horizontal padding applies to both sides. Vertical padding applies only above, because
        // the waist cut sits flush on the frame bottom.
        double needW = 2.0 * figure.halfWidth() * (1.0 + 2.0 * pad);
        float availH = Math.max(1, preferred.y1() - Math.min(max.y0(), preferred.y0()));
        float availW = Math.max(1, Math.max(max.x1(), preferred.x1()) - preferred.x0());
        double ppb = Math.min(preferredPpb, Math.min(availH / needH, availW / needW));
        float frameH = (float) Math.min(availH, Math.max(preferred.height(), needH * ppb));
        float frameW = (float) Math.min(availW, Math.max(preferred.width(), needW * ppb));
        Rect frame = new Rect(preferred.x0(), preferred.y1() - frameH, preferred.x0() + frameW, preferred.y1());
        float focus = (float) (figure.bottom() + (frameH / 2.0) / ppb);
        return new Fit(frame, (float) ppb, focus);
    }
}
