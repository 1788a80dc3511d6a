package com.telbevia.video

import androidx.annotation.VisibleForTesting
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.RNVExoplayerPlugin

/**
 * Wraps the media data source of live MPEG-TS streams in [ReconnectingTsDataSource],
 * so that a dropped connection is reopened and spliced into the running stream.
 */
object LiveTsReconnectPlugin : RNVExoplayerPlugin {
    override fun onInstanceCreated(id: String, player: ExoPlayer) {
        // Required by the interface.
    }

    override fun onInstanceRemoved(id: String, player: ExoPlayer) {
        // Required by the interface.
    }

    override fun overrideMediaDataSourceFactory(
        source: Source,
        mediaDataSourceFactory: DataSource.Factory
    ): DataSource.Factory? {
        // Without a URI or a final path segment there is nothing to match, so this plugin returns
        // no factory.
        val uri = source.uri ?: return null
        val last = uri.lastPathSegment ?: return null
        // The query lookup is passed as a lambda, so shouldWrap can be tested without a Uri.
        if (shouldWrap(last) { uri.getQueryParameter(it) }) {
            // Each data source created by the original factory gets the reconnecting wrapper.
            return DataSource.Factory { ReconnectingTsDataSource(mediaDataSourceFactory.createDataSource()) }
        }
        return null
    }

    /**
     * Whether [lastSegment] (the final URL path segment) names a stream this plugin
     * wraps: anything ending in `.ts`, any segment without a dot, and a `live.php`
     * request with `extension=ts` and a `play_token` query parameter.
     */
    @VisibleForTesting
    internal fun shouldWrap(
        lastSegment: String,
        queryParameter: (String) -> String?
    ): Boolean {
        return when {
            lastSegment.endsWith(".ts", ignoreCase = true) -> true
            // A segment with no dot at all, such as "12345", is wrapped too. The data source
            // passes responses through unchanged when they have a known length or are not MPEG-TS.
            !lastSegment.contains('.') -> true
            else ->
                lastSegment.equals("live.php", ignoreCase = true) &&
                    queryParameter("extension").equals("ts", ignoreCase = true) &&
                    queryParameter("play_token") != null
        }
    }
}
