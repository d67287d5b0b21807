package app.nav

import app.ui.discover.FeedViewModel
import profile.ProfileViewModel

/**
 * Callback object that sends each invocation to silentRefresh on the held view model; two wrappers
 * around one view model are never equal.
 */
class SilentRefreshRef private constructor(private val refresh: () -> Unit) : () -> Unit {
    constructor(viewModel: ProfileViewModel) : this({ viewModel.silentRefresh() })

    internal constructor(receiver: FeedViewModel) : this({ receiver.silentRefresh() })

    override fun invoke() = refresh()
}
