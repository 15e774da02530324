package games.my.support

import android.os.Parcel
import android.os.Parcelable
import games.my.support.internal.Preconditions.requireWithMessage

/**
 * The widget page.
 */
class MGSupportWidgetPage(val path: String) : Parcelable {

    /**
     * A null path in the parcel throws IllegalArgumentException instead of building a page without
     * a path.
     */
    private constructor(parcel: Parcel) : this(requireNotNull(parcel.readString()))

    override fun toString() = "MGSupportWidgetPage{path='$path'}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object {

        /** URL address of support home page */
        @JvmField
        val HOME = MGSupportWidgetPage("/")

        /** URL address of send feedback page */
        @JvmField
        val FEEDBACK = MGSupportWidgetPage("/feedback/")

        /** URL address of support notifications page */
        @JvmField
        val NOTIFICATIONS = MGSupportWidgetPage("/notifications/")

        /** URL address of support search page */
        @JvmField
        val SEARCH = MGSupportWidgetPage("/search/")

        /** URL address of tickets list page */
        @JvmField
        val TICKETS_LIST = MGSupportWidgetPage("/ticket/list/")

        /**
         * Builds URL address of article with specified [articleId].
         * @param[articleId] article id.
         */
        @JvmStatic
        fun makeArticlePath(articleId: String): MGSupportWidgetPage {
            requireWithMessage(articleId) { "Article id cannot be null or empty." }
            // The id is inserted as given, without a trailing slash, e.g. "42" gives
            // "/article/42".
            return MGSupportWidgetPage("/article/${articleId}")
        }

        /**
         * Builds URL address of category with specified [categoryId].
         * @param[categoryId] category id.
         */
        @JvmStatic
        fun makeCategoryPath(categoryId: String): MGSupportWidgetPage {
            requireWithMessage(categoryId) { "Category id cannot be null or empty." }
            // For example, "5" gives "/category/5".
            return MGSupportWidgetPage("/category/${categoryId}")
        }

        /**
         * Builds URL address of support ticket with specified [ticketId].
         * @param[ticketId] ticket id.
         */
        @JvmStatic
        fun makeTicketPath(ticketId: String): MGSupportWidgetPage {
            requireWithMessage(ticketId) { "Ticked id cannot be null or empty." }
            // For example, "7" gives "/ticket/view/7".
            return MGSupportWidgetPage("/ticket/view/${ticketId}")
        }

        /**
         * Builds custom URL address for support widget.
         * @param[pagePath] custom page path.
         */
        @JvmStatic
        fun makeCustomPath(pagePath: String): MGSupportWidgetPage {
            requireWithMessage(pagePath) { "Path cannot be null or empty." }
            // The path is used unchanged, with no leading slash added, unlike the make*Path
            // builders above.
            return MGSupportWidgetPage(pagePath)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MGSupportWidgetPage> = object : Parcelable.Creator<MGSupportWidgetPage> {
            override fun createFromParcel(`in`: Parcel): MGSupportWidgetPage = MGSupportWidgetPage(`in`)

            override fun newArray(size: Int): Array<MGSupportWidgetPage?> = arrayOfNulls(size)
        }
    }

}
