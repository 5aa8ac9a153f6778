// Stand-in for the SDK base library's task scheduler, written for this project for YSDK's plugin
// framework: each task runs once on its own daemon thread after its delay.
package sdkbase.common.thread;

public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void postDelayed(final Runnable task, final long delayMs) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(Math.max(0, delayMs));
                } catch (InterruptedException e) {
                    return;
                }
                task.run();
            }
        }, "TaskScheduler");
        thread.setDaemon(true);
        thread.start();
    }
}
