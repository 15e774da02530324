/*
 * Describes a target page as an immutable map of parameters that always carries a "content" key,
 * plus one extra key for the factories that take an argument. Instances come only from the
 * companion: shared fixed pages returned by the getPAGE_ getters, factories that add a product id,
 * news slug or code, and customPage for any map. Only code in the same module can read params.
 */
package games.my.mrgs.authentication.mygames

class MRGSMyGamesHubPage
private constructor(
    internal val params: Map<String, Any>
) {

    companion object {
        /**
         * These instances are created once with the companion and shared by every caller. The
         * class does not override equals, so each getter returns an object that compares equal
         * only to itself.
         */
        private val PAGE_HOME = MRGSMyGamesHubPage(mapOf("content" to "home"))
        private val PAGE_ABOUT = MRGSMyGamesHubPage(mapOf("content" to "about"))
        private val PAGE_ADVENT = MRGSMyGamesHubPage(mapOf("content" to "advent"))
        private val PAGE_EVENTS = MRGSMyGamesHubPage(mapOf("content" to "events"))
        private val PAGE_GIFTS = MRGSMyGamesHubPage(mapOf("content" to "gifts"))
        private val PAGE_NEWS = MRGSMyGamesHubPage(mapOf("content" to "news"))
        private val PAGE_PROMO_CODE = MRGSMyGamesHubPage(mapOf("content" to "promocode"))
        /**
         * The content values are "items" and "promocode", not the constant names; shopPage and
         * promoCodePage use the same values and add only their extra key.
         */
        private val PAGE_SHOP = MRGSMyGamesHubPage(mapOf("content" to "items"))
        private val PAGE_TOP_UP = MRGSMyGamesHubPage(mapOf("content" to "top_up"))

        @JvmStatic
        fun customPage(params: Map<String, Any>): MRGSMyGamesHubPage {
            // toMap copies the caller's map, so later changes to a mutable map do not alter the
            // page. Nothing requires a "content" key here.
            return MRGSMyGamesHubPage(params.toMap())
        }

        @JvmStatic
        fun giftsPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(
                mapOf(
                    "content" to "gifts",
                    "product_id" to productId
                )
            )
        }

        @JvmStatic
        fun newsPage(newsSlug: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(
                mapOf(
                    "content" to "news",
                    "news_slug" to newsSlug
                )
            )
        }

        @JvmStatic
        fun promoCodePage(code: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(
                mapOf(
                    "content" to "promocode",
                    "code" to code
                )
            )
        }

        @JvmStatic
        fun shopPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(
                mapOf(
                    "content" to "items",
                    "product_id" to productId
                )
            )
        }

        @JvmStatic
        fun topUpPage(productId: String): MRGSMyGamesHubPage {
            return MRGSMyGamesHubPage(
                mapOf(
                    "content" to "top_up",
                    "product_id" to productId
                )
            )
        }

        @JvmStatic
        fun getPAGE_HOME(): MRGSMyGamesHubPage {
            return PAGE_HOME
        }

        @JvmStatic
        fun getPAGE_ABOUT(): MRGSMyGamesHubPage {
            return PAGE_ABOUT
        }

        @JvmStatic
        fun getPAGE_ADVENT(): MRGSMyGamesHubPage {
            return PAGE_ADVENT
        }

        @JvmStatic
        fun getPAGE_EVENTS(): MRGSMyGamesHubPage {
            return PAGE_EVENTS
        }

        @JvmStatic
        fun getPAGE_GIFTS(): MRGSMyGamesHubPage {
            return PAGE_GIFTS
        }

        @JvmStatic
        fun getPAGE_NEWS(): MRGSMyGamesHubPage {
            return PAGE_NEWS
        }

        @JvmStatic
        fun getPAGE_PROMO_CODE(): MRGSMyGamesHubPage {
            return PAGE_PROMO_CODE
        }

        @JvmStatic
        fun getPAGE_SHOP(): MRGSMyGamesHubPage {
            return PAGE_SHOP
        }

        @JvmStatic
        fun getPAGE_TOP_UP(): MRGSMyGamesHubPage {
            return PAGE_TOP_UP
        }
    }
}
