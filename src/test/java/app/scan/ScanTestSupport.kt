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

/** 小明 creates 「小明一家」, 小红 joins it (the family forms) and earns 100 coins, 10 of which go to the fund; ends signed in as 小红. Returns the family number. */
internal fun StubBackendRule.formFamily(): String = runBlocking {
    signIn("13800000001")
    val familyNo = (sdk.eventService.createFamily("小明一家") as app.bootstrap.Result.Success).value.family!!.familyNo
    signIn("13800000002")
    check(sdk.eventService.joinFamily(familyNo) is app.bootstrap.Result.Success)
    server.store.move(sdk.session.currentUserId()!!, 100, "TASK_REWARD")
    familyNo
}
