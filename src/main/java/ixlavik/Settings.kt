/*
 * Holds settings in memory behind a lock and saves them to a JSON file in the background.
 * Delegates from storedSetting read or write one field of the stored object under accessLock, and
 * each write then signals a conflated channel. A single-threaded coroutine consumes those signals,
 * encodes the whole object and writes it to the file. mutableStateOfStoredSetting wraps that
 * delegate in a Compose state, so UI reads and writes take the same path. load builds an
 * IxlavikSettings from the file and falls back to defaults when the file is missing, unreadable or
 * invalid. close blocks further delegate access and lets the writer loop end.
 */
package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ixlavik.utils.exists
import ixlavik.utils.onSet
import ixlavik.utils.printlnErr
import ixlavik.utils.sink
import ixlavik.utils.source

open class Settings(protected val storedSettings: StoredSettings, protected val file: Path?) {
    inner class AnalyticsSettings(private val storedSettings: StoredAnalyticsSettings) {
        val clientId: String get() = storedSettings.clientId

        /**
         * Backed by a Compose state over the stored field, so each assignment is also queued for
         * saving. It then launches reportTrackingConsent on an IO thread without waiting for it to
         * finish.
         */
        var consent: AnalyticsConsent by onSet(mutableStateOfStoredSetting(storedSettings::consent)) { newValue ->
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch(Dispatchers.IO) {
                reportTrackingConsent(newValue)
            }
        }
    }

    protected val accessLock = ReentrantLock()
    @Volatile
    private var closed = false

    private val writeTriggerChannel by lazy {
        // A conflated channel keeps at most one pending signal, so many changes made while a save
        // is running collapse into one later save.
        Channel<Unit>(Channel.CONFLATED)
    }

    init {
        // Write requests are coalesced and stored shortly afterwards on a single background thread
        CoroutineScope(Dispatchers.IO.limitedParallelism(1)).launch {
            // Saving starts only after this first pause, and any signals sent meanwhile are merged
            // into one.
            delay(1.seconds)
            for (trigger in writeTriggerChannel) {
                // The short wait lets a burst of changes arrive before encoding, so they are
                // written together in a single file write.
                delay(100.milliseconds)
                store()
            }
        }
    }

    private fun store() {
        // Only the encoding holds the lock, and the file is written outside it, so setters are not
        // blocked by disk I/O.
        val encoded = accessLock.withLock {
            Encoder.encodeToString<StoredSettings>(storedSettings)
        }
        if (file != null) {
            try {
                file.sink().buffered().use { sink ->
                    sink.writeString(encoded)
                }
            } catch (ex: IOException) {
                printlnErr("IxlavikSettings", "Error writing settings")
                ex.printStackTrace()
            }
        }
    }

    protected fun <T: Any?> storedSetting(target: KMutableProperty0<T>) = object: ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            requireNotClosed()
            return accessLock.withLock {
                target.get()
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            requireNotClosed()
            accessLock.withLock {
                target.set(value)
            }
            triggerWrite()
        }
    }

    fun <T: Any?> mutableStateOfStoredSetting(target: KMutableProperty0<T>) = object: MutableState<T> {
        private var setting by storedSetting(target)
        // Created from the stored field on first read. After that, reads come from this state
        // rather than from storedSettings, so only changes made through value are seen here.
        private val mutableState by lazy { mutableStateOf(setting) }

        override var value: T
            get() = mutableState.value
            set(value) {
                mutableState.value = value
                setting = value
            }

        override fun component1(): T = mutableState.component1()

        override fun component2(): (T) -> Unit = { value = it }
    }

    protected fun triggerWrite() {
        // trySend never suspends. Once close has run it fails without throwing, so later changes
        // are simply not saved.
        writeTriggerChannel.trySend(Unit)
    }

    protected fun requireNotClosed() {
        require(!closed) { "This Settings instance is closed" }
    }

    fun close() {
        closed = true
        writeTriggerChannel.close()
    }

    val analytics = AnalyticsSettings(storedSettings.analytics)
    val launchCount: Long get() = storedSettings.launchCount

    fun incrementLaunchCount() {
        storedSettings.launchCount++
        triggerWrite()
    }

    companion object {
        private val Encoder = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = true
            prettyPrintIndent = "\t"
            allowTrailingComma = true
        }

        @JvmStatic
        protected val encoder: Json get() = Encoder

        fun load(file: Path = Path(IxlavikPaths.USER_FILES_DIR, "settings.json")): IxlavikSettings {
            if (!file.exists()) {
                return IxlavikSettings(StoredSettings(), file)
            }
            return try {
                val json = file.source().buffered().use { source ->
                    source.readString()
                }
                IxlavikSettings(
                    encoder.decodeSettings(json),
                    file
                )
            } catch (ex: IOException) {
                IxlavikSettings(StoredSettings(), file)
            } catch (ex: SerializationException) {
                IxlavikSettings(StoredSettings(), file)
            }
        }
    }
}
