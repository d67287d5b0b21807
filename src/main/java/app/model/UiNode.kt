package app.model

import org.json.JSONObject

/**
 * Type "ui.Button" gives simpleType "Button"; type "Button" gives empty.
 */
data class UiNode(
    val id: String,
    val type: String,
    val settings: JsonWrapper,
    val styles: JSONObject,
    val children: List<UiNode>,
    val path: String,
) {
    // Part of the type after the last '.', or empty when the type has none
    val simpleType get() = type.substringAfterLast('.', "")

    /** The node's key in its page (BrandStyle.nodes, findNode): the type's last part. */
    val key: String get() = simpleType
}
