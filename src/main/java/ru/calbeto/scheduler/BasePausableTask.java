/*
 * Pausable task base: running starts true and pause clears it. execute runs doWork and sets done
 * in a finally block, so a failure still marks the task finished.
 */
package ru.calbeto.scheduler;

public abstract class BasePausableTask implements PausableTask {

	boolean done=false;
	boolean running=true;

	public BasePausableTask() {
	}

	@Override
	public int getInterval() {
		return 0;
	}

	public void execute() {
		
		try {
			doWork();
		} finally {
			done =true;
		}

	}

	public boolean isDone() {
		return done;
	}
	
	public boolean isRepeatable() {
		return true;
	}

	
	protected abstract void doWork();

	@Override
	public void pause() {
		this.running=false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}	
	
}
