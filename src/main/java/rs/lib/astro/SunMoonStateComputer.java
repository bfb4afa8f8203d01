package rs.lib.astro;

import java.util.Date;

import rs.lib.time.TimeUtil;

/**
 * Sun and moon positions for a place at the GMT time given to setGmt. The sun follows the NOAA
 * solar position formulas (after Meeus), the moon the low-precision series of the Astronomical
 * Almanac (about 0.3 degrees). Elevations are geometric, without refraction.
 */
public class SunMoonStateComputer {

	/**
	 * Sun centre elevation at sunrise and sunset: refraction at the horizon plus the sun's radius.
	 */
	public static final double SUNRISE_ELEVATION = -0.833;

	private static final double DAY_MS = 86400000.0;
	private static final double RAD = Math.PI / 180;

	private long myGmtMs;
	// right ascension and declination in degrees, written by computeSunRaDec/computeMoonRaDec
	private double[] myRaDec = new double[2];

	public void setGmt(Date gmt) {
		myGmtMs = TimeUtil.wallMs(gmt);
	}

	public SkyPosition computeSunPosition(EarthPosition p) {
		double jd = toJulianDay(myGmtMs);
		computeSunRaDec(jd, myRaDec);
		return toSkyPosition(jd, myRaDec, p);
	}

	public SkyPosition computeMoonPosition(EarthPosition p) {
		double jd = toJulianDay(myGmtMs);
		double parallax = computeMoonRaDec(jd, myRaDec);
		SkyPosition position = toSkyPosition(jd, myRaDec, p);
		// The moon is close enough for the observer's place on the Earth's surface to lower it by
		// up to about one degree.
		position.elevation -= parallax * Math.cos(position.elevation * RAD);
		return position;
	}

	public SunMoonState computeState(EarthPosition p) {
		return new SunMoonState(computeSunPosition(p), computeMoonPosition(p));
	}

	/**
	 * Times when the sun centre crosses the given elevation (degrees) in the solar day whose noon
	 * is nearest to the GMT time set; SUNRISE_ELEVATION gives sunrise and sunset.
	 */
	public RiseSetTime computeSunRiseSetTime(EarthPosition p, double elevation) {
		double noon = toJulianDay(myGmtMs);
		for (int i = 0; i < 3; i++) {
			computeSunRaDec(noon, myRaDec);
			// The sun's hour angle grows by 360 degrees a day.
			noon -= findHourAngle(noon, myRaDec[0], p) / 360;
		}
		return new RiseSetTime(findSunCrossing(noon, p, elevation, -1), findSunCrossing(noon, p, elevation, 1));
	}

	/**
	 * side -1 looks before noon (rise), 1 after it (set); null when the sun does not cross.
	 */
	private Date findSunCrossing(double noon, EarthPosition p, double elevation, int side) {
		double jd = noon;
		for (int i = 0; i < 4; i++) {
			computeSunRaDec(jd, myRaDec);
			double lat = p.getLatitude() * RAD;
			double dec = myRaDec[1] * RAD;
			double cosH = (Math.sin(elevation * RAD) - Math.sin(lat) * Math.sin(dec)) / (Math.cos(lat) * Math.cos(dec));
			if (cosH > 1 || cosH < -1) {
				return null;
			}
			double targetH = side * Math.acos(cosH) / RAD;
			jd += (targetH - findHourAngle(jd, myRaDec[0], p)) / 360;
		}
		return new Date(TimeUtil.fromWallMs(Math.round((jd - 2440587.5) * DAY_MS)));
	}

	private static double toJulianDay(long gmtMs) {
		return gmtMs / DAY_MS + 2440587.5;
	}

	/**
	 * Hour angle in degrees, -180 to 180, of a body with the given right ascension.
	 */
	private static double findHourAngle(double jd, double ra, EarthPosition p) {
		double d = jd - 2451545.0;
		double t = d / 36525;
		double gmst = 280.46061837 + 360.98564736629 * d + 0.000387933 * t * t - t * t * t / 38710000;
		return normalize(gmst + p.getLongitude() - ra + 180) - 180;
	}

	private static SkyPosition toSkyPosition(double jd, double[] raDec, EarthPosition p) {
		double h = findHourAngle(jd, raDec[0], p) * RAD;
		double dec = raDec[1] * RAD;
		double lat = p.getLatitude() * RAD;
		double sinEl = Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h);
		double elevation = Math.asin(Math.max(-1, Math.min(1, sinEl))) / RAD;
		// atan2 gives the azimuth from south towards west; adding 180 counts it from north.
		double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat) - Math.tan(dec) * Math.cos(lat)) / RAD + 180;
		return new SkyPosition(elevation, normalize(azimuth));
	}

	/**
	 * NOAA: apparent right ascension and declination of the sun.
	 */
	private static void computeSunRaDec(double jd, double[] out) {
		double t = (jd - 2451545.0) / 36525;
		double l0 = normalize(280.46646 + t * (36000.76983 + t * 0.0003032));
		double m = (357.52911 + t * (35999.05029 - 0.0001537 * t)) * RAD;
		double center = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
			+ Math.sin(2 * m) * (0.019993 - 0.000101 * t)
			+ Math.sin(3 * m) * 0.000289;
		double omega = (125.04 - 1934.136 * t) * RAD;
		double lambda = (l0 + center - 0.00569 - 0.00478 * Math.sin(omega)) * RAD;
		double eps0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
		double eps = (eps0 + 0.00256 * Math.cos(omega)) * RAD;
		out[0] = normalize(Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda)) / RAD);
		out[1] = Math.asin(Math.sin(eps) * Math.sin(lambda)) / RAD;
	}

	/**
	 * Astronomical Almanac low-precision moon: geocentric right ascension and declination;
	 * returns the horizontal parallax in degrees.
	 */
	private static double computeMoonRaDec(double jd, double[] out) {
		double t = (jd - 2451545.0) / 36525;
		double lambda = 218.32 + 481267.881 * t
			+ 6.29 * sinDeg(135.0 + 477198.87 * t)
			- 1.27 * sinDeg(259.3 - 413335.36 * t)
			+ 0.66 * sinDeg(235.7 + 890534.22 * t)
			+ 0.21 * sinDeg(269.9 + 954397.74 * t)
			- 0.19 * sinDeg(357.5 + 35999.05 * t)
			- 0.11 * sinDeg(186.5 + 966404.03 * t);
		double beta = 5.13 * sinDeg(93.3 + 483202.02 * t)
			+ 0.28 * sinDeg(228.2 + 960400.89 * t)
			- 0.28 * sinDeg(318.3 + 6003.15 * t)
			- 0.17 * sinDeg(217.6 - 407332.21 * t);
		double parallax = 0.9508
			+ 0.0518 * cosDeg(135.0 + 477198.87 * t)
			+ 0.0095 * cosDeg(259.3 - 413335.36 * t)
			+ 0.0078 * cosDeg(235.7 + 890534.22 * t)
			+ 0.0028 * cosDeg(269.9 + 954397.74 * t);

		double eps = (23.439 - 0.013 * t) * RAD;
		double l = lambda * RAD;
		double b = beta * RAD;
		double x = Math.cos(b) * Math.cos(l);
		double y = Math.cos(eps) * Math.cos(b) * Math.sin(l) - Math.sin(eps) * Math.sin(b);
		double z = Math.sin(eps) * Math.cos(b) * Math.sin(l) + Math.cos(eps) * Math.sin(b);
		out[0] = normalize(Math.atan2(y, x) / RAD);
		out[1] = Math.asin(z) / RAD;
		return parallax;
	}

	private static double sinDeg(double degrees) {
		return Math.sin(degrees * RAD);
	}

	private static double cosDeg(double degrees) {
		return Math.cos(degrees * RAD);
	}

	/**
	 * Brings degrees into 0 to 360.
	 */
	private static double normalize(double degrees) {
		double d = degrees % 360;
		return d < 0 ? d + 360 : d;
	}
}
