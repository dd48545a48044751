@file:JvmName("StoreKt")

package app.elvarix.tingdao.model

import org.json.JSONObject

/** Reads every key of a JSONObject as a Long, in key order; empty map for null. */
fun longMap(obj: JSONObject?): Map<String, Long> {
    if (obj == null) return emptyMap()
    val out = linkedMapOf<String, Long>()
    // Values that are missing or not numbers become 0 through optLong.
    for (key in obj.keys()) out[key] = obj.optLong(key)
    return out
}

/** The mark key: the two parts joined by a newline. */
fun markId(source: String, verse: String): String = "$source\n$verse"
