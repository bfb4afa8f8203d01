package yo.lib.model.yodata;

/**
 * A number reported by the weather server: a value (NaN when not provided) or an error.
 * safeValue always holds a usable number, 0 when the value is missing.
 */
public class YoNumber {
	public float value = Float.NaN;
	public float safeValue = 0;
	public String error;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
		safeValue = Float.isNaN(value) ? 0 : value;
	}

	public boolean isProvided() {
		return error == null && !Float.isNaN(value);
	}

	/**
	 * Moves the value the fraction f (0..1) of the way toward the other number; a missing value
	 * on either side leaves this one as it is.
	 */
	public void interpolate(YoNumber other, float f) {
		if (!isProvided() || other == null || !other.isProvided()) return;
		setValue(value + (other.value - value) * f);
	}
}
