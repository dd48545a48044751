package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when this object is first used, so every caller shares the same
 * instance instead of getting a fresh lambda on each composition. The field numbers do not match
 * the class suffixes (lambda10 builds the class ending in 2), so match entries by the right-hand
 * side, not by the number.
 */
internal object ComposableSingletonsLessonStudyKt {
  @JvmField
  internal val lambda1: @Composable () -> Unit = ComposableSingletonsLessonStudyKt1()

  @JvmField
  internal val lambda2: @Composable () -> Unit = ComposableSingletonsLessonStudyKt12()

  /**
   * RowScope receivers can only be passed where a Row-scoped content slot is expected. Changing
   * the receiver type breaks those call sites.
   */
  @JvmField
  internal val lambda3: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt22()

  @JvmField
  internal val lambda4: @Composable () -> Unit = ComposableSingletonsLessonStudyKt23()

  @JvmField
  internal val lambda5: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt24()

  @JvmField
  internal val lambda6: @Composable () -> Unit = ComposableSingletonsLessonStudyKt25()

  @JvmField
  internal val lambda7: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt26()

  @JvmField
  internal val lambda8: @Composable () -> Unit = ComposableSingletonsLessonStudyKt27()

  @JvmField
  internal val lambda9: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt28()

  @JvmField
  internal val lambda10: @Composable () -> Unit = ComposableSingletonsLessonStudyKt2()

  @JvmField
  internal val lambda11: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt3()

  @JvmField
  internal val lambda12: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt4()

  @JvmField
  internal val lambda13: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt5()

  @JvmField
  internal val lambda14: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt6()

  @JvmField
  internal val lambda15: @Composable () -> Unit = ComposableSingletonsLessonStudyKt7()

  @JvmField
  internal val lambda16: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt8()

  @JvmField
  internal val lambda17: @Composable () -> Unit = ComposableSingletonsLessonStudyKt9()

  @JvmField
  internal val lambda18: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt10()

  @JvmField
  internal val lambda19: @Composable () -> Unit = ComposableSingletonsLessonStudyKt11()

  @JvmField
  internal val lambda20: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt13()

  @JvmField
  internal val lambda21: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt14()

  @JvmField
  internal val lambda22: @Composable () -> Unit = ComposableSingletonsLessonStudyKt15()

  @JvmField
  internal val lambda23: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt16()

  @JvmField
  internal val lambda24: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt17()

  @JvmField
  internal val lambda25: @Composable () -> Unit = ComposableSingletonsLessonStudyKt18()

  @JvmField
  internal val lambda26: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt19()

  @JvmField
  internal val lambda27: @Composable RowScope.() -> Unit = ComposableSingletonsLessonStudyKt20()

  @JvmField
  internal val lambda28: @Composable () -> Unit = ComposableSingletonsLessonStudyKt21()
}
