/*
 * Renders one packing-list entry as a checkbox, a label and, for non-default items, a delete
 * button. Toggling runs PackingListToggleAction, which derives the new checked set from
 * checkedItems and hands it to saveChecked. Deleting filters the item out of customItems and
 * passes that list to saveCustomItems. The row only reads the two MutableState holders and never
 * assigns them, so updating state after a change is left to the save callbacks.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BluePrimary
import com.example.ui.theme.TextSecondary

@Composable
internal fun ColumnScope.PackingListRow(
    item: String,
    isChecked: Boolean,
    isDefault: Boolean,
    checkedItems: MutableState<Set<String>>,
    customItems: MutableState<List<String>>,
    saveChecked: (Set<String>) -> Unit,
    saveCustomItems: (List<String>) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Boolean passed to onCheckedChange is not used; the action flips based on the
        // isChecked value this row was composed with.
        Checkbox(
            checked = isChecked,
            onCheckedChange = { PackingListToggleAction(isChecked, item, saveChecked, checkedItems)() },
            colors = CheckboxDefaults.colors(
                checkedColor = BluePrimary,
                checkmarkColor = Color.Black,
            ),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Checked items appear in the secondary color, at normal weight and struck through;
        // weight(1f) makes the label fill the space left beside the delete button.
        Text(
            text = item,
            color = if (isChecked) TextSecondary else Color.White,
            fontSize = 12.sp,
            fontWeight = if (isChecked) FontWeight.Normal else FontWeight.Medium,
            style = if (isChecked) {
                // Copying the ambient style keeps its other settings and adds only the
                // line-through.
                LocalTextStyle.current.copy(textDecoration = TextDecoration.LineThrough)
            } else {
                LocalTextStyle.current
            },
            modifier = Modifier.weight(1f),
        )

        // Only user-added items can be removed; removing also clears their checked state.
        if (!isDefault) {
            // Filtering drops every entry equal to item, so duplicates all go: [Tent, Map, Map]
            // becomes [Tent].
            IconButton(
                onClick = {
                    val updatedCustom = customItems.value.filter { it != item }
                    saveCustomItems(updatedCustom)
                    if (isChecked) {
                        // Skipped when the row is unchecked, so saveChecked runs only when the row
                        // shows the item as checked.
                        saveChecked(checkedItems.value - item)
                    }
                },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Delete",
                    tint = TextSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
