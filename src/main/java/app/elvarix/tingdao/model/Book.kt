/*
 * Holds one book and its lessons, deriving a display name, cover initial, share link and
 * recent-update flag from title, category and latestDate.
 */
package app.elvarix.tingdao.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class Book(
    val title: String,
    val slug: String,
    val category: String,
    val lessonCount: Int,
    val latestDate: String?,
    val earliestDate: String?,
    val lessons: List<Lesson>
) {
    /** 书名首个分隔符前的核心部分；中文书名去掉空格，英文书名保留 */
    val name: String = title.split(" – ").first().let { n -> if (n.any { Character.isIdeographic(it.code) }) n.replace(" ", "") else n }

    /** 书封字牌：前 4 位都是数字就显示这 4 位，否则取首字 */
    val initial: String get() =
        if (name.length < 4 || !name.take(4).all { it.isDigit() }) name.take(1) else name.take(4)

    /** 有短码就用短地址，否则回退到长数据地址；键由「分类|书名」算出 */
    val shareUrl: String
        get() {
            // The same category and core name give the same key, whatever the slug.
            val key = hashKey("$category|$name")
            return ShortIds.book(key) ?: "${Endpoints.data}?b=$key"
        }

    /** 近期更新 = 最晚更新在 21 天内 */
    val isUpdating: Boolean get() = runCatching {
        // A null or malformed latestDate makes parse throw, so the flag is false; 20 days ago
        // counts as updating, 21 days does not.
        val d = LocalDate.parse(latestDate)
        ChronoUnit.DAYS.between(d, LocalDate.now()) < 21
    }.getOrElse { false }
}
