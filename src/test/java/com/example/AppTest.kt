/*
 * Drives MainActivity under Robolectric through the Compose test rule, checking the screen
 * together with the view model's flows and its shared preferences. The tests cover start-up, the
 * channel loader fed by a local server, playback with picture-in-picture, and the packing list
 * surviving recreation. A custom Activity shadow records the picture-in-picture parameters. After
 * each test the cached factory singleton is cleared, so the next test's view model is built
 * against its own Application.
 */
package com.example

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE
import android.content.res.Configuration
import android.util.Rational
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.VideoView
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/** Records the picture-in-picture request, which Robolectric's own shadow drops. */
@Implements(Activity::class)
class PipShadow : ShadowActivity() {
    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        // Kept in a static field so that a test can read the aspect ratio after the activity has
        // made its request.
        lastParams = params
        return super.enterPictureInPictureMode(params)
    }

    companion object {
        var lastParams: PictureInPictureParams? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PipShadow::class], qualifiers = "h800dp")
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks the provider again and gets the activity's current view model,
     * including after recreation.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[IPTVViewModel::class.java]

    // The factory singleton would otherwise keep the first test's Application for later tests.
    @After
    fun resetViewModelFactory() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    @Test
    fun startsInMyApplicationWithScreenOnAndShowsDefaultsWhenOffline() {
        assertTrue(rule.activity.application is MyApplication)
        // The activity window must have the keep-screen-on flag set.
        assertTrue(rule.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        // Waits up to 10 seconds for the start-up load to clear isLoading before looking for the
        // default channel.
        rule.waitUntil(10_000) { !viewModel.isLoading.value }
        rule.onNodeWithText("Packing List").assertExists()
        rule.onNodeWithText("DW English").assertExists()
    }

    @Test
    fun loadsCuratesValidatesCachesAndFiltersChannels() {
        rule.waitUntil(10_000) { !viewModel.isLoading.value }
        // A bare header is a 200 response that parses to no channels; here it only serves as the
        // success answer that validation needs.
        val ok = "#EXTM3U"
        // Routes not listed, such as the GB and CA feeds, the news feed and the Pluto Dead stream,
        // get 404, so those feeds add nothing and Pluto Dead fails validation.
        loadChannels(
            viewModel,
            mapOf(
                "/i.mjh.nz/PlutoTV/us.m3u8" to "#EXTM3U\n#EXTINF:-1 group-title=\"Movies\",Pluto Movies\nhttp://pluto.tv/movies.m3u8\n" +
                    "#EXTINF:-1 group-title=\"Movies\",Pluto Dead\nhttp://pluto.tv/dead.m3u8\n",
                "/iptv-org.github.io/iptv/categories/travel.m3u" to "#EXTINF:-1 tvg-country=\"FR\" tvg-language=\"French\",Voyage\n" +
                    "http://fr.tv/v.m3u8\n#EXTINF:-1 tvg-country=\"AU\",Outback\nhttp://au.tv/o.m3u8\n",
                "/iptv-org.github.io/iptv/index.m3u" to "",
                "/pluto.tv/movies.m3u8" to ok, "/au.tv/o.m3u8" to ok, "/fr.tv/v.m3u8" to ok,
                "/ntv1.akamaized.net/hls/live/2014075/NASA-NTV1-HLS/master.m3u8" to ok,
            ),
        )

        // Voyage is French from FR and the English filter drops it; Outback passes on its AU
        // country code. Of the defaults only the first stream answers, so defaults, Pluto channels
        // and other channels leave one name each, in that order.
        val expected = listOf("NASA TV", "Pluto Movies", "Outback")
        assertEquals(expected, viewModel.allChannels.value.map { it.name })
        rule.onNodeWithText("Pluto Movies").assertExists()
        rule.onNodeWithText("Voyage").assertDoesNotExist()
        // Outback took the Travel category from the travel feed, so selecting that chip hides
        // Pluto Movies, whose category is Movies.
        rule.onNodeWithText("Travel").performClick()
        rule.onNodeWithText("Outback").assertExists()
        rule.onNodeWithText("Pluto Movies").assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Pluto Movies").assertExists()
        // A new view model's init reads the cache that was written after validation, so it starts
        // from the same three names.
        assertEquals(expected, IPTVViewModel(rule.activity.application).allChannels.value.map { it.name })
    }

    @Test
    fun playsChannelAndEntersPictureInPicture() {
        val activity = rule.activity
        // Leaving the app while no channel plays must not enter picture-in-picture.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity)
        assertFalse(activity.isInPictureInPictureMode)

        rule.onNodeWithText("NASA TV").performClick()
        rule.waitForIdle()
        assertTrue(viewModel.hasActiveStream.value)
        // The player tags its VideoView with the URL, which is how the test finds it and checks
        // the URI it was given.
        val video = activity.window.decorView.findViewWithTag<VideoView>(viewModel.currentChannel.value!!.url)
        assertEquals(viewModel.currentChannel.value!!.url, shadowOf(video).videoURIString)

        rule.onNodeWithText("Minimize").performClick()
        // The first Minimize runs while the device lacks the picture-in-picture feature and must
        // leave the mode off; once the feature is enabled, the same click must enter it with a
        // 16:9 ratio.
        assertFalse(activity.isInPictureInPictureMode)
        shadowOf(activity.packageManager).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, true)
        rule.onNodeWithText("Minimize").performClick()
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(16, 9), PipShadow.lastParams!!.aspectRatio)

        // Once the activity is in picture-in-picture, moving it to the back and a further
        // user-leaving call must leave the mode on.
        activity.moveTaskToBack(true)
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity)
        assertTrue(activity.isInPictureInPictureMode)

        // The test calls the mode-change callback itself: true must hide the header with Minimize,
        // and false brings it back so that Close can be clicked.
        activity.onPictureInPictureModeChanged(true, Configuration())
        rule.onNodeWithText("Minimize").assertDoesNotExist()
        activity.onPictureInPictureModeChanged(false, Configuration())
        rule.onNodeWithText("Close").performClick()
        assertFalse(viewModel.hasActiveStream.value)
        rule.onNodeWithText("DW English").assertExists()
    }

    @Test
    fun packingListChangesSurviveRestart() {
        rule.onNodeWithText("Packing List").performClick()
        // Add with an empty field must add nothing, so no Delete control is expected yet.
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithContentDescription("Delete").assertDoesNotExist()
        rule.onNodeWithText("New item").performTextInput("Sunscreen")
        rule.onNodeWithText("Add").performClick()
        // Toggleable nodes follow list order: 0 to 4 are the defaults and 5 is Sunscreen; three
        // clicks leave it checked.
        val boxes = rule.onAllNodes(isToggleable())
        boxes[0].performClick()
        repeat(3) { boxes[5].performClick() }

        // Recreation rebuilds the composition, so the checks below must come back from
        // preferences.
        rule.activityRule.scenario.recreate()
        boxes[0].assertIsOn()
        boxes[1].assertIsOff()
        boxes[5].assertIsOn()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Sunscreen").assertDoesNotExist()
        // Deleting the checked Sunscreen must also remove it from the stored checked set, leaving
        // only Passport.
        assertEquals(setOf("Passport"), viewModel.sharedPrefs.getStringSet("packing_checked", null))
    }
}
