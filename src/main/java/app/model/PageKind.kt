package app.model

/** A page of the brand style, named by its key in "pages". */
interface PageRef {
    val key: String
}

/** The list pages whose page style (columns, page size, default sort) screens read. */
enum class PageKind(override val key: String) : PageRef {
    Reading("reading"),
    Task("task"),
    Shop("shop"),
}
