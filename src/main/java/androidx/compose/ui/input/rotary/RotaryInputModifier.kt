package androidx.compose.ui.input.rotary

import androidx.compose.ui.e
import androidx.compose.ui.n.d.a
import androidx.compose.ui.n.d.b
import androidx.compose.ui.o.c
import androidx.compose.ui.o.f_2
import androidx.compose.ui.platform.InspectableValueKt
import androidx.compose.ui.platform.i0

/**
 * The default lambda returns null, so this key yields null when no value is provided for it.
 */
private val ModifierLocalRotaryScrollParent: f_2<b<RotaryScrollEvent>> = c.a { null }

/**
 * Wraps [onEvent] so that it accepts any focus-aware event and passes it on as a
 * [RotaryScrollEvent]. Throws [IllegalStateException] if the event is not a [RotaryScrollEvent].
 */
private fun focusAwareCallback(onEvent: (RotaryScrollEvent) -> Boolean): (a) -> Boolean = { event ->
    check(event is RotaryScrollEvent) {
        "FocusAwareEvent is dispatched to the wrong FocusAwareParent."
    }
    onEvent(event)
}

/**
 * Always returns the same key instance that the handler below is built with.
 */
fun getModifierLocalRotaryScrollParent(): f_2<b<RotaryScrollEvent>> = ModifierLocalRotaryScrollParent

/**
 * Lets this modifier handle rotary scroll events with [onRotaryScrollEvent].
 */
fun e.onRotaryScrollEvent(onRotaryScrollEvent: (RotaryScrollEvent) -> Boolean): e {
    // Inspector info is only built when debug inspector info is enabled.
    val inspectorInfo: (i0) -> Unit = if (InspectableValueKt.c()) {
        {
            it.b("onRotaryScrollEvent")
            it.a().b("onRotaryScrollEvent", onRotaryScrollEvent)
        }
    } else {
        InspectableValueKt.a()
    }
    // The handler receives the wrapped callback, so an event that is not a RotaryScrollEvent fails
    // the check instead of reaching onRotaryScrollEvent.
    return InspectableValueKt.b(
        this,
        inspectorInfo,
        b(focusAwareCallback(onRotaryScrollEvent), null, ModifierLocalRotaryScrollParent)
    )
}
