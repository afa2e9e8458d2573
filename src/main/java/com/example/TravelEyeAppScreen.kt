/*
 * Draws the app's single screen from the view model's flows: a full-screen player while a channel
 * is selected, otherwise two tabs holding the channel list and a packing checklist. Tapping a
 * channel calls playChannel, which makes currentChannel non-null and switches the screen to the
 * player; Close calls stopPlayback to go back. The channel tab reads the filtered list and the
 * category chips from the view model. The packing tab keeps its own state and writes each change
 * straight to the view model's shared preferences.
 */
package com.example

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.BluePrimary
import com.example.ui.theme.CardBg
import com.example.ui.theme.DarkHeader
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import org.json.JSONArray

/**
 * These come first in the packing list, and their count decides which rows are treated as defaults
 * below.
 */
private val defaultPackingItems = listOf("Passport", "Phone charger", "Travel adapter", "Headphones", "Toiletries")

@Composable
fun TravelEyeAppScreen(
    modifier: Modifier,
    viewModel: IPTVViewModel,
    isPipActive: Boolean,
    onMinimizeToPip: () -> Unit,
) {
    // The delegated value is copied into a local so that the smart cast to non-null holds inside
    // the lambdas below.
    val current by viewModel.currentChannel.collectAsState()
    val playing = current
    if (playing != null) {
        Column(modifier) {
            // In picture-in-picture only the video shows; it keeps its place so playback goes on.
            if (!isPipActive) {
                Row(
                    Modifier.fillMaxWidth().background(DarkHeader).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(playing.name, color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(top = 8.dp))
                    OutlinedButton(onClick = onMinimizeToPip) { Text("Minimize", color = TextPrimary) }
                    Button(onClick = viewModel::stopPlayback, colors = ButtonDefaults.buttonColors(BluePrimary)) { Text("Close") }
                }
            }
            // The VideoView is created once and kept across recompositions. update runs on each
            // recomposition, and the tag check makes it load and start the stream only when the
            // URL changes, so hiding the header for picture-in-picture does not restart playback.
            AndroidView(
                factory = { VideoView(it) },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.tag != playing.url) {
                        // The tag records the loaded URL; the tests also find this view by it.
                        view.tag = playing.url
                        view.setVideoURI(Uri.parse(playing.url))
                        view.start()
                    }
                },
                onRelease = { it.stopPlayback() },
            )
        }
        // Returning here skips the tabs entirely, so the tab state below leaves composition while
        // a channel plays.
        return
    }
    // rememberSaveable keeps the selected tab across activity recreation; 0 is Live TV and 1 is
    // Packing List, matching the order of the titles.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier) {
        TabRow(selectedTabIndex = tab, containerColor = DarkHeader, contentColor = BluePrimary) {
            listOf("Live TV", "Packing List").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title, color = TextPrimary) })
            }
        }
        if (tab == 0) ChannelsTab(viewModel) else PackingListTab(viewModel)
    }
}

@Composable
private fun ChannelsTab(viewModel: IPTVViewModel) {
    // All four flows are collected so that the progress bar, the chips and the list recompose on
    // every change.
    val isLoading by viewModel.isLoading.collectAsState()
    val all by viewModel.allChannels.collectAsState()
    val filtered by viewModel.filteredChannels.collectAsState()
    val selected by viewModel.selectedCategory.collectAsState()
    // The bar shows during fetching and curation only; validation runs afterwards with the flag
    // already cleared.
    if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BluePrimary)
    LazyRow(contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips come from the full list, not the filtered one, so the other categories stay
        // selectable. Blank categories are left out and All always comes first: categories News,
        // "", News, Travel give All, News, Travel.
        items(listOf("All") + all.map { it.category }.filter { it.isNotBlank() }.distinct()) { category ->
            FilterChip(
                selected = category == selected,
                onClick = { viewModel.selectCategory(category) },
                label = { Text(category) },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = TextSecondary,
                    selectedContainerColor = BluePrimary,
                    selectedLabelColor = TextPrimary,
                ),
            )
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys are URLs, which depends on the loader's distinctBy on url; LazyColumn rejects
        // duplicate keys.
        items(filtered, key = { it.url }) { channel ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).background(CardBg)
                    .clickable { viewModel.playChannel(channel) }.padding(12.dp),
            ) {
                Text(channel.name, color = TextPrimary, fontWeight = FontWeight.Medium)
                // Only non-blank parts are joined, giving for example "News · Qatar", or just News
                // when no country is known.
                Text(
                    listOf(channel.category, channel.countryName).filter { it.isNotBlank() }.joinToString(" · "),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun PackingListTab(viewModel: IPTVViewModel) {
    val prefs = viewModel.sharedPrefs
    // remember, not rememberSaveable, so a new composition reloads from preferences, and that
    // reload is what keeps the checks across recreation. toSet copies the set that preferences
    // returned.
    val checkedItems = remember { mutableStateOf(prefs.getStringSet("packing_checked", null).orEmpty().toSet()) }
    val customItems = remember {
        // Custom items are stored as a JSON array string; a missing key reads as "[]", an empty
        // list.
        mutableStateOf(JSONArray(prefs.getString("packing_custom", "[]")).let { a -> List(a.length()) { a.getString(it) } })
    }
    // Each saver updates the in-memory state first so that the UI changes at once, then writes to
    // preferences asynchronously with apply.
    val saveChecked = { set: Set<String> ->
        checkedItems.value = set
        prefs.edit().putStringSet("packing_checked", set).apply()
    }
    val saveCustomItems = { list: List<String> ->
        customItems.value = list
        prefs.edit().putString("packing_custom", JSONArray(list).toString()).apply()
    }
    var entry by remember { mutableStateOf("") }
    Column {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(entry, { entry = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("New item") })
            // Blank input is ignored, but the field is cleared either way; the text is trimmed
            // before saving, so " Sunscreen " is stored as Sunscreen.
            Button(
                onClick = {
                    if (entry.isNotBlank()) saveCustomItems(customItems.value + entry.trim())
                    entry = ""
                },
                colors = ButtonDefaults.buttonColors(BluePrimary),
            ) { Text("Add") }
        }
        // Defaults take indices 0 to 4 and custom items follow them, which is why i <
        // defaultPackingItems.size marks a built-in row.
        val items = defaultPackingItems + customItems.value
        // Keys carry the position, so duplicate entries stay distinct.
        val key = PackingListItemKey({ it }, items.mapIndexed { i, item -> "$i:$item" })
        LazyColumn(Modifier.fillMaxSize()) {
            // The !! throws if the key lookup gives null for an index.
            items(items.size, key = { key(it)!! }, contentType = PackingListItemContentType(PackingListDefaultContentType, items)) { i ->
                Column {
                    // Checked state is matched by text, so two entries with the same text both
                    // show as checked.
                    PackingListRow(
                        item = items[i],
                        isChecked = items[i] in checkedItems.value,
                        isDefault = i < defaultPackingItems.size,
                        checkedItems = checkedItems,
                        customItems = customItems,
                        saveChecked = saveChecked,
                        saveCustomItems = saveCustomItems,
                    )
                }
            }
        }
    }
}
