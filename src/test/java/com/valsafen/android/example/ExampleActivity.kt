package com.valsafen.android.example

import android.app.Activity
import android.os.Bundle
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource

/**
 * An app's use of the SDK: a ValsaFenView in the Activity's layout, a source set on its player and
 * played, the Activity's lifecycle handed to the view.
 */
class ExampleActivity : Activity() {

    lateinit var valsaFenView: ValsaFenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        valsaFenView = ValsaFenView(this, ValsaFenConfig.Builder().build())
        setContentView(valsaFenView)
        valsaFenView.player.source = SourceDescription(listOf(TypedSource(intent.getStringExtra(EXTRA_SOURCE)!!)))
        valsaFenView.player.play()
    }

    override fun onPause() {
        super.onPause()
        valsaFenView.onPause()
    }

    override fun onResume() {
        super.onResume()
        valsaFenView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        valsaFenView.onDestroy()
    }

    companion object {
        const val EXTRA_SOURCE = "source"
    }
}
