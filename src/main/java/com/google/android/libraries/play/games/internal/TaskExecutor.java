/*
 * Contract for running Runnable tasks, with a setter for a TaskListener.
 */
package com.google.android.libraries.play.games.internal;

public interface TaskExecutor {
  void execute(Runnable runnable);

  void setListener(TaskListener taskListener);
}
