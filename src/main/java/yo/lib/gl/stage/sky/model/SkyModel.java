package yo.lib.gl.stage.sky.model;

import android.graphics.Color;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.geom.Point;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The sky over the stage, with the horizon across its middle. It dispatches onChange when the stage
 * model changes.
 */
public final class SkyModel {
	public final YoStageModel stageModel;
	public final Signal<DeltaEvent> onChange = new Signal<>();
	private float width;
	private float height;
	private final float sunDiameter = 40f;
	private final EventListener<Object> onStageModelChange = value -> onChange.dispatch(new DeltaEvent());

	public SkyModel(YoStageModel stageModel) {
		this.stageModel = stageModel;
		stageModel.onChange.add(onStageModelChange);
	}

	public final void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		onChange.dispatch(new DeltaEvent());
	}

	public final boolean isCoveredWithClouds() {
		return stageModel.getWeather().isOvercast;
	}

	public final boolean isSunObserved() {
		return stageModel.getAstro().getSunMoonState().sunPosition.altitude > 0 && !isCoveredWithClouds();
	}

	/**
	 * The sun crosses the stage from its left edge at hour angle -90 to its right edge at 90, and
	 * stands at the top at altitude 90.
	 */
	public final void getSunPointInsideStage(Point out) {
		YoStageModel.SunPosition sun = stageModel.getAstro().getSunMoonState().sunPosition;
		float horizon = height / 2;
		out.x = (float) (width / 2 * (1 + sun.hourAngle / 90));
		out.y = (float) (horizon * (1 - sun.altitude / 90));
	}

	public final float getSunDiameter() {
		return sunDiameter;
	}

	/**
	 * White from 30 degrees up, redder toward the horizon.
	 */
	public final int getSunColor() {
		double altitude = stageModel.getAstro().getSunMoonState().sunPosition.altitude;
		float k = (float) Math.min(1, Math.max(0, altitude / 30));
		return Color.rgb(255, (int) (170 + 85 * k), (int) (100 + 155 * k));
	}
}
