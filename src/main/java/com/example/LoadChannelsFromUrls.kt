/*
 * Loads a channel catalog from six concurrent fetches on the IO dispatcher, merges and trims it,
 * publishes it to the view model, then revalidates every channel and keeps only the ones that
 * pass. Each fetched text is parsed by model.parseM3u, given defaults, deduplicated by URL,
 * filtered toward English, capped per category and merged with model.defaultChannels. The
 * unvalidated list is shown first so loading ends early. Only a non-empty validated list replaces
 * it and is cached in shared preferences.
 */
package com.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.OkHttpClient

internal suspend fun CoroutineScope.loadChannelsFromUrls(
    model: IPTVViewModel,
    client: OkHttpClient,
    validationClient: OkHttpClient,
) {
    // Fetch from ALL concurrently
    val jobs = listOf(
        async(Dispatchers.IO) { fetchPlutoUs(client) },
        async(Dispatchers.IO) { fetchPlutoGb(client) },
        async(Dispatchers.IO) { fetchPlutoCa(client) },
        async(Dispatchers.IO) { fetchIndex(client) },
        async(Dispatchers.IO) { fetchTravel(client) },
        async(Dispatchers.IO) { fetchNews(client) }
    )
    // Results keep the order of the jobs list, so indices 0 to 5 match the six fetches above;
    // reordering either list pairs text with the wrong source.
    val results = jobs.map { it.await() }
    val plutoUsStr = results[0]
    val plutoGbStr = results[1]
    val plutoCaStr = results[2]
    val indexStr = results[3]
    val travelStr = results[4]
    val newsStr = results[5]
    // Only empty country and language fields get defaults; values parsed from the playlist are
    // kept.
    val plutoUsList = model.parseM3u(plutoUsStr).map { it.copy(
        countryCode = if (it.countryCode.isNotEmpty()) it.countryCode else "US",
        countryName = if (it.countryName.isNotEmpty()) it.countryName else "United States",
        language = if (it.language.isNotEmpty()) it.language else "English"
    ) }
    val plutoGbList = model.parseM3u(plutoGbStr).map { it.copy(
        countryCode = if (it.countryCode.isNotEmpty()) it.countryCode else "GB",
        countryName = if (it.countryName.isNotEmpty()) it.countryName else "United Kingdom",
        language = if (it.language.isNotEmpty()) it.language else "English"
    ) }
    val plutoCaList = model.parseM3u(plutoCaStr).map { it.copy(
        countryCode = if (it.countryCode.isNotEmpty()) it.countryCode else "CA",
        countryName = if (it.countryName.isNotEmpty()) it.countryName else "Canada",
        language = if (it.language.isNotEmpty()) it.language else "English"
    ) }
    val indexList = model.parseM3u(indexStr)
    val travelList = model.parseM3u(travelStr).map { it.copy(category = "Travel") }
    val newsList = model.parseM3u(newsStr).map { it.copy(category = "News") }
    // distinctBy keeps the first entry per URL, so an earlier source wins when two sources list
    // the same stream.
    val combined = (plutoUsList + plutoGbList + plutoCaList + indexList + travelList + newsList)
        .distinctBy { it.url }
    // With nothing parsed, the current channel list and loading flag are left untouched.
    if (combined.isEmpty()) return

    // English-language filter: English, unknown language, or an English-speaking country
    val englishFiltered = combined.filter { ch ->
        val lang = ch.language.lowercase()
        val country = ch.countryCode.uppercase()
        // For example, a channel with language "French" and country "ca" passes, because the
        // country is uppercased to "CA".
        lang.contains("eng") || lang.contains("english") || lang.isEmpty() || country in listOf("US","GB","CA","AU","NZ","IE")
    }
    
    // Keep all Pluto channels
    val plutoChannels = englishFiltered.filter { it.url.contains("pluto", true) || it.url.contains("amagi", true) }
    val otherChannels = englishFiltered.filter { !(it.url.contains("pluto", true) || it.url.contains("amagi", true)) }
    
    // Take at most 25 of the other channels per category
    val curatedOthers = otherChannels.groupBy { it.category }
        .flatMap { (_, chs) -> chs.take(25) }
        
    // Default channels come first, so they win any duplicate URL.
    val curatedTarget = (model.defaultChannels + plutoChannels + curatedOthers).distinctBy { it.url }
    
    model._allChannels.value = curatedTarget
    model.updateFilteredChannelsList()
    model._isLoading.value = false
    
    // Validate channels concurrently in chunks of 12
    val validChannels = curatedTarget
        .chunked(12)
        .flatMap { chunk ->
            chunk.map { channel ->
                async(Dispatchers.IO) {
                    model.validateChannel(channel, validationClient)
                }
            }.awaitAll().filterNotNull()
        }
        
    // If every channel fails, the unvalidated list stays visible and the cache keeps its previous
    // value.
    if (validChannels.isNotEmpty()) {
        model._allChannels.value = validChannels
        model.updateFilteredChannelsList()
        model.sharedPrefs.edit().putString("cached_channels_json", serializeChannels(validChannels)).apply()
    }
}
