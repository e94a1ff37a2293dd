/*
 * Base for tasks run once: execute runs doRun and sets done even if it throws, so the scheduler
 * then drops the task.
 */
package ru.calbeto.scheduler;

public abstract class BaseTask implements Task {

	boolean done=false;

	public BaseTask() {
	}

	@Override
	public int getInterval() {
		return 0;
	}

	@Override
	public void execute() {
		try {
			doRun();
		} finally {
			done =true;
		}
	}

	protected abstract void doRun();

	public boolean isDone() {
		return done;
	}
	
	public boolean isRepeatable() {
		return true;
	}
}
