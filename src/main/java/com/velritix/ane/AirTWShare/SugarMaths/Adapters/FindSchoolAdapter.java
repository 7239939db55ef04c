package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for the school search field: as the user types, the text is sent to the Places Geo
 * Data API (biased to the bounds, narrowed by the filter) and the predictions are listed with the
 * place name on the first line and its address on the second. The host is told how many
 * predictions each query gave, so it can offer manual entry when there are none.
 */
public class FindSchoolAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * Implemented by the search screens; count is 0 for empty text or no match.
     */
    public interface OnFilterChangedListener {
        void onFilteredResultCount(int count);
    }

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private ArrayList<AutocompletePrediction> mResultList;

    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    private OnFilterChangedListener mListener;

    /**
     * bounds may be null, which leaves the search unbiased.
     */
    public FindSchoolAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds,
                             AutocompleteFilter filter, OnFilterChangedListener listener) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        textView2.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();

                // Skip the query for empty text; runs on the filter's worker thread.
                if (constraint != null) {
                    ArrayList<AutocompletePrediction> found = getAutocomplete(constraint);
                    if (found != null) {
                        filterData = found;
                    }
                }

                results.values = filterData;
                results.count = filterData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
                ArrayList<AutocompletePrediction> values = (ArrayList<AutocompletePrediction>) results.values;
                mResultList = values;

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

                if (mListener != null) {
                    mListener.onFilteredResultCount(results.count);
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The field shows the full text of the picked prediction.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Blocks for up to 60 s, so it must not run on the main thread. Returns null when the client
     * is not connected or the query fails.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            Extension.log("FindSchoolAdapter: Google API client is not connected for autocomplete query.");
            return null;
        }

        Extension.log("FindSchoolAdapter: Starting autocomplete query for: " + constraint);

        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                        mBounds, mPlaceFilter);

        AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

        final Status status = autocompletePredictions.getStatus();
        if (!status.isSuccess()) {
            Extension.log("FindSchoolAdapter: Error getting autocomplete prediction API call: " + status.toString());
            autocompletePredictions.release();
            return null;
        }

        Extension.log("FindSchoolAdapter: Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

        // Freeze the results immutable representation that can be stored safely.
        return DataBufferUtils.freezeAndClose(autocompletePredictions);
    }
}
