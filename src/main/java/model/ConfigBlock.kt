package model

import app.model.JsonWrapper

/** One config block of a page as a page slot receives it: the block node's settings. */
class ConfigBlock(val settings: JsonWrapper) {
    fun flag(name: String): Boolean = settings.readBoolean(name)
}
