package yo.lib.gl.stage.model;

public final class AirModel {
	public int color = 0xffb0c4de;
	private float visibilityM = 50000f;

	public final float getVisibilityM() {
		return visibilityM;
	}

	public final void setVisibilityM(float visibilityM) {
		this.visibilityM = visibilityM;
	}

	/**
	 * The mist's extinction per metre for a visibility, by Koschmieder's law: 3.912 / visibility, so
	 * shorter visibility gives more mist.
	 */
	public static float computeMistK(float visibilityM) {
		return 3.912f / visibilityM;
	}
}
