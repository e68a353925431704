/*
 * Exercises the swipe row, the search field and the page sheet on their own, with hoisted state
 * and counters that the test reads after each gesture. The compose rule runs inside a rule chain
 * whose outer rule first puts the instrumentation in touch mode. Drags go through slowDrag, so the
 * components decide by distance alone; the sheet test then adds a quick swipe to cover a fling.
 */
package org.torravik.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.torravik.ui.icons.TorravikIcons

@RunWith(AndroidJUnit4::class)
class IosComponentsTest {
    /**
     * Not a rule by itself: it runs inside rules, after touch mode is set.
     */
    val rule = createComposeRule()

    // As on a device, where a finger on the screen puts the window in touch mode (and a cleared
    // focus stays cleared); injected test input does not pass through the window.
    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    // Set before the compose rule starts, so the content is composed in touch
                    // mode.
                    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
                    base.evaluate()
                }
            }
        }
        .around(rule)

    /**
     * Converts dp to pixels at the rule's density, since touch input works in pixels.
     */
    private fun px(dp: Dp) = with(rule.density) { dp.toPx() }

    /** Drags [tag] by ([dx], [dy]) dp and holds still before letting go, so no fling speed is left. */
    private fun slowDrag(tag: String, dx: Dp = 0.dp, dy: Dp = 0.dp) =
        rule.onNodeWithTag(tag).performTouchInput {
            // The distance is split into four equal moves before the pause and the release.
            down(center)
            repeat(4) { moveBy(Offset(px(dx) / 4, px(dy) / 4)) }
            advanceEventTime(500)
            up()
        }

    /**
     * The row's left edge in dp shows how far the row is swiped open: 0 when closed, -148 when
     * open.
     */
    private fun left(tag: String) = rule.onNodeWithTag(tag).getUnclippedBoundsInRoot().left

    @Test
    fun swipeRowOpensPastHalfItsActionsAndRunsTheFirstOnAFullSwipe() {
        var deletedIn = 0
        var edits = 0
        var taps = 0
        // version changes the composed actions; deletedIn records the version seen by the Delete
        // action that ran.
        var version by mutableStateOf(1)
        rule.setContent {
            val shown = version
            Box(Modifier.width(320.dp)) {
                IosSwipeRow(
                    listOf(
                        IosSwipeAction(TorravikIcons.Delete, "Delete", Color.Red) { deletedIn = shown },
                        IosSwipeAction(TorravikIcons.Edit, "Edit", Color.Blue) { edits++ },
                    ),
                ) { closeOr ->
                    Box(Modifier.fillMaxWidth().height(60.dp).testTag("row").clickable { closeOr { taps++ } })
                }
            }
        }
        // Two actions reveal 148dp; a release short of half of that springs back closed.
        slowDrag("row", dx = (-50).dp)
        // -50 dp falls short of 74 dp, half of 148, so the row springs back to 0.
        assertEquals(0.dp, left("row"))
        slowDrag("row", dx = (-110).dp)
        // -110 dp is past 74 dp, so the row settles fully open at -148 dp.
        assertEquals((-148).dp, left("row"))
        // A revealed action runs on a tap, and the row closes.
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.runOnIdle { assertEquals(1, edits) }
        assertEquals(0.dp, left("row"))
        // Opens the row again for the tap check.
        slowDrag("row", dx = (-110).dp)
        // A tap on an open row only closes it.
        rule.onNodeWithTag("row").performClick()
        assertEquals(0.dp, left("row"))
        rule.runOnIdle { assertEquals(0, taps) }
        // Once the row is closed, a tap reaches the content's own click.
        rule.onNodeWithTag("row").performClick()
        rule.runOnIdle { assertEquals(1, taps) }
        // Past half way to the full width, the first action, as last composed, runs and the row
        // closes again.
        version = 2
        rule.waitForIdle()
        // -440 dp passes half of the 320 dp width, 160 dp, so the full-swipe action runs;
        // deletedIn 2 shows it was the Delete lambda composed with version 2.
        slowDrag("row", dx = (-440).dp)
        rule.runOnIdle { assertEquals(2, deletedIn) }
        assertEquals(0.dp, left("row"))
    }

    @Test
    fun searchFieldTurnsActiveOnFocusAndCancelEndsTheSearch() {
        var query by mutableStateOf("")
        var active by mutableStateOf(false)
        // The query and the active flag are state outside the field, changed only through its
        // callbacks.
        rule.setContent { IosSearchField(query, { query = it }, "Search chats", active, { active = it }) }
        rule.onNodeWithText("Cancel").assertDoesNotExist()

        // Clicking the field focuses it, which sets active.
        rule.onNode(hasSetTextAction()).performClick()
        rule.runOnIdle { assertTrue(active) }
        rule.onNode(hasSetTextAction()).performTextInput("ali")
        // Clear empties the query but leaves the search active.
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.runOnIdle { assertEquals("", query); assertTrue(active) }

        rule.onNode(hasSetTextAction()).performTextInput("bob")
        // Cancel both empties the query and ends the search; the field also loses focus, and
        // Cancel goes away.
        rule.onNodeWithText("Cancel").performClick()
        rule.runOnIdle { assertEquals("", query); assertFalse(active) }
        rule.onNode(hasSetTextAction()).assertIsNotFocused()
        rule.onNodeWithText("Cancel").assertDoesNotExist()
    }

    @Test
    fun pageSheetSpringsBackFromAShortDragButGoesOnAFarDragOrAFling() {
        var open by mutableStateOf(true)
        var dismissals = 0
        rule.setContent {
            if (open) {
                IosPageSheet(
                    onDismiss = { dismissals++; open = false },
                    header = { Box(Modifier.fillMaxWidth().height(56.dp).testTag("header")) },
                ) { Box(Modifier.fillMaxSize()) }
            }
        }
        val top = rule.onNodeWithTag("header").getUnclippedBoundsInRoot().top
        val height = rule.onNodeWithTag("header").getUnclippedBoundsInRoot().let { it.bottom - it.top }
        // The header keeps its 56 dp; its top is the resting position the sheet must return to.
        assertEquals(56.dp, height)

        // A 60 dp slow drag springs back to the same top with no dismissal.
        slowDrag("header", dy = 60.dp)
        rule.waitForIdle()
        assertEquals(top, rule.onNodeWithTag("header").getUnclippedBoundsInRoot().top)
        assertEquals(0, dismissals)

        // A 250 dp slow drag dismisses the sheet by distance.
        slowDrag("header", dy = 250.dp)
        rule.runOnIdle { assertEquals(1, dismissals) }

        // Reopening composes a fresh sheet.
        open = true
        rule.onNodeWithTag("header").performTouchInput {
            // A 60 dp swipe in 40 ms, about 1.5 dp per ms, dismisses by speed, though the same
            // distance dragged slowly sprang back before.
            swipeDown(startY = centerY, endY = centerY + px(60.dp), durationMillis = 40)
        }
        rule.runOnIdle { assertEquals(2, dismissals) }
    }
}

