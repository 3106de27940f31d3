/*
 * Checks the coroutine helpers built on EventDispatcher: eventFlow filtered by type, nextEvent,
 * and nextEventIf. Each collector is started UNDISPATCHED so it subscribes before any event is
 * dispatched. Events are then sent both synchronously and through the main looper.
 */
package com.valsafen.android.internal.event

import android.os.Looper
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.internal.event.player.PauseEvent
import com.valsafen.android.internal.event.player.PlayEvent
import com.valsafen.android.internal.event.player.SeekingEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventDispatcherUtilTest {

    private val dispatcher = EventDispatcher<PlayerEvent>()

    @Test
    fun flowsDeliverTheDispatchedEventsOfTheirTypes() = runBlocking {
        val play = PlayEvent(Date(), 1.0)
        val pause = PauseEvent(Date(), 2.0)
        // take(2) makes the flow complete after two matching events, so toList returns.
        val flowEvents = async(start = CoroutineStart.UNDISPATCHED) {
            dispatcher.eventFlow(PlayerEventTypes.PLAY, PlayerEventTypes.PAUSE).take(2).toList()
        }
        val next = async(start = CoroutineStart.UNDISPATCHED) { nextEvent(dispatcher, PlayerEventTypes.PAUSE) }
        val nextIf = async(start = CoroutineStart.UNDISPATCHED) {
            // nextEventIf listens for both types but only accepts a PauseEvent.
            nextEventIf(dispatcher, PlayerEventTypes.PAUSE, PlayerEventTypes.PLAY) { it is PauseEvent }
        }
        // Lets every collector reach its suspension point before the first dispatch.
        yield()

        dispatcher.dispatchEventSync(play)
        // A seeking event, which none of the collectors listen for, must be ignored.
        dispatcher.dispatchEventSync(SeekingEvent(Date(), 1.5))
        // dispatchEvent delivers on the main looper.
        dispatcher.dispatchEvent(pause)
        // Runs the queued main-looper work so the pause is delivered before the awaits.
        shadowOf(Looper.getMainLooper()).idle()

        // Only play and pause arrive, in dispatch order.
        assertEquals(listOf(play, pause), flowEvents.await())
        assertSame(pause, next.await())
        // nextEventIf saw play first but skipped it because of the predicate.
        assertSame(pause, nextIf.await())
    }
}
