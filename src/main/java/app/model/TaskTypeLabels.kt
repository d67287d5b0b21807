/*
 * Maps a task type, and for INTERACTION also its subtype, to a Chinese button label, with
 * fallbacks for unknown values.
 */
package app.model

/** 按任务类型/子类型生成给用户看的中文 label；未知类型给通用文案。 */
fun taskTypeDisplayLabel(type: String, subtype: String?): String = taskLabel(type, subtype)

/**
 * The subtype is checked only under INTERACTION. An unknown or null subtype there gives "完成互动",
 * and any unmatched type gives "去完成任务".
 */
fun taskLabel(type: String, subtype: String?): String = when (type) {
    "APP_ACQUISITION" -> "去下载 App"
    "REGISTRATION" -> "去注册"
    "TRIAL" -> "开始体验"
    "SURVEY" -> "去填写问卷"
    "CONTENT" -> "去创作发布"
    "INTERACTION" -> when (subtype) {
        "FOLLOW" -> "去关注"
        "LIKE" -> "去点赞"
        "FAVORITE" -> "去收藏"
        "COMMENT" -> "去评论"
        else -> "完成互动"
    }
    "READING" -> "去阅读"
    "SHARE" -> "去分享"
    else -> "去完成任务"
}
