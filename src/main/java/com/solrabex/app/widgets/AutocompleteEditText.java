/*
 * Address-entry text field that drives place autocompletion and lets the map camera position fill
 * in an address. Every instance shares static state: one progress view, two listeners, and
 * currentActive, the field last touched or set, which receives reverse-geocoded addresses when the
 * map camera moves. The nested adapter attaches itself to a field, sends typed text to Geocoding
 * autocompletion and resolves a picked suggestion's place id to an address with coordinates. An
 * edit button switches the field from a display state that touches cannot focus into editing with
 * the keyboard shown, and blur switches it back.
 */
package com.solrabex.app.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solrabex.app.MyApp;
import com.solrabex.app.R;
import com.solrabex.app.utils.Geocoding;

import java.util.ArrayList;

public class AutocompleteEditText extends AutoCompleteTextView {

    private static final String TAG = "AutocompleteEditText";
    /**
     * Changed through setCurrentActive or touchedInside, and read when a map-move result arrives
     * to decide which field receives the address.
     */
    private static AutocompleteEditText currentActive;
    private static AutocompleteItemSelectedListener itemSelectedListener;
    private static CurrentActiveChangedListener currentActiveChangedListener;
    /**
     * Shown while a Geocoding request is pending and hidden in its callback; it must be set
     * through setPointerProgress before a map move or adapter query, since those calls use it
     * without a null check.
     */
    private static View pointerProgress;
    /**
     * Edit button icons: the clear icon while editing, the edit icon after blur.
     */
    private Drawable imgClear = getResources().getDrawable(R.drawable.ic_clear_text);
    private Drawable imgEdit = getResources().getDrawable(R.drawable.ic_edit_text);
    /**
     * Resolved address with coordinates, possibly null; typing changes only the text, so the two
     * can differ until a suggestion is picked or the text is blanked, which sets this to null.
     */
    private Geocoding.AddressItem address;
    private View editButton;

    public AutocompleteEditText(Context context) {
        super(context);
        init();
    }

    public AutocompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutocompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Returning false from onCreateActionMode stops the text-selection action mode (the
        // cut/copy/paste bar) from starting.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) { return false; }
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false; }
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) { return false; }
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {}
        });
    }

    /**
     * The view must be an ImageButton, because the click handler and blur cast it to swap its
     * icon, and blur relies on this having been called first.
     */
    public void setEditButton(View editButton) {
        this.editButton = editButton;

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "editclikc:" + hasFocus() + " , " + isFocused());
                // When already editing, a tap clears the text, which the adapter's watcher turns
                // into a null address; otherwise it enters editing by showing the clear icon and
                // restoring the touch focusability that blur removed.
                if (isFocused()) {
                    AutocompleteEditText.this.setText(null);
                } else {
                    ((ImageButton) AutocompleteEditText.this.editButton).setImageDrawable(imgClear);
                    AutocompleteEditText.this.setFocusableInTouchMode(true);
                    AutocompleteEditText.this.requestFocus();
                }

                // The keyboard is requested in both branches, so typing can start straight away.
                InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(AutocompleteEditText.this, 0);
            }
        });
    }

    public static AutocompleteEditText getCurrentActive() {
        return currentActive;
    }

    public static void setPointerProgress(View pointerProgress) {
        AutocompleteEditText.pointerProgress = pointerProgress;
    }

    /**
     * The listener runs before the field is stored, so getCurrentActive called inside it still
     * returns the previous field; setting the same field again skips the listener.
     */
    public static AutocompleteEditText setCurrentActive(AutocompleteEditText editText) {
        if (currentActive != editText && currentActiveChangedListener != null) {
            currentActiveChangedListener.onCurrentActiveChanged(editText);
        }
        currentActive = editText;

        return currentActive;
    }

    public static void setItemSelectedListener(AutocompleteItemSelectedListener listener) {
        AutocompleteEditText.itemSelectedListener = listener;
    }

    public static void setCurrentActiveChangedListener(CurrentActiveChangedListener currentActiveChangedListener) {
        AutocompleteEditText.currentActiveChangedListener = currentActiveChangedListener;
    }

    /**
     * Does nothing unless a field is active; the async result goes to whichever field is active
     * when it arrives, which can differ from the one active at the call.
     */
    public static void onMapCameraChanged(final LatLng latLng) {
        if (currentActive != null) {
            pointerProgress.setVisibility(View.VISIBLE);
            Geocoding.latLngToAddress(latLng, new Geocoding.LatLonToAddressCallback() {
                @Override
                public void onResult(String address) {
                    pointerProgress.setVisibility(View.GONE);
                    // An empty geocoder result falls back to a label with each coordinate padded
                    // and cut to 7 characters, e.g. latitude 51.5 gives "51.50000000" then
                    // "51.5000", and -0.12 gives "-0.1200".
                    if (address.equals(""))
                        address = MyApp.getContext().getString(R.string.point_on_map)+" " +
                                (latLng.latitude + "0000000").substring(0, 7) + ", " +
                                (latLng.longitude + "0000000").substring(0, 7);

                    currentActive.setAddress(new Geocoding.AddressItem(address, latLng));
                    Log.v(TAG, "newaddress: " + currentActive.address);
                }
            });

        }
    }

    public Geocoding.AddressItem getAddress() {
        return address;
    }

    /**
     * Replacing the text also fires the adapter's watcher; a null address sets empty text, which
     * the watcher treats as blank.
     */
    public void setAddress(Geocoding.AddressItem address) {
        this.address = address;
        if (address != null) {
            setText(address.getStringAddress());
        } else {
            setText("");
        }
    }

    /**
     * Hit test against the grandparent view's rectangle, moved into screen coordinates to match
     * the raw event position. A touch inside makes this field active, notifying the listener as
     * setCurrentActive does, and returns true only if the field already has focus; a touch outside
     * blurs it. A hidden field returns false with no side effects.
     */
    public boolean touchedInside(MotionEvent event) {
        if (!isShown())
            return false;
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        Rect outRect = new Rect();
        int[] location = new int[2];
        ((View) getParent().getParent()).getDrawingRect(outRect);
        ((View) getParent().getParent()).getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);

        if (outRect.contains(touchX, touchY)) {
            if (currentActive != this && currentActiveChangedListener != null)
                currentActiveChangedListener.onCurrentActiveChanged(this);
            currentActive = this;

            if (!isFocused())
                return false;
            return true;
        } else {
            blur();
        }
        return false;
    }

    /**
     * Touches can't focus the field again until the edit button re-enables it.
     */
    public void blur() {
        setFocusableInTouchMode(false);
        clearFocus();
        ((ImageButton) editButton).setImageDrawable(imgEdit);
    }

    public abstract static class CurrentActiveChangedListener {
        public abstract void onCurrentActiveChanged(AutocompleteEditText editText);
    }

    public abstract static class AutocompleteItemSelectedListener {
        public abstract void onAutocompleteItemSelected(Geocoding.AddressItem address);
    }

    /**
     * Suggestions live in the adapter's own list, read through the overridden getCount and
     * getItem, and each autocomplete result replaces the list whole.
     */
    public static class EditLocationAdapter extends ArrayAdapter<Geocoding.AddressItem> {

        private final String TAG = "EditLocationAdapter";
        private ArrayList<Geocoding.AddressItem> addresses;
        private AutocompleteEditText editText;

        public EditLocationAdapter(AutocompleteEditText editText) {
            super(MyApp.getContext(), android.R.layout.simple_spinner_item);
            addresses = new ArrayList<>();

            this.editText = editText;
            // The constructor wires itself in as the field's adapter, click handler and text
            // watcher, so building one is enough to activate the field.
            this.editText.setAdapter(this);

            this.editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pointerProgress.setVisibility(View.VISIBLE);
                    // A suggestion carries only a place id, so it is resolved first; the first
                    // match is stored straight into the field's address, leaving the shown text
                    // unchanged, and passed to the shared item listener, while no match clears
                    // both address and text.
                    Geocoding.placeToLatLng(getItem(position).getPlaceId(), new Geocoding.AddressToLatLonCallback() {
                        @Override
                        public void onResult(ArrayList<Geocoding.AddressItem> addressItems) {
                            if (addressItems.size() > 0) {
                                EditLocationAdapter.this.editText.address = addressItems.get(0);
                                EditLocationAdapter.this.editText.clearFocus();
                                if (AutocompleteEditText.itemSelectedListener != null)
                                    itemSelectedListener.onAutocompleteItemSelected(addressItems.get(0));
                            } else {
                                EditLocationAdapter.this.editText.setAddress(null);
                            }

                            pointerProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });

            this.editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(final Editable editable) {
                    // Whitespace becomes '+' for the query, e.g. "main st" is sent as "main+st".
                    String text = editable.toString().replaceAll("\\s", "+");

                    // Blank or whitespace-only text clears the address and sends no query.
                    if ("".equals(editable.toString().replaceAll("\\s", ""))) {
                        EditLocationAdapter.this.editText.address = null;
                        return;
                    }

                    // Only a focused field queries, so text set by setAddress while unfocused, as
                    // after a map move, fetches no suggestions.
                    if (EditLocationAdapter.this.editText.isFocused()) {
                        pointerProgress.setVisibility(View.VISIBLE);
                        Geocoding.autocompleteAddress(text, new Geocoding.AddressToLatLonCallback() {
                            @Override
                            public void onResult(ArrayList<Geocoding.AddressItem> addressItems) {
                                pointerProgress.setVisibility(View.GONE);
                                // Overlapping requests each replace the whole list, so the
                                // callback that arrives last decides what is shown.
                                addresses.clear();
                                addresses.addAll(addressItems);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Geocoding.AddressItem getItem(int i) {
            return addresses.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled when possible; the cast below relies on this dropdown layout's
            // root being a TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyApp.getContext())
                        .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            TextView textView = (TextView) convertView;
            Geocoding.AddressItem address = getItem(position);
            textView.setText(address.getStringAddress());

            return convertView;
        }
    }
}
