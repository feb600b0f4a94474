/*
 * Holds a wind reading as two mutable values, speed and direction, each NaN until set.
 */
package app.core.model.weather.data.wind;

public final class Wind {
	/**
	 * Metres per second.
	 */
	public final Value speed = new Value();
	/**
	 * Degrees.
	 */
	public final Value direction = new Value();

	/**
	 * NaN while unknown.
	 */
	public static final class Value {
		/**
		 * NaN compares unequal to everything, itself included, so test for unknown with
		 * Float.isNaN.
		 */
		private float value = Float.NaN;

		public final float getValue() {
			return value;
		}

		public final void setValue(float value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}
}
