package com.talrerel.osmose.core.mapping

/**
 * Button visibility state: Hidden hides the button, while Enabled and Disabled both display it.
 */
enum class ButtonState(val isButtonDisplayed: Boolean) {
    Hidden(false), Enabled(true), Disabled(true)
}
