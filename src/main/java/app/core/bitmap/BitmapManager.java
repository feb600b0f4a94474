package app.core.bitmap;

import java.util.ArrayList;

/**
 * Keeps the live pixel buffers, for memory dumps.
 */
public final class BitmapManager {
	private static final BitmapManager instance = new BitmapManager();
	private final ArrayList<PixelBuffer> buffers = new ArrayList<>();

	public static BitmapManager getInstance() {
		return instance;
	}

	synchronized void add(PixelBuffer buffer) {
		buffers.add(buffer);
	}

	synchronized void remove(PixelBuffer buffer) {
		buffers.remove(buffer);
	}

	/**
	 * One line per live buffer with its size, then the total in megabytes.
	 */
	public synchronized String dump() {
		StringBuilder text = new StringBuilder();
		long bytes = 0;
		for (PixelBuffer buffer : buffers) {
			text.append(buffer.getWidth()).append('x').append(buffer.getHeight()).append('\n');
			bytes += (long) buffer.getWidth() * buffer.getHeight() * 4;
		}
		return text.append("buffers=").append(buffers.size()).append(", mb=").append(bytes / 1024f / 1024f).toString();
	}
}
