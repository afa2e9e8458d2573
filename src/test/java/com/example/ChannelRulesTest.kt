/*
 * Tests the M3U parser and the loader's curation rules without real network access, through a
 * helper that the UI tests also use. For each call the helper starts a local server and rewrites
 * every request's host and path into a path on that server. That way the feed URLs fixed in the
 * fetchers and the stream URLs read from playlists both resolve against the routes map.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the loader with every request sent to a local server, which answers the routes' bodies and 404 elsewhere. */
fun loadChannels(model: IPTVViewModel, routes: Map<String, String>) = MockWebServer().use { server ->
    server.dispatcher = object : Dispatcher() {
        // Any path not in the map gets 404, which makes a fetch return an empty string and a
        // validation return null.
        override fun dispatch(request: RecordedRequest) =
            routes[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url
        chain.proceed(chain.request().newBuilder().url(server.url("/${url.host}${url.encodedPath}")).build())
    }.build()
    // The same client serves both fetching and validation, and runBlocking returns only after the
    // loader, validation included, has finished.
    runBlocking { coroutineScope { loadChannelsFromUrls(model, client, client) } }
}

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest {
    private val model = IPTVViewModel(ApplicationProvider.getApplicationContext())

    @Test
    fun parsesM3uAndDropsEntriesWithoutUrl() {
        // Whitespace alone yields no channels.
        assertEquals(emptyList<Channel>(), model.parseM3u(" \n"))
        val playlist = "#EXTM3U\n#EXTINF:-1 tvg-country=\"GB\" tvg-language=\"English\" group-title=\"News\",BBC, World\n" +
            "#EXTVLCOPT:http-user-agent=x\nhttp://a/1\n#EXTINF:-1,No Url\n#EXTINF:-1,Last\n\nhttp://a/2\n#EXTINF:-1,Dangling\n"
        assertEquals(
            listOf(Channel("World", "http://a/1", "News", "GB", "United Kingdom", "English"), Channel("Last", "http://a/2")),
            model.parseM3u(playlist),
        )
    }

    @Test
    fun curatesFeedsWithDefaultsEnglishFilterAndCategoryCap() {
        // Each call builds 30 News entries, name1 to name30, with URLs host/1 to host/30.
        fun entries(name: String, host: String) =
            (1..30).joinToString("") { "#EXTINF:-1 group-title=\"News\",$name$it\nhttp://$host/$it\n" }
        loadChannels(
            model,
            mapOf(
                "/i.mjh.nz/PlutoTV/gb.m3u8" to "#EXTINF:-1,UK One\nhttp://pluto.tv/uk\n" + entries("Pluto", "pluto.tv"),
                "/iptv-org.github.io/iptv/index.m3u" to entries("Index", "index.tv") +
                    "#EXTINF:-1 tvg-country=\"DE\" tvg-language=\"German\",Das Erste\nhttp://de.tv/1\n",
            ),
        )
        // No stream answers, so the curated list stays unvalidated.
        val channels = model.allChannels.value
        // No stream route exists, so validation keeps nothing and the unvalidated curated list
        // stays, with the defaults first.
        assertEquals(model.defaultChannels, channels.take(3))
        // UK One takes its country and language from the GB feed's fallbacks; its category stays
        // empty.
        assertEquals(Channel("UK One", "http://pluto.tv/uk", "", "GB", "United Kingdom", "English"), channels[3])
        // Channels on pluto URLs are exempt from the per-category cap, so all 30 stay.
        assertEquals(30, channels.count { it.name.startsWith("Pluto") })
        // Index entries carry no country or language, so they pass the English filter and are cut
        // to 25 in their News group; Das Erste is German from DE and is dropped.
        assertEquals(25, channels.count { it.name.startsWith("Index") })
        // 3 defaults, 31 Pluto entries counting UK One, and 25 capped index entries.
        assertEquals(3 + 31 + 25, channels.size)
    }
}
