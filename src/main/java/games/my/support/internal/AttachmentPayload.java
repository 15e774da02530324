/*
 * Pairs an attachment id with its raw bytes; the array is stored as given, not copied.
 */
package games.my.support.internal;

public final class AttachmentPayload {

    public final int attachmentId;
    public final byte[] content;

    public AttachmentPayload(int attachmentId, byte[] content) {
        final ContentType contentType = MediaTypes.TEXT_PLAIN;
        this.attachmentId = attachmentId;
        this.content = content;
    }
}
