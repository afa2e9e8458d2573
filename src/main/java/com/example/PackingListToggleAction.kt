/*
 * Flips one item's membership in the checked set and passes the new set to saveChecked without
 * assigning checkedItems itself.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class PackingListToggleAction(
    private val isChecked: Boolean,
    private val item: String,
    private val saveChecked: (Set<String>) -> Unit,
    private val checkedItems: MutableState<Set<String>>,
) : (() -> Unit) {
    override fun invoke() {
        // Example: with {Tent} and Map unchecked, the result is {Tent, Map}.
        val updated = if (isChecked) {
            checkedItems.value - item
        } else {
            checkedItems.value + item
        }
        saveChecked(updated)
    }
}
