package yo.lib.gl.stage.model;

import android.graphics.Color;

import app.core.model.weather.data.wind.Wind;
import rs.lib.mp.event.Signal;

/**
 * What the stage shows: the moment, and the sun, light, weather and air at it. apply() recomputes
 * the sun and light and dispatches onChange; it runs on the GL thread.
 */
public final class YoStageModel {
	public final Signal<Object> onChange = new Signal<>();
	public final MomentModel momentModel = new MomentModel(this);
	public final AirModel air = new AirModel();
	public final Light light = new Light();
	private final Astro astro = new Astro();
	private final Weather weather = new Weather();
	public double latitude = 45;

	public final Astro getAstro() {
		return astro;
	}

	public final Weather getWeather() {
		return weather;
	}

	public final void apply() {
		double days = momentModel.momentController.getMoment().getLocalTimeMs() / 86400000.0;
		double hours = (days - Math.floor(days)) * 24;
		// Declination through the year, with days since 1970 as the day count.
		double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (days % 365.25 + 10) / 365.25));
		double hourAngle = (hours - 12) * 15;
		double lat = Math.toRadians(latitude);
		double sinAltitude = Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(Math.toRadians(hourAngle));
		SunPosition sun = astro.getSunMoonState().sunPosition;
		sun.altitude = Math.toDegrees(Math.asin(sinAltitude));
		sun.hourAngle = hourAngle;
		// Full daylight from 18 degrees up, a fifth of it from 12 degrees below the horizon down.
		float k = (float) Math.min(1, Math.max(0.2, (sun.altitude + 12) / 30));
		light.ambientLightColor = Color.rgb((int) (255 * k), (int) (255 * k), (int) (255 * k));
		onChange.dispatch(null);
	}

	public static final class Astro {
		private final SunMoonState sunMoonState = new SunMoonState();

		public final SunMoonState getSunMoonState() {
			return sunMoonState;
		}
	}

	public static final class SunMoonState {
		public final SunPosition sunPosition = new SunPosition();
	}

	/**
	 * Degrees: altitude above the horizon, hour angle from noon, negative in the morning.
	 */
	public static final class SunPosition {
		public double altitude;
		public double hourAngle;
	}

	public static final class Weather {
		public final Wind wind = new Wind();
		public boolean isOvercast;
	}

	public static final class Light {
		private int ambientLightColor = Color.WHITE;

		public final int getAmbientLightColor() {
			return ambientLightColor;
		}
	}
}
