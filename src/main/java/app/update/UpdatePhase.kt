package app.update

/** Where the prompted update stands: offered, downloading, waiting for the install permission, installing, failed. */
enum class UpdatePhase { READY, DOWNLOADING, PERMISSION, INSTALLING, FAILED }

/** A download or verification failure whose message is shown to the user as is. */
class UpdateException(message: String) : Exception(message)

/** What the update dialog shows: the manager's prompt state. */
typealias UpdateState = UpdatePrompt
