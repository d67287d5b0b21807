/*
 * Builds an address form inside a Column with five inputs: recipient, phone, a
 * province/city/district picker, detail address and a default-address checkbox. Each input reads a
 * caller-owned MutableState and writes edits back through a private setter, so whoever holds those
 * states sees every change and recomposes. readOnly disables every input, and onRegionOpen is
 * handed straight to ShopRegionField.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import app.theme.Dimens
import app.ui.components.Checkbox
import app.ui.components.TextArea
import app.ui.components.TextField

/**
 * Every field is a MutableState created by the caller; this class only reads and writes them, so
 * the caller's states decide what the form shows.
 */
class AddressFormContent(private val recipientName: MutableState<String>,
    private val readOnly: Boolean,
    private val phoneDigits: MutableState<String>,
    private val suppressPhoneHint: Boolean,
    private val onRegionOpen: (List<String>) -> Unit,
    private val province: MutableState<String>,
    private val city: MutableState<String>,
    private val district: MutableState<String>,
    private val detailAddress: MutableState<String>,
    private val defaultFlag: MutableState<Boolean>
    ) {

    private fun setRecipientName(recipientName: MutableState<String>, it: String) {
        recipientName.value = it
    }

    // Keeps only digits, at most 11 of them
    private fun setPhoneDigits(phoneDigits: MutableState<String>, raw: String) {
        // Non-digits are dropped before truncating, so "+86 138 0013 8000" becomes "8613800138000"
        // and then "86138001380".
        phoneDigits.value = raw.filter(Char::isDigit).take(11)
    }

    /**
     * selected must hold at least three entries in province, city, district order; entries after
     * the third are ignored.
     */
    private fun setRegion(
        province: MutableState<String>,
        city: MutableState<String>,
        district: MutableState<String>,
        selected: List<String>) {
        // With a shorter list the assignments before the missing index are already done when
        // IndexOutOfBoundsException is thrown, so the region can be left half-updated.
        province.value = selected[0]
        city.value = selected[1]
        district.value = selected[2]
    }

    private fun setDetailAddress(detailAddress: MutableState<String>, it: String) {
        detailAddress.value = it
    }

    private fun setDefaultFlag(defaultFlag: MutableState<Boolean>, it: Boolean) {
        defaultFlag.value = it
    }

    /**
     * An extension on ColumnScope, so it can only be called inside a Column; readOnly disables the
     * inputs but they still show their current values.
     */
    @Composable
    fun ColumnScope.AddressInputs() {
        // 收货人
        TextField(
            value = (recipientName.value),
            onValueChange = { value -> setRecipientName(recipientName, value) },
            "",
            placeholder = "收货人",
            enabled = !readOnly,
            testTag = "shop-screens.shop-address-screen.input",
        )
        Spacer(Modifier.height(Dimens.spacing12))
        // 手机号
        val showPhoneError = phoneDigits.value.isNotBlank() && !suppressPhoneHint
        // showPhoneError is true for any non-blank phone value unless suppressPhoneHint is set, so
        // the caller decides when the length hint is hidden.
        TextField(
            value = (phoneDigits.value),
            onValueChange = { raw -> setPhoneDigits(phoneDigits, raw) },
            "",
            placeholder = "手机号",
            keyboardType = KeyboardType.Phone,
            error = if (showPhoneError) "请填写 11 位手机号" else null,
            enabled = !readOnly,
            testTag = "shop-screens.shop-address-screen.input-2",
        )
        Spacer(Modifier.height(Dimens.spacing12))
        // 省/市/区
        ShopRegionField(
            initial = listOf(province.value, city.value, district.value),
            enabled = !readOnly,
            onOpen = onRegionOpen,
            onSelect = { selected -> setRegion(province, city, district, selected) },
        )
        Spacer(Modifier.height(Dimens.spacing12))
        // 详细地址
        TextArea(
            value = (detailAddress.value),
            onValueChange = { value -> setDetailAddress(detailAddress, value) },
            "",
            placeholder = "街道、门牌号等",
            enabled = !readOnly,
            label = "详细地址",
            testTag = "shop-screens.shop-address-screen.input-3",
        )
        Spacer(Modifier.height(Dimens.spacing8))
        // 默认地址
        Checkbox(
            checked = (defaultFlag.value),
            onCheckedChange = { checked -> setDefaultFlag(defaultFlag, checked) },
            label = "设为默认地址",
            enabled = !readOnly,
        )
        Spacer(Modifier.height(Dimens.spacing12))
    }
}
