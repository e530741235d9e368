package ru.dorvolia.tv.ui

import android.content.Context

/** The receiver form the account screens call openTvExternal in. */
internal fun Context.openTvExternal(value: String) = openTvExternal(this, value)
