/*
 * Lets an object report whether it is currently selected.
 */
package com.ixlerel.dev5495.app60969;

public interface Selectable {
    boolean isSelected();
}
