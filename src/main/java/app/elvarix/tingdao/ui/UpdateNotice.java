/*
 * Keeps one app-wide, observable update message that Compose readers recompose on when it changes.
 */
package app.elvarix.tingdao.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class UpdateNotice {
    public static final int $stable = 0;
    public static final UpdateNotice INSTANCE = new UpdateNotice();
    /**
     * Starts null and, being static, is shared by every caller through INSTANCE.
     */
    private static final MutableState textState =
            SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    private UpdateNotice() {
    }

    public final String getText() {
        return (String) textState.getValue();
    }

    /**
     * Passing null clears the message back to its initial state.
     */
    public final void setText(String text) {
        textState.setValue(text);
    }
}
