/*
 * Converts EveSsoTokens to and from a binary stream for StoredCollection. It writes the current
 * layout, format 2, and can still read the older format-1 layout.
 */
package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.esi.EveSsoTokens
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.utils.StoredCollection

public object EveSsoTokensSerializer : StoredCollection.Serializer<EveSsoTokens> {
    override val itemFormatVersion: Int
        get() = 2

    /**
     * Fields are read in the same order writeItem writes them. Format 1 has no last-refresh
     * timestamp, so items stored in that format get 0.
     */
    override fun readItem(input: Source, formatVersion: Int): EveSsoTokens {
        return EveSsoTokens(
            accessToken = input.readUTF(),
            expirationUtcMillis = input.readLong(),
            refreshToken = input.readUTF(),
            lastRefreshedUtcMillis = if (formatVersion >= 2) input.readLong() else 0L,
        )
    }

    /**
     * Always writes all four fields, which is the format-2 layout reported by itemFormatVersion.
     */
    override fun writeItem(output: Sink, item: EveSsoTokens) {
        output.writeUTF(item.accessToken)
        output.writeLong(item.expirationUtcMillis)
        output.writeUTF(item.refreshToken)
        output.writeLong(item.lastRefreshedUtcMillis)
    }
}
