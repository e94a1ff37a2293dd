/*
 * Runs scheduled tasks on one background thread owned by a process-wide singleton. start creates
 * the thread, which wakes every 5 seconds or when signalled. It picks due tasks under tasksLock,
 * then runs them outside the lock, logging each failure separately. A task is removed once isDone
 * is true. Otherwise it runs when scheduled to run now, when it is a pausable task still reporting
 * running, or when its interval has passed and it is repeatable. schedule ignores a task instance
 * that is already queued.
 */
package ru.calbeto.scheduler;

import java.util.Vector;

import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

public class TaskScheduler {

	Thread thread;
	Object tasksLock=new Object();
	Object signalLock=new Object();
	Vector<TaskEntry> tasks=new Vector<TaskEntry>();
	private boolean stopped =false;

	private class TaskEntry {
		public TaskEntry(Task task,boolean runNow) {
			this.task=task;
			this.lastRun=System.currentTimeMillis();
			this.interval=task.getInterval();
			this.immediate=runNow;
		}
		public Task task;
		public long lastRun;
		public int interval;
		public boolean immediate;
	}


	static TaskScheduler instance;
	public static synchronized TaskScheduler getInstance() {
		if (instance==null) {
			instance=new TaskScheduler();
		}
		return instance;
	}
	protected TaskScheduler() {
		
	}
	
	private void runLoop() {
		while (!stopped) {
			try {

				synchronized (signalLock) {
					try {
						// Waits at most 5 s, and an interrupt from start or stop ends the loop.
						// Example: a plain Task scheduled with runNow sends no signal, so it runs
						// within 5 s.
						signalLock.wait(5000);
					} catch (InterruptedException e) {
                        LogUtils.logError(e);
						return;
					}
				}
				
				try {
					long now=System.currentTimeMillis();
					// выполняем задания
					Vector<Task> tasksToRun=new Vector<Task>();
					synchronized (tasksLock) {
						// Iterates backwards so that removing finished entries skips none.
						for (int i=tasks.size()-1; i>=0; i--) {
							TaskEntry task=tasks.elementAt(i);
							if (task.task.isDone()) {
								tasks.remove(i);
							} else if (task.immediate || (task.task instanceof PausableTask) && (((PausableTask)task.task).isRunning()) ||
									(((now-task.lastRun)>task.task.getInterval()) && task.task.isRepeatable())) {
								// Pausable tasks are paused before they run; for BasePausableTask
								// this clears running, so only the interval rule can select it
								// again.
								task.immediate=false;
								if (task.task instanceof PausableTask) {
									((PausableTask)task.task).pause();
								}
								task.lastRun=now;
								tasksToRun.add(task.task);
							}
						}						
					}
					// Tasks run outside tasksLock so other threads can schedule while they run.
					for (int i=0; i<tasksToRun.size(); i++) {
						try {
							tasksToRun.elementAt(i).execute();
						} catch (Exception ex) {
                            LogUtils.logError("Ошибка при выполнении задания", ex);
						} 
					} 
				} catch (Exception ex) {
                    LogUtils.logError("Ошибка при выполнении периодических заданий", ex);
				}
			} catch (Exception ex) {
				ErrorReporter.reportError("Ошибка при обработке периодических заданий", ex);
			}
		}
	}

	public final void schedule(Task task) {
		schedule(task,false);
	}
	public final void schedule(Task task,boolean runNow) {
		schedule(task,runNow, true);
	}
	
	public final void schedule(Task task,boolean runNow,boolean sendSignal) {
		
		// проверяем, нет ли такого задания
		synchronized (tasksLock) {
			// Duplicates are found by identity, not by equals.
			for (int i=0; i<tasks.size(); i++) {
				if (tasks.elementAt(i).task==task){
					return;
				}
			}
			tasks.add(new TaskEntry(task,runNow));
		}

		if (sendSignal && (task instanceof PausableTask)) {
			synchronized (signalLock) {
				signalLock.notify();
			}
		}			
	}
	

	public boolean hasTasks() {
		synchronized (signalLock) {
			return tasks.size()!=0;
		}
	}
	public void start() {	
		// A previous thread that is still present is interrupted before a new one replaces it.
		if (thread!=null && !thread.isInterrupted()) {
			thread.interrupt();
		}
		thread=new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		},"Обработчик заданий службы");
		stopped =false;
		thread.start();
	}

	public void stop() {
		stopped =true;
		synchronized (signalLock) {
			signalLock.notify();
		}
		try {
			if (thread!=null && !thread.isInterrupted() && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception ex) {
			ErrorReporter.reportError("Ошибка при остановке контролера периодических заданий", ex);
		}
	}

	public void wakeUp() {
		synchronized (signalLock) {
			signalLock.notify();
		}
	}
}
