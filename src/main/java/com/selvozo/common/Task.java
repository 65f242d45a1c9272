/*
 * Minimal callback for a unit of work, run through its single method.
 */
package com.selvozo.common;

/**
 * An interface for any kind of job to be executed.
 *
 */
public interface Task {
  public void run();
}
