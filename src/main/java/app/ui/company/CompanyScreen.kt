/*
 * Shows a company "about" page. The stateful CompanyScreen fetches a JSON object from "/app/about"
 * through the container's API client and passes the result, flags and callbacks to the stateless
 * CompanyContent. A refresh key drives every reload: retry and pull-to-refresh both increment it,
 * which restarts the fetch effect. Loaded data is kept across reloads, so a failed refresh shows a
 * banner over the earlier content instead of replacing it with an error page. The card text comes
 * from the "body" field, and the contact button appears only when a contact callback is given.
 */
package app.ui.company

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.api.ApiCalls
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.JsonHelper
import app.resources.ImageIds
import app.resources.StringIds
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppNavBar
import app.ui.components.ButtonStyle
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RenderBlockButton
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonVariant
import app.ui.components.Text
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.offlineBanner
import org.json.JSONObject

@Composable
fun CompanyScreen(
    container: SdkHost,
    onBack: () -> Unit,
    onContact: (() -> Unit)? = null,
) {
    // Changing this key is the only way to start a fetch. The effect keyed on it runs once with 0
    // on first composition, then again after each increment.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Only a successful fetch assigns this, so an earlier result stays on screen when a later
    // fetch fails.
    var companyData by remember { mutableStateOf<JSONObject?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the skeleton before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // If the key changes while a request is still running, Compose cancels this coroutine and
    // starts a new one, so only the latest request writes its outcome into state.
    LaunchedEffect(refreshKey) {
        // The skeleton is only shown while nothing has been loaded yet
        isLoading = companyData == null
        // Clearing the previous error removes the error page or banner while the new request runs.
        errorMessage = null
        // On failure, ErrorMapper turns the error into the message shown to the user, and
        // companyData keeps its previous value.
        when (val result = ApiCalls.callSafely { container.apiClient.getJson("/app/about") }) {
            is Result.Success -> companyData = result.value
            is Result.Failure -> errorMessage = ErrorMapper.map(result.error)
        }
        // Both flags are cleared after either outcome, so the refresh indicator also stops after a
        // failure.
        isLoading = false
        isRefreshing = false
    }

    CompanyContent(
        companyData = companyData,
        isLoading = isLoading,
        errorMessage = errorMessage,
        onRetry = { refreshKey++ },
        onBack = onBack,
        isRefreshing = isRefreshing,
        onRefresh = { isRefreshing = true; refreshKey++ },
        onContact = onContact,
    )
}

/**
 * Renders only from its parameters and holds no state. Its defaults let it draw with just onBack
 * supplied.
 */
@Composable
private fun CompanyContent(
    companyData: JSONObject? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: () -> Unit = {},
    onBack: () -> Unit,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = onRetry,
    onContact: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "关于我们",
            onBack = onBack,
            testId = "company-screen.company-content.header",
        )

        RefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            ScrollColumn(
                modifier = Modifier.padding(
                    start = AppTheme.dimens.screenPaddingStart,
                    end = AppTheme.dimens.screenPaddingEnd,
                ),
            ) {
                // Branch order matters. For example, with isLoading false, an error message and
                // non-null data, the second branch is skipped and the else branch shows the banner
                // above the old content.
                when {
                    isLoading -> PageSkeleton(variant = SkeletonVariant.Article)
                    errorMessage != null && companyData == null -> errorState(errorMessage, onRetry)
                    else -> {
                        if (errorMessage != null) {
                            // The banner's retry goes through onRefresh, which shows the refresh
                            // indicator. The full error page uses onRetry instead.
                            offlineBanner(onRetry = onRefresh, message = errorMessage)
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = Dimens.spacing24),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                        ) {
                            Image(
                                painter = painterResource(id = ImageIds.aboutImage),
                                contentDescription = null,
                                modifier = Modifier.size(88.dp),
                            )
                            Text(
                                text = stringResource(StringIds.companyName),
                                style = AppTheme.type.titleStyle,
                                color = AppTheme.colors.titleColor,
                            )
                            Text(
                                text = stringResource(StringIds.companyTagline),
                                style = AppTheme.type.subtitleStyle,
                                color = AppTheme.colors.subtitleColor,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // A null result becomes "", so it takes the empty-state branch below.
                        val body = JsonHelper.optStringValue(companyData, "body") ?: ""
                        // isNotBlank treats a body made only of whitespace as empty.
                        if (body.isNotBlank()) {
                            AppCard(testId = "company-screen.company-content.card") {
                                Text(
                                    body,
                                    style = AppTheme.type.bodyStyle,
                                    color = AppTheme.colors.bodyColor,
                                )
                            }
                        } else {
                            emptyState(
                                title = "暂无公司介绍",
                                body = "正式内容发布后会在这里展示",
                            )
                        }
                        if (onContact != null) {
                            Spacer(modifier = Modifier.height(AppTheme.dimens.spacing52Alt))
                            RenderBlockButton(
                                label = "联系与反馈",
                                onClick = onContact,
                                style = ButtonStyle.Quiet,
                            )
                        }
                    }
                }
            }
        }
    }
}
