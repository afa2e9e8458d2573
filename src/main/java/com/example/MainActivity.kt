/*
 * Hosts the Compose UI and manages picture-in-picture for the stream player. onCreate sets up the
 * window, initializes RemoteConfigManager, then composes TravelEyeAppScreen with a lazily obtained
 * view model. Picture-in-picture starts either from the screen's minimize callback or from
 * onUserLeaveHint when the view model reports an active stream. The system's mode-change callback
 * writes isInPipMode, and because the composition reads that state, the screen recomposes with or
 * without the scaffold padding.
 */
package com.example

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.ui.theme.DarkBg
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {

    /**
     * Returns the same fixed tag as MyApplication for this activity's context.
     */
    override fun getAttributionTag(): String {
        return "video_playback"
    }

    // Whether the activity is currently shown in picture-in-picture mode
    private val isInPipMode = mutableStateOf(false)

    /**
     * Built on first access; ViewModelProvider scoped to this activity returns the same instance
     * across configuration changes.
     */
    private val viewModel: IPTVViewModel by lazy {
        ViewModelProvider(this)[IPTVViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Draw behind the system bars
        enableEdgeToEdge()

        // Keep the screen on while the activity is visible
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Called before setContent, so it has already run when the first composition happens.
        RemoteConfigManager.initialize(applicationContext)

        setContent {
            MyApplicationTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = DarkBg
                ) { innerPadding ->
                    // Drop the scaffold padding while in picture-in-picture mode
                    val appliedPadding = if (isInPipMode.value) {
                        PaddingValues(0.dp)
                    } else {
                        innerPadding
                    }

                    // isPipActive reads the state value here, so a mode change recomposes the
                    // screen with the new flag.
                    TravelEyeAppScreen(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(appliedPadding),
                        viewModel = viewModel,
                        isPipActive = isInPipMode.value,
                        onMinimizeToPip = {
                            enterPipMode()
                        }
                    )
                }
            }
        }
    }

    private fun enterPipMode() {
        // Without the picture-in-picture feature nothing happens, and both the minimize callback
        // and the leave hint keep the activity full screen.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            // A 16:9 ratio gives the floating window a widescreen shape, about 1.78 wide for each
            // unit of height.
            val aspectRatio = Rational(16, 9)
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()
            enterPictureInPictureMode(params)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter picture-in-picture when the user leaves while a stream is active
        if (viewModel.hasActiveStream.value) {
            enterPipMode()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // This is the only place isInPipMode changes, and it follows the system's reported mode
        // rather than the enterPipMode request.
        isInPipMode.value = isInPictureInPictureMode
    }
}
