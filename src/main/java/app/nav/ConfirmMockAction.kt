/*
 * Exposes a LoginViewModel's confirmMock as a bound function reference.
 */
package app.nav

import app.account.bind.LoginViewModel

fun ConfirmMockAction(receiver: LoginViewModel) = receiver::confirmMock
