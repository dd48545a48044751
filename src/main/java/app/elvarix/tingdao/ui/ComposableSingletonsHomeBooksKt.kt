/*
 * Keeps fourteen composable lambdas in one object, each stored as an @JvmField field so callers
 * read a static field directly instead of going through a getter. Some fields hand on lambdas held
 * in the numbered sibling objects Kt5 to Kt9, and reading those fields initializes the sibling
 * objects. The others take top-level values declared elsewhere in the package.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas of the home books screen.
internal object ComposableSingletonsHomeBooksKt {
    @JvmField
    val `lambda-1`: @Composable () -> Unit = homeBooksCover

    @JvmField
    val `lambda-2`: @Composable () -> Unit = ComposableSingletonsHomeBooksKt7.playIcon

    @JvmField
    val `lambda-3`: @Composable RowScope.() -> Unit = ComposableSingletonsHomeBooksKt8.searchAction

    @JvmField
    val `lambda-4`: @Composable RowScope.() -> Unit = ComposableSingletonsHomeBooksKt9.chevron

    @JvmField
    val `lambda-5`: @Composable () -> Unit = homeBooksPlayIcon

    @JvmField
    val `lambda-6`: @Composable RowScope.() -> Unit = homeBooksSecondChevron

    @JvmField
    val `lambda-7`: @Composable () -> Unit = homeBooksSecondPlayIcon

    @JvmField
    val `lambda-8`: @Composable RowScope.() -> Unit = homeBooksThirdChevron

    @JvmField
    val `lambda-9`: @Composable RowScope.() -> Unit = homeBooksSearchAction

    @JvmField
    val `lambda-10`: @Composable RowScope.() -> Unit = homeBooksChevron

    @JvmField
    val `lambda-11`: @Composable () -> Unit = homeBooksShareIcon

    @JvmField
    val `lambda-12`: @Composable () -> Unit = homeBooksCopyShareText

    @JvmField
    val `lambda-13`: @Composable () -> Unit = ComposableSingletonsHomeBooksKt5.shareLabel

    @JvmField
    val `lambda-14`: @Composable () -> Unit = ComposableSingletonsHomeBooksKt6.shareIcon
}
