package app.bootstrap

object PageMerger {
    /**
     * Appends a loaded page to the items already shown. An item whose key is already there
     * replaces the old one in its old place, so a row that moved between pages shows once.
     */
    fun <T, K> mergeById(old: List<T>, new: List<T>, key: (T) -> K): List<T> {
        val merged = LinkedHashMap<K, T>()
        (old + new).forEach { merged[key(it)] = it }
        return merged.values.toList()
    }
}

fun <T, K> mergeById(old: List<T>, new: List<T>, key: (T) -> K): List<T> = PageMerger.mergeById(old, new, key)

fun <T, K> mergeDistinct(old: List<T>, new: List<T>, key: (T) -> K): List<T> = PageMerger.mergeById(old, new, key)
