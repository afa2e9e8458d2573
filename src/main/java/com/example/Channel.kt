/*
 * Holds one playable stream's metadata and converts lists of it to and from the JSON text that the
 * view model caches in preferences. Serializing writes all six fields. Reading requires name and
 * url and falls back to empty strings for the other four.
 */
package com.example

import org.json.JSONArray
import org.json.JSONObject

data class Channel(
    val name: String,
    val url: String,
    val category: String = "",
    val countryCode: String = "",
    val countryName: String = "",
    val language: String = "",
)

/**
 * The channel cache format: a JSON array of objects keyed by the field names.
 */
fun serializeChannels(channels: List<Channel>): String = JSONArray(channels.map {
    JSONObject()
        .put("name", it.name).put("url", it.url).put("category", it.category)
        .put("countryCode", it.countryCode).put("countryName", it.countryName).put("language", it.language)
}).toString()

fun deserializeChannels(json: String): List<Channel> {
    val array = JSONArray(json)
    return List(array.length()) { i ->
        val o = array.getJSONObject(i)
        // getString throws when name or url is absent, so one bad entry fails the whole read; the
        // view model's init catches that failure and falls back to its defaults.
        Channel(
            o.getString("name"), o.getString("url"), o.optString("category"),
            o.optString("countryCode"), o.optString("countryName"), o.optString("language"),
        )
    }
}
