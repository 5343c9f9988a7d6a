/*
 * RecyclerView holder that keeps a list item's data binding and a set of item observers. It also
 * stores the image request currently attached to the item, through the RequestOwner accessors.
 */
package com.ixlerel.dev5495.app60969;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements RequestOwner {

    public final ViewDataBinding binding;
    public Set<ItemObserver> observers = new ArraySet<>();

    private Request mRequest;

    public ItemViewHolder(final ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;

        // Exposes this holder to the binding's layout expressions.
        binding.setVariable(49, this);
    }

    @Override
    public final void setRequest(final Request request) {
        mRequest = request;
    }

    @Override
    public final Request getRequest() {
        return mRequest;
    }
}
