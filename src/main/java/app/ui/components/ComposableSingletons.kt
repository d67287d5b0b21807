package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import h.c0_2
import h.f

internal object ComposableSingletons {
    /**
     * The argument is ignored; the same centered loading text fills whatever space is given.
     */
    val lambda1: @Composable c0_2.(f.b_2.c_2) -> Unit =
        { _ ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ConfiguredText("二维码加载中…")
            }
        }
}
