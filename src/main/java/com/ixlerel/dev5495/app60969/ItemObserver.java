package com.ixlerel.dev5495.app60969;

/**
 * Something that watches a list row; rows keep their observers in ItemViewHolder.observers.
 */
public interface ItemObserver {
}
