/*
 * Renders the books page as a stack of selectors whose choices live in MutableState values owned
 * by the caller: a speaker strip, then either controls for one speaker or category tabs for the
 * whole library, then a content area picked by the resolved category. Speaker and language taps go
 * through setSpeaker and setSpeakerLang with the passed SharedPreferences, while category taps
 * write category.value directly. Each composition resolves exactly one `selected` category before
 * drawing content. When the stored category is not offered, it writes the resolved one back, so
 * later passes start from a valid value.
 */
package app.elvarix.tingdao.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Store

/** The books page: speaker chips, then (for a selected speaker) the speaker card with
 *  the language and category selectors, then the books of the selected category. */
@Composable
internal fun ColumnScope.BooksScreenPage(
    lib: Library, prefs: SharedPreferences, speaker: MutableState<String?>,
    nav: Nav, speakerLang: MutableState<String>,
    category: MutableState<String>, store: Store,
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
    ) {
        // A null speaker stands for all speakers, so this chip is highlighted only while nothing
        // is chosen.
        Chip("全部讲员", speaker.value == null) { setSpeaker(prefs, speaker, null) }
        // Chips follow the iteration order of lib.speakers and use only each entry's key, shown
        // through spName.
        for ((sp, _) in lib.speakers) Chip(spName(sp), speaker.value == sp) { setSpeaker(prefs, speaker, sp) }
    }
    // Every branch below assigns this exactly once, so the content `when` at the end always has a
    // category.
    val selected: String
    if (speaker.value != null) {
        // Copies the speaker to a non-null local so the card and the lookups below all use the
        // same value.
        val selectedSpeaker = speaker.value!!
        Card(Modifier.padding(bottom = 12.dp)) {
            with(SpeakerListRowContent(selectedSpeaker, nav)) { Content() }
        }
        // Keeps the order of SPEAKER_ZH_CATS and drops the categories in which this speaker has no
        // books.
        val speakerCategories = SPEAKER_ZH_CATS.filter { c -> lib.booksIn(c, selectedSpeaker).isNotEmpty() }
        // English counts only if the library has the "英文" category and this speaker has books in
        // it.
        val hasEnglish = "英文" in lib.categories && lib.booksIn("英文", selectedSpeaker).isNotEmpty()
        // The stored language applies only when both languages exist. A speaker with only English
        // books is forced to "en", even if "zh" was stored. A speaker with neither gets "zh", and
        // the category then falls back to "新约".
        val lang = if (speakerCategories.isNotEmpty() && hasEnglish)
            speakerLang.value else if (hasEnglish) "en" else "zh"
        // The language switch is only offered when the speaker has both Chinese and English books.
        if (speakerCategories.isNotEmpty() && hasEnglish) {
            // Uses a tighter gap of 10dp when a category chip row follows, which happens when
            // Chinese is shown and there is more than one category.
            Row(
                Modifier.padding(bottom = if (lang == "zh" && speakerCategories.size > 1) 10.dp else 14.dp)
                    .fillMaxWidth().background(T.soft, RoundedCornerShape(10.dp)).padding(2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            ) {
                // A segment is highlighted when it matches the resolved lang, and a tap stores the
                // new language through setSpeakerLang.
                listOf("zh" to "中文", "en" to "英文").forEach { (id, label) ->
                    val segmentSelected = lang == id
                    Box(
                        Modifier.weight(1f).height(34.dp).background(
                            if (segmentSelected) T.surface else T.soft,
                            RoundedCornerShape(8.dp),
                        ).clickable { setSpeakerLang(prefs, speakerLang, id) }, Alignment.Center,
                    ) {
                        Text(
                            label, color = T.ink,
                            style = T.sans(14, if (segmentSelected) FontWeight.SemiBold else FontWeight.Normal),
                        )
                    }
                }
            }
        }
        // English mode pins the category without writing category.value, so the stored Chinese
        // category is still there when the user switches back.
        if (lang == "en") {
            selected = "英文"
        } else {
            // Fall back to the first offered category when the stored one isn't among them.
            selected = if (category.value in speakerCategories) category.value
                else speakerCategories.firstOrNull() ?: "新约"
            // Writing state during composition schedules another pass. The inequality check makes
            // the write happen only when the value differs, so it does not loop.
            if (selected != category.value) category.value = selected
            // With zero or one category there is nothing to choose, so no selector is drawn.
            if (speakerCategories.size > 1) {
                // When the language switch is shown above, the categories use scrolling chips
                // instead of a second segmented bar.
                if (hasEnglish) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                    ) { for (c in speakerCategories) Chip(c, selected == c) { category.value = c } }
                } else {
                    Row(
                        Modifier.padding(bottom = 14.dp).fillMaxWidth().background(T.soft, RoundedCornerShape(10.dp)).padding(2.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                    ) {
                        // Each segment has weight(1f), so all categories share the row width
                        // equally.
                        for (c in speakerCategories) {
                            val categorySelected = c == selected
                            Box(
                                Modifier.weight(1f).height(34.dp).background(
                                    if (categorySelected) T.surface else T.soft,
                                    RoundedCornerShape(8.dp),
                                ).clickable { category.value = c }, Alignment.Center,
                            ) {
                                Text(
                                    c, color = T.ink,
                                    style = T.sans(14, if (categorySelected) FontWeight.SemiBold else FontWeight.Normal),
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        // With no speaker chosen, every library category is offered, even when there is only one.
        val categories = lib.categories
        // Fall back to the first category when the stored one isn't in the library.
        selected = if (category.value in categories) category.value
            else categories.firstOrNull() ?: "新约"
        if (selected != category.value) category.value = selected
        Row(
            Modifier.padding(bottom = 14.dp).fillMaxWidth().background(T.soft, RoundedCornerShape(10.dp)).padding(2.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
        ) {
            for (c in categories) {
                val categorySelected = c == selected
                Box(
                    Modifier.weight(1f).height(34.dp).background(
                        if (categorySelected) T.surface else T.soft,
                        RoundedCornerShape(8.dp),
                    ).clickable { category.value = c }, Alignment.Center,
                ) {
                    Text(
                        c, color = T.ink,
                        style = T.sans(14, if (categorySelected) FontWeight.SemiBold else FontWeight.Normal),
                    )
                }
            }
        }
    }
    // "专辑" without a speaker uses lib.albumBooks. "笔记", and "专辑" with a speaker, use booksIn with
    // the possibly null speaker. "主日" gets its own card. Any other category goes to
    // BooksScreenCardContent.
    when (val cat = selected) {
        "专辑", "笔记" -> AlbumGrid(if (speaker.value == null && cat == "专辑") lib.albumBooks else lib.booksIn(cat, speaker.value))
        "主日" -> SundayColumnsCard(speaker.value)
        else -> Card { with(BooksScreenCardContent(lib, cat, speaker, store, nav)) { Content() } }
    }
}
