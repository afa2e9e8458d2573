/*
 * Holds channel and playback state as state flows for the Compose screen, and starts the network
 * load when it is created. On construction it shows the cached channels, or three built-in
 * defaults, and then launches loadChannelsFromUrls, which writes back into the internal flows and
 * the cache. Both the category selection and the full channel list feed
 * updateFilteredChannelsList, so a change to either must be followed by a call to it. parseM3u
 * turns playlist text into channels for the loader, and validateChannel drops streams that do not
 * answer.
 */
package com.example

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class IPTVViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared with the loader, which stores the validated channel cache here, and with the packing
     * list screen, which keeps its items in the same preferences.
     */
    internal val sharedPrefs = application.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    /**
     * Used when no cache exists; the loader also puts these ahead of every fetched channel before
     * validation.
     */
    internal val defaultChannels = listOf(
        Channel("NASA TV", "https://ntv1.akamaized.net/hls/live/2014075/NASA-NTV1-HLS/master.m3u8", "Science", "US", "United States", "English"),
        Channel("Al Jazeera English", "https://live-hls-web-aje.getaj.net/AJE/index.m3u8", "News", "QA", "Qatar", "English"),
        Channel("DW English", "https://dwamdstream102.akamaized.net/hls/live/2015525/dwstream102/index.m3u8", "News", "DE", "Germany", "English"),
    )

    /**
     * Internal so that the loader can replace the list; each write must be followed by
     * updateFilteredChannelsList, or the filtered view goes stale.
     */
    internal val _allChannels = MutableStateFlow<List<Channel>>(emptyList())
    val allChannels: StateFlow<List<Channel>> = _allChannels.asStateFlow()

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _filteredChannels = MutableStateFlow<List<Channel>>(emptyList())
    val filteredChannels: StateFlow<List<Channel>> = _filteredChannels.asStateFlow()

    // The channel being played, null when none.
    private val _currentChannel = MutableStateFlow<Channel?>(null)
    val currentChannel: StateFlow<Channel?> = _currentChannel.asStateFlow()

    private val _hasActiveStream = MutableStateFlow(false)
    val hasActiveStream: StateFlow<Boolean> = _hasActiveStream.asStateFlow()

    init {
        val cached = sharedPrefs.getString("cached_channels_json", null)
            ?.let { runCatching { deserializeChannels(it) }.getOrNull() }
        // An absent key, unreadable JSON (caught by runCatching) and an empty cached array all
        // fall back to the defaults.
        _allChannels.value = if (cached.isNullOrEmpty()) defaultChannels else cached
        updateFilteredChannelsList()
        // Set before the launch so that the screen shows progress from the first frame; the loader
        // clears it once curation is done, before validation starts.
        _isLoading.value = true
        viewModelScope.launch {
            // The fetch client allows slow playlist downloads. The validation client is derived
            // from it with 4 second connect and read limits, so a dead stream costs little.
            val client = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()
            val validationClient = client.newBuilder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .build()
            try {
                // coroutineScope waits for every async child that the loader starts, so the flag
                // below is cleared only after validation has finished or failed.
                coroutineScope { loadChannelsFromUrls(this@IPTVViewModel, client, validationClient) }
            } catch (e: Exception) {
                Log.w("IPTVViewModel", "Channel load failed: ${e.message}")
            }
            // Covers the loader's early return, which leaves the list and the flag as they were.
            _isLoading.value = false
        }
    }

    fun selectCategory(category: String) {
        _selectedCategory.value = category
        updateFilteredChannelsList()
    }

    fun updateFilteredChannelsList() {
        val category = _selectedCategory.value
        // For example, with News selected only channels whose category is exactly News remain,
        // while the literal All keeps every channel.
        _filteredChannels.value = _allChannels.value.filter { category == "All" || it.category == category }
    }

    /**
     * Both flows change together; the screen switches to the player as soon as currentChannel is
     * non-null.
     */
    fun playChannel(channel: Channel) {
        _currentChannel.value = channel
        _hasActiveStream.value = true
    }

    fun stopPlayback() {
        _currentChannel.value = null
        _hasActiveStream.value = false
    }

    /**
     * Reads the #EXTINF entries of an M3U playlist. An entry takes the next line that is not a
     * comment as its URL; an entry followed by another #EXTINF first has none and is dropped.
     */
    fun parseM3u(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        var pending: Channel? = null
        // lineSequence splits on \n, \r\n and \r, and trim removes padding, so playlists with CRLF
        // line endings parse the same way.
        for (raw in content.lineSequence()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF")) {
                // Collects key="value" pairs such as tvg-country="GB"; when a key appears twice,
                // associate keeps its last value.
                val attrs = Regex("([\\w-]+)=\"([^\"]*)\"").findAll(line)
                    .associate { it.groupValues[1] to it.groupValues[2] }
                // An empty code skips the Locale lookup; a code such as GB becomes the country's
                // name in the device's default language, for example United Kingdom.
                val code = attrs["tvg-country"].orEmpty()
                // The display name is the text after the last comma, so "#EXTINF:-1 ...,BBC,
                // World" yields World.
                pending = Channel(
                    name = line.substringAfterLast(',').trim(),
                    url = "",
                    category = attrs["group-title"].orEmpty(),
                    countryCode = code,
                    countryName = if (code.isEmpty()) "" else Locale("", code).displayCountry,
                    language = attrs["tvg-language"].orEmpty(),
                )
            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                // Only the first URL line after an #EXTINF is used. Clearing pending makes later
                // URL lines without their own #EXTINF ignored, and an entry still pending at the
                // end of the text is never added.
                pending?.let { channels += it.copy(url = line) }
                pending = null
            }
        }
        return channels
    }

    /**
     * Returns the channel when its stream answers with a success status, null otherwise.
     */
    fun validateChannel(channel: Channel, client: OkHttpClient): Channel? = try {
        // The response is closed by use without reading its body. A status in 200..299 keeps the
        // channel; a 404, a timeout or an unparsable URL (Request.Builder throws on it) all give
        // null.
        client.newCall(Request.Builder().url(channel.url).build()).execute().use {
            if (it.isSuccessful) channel else null
        }
    } catch (e: Exception) {
        null
    }
}
