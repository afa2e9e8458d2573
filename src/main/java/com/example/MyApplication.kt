/*
 * Application subclass that reports the fixed "video_playback" attribution tag.
 */
package com.example

import android.app.Application

class MyApplication : Application() {

    override fun getAttributionTag(): String {
        return "video_playback"
    }

}
