/*
 * Chooses one promotional task card to show. Each card's navigation target is mapped to a
 * capability, and a card is offered only when the feature flags enable that capability. A seed
 * picks one card from the enabled ones.
 */
package app.ui.components

import app.config.AppConfig
import app.model.CapabilityKind
import app.model.FeatureFlags

object TaskCenter {
    /**
     * Every target used by a card must have an entry here, because pickTask looks it up with
     * getValue, which throws on a missing key.
     */
    private val registrations = mapOf(
        NavTarget.Invite to CapabilityKind.Invite,
        NavTarget.SignIn to CapabilityKind.SignIn,
        NavTarget.Tasks to CapabilityKind.Task,
    )

    private val tasks: List<HouseAdItem> = listOf(
        HouseAdItem(
            AppIcons.instance.gift, true,
            "邀请好友得${AppConfig.instance.brandName}",
            "好友微信登录并完成任务，双方都有奖励",
            NavTarget.Invite,
        ),
        HouseAdItem(
            AppIcons.instance.calendar, true,
            "每日签到领${AppConfig.instance.brandName}",
            "连签天数越多奖励越多，今天别断",
            NavTarget.SignIn,
        ),
        HouseAdItem(
            AppIcons.instance.checklist, false,
            "做任务赚${AppConfig.instance.brandName}",
            "报名任务，完成验收后奖励入账",
            NavTarget.Tasks,
        ),
    )

    fun pickTask(flags: FeatureFlags, seed: Int): HouseAdItem? {
        // Example: with seed 7 and two enabled cards, 7 mod 2 is 1, so the second enabled card is
        // returned; with no enabled cards the result is null.
        val enabled = tasks.filter { flags.isEnabled(registrations.getValue(it.target)) }
        // Floor modulo keeps the index in range for negative seeds.
        return enabled.takeIf { it.isNotEmpty() }?.let { it[seed.mod(it.size)] }
    }
}

/** Where a house-ad task leads. */
enum class NavTarget { Invite, SignIn, Tasks }
