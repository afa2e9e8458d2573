/*
 * Checks RemoteConfigManager's values before and after a template file is supplied through the
 * remoteconfig.template system property. Without the property the manager is expected to stay
 * unfetched with its default model name. With it, initialize is expected to apply the file's
 * parameters, and a later rewrite of the file must reach modelName within five seconds. The main
 * looper is idled after each step so that updates posted to it run before the assertions.
 */
package com.example

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @Test
    fun appliesTemplateAndPushedChanges() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Captured before initialize so the later check can confirm that an empty prompt in the
        // template leaves this value in place.
        val prompt = RemoteConfigManager.systemPrompt.value
        RemoteConfigManager.initialize(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(RemoteConfigManager.isFetched.value)
        assertEquals("gemini-3.5-flash", RemoteConfigManager.modelName.value)

        val template = File.createTempFile("template", ".json")
        fun write(model: String) = template.writeText(
            """{"parameters": {"gemini_model": {"defaultValue": {"value": "$model"}},
            "gemini_temperature": {"defaultValue": {"value": "0.2"}}, "gemini_top_k": {"defaultValue": {"value": "0"}},
            "gemini_system_prompt": {"defaultValue": {"value": ""}}}}""",
        )
        write("m1")
        System.setProperty("remoteconfig.template", template.path)
        try {
            RemoteConfigManager.initialize(context)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(RemoteConfigManager.isFetched.value)
            assertEquals("m1", RemoteConfigManager.modelName.value)
            assertEquals(0.2f, RemoteConfigManager.temperature.value)
            // The template sets top_k to 0, yet 40 is expected, so a zero must not replace the
            // existing value.
            assertEquals(40, RemoteConfigManager.topK.value)
            assertEquals(prompt, RemoteConfigManager.systemPrompt.value)

            write("m2")
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 50 ms for up to five seconds, idling the main looper each time so that
            // an update posted after the file change can run.
            while (RemoteConfigManager.modelName.value != "m2" && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals("m2", RemoteConfigManager.modelName.value)
        } finally {
            // The property and the file are removed even when an assertion fails, so later tests
            // start without a template.
            System.clearProperty("remoteconfig.template")
            template.delete()
        }
    }
}
