package yo.widget.forecast;

/**
 * A weather icon that TimeBarController places on its time bar: the weather id at a local hour (0..24) and the cell
 * it lands in.
 */
class WeatherItem {
	float realHour;
	String weatherId = null;
	int cellIndex = -1;

	WeatherItem(float realHour) {
		this.realHour = realHour;
	}
}
