package ru.dorvolia.tv.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Label for the "later" TextButton of the update dialog
private val laterLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("Позже")
}

// Label for the "skip this version" TextButton of the update dialog
private val skipVersionLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("Пропустить версию")
}
