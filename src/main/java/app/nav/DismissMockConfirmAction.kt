/*
 * Exposes a LoginViewModel's dismissMockConfirm as a bound function reference.
 */
package app.nav

import app.account.bind.LoginViewModel

fun DismissMockConfirmAction(receiver: LoginViewModel) = receiver::dismissMockConfirm
