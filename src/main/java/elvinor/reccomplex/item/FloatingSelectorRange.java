package elvinor.reccomplex.item;

/**
 * The floating selector's range bounds, the same 0 to 40 blocks that "rc select look" accepts.
 */
final class FloatingSelectorRange {
    static final float MIN = 0.0F;
    static final float MAX = 40.0F;

    private FloatingSelectorRange() {
    }

    /**
     * NaN counts as the minimum, so a broken stored value still gives a usable range.
     */
    static float clamp(float range) {
        return Float.isNaN(range) ? MIN : Math.max(MIN, Math.min(MAX, range));
    }
}
