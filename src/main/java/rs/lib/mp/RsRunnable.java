/*
 * A Runnable with no added members; PixiRenderer's frame task is one.
 */
package rs.lib.mp;

public interface RsRunnable extends Runnable {
}
