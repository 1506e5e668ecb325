/*
 * Tracks ActivityTask instances in one static list shared by every caller, starts them, and drops
 * them again when they are reported finished, found finished, cancelled, or when their activity
 * goes away. execute first prunes finished entries, then applies the TaskUniqueness rule by
 * comparing exact runtime classes against the tracked list, so a subclass counts as a different
 * kind of task. cancelActivityTasks cancels or detaches in bulk the tasks bound to one activity.
 * dumpTasks reports the list by status for diagnostics.
 */
package com.orange.fr.cloudorange.common.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;

import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of the launched ActivityTask instances. Tasks are started with
 * execute(ActivityTask task, TaskUniqueness uniqueness, Void... params), the
 * uniqueness telling whether another running instance of the same class is
 * kept, replaced or ignored.
 */
public class AsyncTaskManager {

	private static final AppLogger LOG = AppLogger.forClass(AsyncTaskManager.class);

	/**
	 * Copy-on-write list: the loops below iterate over a snapshot, so removing entries inside a
	 * loop (as cancelTasks does) doesn't throw ConcurrentModificationException; each add or remove
	 * copies the backing array.
	 */
	private static List<ActivityTask> runningTasks = new CopyOnWriteArrayList<ActivityTask>();

	private static AsyncTaskManager instance = null;

	/**
	 * not_unique always starts the task; unique_keep_old skips the new task while an unfinished
	 * task of the same class is tracked; unique_keep_new cancels every tracked task of that class
	 * and then starts the new one.
	 */
	public enum TaskUniqueness {
		not_unique, unique_keep_old, unique_keep_new
	}

	/**
	 * Recuperation de l'instance de l'aynTaskManager
	 * 
	 * @return instance asyncTaskManager
	 */
	public synchronized static AsyncTaskManager getInstance() {
		if (instance == null) {
			instance = new AsyncTaskManager();
		}
		return instance;
	}

	/**
	 * @param task
	 *            asyncTask devant etre excecute
	 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(final ActivityTask task, final TaskUniqueness uniqueness, final Void... argv) {

		// Pruning finished tasks first means findRunningTask below usually finds an unfinished
		// instance; the status checks still cover a task that finishes in between.
		clearFinishedTasks();

		final int apiLevel = Build.VERSION.SDK_INT;

		Class<?> clazz = task.getClass();

		if (uniqueness == TaskUniqueness.not_unique) {
			runningTasks.add(task);
            // From API 11 on, tasks go to the thread-pool executor so several can run in parallel;
            // older platforms fall back to execute.
            if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(ActivityTask.THREAD_POOL_EXECUTOR, argv);
            } else {
                task.execute(argv);
            }
            LOG.debug("Execute : " + clazz);
		} else if (uniqueness == TaskUniqueness.unique_keep_old) {
			// Only the first tracked instance of this exact class is inspected.
			ActivityTask taskInstance = findRunningTask(clazz);
			if (taskInstance != null && taskInstance.getStatus() != Status.FINISHED) {
				LOG.debug("Task already running : " + clazz + " new instance not add and not excecuted");
			} else {
				runningTasks.add(task);
                if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(ActivityTask.THREAD_POOL_EXECUTOR, argv);
                } else {
                    task.execute(argv);
                }
                LOG.debug("Execute : " + clazz);
			}
		} else if (uniqueness == TaskUniqueness.unique_keep_new) {
			ActivityTask taskInstance = findRunningTask(clazz);
			if (taskInstance != null && taskInstance.getStatus() != Status.FINISHED) {
				LOG.debug("Task already running : " + clazz + " kill old instance, add new instance and excecute");
				// Cancels and untracks every instance of the class, not only the one found.
				cancelTasks(taskInstance.getClass());
			}
			runningTasks.add(task);
            if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(ActivityTask.THREAD_POOL_EXECUTOR, argv);
            } else {
                task.execute(argv);
            }
            LOG.debug("Execute : " + clazz);
		}
	}

	/**
	 * Interrupts (cancel(true)) and untracks each tracked task whose runtime class equals clazz;
	 * does nothing if none match.
	 */
	public void cancelTasks(final Class<?> clazz) {
		ArrayList<ActivityTask> taskToCancel = findTasks(clazz);
		if (!taskToCancel.isEmpty()) {
			for (ActivityTask task : taskToCancel) {
				task.cancel(true);
				runningTasks.remove(task);
			}
		}
	}

	/**
	 * Removes a completed task from the list.
	 * 
	 * @param task
	 */
	public void onTaskFinished(final ActivityTask task) {
		// Removal goes by equals on the list; a task that was never tracked, such as one skipped
		// by unique_keep_old, is left alone.
		if (runningTasks.contains(task)) {
			runningTasks.remove(task);
			LOG.debug("Finish async task : " + task);

		}
	}

	public void cancelAllTasks() {
		for (ActivityTask task : runningTasks) {
			task.cancel(true);
		}
		runningTasks.clear();
	}

	/**
	 * Tasks bound to this activity (matched by reference) are cancelled and untracked when
	 * isCancellable says so; the others keep running and stay tracked but lose their activity
	 * reference. A null activity does nothing.
	 */
	public void cancelActivityTasks(final Activity activity) {
		if (activity != null) {
			ArrayList<ActivityTask> taskToCancel = findActivityTasks(activity);
			if (!taskToCancel.isEmpty()) {
				for (ActivityTask task : taskToCancel) {
					if (task.isCancellable()) {
						task.cancel(true);
						runningTasks.remove(task);
					} else {
						task.setActivity(null);
					}
				}
			}
		}
	}

	private ActivityTask findRunningTask(final Class<?> clazz) {
		for (ActivityTask task : runningTasks) {
			if (task.getClass().equals(clazz)) {
				return task;
			}
		}
		return null;
	}

	private ArrayList<ActivityTask> findTasks(final Class<?> clazz) {
		ArrayList<ActivityTask> result = new ArrayList<ActivityTask>();
		for (ActivityTask task : runningTasks) {
			if (task.getClass().equals(clazz)) {
				result.add(task);
			}
		}
		return result;
	}

	private ArrayList<ActivityTask> findActivityTasks(final Activity activity) {
		ArrayList<ActivityTask> result = new ArrayList<ActivityTask>();
		for (ActivityTask task : runningTasks) {
			if ((task.getActivity() != null) && (task.getActivity() == activity)) {
				result.add(task);
			}
		}
		return result;
	}

	/**
	 * Tests if the last asyncTask of the type in the asyncTask queue is not
	 * finished.
	 * 
	 * @param clazz
	 * @return
	 */
	public boolean hasRunningTask(final Class<?> clazz) {
		// Unlike findRunningTask, the loop keeps the last matching instance, so with A1 running
		// and then A2 finished of one class the result is false.
		ActivityTask runningTask = null;
		for (ActivityTask task : runningTasks) {
			if (task.getClass().equals(clazz)) {
				runningTask = task;
			}
		}
		return runningTask != null && runningTask.getStatus() != Status.FINISHED;
	}

	public void clearFinishedTasks() {
		// Collected first and removed in one removeAll so the copy-on-write list is copied once
		// rather than per task.
		ArrayList<ActivityTask> list = new ArrayList<ActivityTask>();
		for (ActivityTask task : runningTasks) {
			if (task.getStatus() == Status.FINISHED) {
				list.add(task);
			}
		}
		LOG.trace("clearFinishedTasks", "Remove " + list.size() + " finished asyncTask");
		runningTasks.removeAll(list);
	}

	/**
	 * Logs the state of the asyncTask queue. Moreover it
	 * returns an hashtable containing a counter summary for each status of the
	 * asyncTasks.
	 * 
	 * @return hashtable
	 */
	public Hashtable<AsyncTask.Status, Integer> dumpTasks() {

		LOG.trace("dumpAsyncTaskList", "DumpAsyncTaskManager (" + runningTasks.size() + " AsyncTask)");

		// Position of the task in the list, used only in the trace lines.
		int count = 0;

		// Only statuses present get a key; e.g. two RUNNING tasks and one FINISHED give
		// {RUNNING=2, FINISHED=1} with no PENDING entry.
		Hashtable<AsyncTask.Status, Integer> summary = new Hashtable<AsyncTask.Status, Integer>();

		for (ActivityTask task : runningTasks) {

			if (summary.containsKey(task.getStatus())) {
				int t = summary.get(task.getStatus()).intValue() + 1;
				summary.put(task.getStatus(), new Integer(t));
			} else {
				summary.put(task.getStatus(), new Integer(1));
			}

			if (task.getStatus() == Status.FINISHED) {
				LOG.trace("dumpAsyncTaskList", "AsyncTask:" + count + " Status:FINISHED Class:"
						+ String.valueOf(task.getClass()));
			} else if (task.getStatus() == Status.PENDING) {
				LOG.trace("dumpAsyncTaskList", "AsyncTask:" + count + " Status:PENDING Class:"
						+ String.valueOf(task.getClass()));
			} else if (task.getStatus() == Status.RUNNING) {
				LOG.trace("dumpAsyncTaskList", "AsyncTask:" + count + " Status:RUNNING Class:"
						+ String.valueOf(task.getClass()));
			}

			/** increase counter */
			count++;
		}

		return summary;
	}
}
