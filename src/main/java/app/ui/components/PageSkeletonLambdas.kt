/*
 * Supplies fixed placeholder layouts as composable lambdas built only from skeletonLineAlias and
 * skeletonBlockAlias calls, with no shared state or parameters. A caller invokes one inside its
 * own composable scope. Lambdas that emit several top-level calls rather than one Row leave their
 * stacking and spacing to the caller's layout.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.Dimens

/** Composable lambdas for the page skeleton layouts. */
object PageSkeletonLambdas {
    // Row { circle block 48dp; Column(weight 1) { SkeletonLine 0.6; SkeletonLine 0.4 } }
    val rowSkeletonLambda: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row's spacing12 gap separates this fixed 48dp circular block from the text
            // column.
            skeletonBlockAlias(modifier = Modifier.size(48.dp), circle = true)
            // weight(1f) gives the column all Row width left after the 48dp block and the gap, so
            // its line fractions are relative to that remainder.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                horizontalAlignment = Alignment.Start,
            ) {
                // The 0.6 then 0.4 fractions make the second line visibly shorter than the first.
                skeletonLineAlias(widthFraction = 0.6f)
                skeletonLineAlias(widthFraction = 0.4f)
            }
        }
    }

    // SkeletonLine × 3
    val spacedBarsLambda: @Composable () -> Unit = {
        skeletonLineAlias()
        skeletonLineAlias(widthFraction = 0.7f)
        skeletonLineAlias(widthFraction = 0.35f)
    }

    // repeat(9) { SkeletonLine(if (it % 4 == 3) 0.65f else 1f) }
    val repeatedSpacersLambda: @Composable () -> Unit = {
        repeat(9) { index ->
            skeletonLineAlias(widthFraction = if (index % 4 == 3) 0.65f else 1f)
        }
    }

    /**
     * Matches spacedBarsLambda except that the last line is 0.4 wide instead of 0.35.
     */
    val spacedSpacersLambda: @Composable () -> Unit = {
        skeletonLineAlias()
        skeletonLineAlias(widthFraction = 0.7f)
        skeletonLineAlias(widthFraction = 0.4f)
    }

    /**
     * fillMaxWidth with aspectRatio(1f) yields a square, for example 300dp tall for 300dp of
     * width. The three lines follow as siblings.
     */
    val aspectBoxLambda: @Composable () -> Unit = {
        skeletonBlockAlias(modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        skeletonLineAlias()
        skeletonLineAlias(widthFraction = 0.7f)
        skeletonLineAlias(widthFraction = 0.4f)
    }

    // Row { repeat(2) { Column { SkeletonLine; SkeletonBlock; SkeletonLine } } }, then a SkeletonLine
    val listRowsLambda: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing24),
            verticalAlignment = Alignment.Top,
        ) {
            // Each column has weight 1, so the two split the Row width equally after the 24dp gap.
            repeat(2) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    skeletonLineAlias(widthFraction = 0.4f)
                    // The block is 80% of its column's width and a fixed 32dp tall.
                    skeletonBlockAlias(modifier = Modifier.fillMaxWidth(0.8f).height(32.dp))
                    skeletonLineAlias(widthFraction = 0.6f)
                }
            }
        }
        skeletonLineAlias(widthFraction = 0.75f)
    }
}
