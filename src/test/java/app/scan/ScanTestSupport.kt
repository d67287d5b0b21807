package app.scan

import app.account.sdk
import app.invite.loginAs
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking

/** Signs in as the seed account that owns [phone], leaving any earlier session, with the client config loaded as at launch. */
internal fun StubBackendRule.signIn(phone: String) {
    sdk.session.clear()
    check(runBlocking { sdk.authService.loginAsGuest() } is app.bootstrap.Result.Success)
    loginAs(phone)
    runBlocking {
        sdk.configRepository.refreshResult()
        sdk.authService.me()
    }
}
