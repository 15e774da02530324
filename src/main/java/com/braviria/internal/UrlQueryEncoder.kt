/*
 * Flattens nested maps and lists into bracket-style URL query strings. A nested map recurses with
 * its key path as the prefix, and a list is handed to buildListQuery, which turns each map element
 * into an indexed entry. Keys are visited in sorted order, so equal input always gives the same
 * string. Failures on a single entry are logged and the rest of the query is still built. Also
 * holds a case-insensitive set of content types.
 */
package com.braviria.internal

import android.net.Uri
import com.braviria.internal.AdsLogger.CORE
import java.util.TreeSet

internal object UrlQueryEncoder {

    /**
     * The case-insensitive comparator makes contains("TEXT/HTML") true.
     */
    val allowedContentTypes =
        TreeSet(String.CASE_INSENSITIVE_ORDER).apply {
            add("application/x-javascript")
            add("text/html")
            add("text/javascript")
            add("image/jpeg")
            add("video/mp4")
        }

    fun buildMapQuery(
        params: Map<String, Any>,
        parent: String? = null
    ): String {
        // An empty map gives "", so a caller's isNotEmpty check adds no "&" for it.
        if (params.isEmpty()) return ""
        val query = StringBuilder()

        // Keys are written in sorted order
        for ((key, value) in params.toSortedMap()) {
            val encodedKey = Uri.encode(key)
            // An empty key is skipped together with its value.
            if (encodedKey.isNullOrEmpty()) {
                continue
            }
            when (value) {
                is Map<*, *> -> {
                    // Prefixes nest: parent "a" and key "b" give "a[b]", so a value c=1 under them
                    // becomes "a[b][c]=1".
                    val prefix =
                        if (parent != null) {
                            "$parent[$encodedKey]"
                        } else {
                            encodedKey
                        }
                    try {
                        val mapQuery = buildMapQuery(
                            params = value as Map<String, Any>,
                            parent = prefix
                        )
                        // The "&" is added only when both sides have text, so an empty nested map
                        // leaves no stray separator.
                        if (query.isNotEmpty() && mapQuery.isNotEmpty()) {
                            query.append("&")
                        }
                        query.append(mapQuery)
                    } catch (e: Exception) {
                        CORE.log(e) {
                            "Couldn't append $value as Map<String, Any>"
                        }
                    }
                }

                is List<*> -> {
                    val prefix =
                        if (parent != null) {
                            "$parent[$encodedKey]"
                        } else {
                            encodedKey
                        }
                    try {
                        val listQuery = buildListQuery(
                            params = value,
                            parent = prefix
                        )
                        if (query.isNotEmpty() && listQuery.isNotEmpty()) {
                            query.append("&")
                        }
                        query.append(listQuery)
                    } catch (e: Exception) {
                        CORE.log(e) {
                            "Couldn't append $value as List<*>"
                        }
                    }
                }

                is String,
                is Int,
                is Long,
                is Float,
                is Double,
                is Boolean -> {
                    try {
                        // The value is written through toString, so true becomes "true" and 1.5
                        // becomes "1.5".
                        val encodedValue = Uri.encode(value.toString())
                        if (query.isNotEmpty()) {
                            query.append("&")
                        }
                        if (parent != null) {
                            // Example: parent "user", key "age" and value 30 give "user[age]=30".
                            query.append("$parent[$encodedKey]=$encodedValue")
                        } else {
                            query.append("$encodedKey=$encodedValue")
                        }
                    } catch (e: Exception) {
                        CORE.log(e) {
                            "Couldn't append $value as primitive"
                        }
                    }
                }

                else -> {
                    // Values of any other type are logged and left out of the query.
                    CORE.log {
                        "Unknown type: ${value.javaClass} - $value"
                    }
                }
            }
        }

        return query.toString()
    }

    fun buildListQuery(
        params: List<*>,
        parent: String?
    ): String {
        val query = StringBuilder()
        for (i in 0 until params.size) {
            // Example: parent "items", index 0 and item {"id": 5} give "items[0][id]=5".
            val prefix = "$parent[$i]"
            // Elements that aren't maps are skipped, but they still use up their index, so later
            // entries keep their list positions.
            val item = params.getOrNull(i) as? Map<*, *> ?: continue

            // Keys are ordered by their text.
            for ((key, value) in item.toSortedMap(compareBy<Any?> { it.toString() })) {
                if (query.isNotEmpty()) {
                    query.append("&")
                }
                query.append(
                    "$prefix[${
                        Uri.encode(key.toString())
                    }]=${
                        Uri.encode(value.toString())
                    }"
                )
            }
        }
        return query.toString()
    }

}
