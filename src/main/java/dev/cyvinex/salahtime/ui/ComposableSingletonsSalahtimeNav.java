package dev.cyvinex.salahtime.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

// The bodies behind ComposableSingletons$SalahtimeNavKt.lambda_1..lambda_5: each calls one
// composable of SalahtimeNav.kt by its compiled signature.

final class ComposableSingletons$SalahtimeNavKt$1 implements Function2<Composer, Integer, Unit> {
    static final ComposableSingletons$SalahtimeNavKt$1 INSTANCE = new ComposableSingletons$SalahtimeNavKt$1();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        SalahtimeNavKt.NavTitle(composer, 0);
        return Unit.INSTANCE;
    }
}

final class ComposableSingletons$SalahtimeNavKt$2 implements Function3<RowScope, Composer, Integer, Unit> {
    static final ComposableSingletons$SalahtimeNavKt$2 INSTANCE = new ComposableSingletons$SalahtimeNavKt$2();

    @Override
    public Unit invoke(RowScope scope, Composer composer, Integer changed) {
        SalahtimeNavKt.LeaveConfirmLabel(scope, composer, 0);
        return Unit.INSTANCE;
    }
}

final class ComposableSingletons$SalahtimeNavKt$3 implements Function3<RowScope, Composer, Integer, Unit> {
    static final ComposableSingletons$SalahtimeNavKt$3 INSTANCE = new ComposableSingletons$SalahtimeNavKt$3();

    @Override
    public Unit invoke(RowScope scope, Composer composer, Integer changed) {
        SalahtimeNavKt.LeaveDismissLabel(scope, composer, 0);
        return Unit.INSTANCE;
    }
}

final class ComposableSingletons$SalahtimeNavKt$4 implements Function2<Composer, Integer, Unit> {
    static final ComposableSingletons$SalahtimeNavKt$4 INSTANCE = new ComposableSingletons$SalahtimeNavKt$4();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        SalahtimeNavKt.LeaveTitle(composer, 0);
        return Unit.INSTANCE;
    }
}

final class ComposableSingletons$SalahtimeNavKt$5 implements Function2<Composer, Integer, Unit> {
    static final ComposableSingletons$SalahtimeNavKt$5 INSTANCE = new ComposableSingletons$SalahtimeNavKt$5();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        SalahtimeNavKt.LeaveText(composer, 0);
        return Unit.INSTANCE;
    }
}
