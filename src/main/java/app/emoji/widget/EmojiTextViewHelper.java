/*
 * Adds emoji processing to a TextView through two hooks: an EmojiInputFilter added to or removed
 * from its filter array, and an EmojiTransformationMethod wrapped around its transformation
 * method. The constructor picks one strategy: EnabledTextViewHelper applies the hooks directly,
 * while DisabledTextViewHelper forwards to an inner enabled helper only once EmojiCompat reports
 * it is configured and otherwise passes inputs through unchanged. The enabled flag in
 * EnabledTextViewHelper is the shared state: filterInputs and wrapTransformationMethod read it to
 * choose between adding and removing the hooks, and setEmojiEnabled writes it and reapplies both
 * to the view.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import app.pool2.Preconditions;

/**
 * Helper that adds emoji support to a {@link TextView} through its input
 * filters and transformation method.
 */
public final class EmojiTextViewHelper {

    /**
     * Strategy base so each public method can forward to whichever helper the constructor chose.
     */
    abstract static class TextViewHelperBase {

        abstract InputFilter[] filterInputs(InputFilter[] inputFilters);
        public abstract boolean isEnabled();
        abstract void setEnabled(boolean enabled);
        abstract void setEmojiEnabled(boolean emojiEnabled);
        abstract TransformationMethod wrapTransformationMethod(TransformationMethod t);
    }

    private final TextViewHelperBase helper;

    public EmojiTextViewHelper(final TextView textView,
                               boolean expectInitializedEmoji) {
        Preconditions.checkNotNull(textView, "textView cannot be null");

        // With expectInitializedEmoji false, each call checks EmojiCompat.isConfigured at run time
        // instead of assuming setup is finished.
        if (!expectInitializedEmoji) {
            helper = new DisabledTextViewHelper(textView);
        } else {
            helper = new EnabledTextViewHelper(textView);
        }
    }

    public InputFilter[] filterInputs(InputFilter[] filters) {
        return helper.filterInputs(filters);
    }

    public boolean isEnabled() {
        return helper.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    public void setEmojiEnabled(boolean enabled) {
        helper.setEmojiEnabled(enabled);
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return helper.wrapTransformationMethod(transformationMethod);
    }

    /**
     * Delegates to an {@link EnabledTextViewHelper} only once EmojiCompat is configured.
     */
    private static class DisabledTextViewHelper extends TextViewHelperBase {
        /**
         * Created up front so the emoji flag can be stored before EmojiCompat is ready and used
         * once it is.
         */
        private final EnabledTextViewHelper enabledHelper;

        DisabledTextViewHelper(TextView textView) {
            enabledHelper = new EnabledTextViewHelper(textView);
        }

        private boolean isEmojiNotReady() {
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] inputFilters) {
            // leave the filters unchanged while emoji is not configured
            if (isEmojiNotReady()) {
                return inputFilters;
            } else {
                return enabledHelper.filterInputs(inputFilters);
            }
        }

        @Override
        public boolean isEnabled() {
            // Reports the stored flag whether or not EmojiCompat is configured.
            return enabledHelper.isEnabled();
        }

        @Override
        void setEnabled(boolean enabled) {
            // Before configuration nothing is applied to the view.
            if (isEmojiNotReady()) {
                return;
            } else {
                enabledHelper.setEnabled(enabled);
            }
        }

        @Override
        void setEmojiEnabled(boolean emojiEnabled) {
            // Before configuration only the flag is stored, leaving filters and transformation
            // method untouched; once configured the full update runs.
            if (isEmojiNotReady()) {
                enabledHelper.setEnabledInternal(emojiEnabled);
            } else {
                enabledHelper.setEmojiEnabled(emojiEnabled);
            }
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (isEmojiNotReady()) {
                return transformationMethod;
            }
            return enabledHelper.wrapTransformationMethod(transformationMethod);
        }
    }

    private static class EnabledTextViewHelper extends TextViewHelperBase {
        private final TextView textView;
        private final EmojiInputFilter emojiInputFilter;
        /**
         * True means the emoji filter and transformation are added, false means they are removed;
         * it starts true.
         */
        private boolean enabled;

        EnabledTextViewHelper(final TextView textView) {
            this.textView = textView;
            enabled = true;
            emojiInputFilter = new EmojiInputFilter(textView);
        }

        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            // Compared by reference, so only this helper's own filter counts as present and
            // repeated calls add no duplicates; an EmojiInputFilter from another helper does not
            // stop this one being appended.
            for (InputFilter filter : filters) {
                if (filter == emojiInputFilter) {
                    return filters;
                }
            }

            // otherwise, add
            final InputFilter[] newArray = new InputFilter[filters.length + 1];
            // Copies the existing filters and appends the emoji filter last; e.g. two filters
            // become a three-element array with it at index 2.
            System.arraycopy(filters, 0, newArray, 0, filters.length);
            newArray[filters.length] = emojiInputFilter;

            return newArray;
        }

        /**
         * Maps each index holding any EmojiInputFilter, not only this helper's own, to that
         * filter.
         */
        private SparseArray<InputFilter> getEmojiFilters(InputFilter[] filters) {
            final SparseArray<InputFilter> sparseArray = new SparseArray<>(1);
            for (int i = 0; i < filters.length; i++) {
                final InputFilter filter = filters[i];
                if (filter instanceof EmojiInputFilter) {
                    sparseArray.put(i, filter);
                }
            }

            return sparseArray;
        }

        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            final SparseArray<InputFilter> emojiFilters = getEmojiFilters(filters);
            // With no emoji filters the same array is returned and no copy is made.
            if (emojiFilters.size() == 0) {
                return filters;
            }
            final int size = filters.length;
            // E.g. filters [A, emoji, B] give a two-element array [A, B]; the other filters keep
            // their order.
            final InputFilter[] newArray = new InputFilter[filters.length - emojiFilters.size()];
            int newFilterCount = 0;
            for (int i = 0; i < size; i++) {
                if (emojiFilters.indexOfKey(i) > -1) {
                    continue;
                }

                newArray[newFilterCount] = filters[i];
                newFilterCount++;
            }
            return newArray;
        }

        private TransformationMethod unwrapTransformationMethod(TransformationMethod transformationMethod) {
            // Peels off one emoji wrapper to restore the method it was built around.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod)
                        .getOriginalTransformationMethod();
            }
            return transformationMethod;
        }

        /**
         * Passes the TextView's current filters through {@link #filterInputs}
         * and sets the result back on the {@link TextView}.
         */
        private void updateFilters() {
            final InputFilter[] filters = textView.getFilters();
            textView.setFilters(filterInputs(filters));
        }

        private TransformationMethod wrapTransformationMethodImpl(TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            // Password fields keep their masking method unwrapped.
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }

            // Anything else, including null, gets wrapped.
            return new EmojiTransformationMethod(transformationMethod);
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] inputFilters) {
            if (!enabled) {
                return removeEmojiFilters(inputFilters);
            } else {
                return addEmojiFilter(inputFilters);
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        void setEnabled(boolean enabled) {
            // Only true has an effect: the transformation method is reapplied according to the
            // current flag, while the flag and the filters stay unchanged.
            if (enabled) {
                updateTransformationMethod();
            }
        }

        @Override
        void setEmojiEnabled(final boolean emojiEnabled) {
            // The flag is set first because both update calls read it to choose between adding and
            // removing.
            enabled = emojiEnabled;
            updateTransformationMethod();
            updateFilters();
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod t) {
            if (enabled) {
                return wrapTransformationMethodImpl(t);
            } else {
                return unwrapTransformationMethod(t);
            }
        }

        /**
         * Stores the flag without touching the view; the disabled helper calls this before
         * EmojiCompat is configured.
         */
        void setEnabledInternal(final boolean emojiEnabled) {
            enabled = emojiEnabled;
        }

        void updateTransformationMethod() {
            // Reads the view's current method and sets it back, wrapped or unwrapped according to
            // the flag.
            final TransformationMethod _final = wrapTransformationMethod(textView
                    .getTransformationMethod());
            textView.setTransformationMethod(_final);
        }
    }

}
