/*
 * Loads the home payload with a single blocking call to the cinema API.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaHome

internal fun fetchHome(api: CinemaApi): CinemaHome = api.loadHome()
