/*
 * Shows each filter name as a list row and lets the user toggle that name in and out of a string
 * set kept in the default SharedPreferences under a resource-defined key. The check icon in each
 * row is visible exactly when the name is in that set. onCreateViewHolder captures the parent's
 * Context, and binding and click handling then use it to read and write preferences, so they
 * depend on a view having been created first. Every bind and every click reads the stored set
 * again and copies it into a new HashSet before changing it. A list holding exactly one filter
 * shows that row as checked and greys it out.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class LabMinderNotificationFilterTypeAdapter extends RecyclerView.Adapter<LabMinderNotificationFilterTypeAdapter.TypeViewHolder>{

    /**
     * Held by reference, so positions index into the caller's list and getItemCount follows its
     * current size.
     */
    private List<String> _filterTypesList;
    /**
     * Null until the first onCreateViewHolder call assigns it.
     */
    private Context context;

    protected LabMinderNotificationFilterTypeAdapter(List<String> filters){
        this._filterTypesList = filters;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new TypeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TypeViewHolder typeViewHolder, int position) {
        String filterName = _filterTypesList.get(position);
        typeViewHolder.filterNameView.setText(filterName);
        Timber.d("Adapter setText %s", filterName);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields null, which is treated as an empty set, so on first use every row
        // starts unchecked.
        Set<String> set = prefs.getStringSet(context.getString(R.string.labminder_filter_hashset), null);
        Set<String> hashFilters = new HashSet<>();
        if (set != null) {
            hashFilters.addAll(set);
        }

        Timber.i("Index size is %s", this._filterTypesList.size());
        // A single filter is always selected and cannot be toggled off
        if(this._filterTypesList.size() == 1){
            // Added only to this local copy and not written back, so it makes the check visible
            // without changing stored preferences.
            if(!hashFilters.contains(filterName)){
                hashFilters.add(filterName);
            }
            typeViewHolder.checkView.setColorFilter(Color.GRAY);
            typeViewHolder.filterNameView.setEnabled(false);
            typeViewHolder.checkView.setEnabled(false);
            typeViewHolder.itemLayout.setEnabled(false);
        }
        // Visibility is set in both branches because a recycled holder keeps whatever state its
        // previous row left.
        if(hashFilters.contains(filterName)){
            typeViewHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            typeViewHolder.checkView.setVisibility(View.INVISIBLE);
        }
        typeViewHolder.filterNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again on click rather than reusing the bind-time copy, since other rows may
                // have changed the stored set in between.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Set<String> set = prefs.getStringSet(
                        context.getString(R.string.labminder_filter_hashset), null);
                // Copied because a set returned by getStringSet must not be modified in place.
                Set<String> hashFilters = new HashSet<>();
                if(set != null){
                    hashFilters.addAll(set);
                }
                // Toggle example: if the stored set is {A, B}, clicking B saves {A} and hides its
                // check, and clicking C saves {A, C} and shows its check; apply writes in the
                // background.
                if(hashFilters.contains(filterName)) {
                    hashFilters.remove(filterName);
                    prefs.edit().putStringSet(
                            context.getString(R.string.labminder_filter_hashset), hashFilters).apply();
                    Timber.d("Dialog X remove filter name: %s\nnew HashSet: %s", filterName, hashFilters);
                    typeViewHolder.checkView.setVisibility(View.INVISIBLE);
                } else {
                    hashFilters.add(filterName);
                    prefs.edit().putStringSet(
                            context.getString(R.string.labminder_filter_hashset), hashFilters).apply();
                    Timber.d("Dialog X add filter: %s\nnew HashSet: %s",filterName, hashFilters);
                    typeViewHolder.checkView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _filterTypesList.size();
    }


    /**
     * Looks up the row's three child views once, so that binds reuse them.
     */
    protected static class TypeViewHolder extends RecyclerView.ViewHolder{

        TextView filterNameView;
        ImageView checkView;
        LinearLayout itemLayout;
        TypeViewHolder(View itemView){
            super(itemView);
            this.filterNameView = itemView.findViewById(R.id.filterName);
            this.checkView = itemView.findViewById(R.id.labminder_check_filter_item);
            this.itemLayout = itemView.findViewById(R.id.filter_item_layout);
        }

    }
}
