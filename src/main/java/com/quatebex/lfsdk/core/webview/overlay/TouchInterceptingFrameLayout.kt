/*
 * Holds overlay content and keeps touches from reaching views beneath it. While enabled and
 * visible it lets children handle events first; otherwise it intercepts every event, and
 * onTouchEvent always reports an event as consumed.
 */
package com.quatebex.lfsdk.core.webview.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Custom FrameLayout that consumes the touch events reaching it.
 * When disabled or hidden, it intercepts all touch events.
 */
internal class TouchInterceptingFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    /**
     * Intercepts all touch events when disabled or hidden.
     * When visible and enabled, children get the events first.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When visible and enabled, let normal event handling happen (for buttons, etc.)
        if (isEnabled && visibility == VISIBLE) {
            // Inside this branch isEnabled is already true, so this yields false for every event,
            // including a null one, and children always get the event first.
            return ev?.let { event ->
                (event.action == MotionEvent.ACTION_UP || 
                event.action == MotionEvent.ACTION_CANCEL) &&
                !isEnabled
            } ?: false
        }
        // When disabled/hidden, intercept every touch
        return true
    }
    
    /**
     * Consume touch events when they reach this layout.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Runs FrameLayout's default handling, but its result is ignored.
        super.onTouchEvent(ev)
        // Always return true to consume the event when we're the touch target
        return true
    }
    
    init {
        // Make the layout clickable and focusable
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
