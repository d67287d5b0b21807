/*
 * Holds one banner's detail, loading flag and error text as Compose state. init starts the fetch,
 * and load can be called again to retry. Each run clears the error, fetches through the host's
 * offer service, and stores either the banner or a mapped message before clearing loading.
 */
package app.ui.banner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.DiscoveryBanner
import kotlinx.coroutines.launch

/** 轮播详情页 ViewModel：通过 [SdkHost] 按资源 ID 加载详情。 */
class BannerDetailViewModel(
    private val container: SdkHost,
    private val bannerId: String,
) : ViewModel() {

    /**
     * A failure sets only errorMessage, so a failed retry keeps any earlier detail in place.
     */
    var detail: DiscoveryBanner? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    init {
        load()
    }

    fun load() {
        loading = true
        errorMessage = null
        viewModelScope.launch {
            when (val result = container.offerService.fetchBanner(bannerId)) {
                is Result.Success -> detail = result.value
                is Result.Failure -> errorMessage = ErrorMapper.message(result.error)
            }
            loading = false
        }
    }
}
