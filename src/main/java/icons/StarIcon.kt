/*
 * Builds the Star image from a fixed list of coordinates the first time the property is read and
 * keeps it in a file-private cache, so every later read returns that same stored object without
 * rebuilding it.
 */
package icons

import Q.g_2
import androidx.compose.ui.graphics.D0_2
import androidx.compose.ui.graphics.h1_2
import androidx.compose.ui.graphics.i1_2
import androidx.compose.ui.graphics.j1_2
import androidx.compose.ui.graphics.vector.c_2
import androidx.compose.ui.graphics.vector.d_2
import androidx.compose.ui.graphics.vector.m_2

/**
 * Null until the first read of Star fills it; after that it is only ever returned.
 */
private var _star: c_2? = null

val t.a_2.a_3.Star: c_2
    get() {
        if (_star != null) {
            return _star!!
        }
        val builder = c_2.a_2("Filled.Star", g_2.h(24.0f), g_2.h(24.0f), 24.0f, 24.0f)
        val fillType = m_2.b()
        val fill = h1_2(D0_2.b.a())
        val strokeLineCap = i1_2.b.a()
        val strokeLineJoin = j1_2.b.a()
        // Five-pointed star outline
        val path = d_2().apply {
            f(12.0f, 17.27f)
            d(18.18f, 21.0f)
            e(-1.64f, -7.03f)
            d(22.0f, 9.24f)
            e(-7.19f, -0.61f)
            d(12.0f, 2.0f)
            d(9.19f, 8.63f)
            d(2.0f, 9.24f)
            e(5.46f, 4.73f)
            d(5.82f, 21.0f)
            b()
        }
        // The result is stored before it is returned, which is what lets the null check above
        // return early on later reads.
        _star = builder.d(path.c(), fillType, "", fill, 1.0f, null, 1.0f, 1.0f,
                strokeLineCap, strokeLineJoin, 1.0f).f()
        return _star!!
    }
