/*
 * Builds a search screen header: a nav bar whose title depends on the placeholder text, above a
 * row with a text input and a submit button. SearchNavBar resolves the placeholder from hint, then
 * passes the keyword and callbacks down to AppSearchForm. AppSearchForm sends both the keyboard's
 * search action and the button click through one submit lambda. The caller owns the keyword state;
 * these composables only read it and report edits through onKeywordChange.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

@Composable
fun AppSearchForm(
    keyword: String,
    placeholder: String,
    onKeywordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // Shared by the IME action and the button so both paths hide the soft keyboard before
    // submitting; when enabled is false, both paths do nothing.
    val submitSearch = {
        if (enabled) {
            // The controller may be null, and then submission still happens without hiding the
            // keyboard.
            keyboardController?.hide()
            onSubmit()
        }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppInput(
            value = keyword,
            onValueChange = onKeywordChange,
            placeholder = placeholder,
            modifier = Modifier.weight(1f),
            imeAction = ImeAction.Search,
            onImeAction = submitSearch,
            leadingIcon = {
                ConfiguredIcon(AppIcons.search, null, Modifier.size(Dimens.spacing22), tint = AppTheme.colors.iconTint())
            }
        )
        AppButton(
            text = "搜索",
            onClick = submitSearch,
            modifier = Modifier.widthIn(min = 72.dp).heightIn(min = Dimens.spacing52Alt),
            size = ButtonSize.Md,
            enabled = enabled
        )
    }
}

@Composable
fun SearchNavBar(
    keyword: String,
    placeholder: String = "",
    onKeywordChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    hint: String? = null,
    onBack: () -> Unit
) {
    // A non-null hint replaces placeholder, so the nav title and the input both use the hint text.
    val placeholder = hint ?: placeholder
    Column(modifier = Modifier.fillMaxWidth()) {
        // The first title is chosen when the resolved placeholder contains either checked
        // substring; any other text, including an empty placeholder, gives the second title.
        AppNavBar(
            title = if (placeholder.contains("好物") || placeholder.contains("商品")) {
                "搜索好物"
            } else {
                "搜索阅读知识"
            },
            onBack = onBack
        )
        AppBarWidth(
            modifier = Modifier
                .padding(
                    start = AppTheme.dimens.spacing16Third,
                    end = AppTheme.dimens.spacing18Alt,
                )
                .padding(top = AppTheme.dimens.spacing22)
        ) {
            AppSearchForm(
                keyword = keyword,
                placeholder = placeholder,
                onKeywordChange = onKeywordChange,
                onSubmit = { onSubmit(keyword) }
            )
        }
    }
}
