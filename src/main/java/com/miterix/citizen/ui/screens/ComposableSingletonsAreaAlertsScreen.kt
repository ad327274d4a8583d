/*
 * Holds ten composable lambdas, each built by one areaAlertsLambda call when the object is first
 * accessed, so every read of a field returns the same instance.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsAreaAlertsScreen {
    internal val lambda_1: @Composable RowScope.() -> Unit = areaAlertsLambda1()

    internal val lambda_2: @Composable RowScope.() -> Unit = areaAlertsLambda3()

    internal val lambda_3: @Composable RowScope.() -> Unit = areaAlertsLambda4()

    /**
     * lambda_4 to lambda_7 have no RowScope receiver, unlike the other six.
     */
    internal val lambda_4: @Composable () -> Unit = areaAlertsLambda5()

    internal val lambda_5: @Composable () -> Unit = areaAlertsLambda6()

    internal val lambda_6: @Composable () -> Unit = areaAlertsLambda7()

    internal val lambda_7: @Composable () -> Unit = areaAlertsLambda8()

    internal val lambda_8: @Composable RowScope.() -> Unit = areaAlertsLambda9()

    internal val lambda_9: @Composable RowScope.() -> Unit = areaAlertsLambda10()

    /**
     * Field and factory numbers differ: lambda_10 takes areaAlertsLambda2, while lambda_2 takes
     * areaAlertsLambda3.
     */
    internal val lambda_10: @Composable RowScope.() -> Unit = areaAlertsLambda2()
}
