package com.valsafen.android.example

import android.content.Intent
import android.os.Looper
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.player.ContentPlayer2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleActivity under Robolectric (its host here) with an HLS source served on 127.0.0.1,
 * and prints what the player reports. The licence check stays in force: the default licence
 * refuses a source on 127.0.0.1. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class ValsaFenExample {

    @Test
    fun run() {
        // Serves the test media (src/test/resources/media) by path.
        TestServer { exchange ->
            val bytes = javaClass.getResourceAsStream(exchange.requestURI.path)?.readBytes()
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
        }.use { server ->
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_SOURCE, server.url("/media/hls.m3u8").toString())
            val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent)
            val activity = controller.get()
            controller.create()
            (activity.valsaFenView.player as ContentPlayer2).addAllEventListener(EventListener<PlayerEvent> { event ->
                println("player: " + event.type + ((event as? ErrorEvent)?.let { " " + it.errorObject.code + ": " + it.error } ?: ""))
            })
            controller.start().resume()
            val end = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            controller.pause().stop().destroy()
        }
    }
}
