/*
 * Gives one no-argument function type for refreshing a FamilyViewModel or a FeedViewModel; each
 * public constructor stores its own refresh lambda.
 */
package app.nav

import app.ui.family.FamilyViewModel

class RefreshRef private constructor(private val refresh: () -> Unit) : () -> Unit {
    constructor(viewModel: FamilyViewModel) : this({ viewModel.refresh() })

    internal constructor(receiver: app.ui.discover.FeedViewModel) : this({ receiver.refresh() })

    override fun invoke() = refresh()
}
