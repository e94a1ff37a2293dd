/*
 * A unit of work with completion, repeat and interval queries used for scheduling.
 */
package ru.calbeto.scheduler;

public interface Task {
    public void execute();
    public boolean isDone();
    public boolean isRepeatable();
    public int getInterval();
}
