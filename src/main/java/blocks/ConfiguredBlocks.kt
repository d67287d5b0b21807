package blocks

import androidx.compose.runtime.Composable
import app.model.JsonWrapper
import app.ui.builder.PageBlocks
import model.ConfigBlock

/** Renders the config blocks of [page] through [PageBlocks]; each slot gets its block's settings. */
@Composable
fun ConfiguredBlocks(page: String, slots: Map<String, @Composable (ConfigBlock) -> Unit>) =
    PageBlocks(page, slots.mapValues { (_, slot) -> @Composable { settings: Any? -> slot(ConfigBlock(settings as JsonWrapper)) } })
