/*
 * Holds one validation message together with the name of the field it concerns.
 */
package app.feedback

data class FeedbackValidation(val field: String, val message: String)
