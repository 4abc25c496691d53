package com.syrevel.ikascope.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Wraps a base adapter and inserts a header row before the base rows that start each section.
 * Positions here count the headers: with sections at base rows 0 and 2, headers sit at 0 and 3,
 * and base row 2 at 4.
 */
@SuppressWarnings("unchecked")
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final LayoutInflater layoutInflater;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    private final SparseArray<Section> sections = new SparseArray<>();   ///< by adapter position

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        this.layoutInflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;

        // Follows the base: its notifyDataSetChanged refreshes the rows and headers here.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sections are placed by their first base row; each header takes the position before that
     * row, shifted by the headers that come before it.
     */
    public void setSections(ArrayList<Section> sectionList) {
        // Sorted on a copy, so the caller's list keeps its order. The Section objects themselves
        // are shared and get their sectionedPosition set.
        ArrayList<Section> sorted = new ArrayList<>(sectionList);
        Collections.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });

        sections.clear();
        for (int i = 0; i < sorted.size(); i++) {
            Section section = sorted.get(i);
            // Example: sections at base rows 0 and 2 get positions 0 + 0 and 2 + 1, that is 0 and
            // 3. Two sections on the same row give consecutive headers.
            section.sectionedPosition = section.firstPosition + i;
            // append suits keys that only grow, which the sort ensures.
            sections.append(section.sectionedPosition, section);
        }

        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    /**
     * Subtracts one per header at or before the position: position 4 with headers at 0 and 3 gives
     * base row 2.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition)
                break;
            --offset;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = layoutInflater.inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Undoes the shift made in getItemViewType.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders only come from SECTION_TYPE, so the cast holds at header positions.
        if (isSectionHeaderPosition(position))
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        else
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The base view types are shifted by one to leave 0 to the headers.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + sections.size();
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }
}
