/*
 * Pairs a runner contract with a Task whose execute returns an Object.
 */
package async.task;

public interface TaskRunner {
    Object runTask(Task task);

    public interface Task {
        Object execute();
    }
}
