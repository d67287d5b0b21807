package app.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import app.locals.LocalBrandStyle as LocalUiConfig
import app.model.ShopAddress
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn

@Composable
fun ShopGallery(images: List<String>) {
    // Only the exact value "cover" selects cropping. Any other or missing gallery_fit value falls
    // back to Fit.
    val shopConfig = LocalUiConfig.current.section("shop_product")
    val ratio = galleryRatio()
    // The page count follows images.size, so an empty list shows no pages. getOrNull hands a null
    // url for any page index past the current list.
    HorizontalPager(
        state = rememberPagerState { images.size },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .testTag("shop-product-gallery"),
    ) { page ->
        ShopProductImage(
            url = images.getOrNull(page),
            modifier = Modifier.fillMaxSize(),
            contentScaleOverride = if (shopConfig.string("gallery_fit") == "cover") ContentScale.Crop else ContentScale.Fit,
            useStoreUrl = true,
        )
    }
}

@Composable
fun ShopAddressScreen(
    address: ShopAddress?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, phone: String, detail: String, province: String, city: String, district: String, isDefault: Boolean) -> Unit,
    onDelete: (() -> Unit)? = null,
    onFieldAction: ((String) -> Unit)? = null,
) {
    // These fields take their starting values from address on first composition only and survive
    // configuration changes. A later, different address passed in does not reset them.
    var name by rememberSaveable { mutableStateOf(address?.name ?: "") }
    var phone by rememberSaveable { mutableStateOf(address?.phone ?: "") }
    var detail by rememberSaveable { mutableStateOf(address?.detail ?: "") }
    var province by rememberSaveable { mutableStateOf(address?.province ?: "") }
    var city by rememberSaveable { mutableStateOf(address?.city ?: "") }
    var district by rememberSaveable { mutableStateOf(address?.district ?: "") }
    var isDefault by rememberSaveable { mutableStateOf(address?.isDefault ?: false) }
    // Phone must be 11 digits and start with 1
    val phoneValid = phone.trim().length == 11 && phone.trim().startsWith("1")
    // The phone check uses the trimmed text, but onSave receives all fields exactly as typed,
    // surrounding spaces included. For example, " 12345678901 " passes.
    val canSave = name.isNotBlank() &&
        phoneValid &&
        detail.isNotBlank() &&
        province.isNotBlank() &&
        city.isNotBlank() &&
        district.isNotBlank()

    // Back is swallowed while saving, so the screen cannot be dismissed mid-save. The nav bar's
    // back button follows the same rule.
    BackHandler { if (!saving) onDismiss() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
    ) {
        // A null address means a new entry and gets the add title. Otherwise the edit title is
        // shown.
        AppNavBar(
            title = if (address == null) "新增地址" else "编辑地址",
            onBack = { if (!saving) onDismiss() },
            testTag = "shop-screens.shop-address-screen.header",
        ) {
            // The delete action appears only when a handler is supplied, and it is ignored while
            // saving.
            if (onDelete != null) {
                AppIconButton(
                    AppIcons.Delete,
                    "删除地址",
                    { if (!saving) onDelete() },
                )
            }
        }
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.dimens.screenPaddingStart,
                end = AppTheme.dimens.screenPaddingEnd,
            ),
        ) {
            AppCard(testTag = "shop-screens.shop-address-screen.card") {
                ShopAddressFields(
                    name = name,
                    onNameChange = { name = it },
                    saving = saving,
                    phone = phone,
                    onPhoneChange = { phone = it },
                    phoneValid = phoneValid,
                    onFieldAction = onFieldAction,
                    detail = detail,
                    onDetailChange = { detail = it },
                    province = province,
                    onProvinceChange = { province = it },
                    city = city,
                    onCityChange = { city = it },
                    district = district,
                    onDistrictChange = { district = it },
                    isDefault = isDefault,
                    onDefaultChange = { isDefault = it },
                )
            }
            Spacer(Modifier.height(AppDimens.sectionSpacing))
            // The button is disabled while saving, so repeated taps cannot fire onSave again
            // before saving turns false.
            AppButton(
                text = if (saving) "保存中…" else "保存地址",
                onClick = { onSave(name, phone, detail, province, city, district, isDefault) },
                enabled = canSave && !saving,
                loading = saving,
            )
            Spacer(Modifier.height(AppDimens.sectionSpacing))
        }
    }
}
