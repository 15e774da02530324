/*
 * Describes a change to write into a saved game. It has a required unique name and resolution
 * policy, plus an optional cover image, description, played time, progress value and content. The
 * builder takes the two required values in its constructor and collects the rest through chained
 * setters, leaving any unset field null. Build copies every field into an object whose getters
 * return them unchanged.
 */
package renvaren

import android.graphics.Bitmap
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadataChange

/**
 * Fields are read from the builder only here, so changing the builder after build does not affect
 * an object already built; the content array and bitmap are shared by reference, not copied.
 */
internal class SnapshotMetadataChangeImpl(builder: SnapshotMetadataChangeBuilder) :
    MRGSRenvaRenMetadataChange() {

    private val uniqueName: String = builder.uniqueName

    private val resolutionPolicy: MRGSGpgResolutionPolicy = builder.resolutionPolicy

    private val coverImage: Bitmap? = builder.coverImage

    private val description: String? = builder.description

    private val playedTimeMillis: Long? = builder.playedTimeMillis

    private val progressValue: Long? = builder.progressValue

    private val content: ByteArray? = builder.content

    override fun getContent(): ByteArray? {
        return content
    }

    override fun getCoverImage(): Bitmap? {
        return coverImage
    }

    override fun getDescription(): String? {
        return description
    }

    override fun getPlayedTimeMillis(): Long? {
        return playedTimeMillis
    }

    override fun getProgressValue(): Long? {
        return progressValue
    }

    override fun getResolutionPolicy(): MRGSGpgResolutionPolicy {
        return resolutionPolicy
    }

    override fun getUniqueName(): String {
        return uniqueName
    }

    class SnapshotMetadataChangeBuilder(fileName: String, resolutionPolicy: MRGSGpgResolutionPolicy) : MRGSRenvaRenMetadataChange.Builder(){

        /**
         * The file name passed to the builder becomes the unique name of the change.
         */
        val uniqueName: String = fileName
        val resolutionPolicy: MRGSGpgResolutionPolicy = resolutionPolicy

        var coverImage: Bitmap? = null
            private set
        var description: String? = null
            private set
        var playedTimeMillis: Long? = null
            private set
        var progressValue: Long? = null
            private set
        var content: ByteArray? = null
            private set

        /**
         * Unlike the other setters this one accepts null, so it is the only one that can reset its
         * field to null after it has been set.
         */
        override fun seContent(content: ByteArray?): MRGSRenvaRenMetadataChange.Builder {
            this.content = content
            return this
        }

        override fun setCoverImage(coverImage: Bitmap): MRGSRenvaRenMetadataChange.Builder {
            this.coverImage = coverImage
            return this
        }

        override fun setDescription(description: String): MRGSRenvaRenMetadataChange.Builder {
            this.description = description
            return this
        }

        override fun setPlayedTimeMillis(playedTimeMillis: Long): MRGSRenvaRenMetadataChange.Builder {
            this.playedTimeMillis = playedTimeMillis
            return this
        }

        override fun setProgressValue(progressValue: Long): MRGSRenvaRenMetadataChange.Builder {
            this.progressValue = progressValue
            return this
        }

        override fun build(): MRGSRenvaRenMetadataChange {
            return SnapshotMetadataChangeImpl(this)
        }
    }
}
