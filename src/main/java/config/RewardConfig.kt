/*
 * Gives the reward unit's name, re-read from AppConfig.coinName on each access.
 */
package config

import app.config.AppConfig

object RewardConfig {
    val unitName: String get() = AppConfig.coinName
}
