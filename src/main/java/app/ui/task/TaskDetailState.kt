/*
 * Immutable snapshot of a task detail screen; by default it is loading, with no task, error or
 * message.
 */
package app.ui.task

import app.model.TaskItem

data class TaskDetailState(
  val loading: Boolean = true,
  val task: TaskItem? = null,
  val error: String? = null,
  val submitting: Boolean = false,
  val enrolledSheet: Boolean = false,
  val bindWall: Boolean = false,
  val message: String? = null,
  val refreshToken: Int = 0,
)
