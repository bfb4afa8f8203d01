package yo.lib.model.location.weather;

import java.util.Date;

/**
 * The lowest and the highest temperature over a time span, each with the time when it is reached.
 */
public class TemperaturePointRange {
	public TemperaturePoint min;
	public TemperaturePoint max;

	public TemperaturePointRange(TemperaturePoint min, TemperaturePoint max) {
		this.min = min;
		this.max = max;
	}

	public static class TemperaturePoint {
		public Date time;
		public float number;

		public TemperaturePoint(Date time, float number) {
			this.time = time;
			this.number = number;
		}
	}
}
