/*
 * Interrupts a thread only while it is in a timed wait such as sleep(long), so a thread that is
 * busy running gets no interrupt from this call.
 */
package unnamed;

public final class ThreadInterrupter {

    public static void interruptIfTimedWaiting(Thread thread) {
        if (thread.getState() == Thread.State.TIMED_WAITING) {
            thread.interrupt();
        }
    }
}
