/*
 * A one-time hint whose layout and seen flag are fixed here; DialogTutorial does the rest.
 */
package com.talrovel.fragments.dialog

import com.talrovel.R
import com.talrovel.fragments.media.MediaOverlayFragment

/**
 * Points at a result's "more options" button. It shares its layout and its seen flag with the
 * media preview's tutorial of the same name, so the hint is shown once in either place.
 */
class DialogTutorialMoreOptions : DialogTutorial() {
    /**
     * The layout needs a button_ok view for the base class.
     */
    override val layoutId: Int
        get() = R.layout.tutorial_more_options

    override val tutorialName: String
        get() = MediaOverlayFragment.TUTORIAL_MORE_OPTIONS
}
