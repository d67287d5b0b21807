/*
 * Reports whether the device's default network has internet capability as a StateFlow of Boolean?,
 * where null means not yet known. The first value is read synchronously from the active network,
 * and the default-network callback registered in init then keeps it current. If there is no
 * ConnectivityManager or registration fails, the state is fixed at true.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkStatusMonitor(
    context: Context,
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var currentNetwork: Network? = null

    /**
     * checkInitialConnection reads connectivityManager, so this line must stay below that
     * property's declaration.
     */
    private val connectionState = MutableStateFlow(checkInitialConnection())
    private val connectionStateFlow = connectionState.asStateFlow()
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                currentNetwork = network
                // A new default network's internet capability is unknown until
                // onCapabilitiesChanged reports it.
                connectionState.value = null
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Only the network last passed to onAvailable may change the state, so late
                // reports about an old network are dropped.
                if (network != currentNetwork) return
                connectionState.value =
                    capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    )
            }

            override fun onLost(network: Network) {
                if (network != currentNetwork) return
                currentNetwork = null
                connectionState.value = false
            }
        }

    // null while the connection state is not yet known
    val isConnected: StateFlow<Boolean?>
        get() = connectionStateFlow

    fun checkInitialConnection(): Boolean? {
        // No manager gives true, no active network gives false, and unavailable capabilities give
        // null.
        val connectivityManager = connectivityManager ?: return true
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    init {
        val didRegisterCallback =
            connectivityManager?.let {
                // A registration that throws counts as failed and falls through to the fallback
                // below.
                runCatching {
                    it.registerDefaultNetworkCallback(networkCallback)
                }.isSuccess
            } == true
        // Without a registered callback the state can't be tracked, so assume connected
        if (!didRegisterCallback) {
            connectionState.value = true
        }
    }
}
