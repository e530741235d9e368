package ru.dorvolia.tv.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.update.TvRelease
import ru.dorvolia.tv.data.update.TvUpdateRepository

@Composable
fun TvUpdateHost(repository: TvUpdateRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val release = remember { mutableStateOf<TvRelease?>(null) }
    val busy = remember { mutableStateOf(false) }
    val downloadedApk = remember { mutableStateOf<File?>(null) }
    val progressValue = remember { mutableIntStateOf(0) }
    val errorValue = remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // The settings screen's result code is ignored. The permission is checked again on return,
        // and the APK is installed only if it is now granted.
        if (repository.needsInstallPermission()) {
            errorValue.value = "Разрешите установку обновлений в настройках телевизора."
        } else {
            downloadedApk.value?.let { launchInstaller(context, repository, it) { message -> errorValue.value = message } }
        }
    }

    LaunchedEffect(repository) {
        try {
            release.value = repository.check()
        } catch (e: CancellationException) {
            // Cancellation must propagate so the effect stops when the host leaves composition;
            // the generic catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // A failed check simply shows no update dialog.
        }
    }

    // With no release pending, nothing is drawn. The dialog appears once the check returns a
    // non-null release.
    val current = release.value ?: return
    AlertDialog(
        onDismissRequest = { if (!busy.value) release.value = null },
        title = { Text("Обновление Предания · ${current.versionName}") },
        text = {
            Column {
                Text(
                    text = when {
                        // Order matters. Progress wins while busy, and an error outranks the
                        // "verified" text, so a failed install attempt stays visible after a
                        // successful download.
                        busy.value -> "Загружаем и проверяем APK: ${progressValue.intValue}%"
                        errorValue.value != null -> errorValue.value!!
                        downloadedApk.value != null -> "APK проверен. Подтвердите установку в системном окне."
                        else -> current.notes.ifBlank { "Доступна новая версия приложения." }
                    },
                )
                if (busy.value) {
                    // Progress expects 0..1, so a percentage is scaled: 45 becomes 0.45f.
                    LinearProgressIndicator(
                        progress = { progressValue.intValue / 100f },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    val apk = downloadedApk.value
                    if (apk != null) {
                        if (repository.needsInstallPermission()) {
                            openPermissionSettings(launcher, repository, errorValue)
                        } else {
                            launchInstaller(context, repository, apk) { message -> errorValue.value = message }
                        }
                    } else {
                        scope.launch {
                            busy.value = true
                            // Clears any earlier failure so it cannot hide the new progress text
                            // once this run ends.
                            errorValue.value = null
                            try {
                                val file = repository.download(current) { progressValue.intValue = it }
                                // Stored before the permission check so the launcher callback can
                                // install it and a retry skips the download.
                                downloadedApk.value = file
                                if (repository.needsInstallPermission()) {
                                    openPermissionSettings(launcher, repository, errorValue)
                                } else {
                                    launchInstaller(context, repository, file) { message -> errorValue.value = message }
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                errorValue.value = "Не удалось загрузить или проверить APK. Попробуйте ещё раз."
                            } finally {
                                // Runs on success, failure and cancellation, so the buttons and
                                // outside dismissal are enabled again.
                                busy.value = false
                            }
                        }
                    }
                },
            ) { Text(if (downloadedApk.value == null) "Загрузить и установить" else "Установить") }
        },
        dismissButton = {
            TextButton(
                enabled = !busy.value,
                onClick = { release.value = null },
            ) { Text("Позже") }
            if (!current.required) {
                // Skipping is offered only for optional releases; "Позже" still closes a required
                // one for now.
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        repository.skip(current)
                        release.value = null
                    },
                ) { Text("Не напоминать") }
            }
        },
    )
}

private fun openPermissionSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    repository: TvUpdateRepository,
    error: MutableState<String?>,
) {
    // A failure to open settings becomes a dialog message instead of a crash.
    try {
        launcher.launch(repository.permissionIntent())
    } catch (e: Exception) {
        error.value = "На телевизоре не удалось открыть разрешение установки APK."
    }
}

private fun launchInstaller(
    context: Context,
    repository: TvUpdateRepository,
    apk: File,
    onError: (String) -> Unit,
) {
    // A missing installer gets its own message; any other launch failure points to the permission.
    try {
        context.startActivity(repository.installerIntent(apk))
    } catch (e: ActivityNotFoundException) {
        onError("На телевизоре нет системного установщика APK.")
    } catch (e: Exception) {
        onError("Не удалось открыть установку. Проверьте разрешение в настройках.")
    }
}
