/*
 * Exposes a LoginViewModel's consumeMessage as a bound function reference.
 */
package app.nav

import app.account.bind.LoginViewModel

fun ConsumeMessageAction(receiver: LoginViewModel) = receiver::consumeMessage
