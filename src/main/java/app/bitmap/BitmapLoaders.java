package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import games.my.mrgs.MRGSLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import storage.BitmapScaler;
import storage.IoUtils;

/**
 * Factory for creating BitmapTask instances.
 */
public abstract class BitmapLoaders {

    /**
     * Creates a new BitmapTask to scale down an image in the background.
     * @param file the file with the image
     * @param dstWidth the desired width
     * @param dstHeight the desired height
     * @param requestId the id used to identify the request
     * @return a BitmapTask you can start using {@link BitmapTask#start(Executor,
     * BitmapCallback)}
     */
    public static BitmapTask create(File file,
                                    int dstWidth,
                                    int dstHeight,
                                    int requestId) {
        return new BitmapLoadTask(file, dstWidth, dstHeight, requestId);
    }

    /**
     * Represents an image resize task.
     */
    public interface BitmapTask {
        /**
         * Starts loading the image on the given {@link Executor}.
         * @param executor the executor to use to run the background task
         * @param callback the callback to receive the resulting Bitmap and the
         *                 progress update
         */
        void start(Executor executor, BitmapCallback callback);
        boolean cancel(boolean mayInterruptIfRunning);
    }

    /**
     * Listens for the result of a bitmap scaling operation.
     */
    public interface BitmapCallback {
        /**
         * Called with the result of the load.
         * @param bitmap the loaded bitmap, or null
         * @param fileUri the path of the image file
         * @param id the requestId
         * @param message error message, may be null
         */
        void onLoaded(Bitmap bitmap, String fileUri, int id, String message);

        /**
         * Reports how far the load has got.
         * @param req the requestId
         * @param progress the progress value
         */
        void onProgress2(int req, int progress);
    }

    /**
     * AsyncTask that decodes `file` off the main thread and reports progress and the result to the
     * callback through onProgressUpdate and onPostExecute. AsyncTask runs a task only once, so
     * each instance can be started only once.
     */
    private static class BitmapLoadTask
            extends AsyncTask<String, Integer, Bitmap>
            implements BitmapTask {

        private File file;
        private String errorMessage;
        public int width;
        public int height;
        public BitmapCallback listener;
        public int requestId;

        private BitmapLoadTask(File file,
                               int dstWidth,
                               int dstHeight,
                               int requestId) {
            this.file = file;
            this.width = dstWidth;
            this.height = dstHeight;
            this.requestId = requestId;
        }

        @Override
        public void start(Executor executor, BitmapCallback callback) {
            this.listener = callback;
            // The listener is set before execution so the first progress update already sees it.
            // No params are passed, so doInBackground receives an empty array.
            this.executeOnExecutor(executor);
        }

        protected Bitmap loadBitmap(String... urls) {

            // A task cancelled before it runs returns null without publishing any progress or
            // setting a message.
            if (this.isCancelled()) { return null; }
            publishProgress(0);
            long maxMemory = Runtime.getRuntime().maxMemory();
            publishProgress(10);
            // decode bitmap size
            Rect bitmapSize = this.readBounds(file);

            // A failed bounds decode leaves the size at zero or negative, which also covers the
            // empty Rect from readBounds, so this single check catches both cases.
            if (bitmapSize.width() <= 0 || bitmapSize.height() <= 0) {
                errorMessage = "Can not get image size at path: " +
                        file.getAbsolutePath();
                return null;
            }

            Bitmap bitmap = null;
            BufferedInputStream buffOr = null;

            try {
                buffOr = new BufferedInputStream(new
                        FileInputStream(file));
                buffOr.mark(Integer.MAX_VALUE);
                buffOr.reset();

                int sampleSize = BitmapScaler.calculateSampleSize(bitmapSize.width(),
                        bitmapSize.height(), width, height);

                // decode at full size only with enough heap and no downsampling needed
                if (maxMemory >= 68000000L && sampleSize < 2) {
                    // maxMemory is in bytes, so the threshold is about 64.8 MiB (68,000,000 /
                    // 1,048,576). With that much heap and a sample size of 0 or 1, the full image
                    // is decoded and then scaled to width x height.
                    publishProgress(30);
                    bitmap = decodeBitmap(buffOr);
                    buffOr.close();
                    if (bitmap != null) {
                        publishProgress(40);
                        bitmap = BitmapScaler.
                                scaleBitmap(bitmap, width, height,true);
                    } else {
                        errorMessage = "getBitmap is null at path: " +
                                file.getAbsolutePath();
                    }
                } else {
                    publishProgress(20);
                    // This path decodes with inSampleSize in RGB_565, which uses 2 bytes per
                    // pixel. For example, 4000x3000 at sample 4 decodes to 1000x750, about 1.5 MB.
                    // The result is not scaled to exactly width x height.
                    bitmap = this.decodeScaled(
                            buffOr,
                            sampleSize
                    );
                    buffOr.close();
                    if (bitmap == null) {
                        errorMessage = "prescaled bitmap is null at path: " +
                                file.getAbsolutePath();
                    }
                }
            } catch (OutOfMemoryError exception) {
                IoUtils.close(buffOr);
                // The bitmap stays null. The progress value 50 marks this failure.
                publishProgress(50);
                System.gc();
                errorMessage = "Out of memory for image at path: " +
                        file.getAbsolutePath();
            } catch (IOException e) {
                errorMessage = "Error resetting input stream: " +
                        file.getAbsolutePath();
            }

            // Every null result except cancellation comes with errorMessage set.
            return bitmap;
        }

        private Bitmap decodeBitmap(InputStream is) {
            if (is != null) {
                return BitmapFactory.decodeStream(is);
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. " +
                        "File is not exists at path: " +
                        file.getAbsolutePath());
                return null;
            }

        }

        /**
         * Reads only the dimensions, without allocating pixels. Any Throwable yields an empty
         * Rect, which the caller treats as failure.
         */
        private Rect readBounds(File file) {
            try {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
                return new Rect(0,
                        0,
                        ops.outWidth,
                        ops.outHeight);

            } catch (Throwable valueError) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " +
                        this.file.getAbsolutePath());

            }
            return new Rect(0, 0, 0, 0);
        }

        /**
         * This catches Throwable, including OutOfMemoryError, so an out-of-memory error here
         * returns null with the "prescaled" message rather than the out-of-memory one.
         */
        private Bitmap decodeScaled(InputStream is,
                                    int sampleSize) {
            try {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = false;
                ops.inSampleSize = sampleSize;
                ops.inPreferredConfig = Bitmap.Config.RGB_565;

                return BitmapFactory.decodeStream(is, null, ops);
            } catch (Throwable valueError) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " +
                        file.getAbsolutePath());
                return null;
            }

        }

        protected void deliverResult(Bitmap bitmap) {
            // A cancelled task, or one without a listener, reports nothing.
            if (!isCancelled() && listener != null) {
                listener.onLoaded(bitmap, file.getAbsolutePath(), requestId, errorMessage);
            }
        }

        protected void deliverProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // Only the first value is forwarded. Every publishProgress call here passes
                // exactly one.
                listener.onProgress2(requestId, values[0]);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverResult(bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            deliverProgress(values);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // The arguments are unused. The source is the file given to the constructor.
            return loadBitmap(urls);
        }
    }
}
