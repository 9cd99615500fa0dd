/*
 * Hands values to observers by string key. with creates a key's channel on first use under the
 * object's lock, and post calls each observer registered at that moment in turn.
 */
package eventbus

import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keyed channels: a posted value goes to the observers registered on its key at that moment. A
 * value is not kept, so an observer registered later never gets an earlier post.
 */
object EventBus {
    /**
     * Only grows: a channel stays once created, even with no observers left.
     */
    private val channels = HashMap<String, Channel>()

    @Synchronized
    fun with(key: String): Channel = channels.getOrPut(key) { Channel() }

    class Channel {
        // An observer may remove itself while a post is handing out the value.
        private val observers = CopyOnWriteArrayList<Observer<*>>()

        fun observeForever(observer: Observer<*>) {
            observers.add(observer)
        }

        fun removeObserver(observer: Observer<*>) {
            observers.remove(observer)
        }

        @Suppress("UNCHECKED_CAST")
        fun post(value: Any) {
            for (observer in observers) (observer as Observer<Any>).onChanged(value)
        }
    }
}
