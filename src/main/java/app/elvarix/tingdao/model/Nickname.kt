/*
 * Builds random nicknames from word lists that are read once from an asset JSON and cached in
 * memory. randomName picks one of three patterns per call, batch calls it repeatedly to gather
 * distinct names, and candidates asks batch for twice the requested count.
 */
package app.elvarix.tingdao.model

import android.content.Context
import org.json.JSONObject

/** 随机昵称：从词表拼装，60% 修饰词+名词 / 30% 地点+名词 / 10% 人物+的+名词。*/
object Nickname {
    data class Word(val zh: String, val joke: Boolean)
    /**
     * Set by the first load and reused on every later call.
     */
    private var lists: List<List<Word>>? = null
    private fun load(context: Context): List<List<Word>> = lists ?: run {
        val data = context.assets.open("nickname-words.json").bufferedReader().use { it.readText() }
        val all = JSONObject(data)
        fun arr(key: String): List<Word> {
            val array = all.getJSONArray(key)
            // Each entry splits on '|': part 0 is the word, and a part 1 ending in '*' sets joke.
            return (0 until array.length()).map { val parts = array.getString(it).split('|'); Word(parts[0], parts[1].endsWith("*")) }
        }
        listOf(arr("mods"), arr("places"), arr("nouns"), arr("people")).also { lists = it }
    }
    private fun randomName(context: Context): String {
        // Destructuring follows the listOf order in load: mods, places, nouns, people.
        val (mods, places, nouns, people) = load(context)
        val r = Math.random()
        if (r < 0.60) { // 修饰词 + 名词（或人物）
            val noun = if (Math.random() < 0.9) nouns.random() else people.random()
            val isPerson = people.contains(noun)
            var m = mods.random()
            // Rerolls the modifier until it is not a joke word placed before a person and does not
            // already contain the noun text.
            while ((isPerson && m.joke) || m.zh.contains(noun.zh)) m = mods.random()
            return m.zh + noun.zh
        } else if (r < 0.90) { // 地点 + 名词（或人物）
            val place = places.random()
            val noun = if (Math.random() < 0.1) people.random() else nouns.random()
            return place.zh + noun.zh
        } else { // 人物 + 的 + 名词
            return people.random().zh + "的" + nouns.random().zh
        }
    }
    /** 生成 count 个：优先未占用且不与 avoid 重复 */
    fun batch(ctx: Context, count: Int, taken: Set<String> = emptySet(), avoid: Collection<String> = emptyList()): List<String> {
        val out = LinkedHashSet<String>()
        var attempts = 0
        // Gathers up to twice count distinct names but stops after count*40 tries, so the result
        // can hold fewer than count names.
        while (out.size < count * 2 && attempts < count * 40) {
            attempts++; val n = randomName(ctx); if (n !in avoid) out.add(n)
        }
        val free = out.filter { it !in taken }; val used = out.filter { it in taken }
        // Names not in taken come first, and taken ones only fill any shortfall.
        return (free + used).take(count)
    }
    fun candidates(ctx: Context, count: Int, avoid: Collection<String> = emptyList()): List<String> = batch(ctx, count * 2, avoid = avoid)
}
