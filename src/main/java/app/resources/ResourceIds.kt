package app.resources

import app.R

/** The about page's image and strings under the names it reads them by. */
object ImageIds {
    val aboutImage = R.drawable.about_image
}

object StringIds {
    val companyName = R.string.company_name
    val companyTagline = R.string.company_tagline
}
