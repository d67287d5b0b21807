/*
 * Passes one fund row to FamilyTopicChannels, with the last post shown and single-line layout.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.FamilyFundRow

class JoinedFamilyList(
    private val fund: FamilyFundRow,
) {
    @Composable
    fun ColumnScope.renderJoinedFamilies() {
        FamilyTopicChannels(fund, showLastPost = true, singleLine = true)
    }
}
