/*
 * Thread that passes its MessageBuffer to the task's onPacket once when run, logging any
 * Throwable. highPriority raises it to priority 9, and the short constructor supplies a new buffer
 * built with four false flags.
 */
package unnamed;

public final class Worker extends Thread {

    private final MessageBuffer config;
    private final PacketListener task;

    public Worker(PacketListener task, boolean highPriority) {
        this(task, highPriority, new MessageBuffer(false, false, false, false));
    }

    public void run() {
        try {
            task.onPacket(config);
        } catch (Throwable throwable) {
            Canvas2.log((byte) 2, 961754698, task.toString(), throwable);
        }
    }

    public MessageBuffer getConfig() {
        return config;
    }

    public Worker(PacketListener task, boolean highPriority, MessageBuffer config) {
        this.task = task;
        this.config = config;
        if (highPriority) {
            setPriority(9);
        }
    }
}
