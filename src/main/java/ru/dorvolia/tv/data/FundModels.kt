/*
 * Checks a chosen amount against a campaign's donation options.
 */
package ru.dorvolia.tv.data

/**
 * Both bounds are inclusive, so with min 10, 10 passes and 9 fails; no amount passes when options
 * are unavailable.
 */
fun validDonationAmount(amount: Int, options: TvDonationOptions): Boolean =
    options.available && amount in options.minAmountRub..options.maxAmountRub
