/*
 * Exposes a LoginViewModel's requestLogin as a bound function reference.
 */
package app.nav

import app.account.bind.LoginViewModel

fun RequestLoginAction(receiver: LoginViewModel) = receiver::requestLogin
