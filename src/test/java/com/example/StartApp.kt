/*
 * Launches the app's launcher activity under Robolectric, waits until its IPTVViewModel stops
 * loading, then saves a PNG of the window and prints every text in the Compose tree.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: `mvn test -Dtest=StartApp` opens the app as a launcher would and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Throws when the manifest declares no launcher activity for this package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        lateinit var activity: MainActivity
        // onActivity runs its block on the main thread before returning, so activity is already
        // set for the next line.
        ActivityScenario.launch<MainActivity>(launch).onActivity { activity = it }
        val viewModel = ViewModelProvider(activity)[IPTVViewModel::class.java]
        // Fails with a timeout if loading has not ended within 30 000 ms.
        rule.waitUntil(30_000) { !viewModel.isLoading.value }
        val view = activity.window.decorView
        // With 360×640 dp at xhdpi (2x) this is 720×1280 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}; screen shows:")
        // Each node may hold several texts, so they are joined onto one line.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println("  " + it.config[SemanticsProperties.Text].joinToString(" / ")) }
    }
}
