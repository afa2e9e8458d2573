/*
 * Downloads the six playlist sources that the loader combines, each as raw text through one shared
 * helper that never throws. A source that fails comes back as an empty string, which parseM3u
 * turns into no channels.
 */
package com.example

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Returns the playlist's body, or "" when the request fails or the server answers with an error.
 */
private fun fetchPlaylist(client: OkHttpClient, url: String): String = try {
    client.newCall(Request.Builder().url(url).build()).execute().use {
        // A missing body also gives an empty string; string() reads the whole body into memory.
        if (it.isSuccessful) it.body?.string().orEmpty() else ""
    }
} catch (e: Exception) {
    ""
}

internal fun fetchPlutoUs(client: OkHttpClient) = fetchPlaylist(client, "https://i.mjh.nz/PlutoTV/us.m3u8")
internal fun fetchPlutoGb(client: OkHttpClient) = fetchPlaylist(client, "https://i.mjh.nz/PlutoTV/gb.m3u8")
internal fun fetchPlutoCa(client: OkHttpClient) = fetchPlaylist(client, "https://i.mjh.nz/PlutoTV/ca.m3u8")
internal fun fetchIndex(client: OkHttpClient) = fetchPlaylist(client, "https://iptv-org.github.io/iptv/index.m3u")
internal fun fetchTravel(client: OkHttpClient) =
    fetchPlaylist(client, "https://iptv-org.github.io/iptv/categories/travel.m3u")
internal fun fetchNews(client: OkHttpClient) = fetchPlaylist(client, "https://iptv-org.github.io/iptv/categories/news.m3u")
