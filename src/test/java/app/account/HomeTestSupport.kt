package app.account

import android.os.Looper
import app.account.bind.LoginViewModel
import app.bootstrap.Result
import app.bootstrap.SdkHost
import com.ad.app.AdApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's container, as AdApp built it for this test. */
internal val sdk: SdkHost get() = (RuntimeEnvironment.getApplication() as AdApp).container

/**
 * Runs the main looper until [done] holds; the backend answers on OkHttp's threads. A [stepMs]
 * above 0 also moves the looper's clock on by that much each round, for timers on the main thread.
 */
internal fun awaitUntil(timeoutMs: Long = 10_000, stepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)) else shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}

/** A guest session, as the launch flow opens it (profile and entitlements fetched), with the client config handed to the WeChat client. */
internal fun startAsGuest() = runBlocking {
    check(sdk.authService.loginAsGuest() is Result.Success)
    check(sdk.authService.fetchMe() is Result.Success)
    val config = sdk.configRepository.refreshResult()
    if (config is Result.Success) sdk.wechatAuth.configure(config.value.wechat)
}

/** A guest who then logged in with WeChat: the account the member-only jobs need. */
internal fun startAsMember() {
    startAsGuest()
    // Held in a store that is cleared afterwards, as the screen's would be: a login view model
    // left alive would answer the next WeChat authorization as well.
    val store = androidx.lifecycle.ViewModelStore()
    val vm = androidx.lifecycle.ViewModelProvider.create(store, androidx.lifecycle.viewmodel.viewModelFactory { addInitializer(LoginViewModel::class) { LoginViewModel(sdk) } })[LoginViewModel::class]
    awaitUntil { !vm.currentState.initialLoading }
    vm.onLoginClicked()
    awaitUntil { vm.currentState.success }
    store.clear()
}

internal fun <T> Result<T>.value(): T = (this as Result.Success).value

/**
 * Starts MainActivity as the program does and destroys it afterwards: a compose root left alive
 * (its animations still running) would keep the next test's compose from ever getting idle.
 */
internal fun withMainActivity(block: () -> Unit) {
    val activity = org.robolectric.Robolectric.buildActivity(com.ad.app.MainActivity::class.java).setup()
    try {
        block()
    } finally {
        activity.pause().stop().destroy()
    }
}
