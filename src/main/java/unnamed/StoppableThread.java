/*
 * Thread base whose run calls execute once and logs any Throwable instead of letting it escape.
 * Subclasses poll isStopped, which requestStop sets under the same lock.
 */
package unnamed;

public class StoppableThread extends Thread {

    private boolean stopped;

    protected void execute() {
    }

    protected StoppableThread() {
    }

    protected final boolean isStopped() {
        synchronized (this) {
            return stopped;
        }
    }

    public final void requestStop() {
        synchronized (this) {
            if (!stopped) {
                stopped = true;
            }
        }
    }

    public final void run() {
        try {
            execute();
        } catch (Throwable throwable) {
            Canvas2.log((byte) 2, 961698125, toString(), throwable);
        }
    }
}
