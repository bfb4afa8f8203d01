package yo.lib.model.yodata;

/**
 * A text value reported by the weather server: a value (null when not provided) or an error.
 */
public class YoString {
	public String value;
	public String error;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isProvided() {
		return error == null && value != null;
	}
}
