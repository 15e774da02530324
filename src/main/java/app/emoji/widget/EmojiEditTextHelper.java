/*
 * Adds emoji handling to an EditText: the constructor attaches a text watcher and an emoji
 * editable factory to the view, and the wrap methods turn the view's key listener and input
 * connection into emoji-aware wrappers. All calls go to the single EnabledEditTextHelper created
 * in the constructor, and setEnabled only switches that watcher on or off.
 */
package app.emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.pool2.Preconditions;

/**
 * Helper that adds emoji support to an {@link EditText} by wrapping its
 * KeyListener and InputConnection.
 */
public final class EmojiEditTextHelper {
    private int maxLength = Integer.MAX_VALUE;
    private int currentLength = 0;

    /**
     * Base type so the public methods can forward to one implementation.
     */
    abstract static class EditTextHelperBase {

        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract InputConnection wrapInputConnection(InputConnection inputConnection,
                                                     EditorInfo outAttrs);

        abstract void setEnabled(boolean enabled);
    }

    private final EditTextHelperBase helper;

    public EmojiEditTextHelper(EditText editText, boolean expectInitializedEmoji) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // expectInitializedEmoji is passed through to the text watcher.
        helper = new EnabledEditTextHelper(editText, expectInitializedEmoji);
    }

    public KeyListener wrapKeyListener(final KeyListener keyListener) {
        return helper.wrapKeyListener(keyListener);
    }

    public InputConnection wrapInputConnection(
            final InputConnection inputConnection,
            final EditorInfo outAttrs) {
        // A null connection is returned as is, so the inner helper never receives null.
        if (inputConnection == null) return null;
        return helper.wrapInputConnection(inputConnection, outAttrs);
    }

    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    private static class EnabledEditTextHelper extends EditTextHelperBase {
        private final EditText editText;
        private final EmojiTextWatcher textWatcher;

        EnabledEditTextHelper(final EditText editText, final boolean expectInitializedEmoji) {
            this.editText = editText;
            textWatcher = new EmojiTextWatcher(editText, expectInitializedEmoji);
            // Watcher and editable factory are installed once per helper; a second helper on the
            // same view adds a second watcher.
            editText.addTextChangedListener(textWatcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(final KeyListener keyListener) {
            // Wrapping is idempotent: an existing EmojiKeyListener is returned as is rather than
            // wrapped twice.
            if (keyListener instanceof EmojiKeyListener) return keyListener;
            if (keyListener == null) return null;
            // NumberKeyListener instances, used for numeric input, stay unwrapped.
            if (keyListener instanceof NumberKeyListener) return keyListener;
            return new EmojiKeyListener(keyListener);
        }

        @Override
        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
            // Same idempotence check as for key listeners, so repeated calls never stack wrappers.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }

            return new EmojiInputConnection(editText, inputConnection, outAttrs);
        }

        @Override
        void setEnabled(boolean enabled) {
            textWatcher.setEnabled(enabled);
        }
    }
}
