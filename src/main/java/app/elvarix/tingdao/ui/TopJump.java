/*
 * Wraps a held flag and an active integer in Compose snapshot state, so composables reading them
 * recompose when the setters change them.
 */
package app.elvarix.tingdao.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

final class TopJump {
    private final MutableState heldState;
    private final MutableState activeState;

    public TopJump() {
        // Structural equality means setting the value it already holds triggers no recomposition.
        heldState = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());
        activeState = SnapshotStateKt.mutableStateOf(-1, SnapshotStateKt.structuralEqualityPolicy());
    }

    public final int getActive() {
        // The cast holds because only Integer values are ever stored, first by the constructor and
        // then by setActive.
        return ((Number)activeState.getValue()).intValue();
    }

    public final boolean getHeld() {
        return ((Boolean)heldState.getValue()).booleanValue();
    }

    public final void setActive(int value) {
        activeState.setValue(Integer.valueOf(value));
    }

    public final void setHeld(boolean value) {
        heldState.setValue(Boolean.valueOf(value));
    }
}
