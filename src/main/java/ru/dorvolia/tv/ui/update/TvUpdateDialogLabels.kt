package ru.dorvolia.tv.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Label for the "later" TextButton of the update dialog
private val laterLambda: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("Позже")
}

// Label for the "skip this version" TextButton of the update dialog
private val skipVersionLambda: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("Пропустить версию")
}
