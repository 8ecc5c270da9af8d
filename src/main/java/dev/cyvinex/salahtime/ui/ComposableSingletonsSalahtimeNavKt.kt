package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Generic arguments are erased at runtime. An `as` to a function type still checks the lambda's
 * arity, which reports 2 here, so the Function3 fields go through uncheckedCast.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SalahtimeNavKt` {
  /**
   * Each field keeps one shared instance that callers reuse; the integer is its stable key, and
   * false leaves it untracked.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1300193082,
    false, `ComposableSingletons$SalahtimeNavKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * These take RowScope first, so they run as Row content.
   */
  internal var lambda_2: Function3<RowScope, Composer, Int, Unit> = uncheckedCast(composableLambdaInstance(795295252,
    false, `ComposableSingletons$SalahtimeNavKt$2`.INSTANCE))

  internal var lambda_3: Function3<RowScope, Composer, Int, Unit> = uncheckedCast(composableLambdaInstance(1156169725,
    false, `ComposableSingletons$SalahtimeNavKt$3`.INSTANCE))

  internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1865139381,
    false, `ComposableSingletons$SalahtimeNavKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

  internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-1743270898,
    false, `ComposableSingletons$SalahtimeNavKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
}
