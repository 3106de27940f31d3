package com.valsafen.android.internal.subtitles.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue

/**
 * Draws the text of the current cues at the bottom centre of the player, white on a translucent
 * black box.
 */
class SubtitleView(context: Context) : FrameLayout(context) {
    private val textView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(160, 0, 0, 0))
        visibility = GONE
    }

    init {
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    fun onCues(cues: List<Cue>) {
        val text = cues.mapNotNull { it.text }.joinToString("\n")
        textView.text = text
        textView.visibility = if (text.isEmpty()) GONE else VISIBLE
    }
}
