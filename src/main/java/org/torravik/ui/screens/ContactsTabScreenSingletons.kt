/*
 * Top-level composable lambdas for the contacts tab: a title, an add-contact icon, an empty-list
 * placeholder and a section header. Because each is a top-level val, the lambda is created once
 * and every caller shares the same instance.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

/**
 * The plain () -> Unit shape suits slot parameters that take no receiver, such as a title or an
 * action.
 */
val contactsTitle: @androidx.compose.runtime.Composable () -> Unit = { Text("Contacts", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }

val addContactIcon: @Composable () -> Unit = {
    Icon(TorravikIcons.Add, contentDescription = "Add contact", tint = IosColors.blue)
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. It stacks
 * an icon over two centered gray lines, 12 dp apart, with 40 dp of padding above and below.
 */
val emptyContactsItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read the two texts instead.
        Icon(
            TorravikIcons.PeopleOutlined,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = IosColors.gray,
        )
        Text(
            "No contacts yet",
            color = IosColors.gray,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Tap + to add your first contact",
            color = IosColors.gray,
            fontSize = 15.sp,
        )
    }
}

/**
 * The header is indented 20 dp from the start edge, with 16 dp of padding above and 6 dp below.
 */
val alsoOnTorravikItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Also on Torravik",
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
        color = IosColors.gray,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
