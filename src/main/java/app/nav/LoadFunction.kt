/*
 * Adapts the differing load methods of three view models to one () -> Unit type. Each public
 * constructor wraps its receiver's load call in a lambda, and invoke runs that lambda.
 */
package app.nav

import app.article.ArticleViewModel
import app.invite.StatusViewModel
import app.main.MainViewModel

/**
 * Wraps a view model's load as a () -> Unit callback object.
 */
internal class LoadFunction private constructor(private val load: () -> Unit) : () -> Unit {
    constructor(viewModel: MainViewModel) : this({ viewModel.loadInitialData() })

    constructor(receiver: ArticleViewModel) : this({ receiver.load() })

    constructor(receiver: StatusViewModel) : this({ receiver.loadInitial() })

    override fun invoke() {
        load()
    }
}
