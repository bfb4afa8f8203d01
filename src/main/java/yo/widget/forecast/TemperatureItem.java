package yo.widget.forecast;

/**
 * A temperature that TimeBarController places on its time bar: the value at a local hour (0..24) and the cell it
 * lands in.
 */
class TemperatureItem {
	float realHour;
	float temperature;
	int cellIndex = -1;

	TemperatureItem(float realHour, float temperature) {
		this.realHour = realHour;
		this.temperature = temperature;
	}
}
