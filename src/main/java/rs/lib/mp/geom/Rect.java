/*
 * An immutable rectangle kept as origin plus size, whose right and bottom edges are derived from
 * them.
 */
package rs.lib.mp.geom;

public final class Rect {
	private final float x;
	private final float y;
	private final float width;
	private final float height;

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final float getLeft() {
		return x;
	}

	public final float getTop() {
		return y;
	}

	public final float getRight() {
		// Edges are sums: Rect(0, 0.5, 1, 0.5) gives right 1 and bottom 1.
		return x + width;
	}

	public final float getBottom() {
		return y + height;
	}
}
