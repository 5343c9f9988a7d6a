/*
 * Stand-in for the data-binding library's ViewDataBinding, which no reachable registry serves.
 * It holds only what the app calls: the bound layout's root view and setVariable.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public abstract boolean setVariable(int variableId, Object value);
}
