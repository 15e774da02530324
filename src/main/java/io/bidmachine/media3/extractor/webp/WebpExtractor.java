/*
 * Recognises WebP image files and hands the whole stream to a SingleSampleExtractor set up with
 * the "image/webp" MIME type, which does all output, reading and seeking. sniff only peeks header
 * bytes into a reused 4-byte buffer, so the input's read position does not move before read
 * starts. init must give the ExtractorOutput to the delegate before read is called.
 */
package io.bidmachine.media3.extractor.webp;

import io.bidmachine.media3.common.util.ParsableByteArray;
import io.bidmachine.media3.extractor.Extractor;
import io.bidmachine.media3.extractor.ExtractorInput;
import io.bidmachine.media3.extractor.ExtractorOutput;
import io.bidmachine.media3.extractor.PositionHolder;
import io.bidmachine.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

public final class WebpExtractor implements Extractor {
    private final SingleSampleExtractor delegate = new SingleSampleExtractor(-1, -1, "image/webp");
    /**
     * One 4-byte buffer serves both header peeks; its size is reset before each peek so that the
     * whole buffer is refilled each time.
     */
    private final ParsableByteArray scratch = new ParsableByteArray(4);

    @Override // io.bidmachine.media3.extractor.Extractor
    public void init(ExtractorOutput output) {
        this.delegate.init(output);
    }

    @Override // io.bidmachine.media3.extractor.Extractor
    public boolean sniff(ExtractorInput input) throws IOException {
        // Expects a "RIFF" header, then the "WEBP" form type after the 4-byte size field.
        this.scratch.S(4);
        input.peekFully(this.scratch.e(), 0, 4);
        // On a mismatch, sniffing stops here and the second header field is never peeked.
        if (this.scratch.J() != 1380533830) {
            return false;
        }
        input.advancePeekPosition(4);
        this.scratch.S(4);
        input.peekFully(this.scratch.e(), 0, 4);
        return this.scratch.J() == 1464156752;
    }

    @Override // io.bidmachine.media3.extractor.Extractor
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return this.delegate.read(input, seekPosition);
    }

    @Override // io.bidmachine.media3.extractor.Extractor
    public void release() {
    }

    @Override // io.bidmachine.media3.extractor.Extractor
    public void seek(long position, long timeUs) {
        // Seeking is passed straight through, so the delegate's state alone decides where reading
        // resumes.
        this.delegate.seek(position, timeUs);
    }
}
