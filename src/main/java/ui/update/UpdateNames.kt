package ui.update

import app.model.AppVersion
import app.update.UpdatePrompt

// The names the update dialog reads the offered version and the prompt's notice by.
val AppVersion.name: String get() = versionName
val AppVersion.highlights: List<String> get() = releaseNoteLines
val UpdatePrompt.message: String? get() = notice
