package ru.dorvolia.tv.ui

/** The speed chips of the speed panel: the speeds of tvPlaybackSpeeds, in the same order. */
enum class TvSpeedPreset(val value: Float) {
    X1(1f), X1_25(1.25f), X1_5(1.5f), X1_75(1.75f), X2(2f);

    val label: String get() = tvSpeedLabel(value)
}

/** Plays at a preset's speed, through the same path as the other speed controls. */
fun TvPlaybackSession.setSpeed(preset: TvSpeedPreset) = chooseSpeed(preset.value)
