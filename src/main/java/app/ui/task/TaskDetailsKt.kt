/*
 * Draws the requirements card on a task detail screen and picks its rows by the task's type
 * string. Each known type reads its own keys from typeConfig and passes the values to Target or
 * Instruction, which draw nothing for blank text. Unknown types fall back to the task description.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import app.locals.AppLocals
import app.model.TaskItem
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText
import app.ui.components.Tone
import app.ui.components.stateChip

@Composable
fun TaskTypeDetails(task: TaskItem) {
    // A missing key gives null. Target then gets an empty string, and Instruction skips the row.
    val config = task.typeConfig
    taskInfoSection(
        title = AppLocals.brandStyle.current.getPageModel("task_detail").string("requirements_title"),
        testTag = "task-type-details.task-type-details.card",
    ) {
        // Matching on taskType is exact and case-sensitive. For example, "survey" falls through to
        // the else branch and shows only the description.
        when (task.taskType) {
            "APP_ACQUISITION" -> {
                Target(config["app_name"]?.toString().orEmpty())
                Instruction("先确认新客条件", config["new_user_rule"]?.toString())
                Instruction("完成后可交付", config["completion_rule"]?.toString())
            }
            "SURVEY" -> {
                Target("完成问卷")
                Instruction("适合谁参与", config["eligibility_rule"]?.toString())
                Instruction("有效答卷要求", config["valid_answer_rule"]?.toString())
            }
            "REGISTRATION" -> {
                Target(config["service_name"]?.toString().orEmpty())
                Instruction("怎样才算有效注册", config["registration_rule"]?.toString())
            }
            "TRIAL" -> {
                Target(config["product_name"]?.toString().orEmpty())
                Instruction("体验内容", config["experience_rule"]?.toString())
                Instruction("需要反馈什么", config["feedback_rule"]?.toString())
            }
            "CONTENT" -> {
                // Only the exact value VIDEO picks the video label. Any other value, or a missing
                // key, shows the image-and-text label.
                stateChip(
                    text = if (config["content_format"]?.toString() == "VIDEO") "视频创作" else "图文创作",
                    tone = Tone.Brand,
                    testTag = "task-type-details.task-type-details.tag-2",
                )
                Instruction("创作要求", config["creation_rule"]?.toString())
                Instruction("发布话题", config["topic"]?.toString())
                Instruction("作品保留", config["retention_rule"]?.toString())
            }
            "READING" -> {
                Target("阅读指定内容")
                Instruction("阅读要求", config["reading_rule"]?.toString())
                Instruction("完成依据", config["verification_rule"]?.toString())
            }
            "INTERACTION" -> {
                // A leading 去 is removed, so 去点赞 shows 点赞. Text without that prefix is kept as it
                // is.
                stateChip(
                    text = task.resolveAction().removePrefix("去"),
                    tone = Tone.Brand,
                    testTag = "task-type-details.task-type-details.tag",
                )
                Target(config["target_name"]?.toString().orEmpty())
                // The comment-requirement row appears only when the configured action is exactly
                // COMMENT.
                if (config["action"]?.toString() == "COMMENT") {
                    Instruction("评论要求", config["comment_requirement"]?.toString())
                }
                // MANUAL acceptance adds the instruction to keep proof. Any other value gets the
                // shorter text.
                ConfiguredText(
                    text = if (task.acceptanceMode == "MANUAL") {
                        "领取后打开目标内容，完成指定互动并保留凭证。"
                    } else {
                        "领取后打开目标内容，完成指定互动。"
                    },
                    style = AppTheme.type.body(),
                    color = AppTheme.colors.primaryText(),
                )
            }
            "SHARE" -> {
                Target("分享指定内容")
                Instruction("分享什么", config["material_requirement"]?.toString())
                Instruction("需要保留多久", config["retention_rule"]?.toString())
            }
            else -> Instruction("任务要求", task.description)
        }
    }
}

@Composable
private fun Target(text: String) {
    // An empty or blank target emits nothing, so a type whose name key is missing shows no target
    // line.
    if (text.isNotBlank()) {
        ConfiguredText(
            text = text,
            style = AppTheme.type.label(),
            color = AppTheme.colors.secondaryText(),
        )
    }
}

@Composable
private fun Instruction(title: String, body: String?) {
    // Returning before the Column is built means a null or blank body also hides its title, so no
    // heading is drawn without text under it.
    if (body.isNullOrBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing4)) {
        ConfiguredText(title, style = AppTheme.type.body(), color = AppTheme.colors.primaryText())
        ConfiguredText(body, style = AppTheme.type.caption(), color = AppTheme.colors.secondaryText())
    }
}
