/*
 * Error with a numeric code, a message and an optional subCode.
 */
package app.api

class ApiException(
    val code: Int,
    override val message: String,
    val subCode: Int? = null
) : Exception(message)
