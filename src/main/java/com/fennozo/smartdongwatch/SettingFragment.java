/*
 * Lists the timer categories stored in the "category" table of the private "timer" SQLite database
 * in a draggable list, and lets the user reorder, add, edit and delete them. onCreateView loads
 * the rows ordered by order_ into the categories list. ItemAdapter holds that same list object, so
 * every handler edits it in place and then hands it back to the adapter. The db and c fields are
 * shared by all handlers, and each handler opens the database, runs its statements and closes it
 * again before returning. timerNo is refreshed from the host activity whenever the page becomes
 * visible, and it guards deletion.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public class SettingFragment extends AppCompatDialogFragment {
    private DragListView listView;
    private FloatingActionButton add;
    private SQLiteDatabase db = null;
    private Cursor c = null;
    /**
     * Shared with ItemAdapter by reference; after onCreateView it is only cleared and refilled or
     * edited in place, never replaced.
     */
    private ArrayList<Category> categories;
    private final String dbName = "timer";
    /**
     * Index 1 is the category table and index 2 the history table, whose rows are tied to a
     * category by no.
     */
    private final String[] tableName = {"init", "category", "history"};
    /**
     * The no reported by MainActivity.getData(); the category with this no cannot be deleted.
     */
    private int timerNo;

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Read again each time the page becomes visible, so the delete guard compares against
            // the latest value rather than one taken at creation.
            timerNo = ((MainActivity)getActivity()).getData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Initial load of every row ordered by order_, so list position follows the stored
        // ordering.
        categories = new ArrayList<>();
        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
        // moveToFirst fails on an empty table, which leaves categories empty.
        if(c != null && c.moveToFirst()) {
            do {
                categories.add(new Category(c.getInt(c.getColumnIndex("no")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("color1")), c.getInt(c.getColumnIndex("color2")), c.getInt(c.getColumnIndex("order_"))));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        listView = (DragListView) v.findViewById(R.id.list_category);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {
            // no and order_ record the dragged row as it was when the drag began; order_c is the
            // order_ of its neighbour at the drop slot.
            int no, order_, order_c;

            @Override
            public void onItemDragStarted(int position) {
                // Copied at drag start, so later changes to the list during the drag do not alter
                // these values.
                no = categories.get(position).no;
                order_ = categories.get(position).order_;
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // The shared db field is opened here and closed at the end of this callback.
                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

                // Moved down: order_c comes from the entry just above the drop slot. Rows after
                // the old order_ up to order_c move up by one, and the dragged row takes order_c.
                // For example, order_ 2 and order_c 5 turn rows 3, 4, 5 into 2, 3, 4 and the
                // dragged row into 5.
                if(fromPosition < toPosition) {
                    order_c = categories.get(toPosition-1).order_;
                    db.execSQL("UPDATE " + tableName[1] + " SET order_ = order_ - 1 WHERE order_ > " + order_ + " AND order_ <= " + order_c);
                    db.execSQL("UPDATE " + tableName[1] + " SET order_ = " + order_c + " WHERE no = " + no);
                }

                else if(fromPosition > toPosition) {
                    // Moved up: the mirror case uses the entry just below the drop slot. With
                    // order_ 5 and order_c 2, rows 2, 3, 4 become 3, 4, 5 and the dragged row
                    // becomes 2. When the positions are equal, both branches are skipped and the
                    // list is only reloaded.
                    order_c = categories.get(toPosition+1).order_;
                    db.execSQL("UPDATE " + tableName[1] + " SET order_ = order_ + 1 WHERE order_ < " + order_ + " AND order_ >= " + order_c);
                    db.execSQL("UPDATE " + tableName[1] + " SET order_ = " + order_c + " WHERE no = " + no);
                }

                // Reloads from the table instead of patching order_ in memory; clear() keeps the
                // same list object, so the adapter's reference stays in step.
                categories.clear();
                c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
                if(c != null && c.moveToFirst()) {
                    do {
                        categories.add(new Category(c.getInt(c.getColumnIndex("no")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("color1")), c.getInt(c.getColumnIndex("color2")), c.getInt(c.getColumnIndex("order_"))));
                    } while (c.moveToNext());
                }
                c.close();
                db.close();
                // Hands the refreshed list back so the rows redraw in the stored order.
                listView.getAdapter().setItemList(categories);
            }
        });

        // Must run after categories is filled, since the adapter is built around that list.
        setupListRecyclerView();

        add = (FloatingActionButton)v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add dialog: picker 1 chooses the background colour and picker 2 the text colour,
                // both previewed live on text_label.
                View dialogView = getLayoutInflater(savedInstanceState).inflate(R.layout.dialog_setting, null);
                final EditText edit_name = (EditText)dialogView.findViewById(R.id.dialog_name);
                final TextView text_label = (TextView)dialogView.findViewById(R.id.dialog_label);
                final ColorPicker colorPicker1 = (ColorPicker)dialogView.findViewById(R.id.colorPicker1);
                final ColorPicker colorPicker2 = (ColorPicker)dialogView.findViewById(R.id.colorPicker2);
                final SaturationBar saturationBar1 = (SaturationBar)dialogView.findViewById(R.id.saturationBar1);
                final SaturationBar saturationBar2 = (SaturationBar)dialogView.findViewById(R.id.saturationBar2);
                final ValueBar valueBar1 = (ValueBar)dialogView.findViewById(R.id.valueBar1);
                final ValueBar valueBar2 = (ValueBar)dialogView.findViewById(R.id.valueBar2);

                colorPicker1.addSaturationBar(saturationBar1);
                colorPicker1.addValueBar(valueBar1);
                colorPicker2.addSaturationBar(saturationBar2);
                colorPicker2.addValueBar(valueBar2);

                // Set before the listener is attached, so this starting colour does not pass
                // through onColorChanged to the label.
                colorPicker1.setColor(getResources().getColor(R.color.orange));
                colorPicker1.setShowOldCenterColor(false);
                colorPicker1.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int i) {
                        text_label.setBackgroundColor(i);
                    }
                });
                // The bars report only their own value, so the combined colour is read back from
                // the picker instead.
                saturationBar1.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
                    @Override
                    public void onSaturationChanged(int i) {
                        text_label.setBackgroundColor(colorPicker1.getColor());
                    }
                });
                valueBar1.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int i) {
                        text_label.setBackgroundColor(colorPicker1.getColor());
                    }
                });

                // White default for the text colour, also set before its listener exists.
                colorPicker2.setColor(getResources().getColor(R.color.white));
                colorPicker2.setShowOldCenterColor(false);
                colorPicker2.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int i) {
                        text_label.setTextColor(i);
                    }
                });
                saturationBar2.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
                    @Override
                    public void onSaturationChanged(int i) {
                        text_label.setTextColor(colorPicker2.getColor());
                    }
                });
                valueBar2.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int i) {
                        text_label.setTextColor(colorPicker2.getColor());
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle("Add Category");
                builder.setView(dialogView);
                // A null listener here; the real one is attached after show() so that the button
                // does not close the dialog on its own.
                builder.setPositiveButton("Complete", null);
                builder.setNegativeButton("Cancel", null);

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // Replacing the listener after show() means an empty name only shows a toast and
                // keeps the dialog open; dismiss() runs only after a save.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = edit_name.getText().toString();

                        if(name.isEmpty()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.name), Toast.LENGTH_SHORT).show();
                        }

                        else {
                            db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                            // The name is bound as a parameter. order_ is size()+1, which places
                            // the new row after n existing rows when their order_ values run 1..n;
                            // with 4 rows it gets 5.
                            db.execSQL("INSERT INTO " + tableName[1] + " (name, color1, color2, order_)  VALUES (?, " + colorPicker1.getColor() + ", " + colorPicker2.getColor() + ", " + (categories.size()+1) + ");", new Object[]{name});
                            // The row with the highest no is taken as the one just inserted and is
                            // appended to categories.
                            c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY no DESC LIMIT 1", null);
                            if(c != null && c.moveToFirst()) {
                                categories.add(new Category(c.getInt(c.getColumnIndex("no")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("color1")), c.getInt(c.getColumnIndex("color2")), c.getInt(c.getColumnIndex("order_"))));
                            }
                            c.close();
                            db.close();
                            // The same list object is handed back so the new row appears.
                            listView.getAdapter().setItemList(categories);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return v;
    }

    /**
     * Sets up a vertical list with horizontal dragging turned off; DragItem_ draws the floating
     * copy while a row is dragged.
     */
    private void setupListRecyclerView() {
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passes R.id.drag as the grab handle id and false for drag-on-long-press, both forwarded
        // to each view holder.
        ItemAdapter listAdapter = new ItemAdapter(categories, R.layout.item_setting, R.id.drag ,false);
        listView.setAdapter(listAdapter, true);
        listView.setCanDragHorizontally(false);
        listView.setCustomDragItem(new DragItem_(getContext(), R.layout.item_setting));
    }

    /**
     * Binds Category entries to rows inflated from layoutId and gives each row an edit/delete menu
     * on click. Its categories field is the fragment's list, passed in by reference.
     */
    public class ItemAdapter extends DragItemAdapter<Category, ItemAdapter.ViewHolder> {
        int layoutId, grabHandleId;
        boolean dragOnLongPress;
        ArrayList<Category> categories;

        public ItemAdapter(ArrayList<Category> categories, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            this.categories = categories;
            this.layoutId = layoutId;
            this.grabHandleId = grabHandleId;
            this.dragOnLongPress = dragOnLongPress;
            // Stable ids come from getItemId, which returns each category's no.
            setHasStableIds(true);
            setItemList(categories);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            return new ItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Reads from the shared list by position, so on-screen order follows list order; the
            // row's tag is set to its Category.
            Category category = categories.get(position);
            holder.name.setText(category.name);
            holder.name.setSelected(true);
            holder.color1.setBackgroundColor(category.color1);
            holder.color2.setBackgroundColor(category.color2);
            holder.itemView.setTag(categories.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Ids for stable-id mode; they stay distinct only while no is distinct per row.
            return categories.get(position).no;
        }

        public class ViewHolder extends DragItemAdapter.ViewHolder {
            public TextView name;
            public FrameLayout color1, color2;

            public ViewHolder(View itemView) {
                // Passes the outer adapter's handle id and long-press flag to the library holder.
                super(itemView, grabHandleId, dragOnLongPress);
                name = (TextView) itemView.findViewById(R.id.name);
                color1 = (FrameLayout) itemView.findViewById(R.id.color1);
                color2 = (FrameLayout) itemView.findViewById(R.id.color2);
            }

            @Override
            public void onItemClicked(View view) {
                // Captured once at click; every later callback in this menu, the confirm handlers
                // included, indexes categories with this value.
                final int position = getAdapterPosition();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle(categories.get(position).name);
                // which 0 opens the edit dialog and which 1 starts deletion.
                builder.setItems(new String[]{"Change Category", "Delete Category"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_setting, null);
                                final EditText edit_name = (EditText)dialogView.findViewById(R.id.dialog_name);
                                final TextView text_label = (TextView)dialogView.findViewById(R.id.dialog_label);
                                final ColorPicker colorPicker1 = (ColorPicker)dialogView.findViewById(R.id.colorPicker1);
                                final ColorPicker colorPicker2 = (ColorPicker)dialogView.findViewById(R.id.colorPicker2);
                                final SaturationBar saturationBar1 = (SaturationBar)dialogView.findViewById(R.id.saturationBar1);
                                final SaturationBar saturationBar2 = (SaturationBar)dialogView.findViewById(R.id.saturationBar2);
                                final ValueBar valueBar1 = (ValueBar)dialogView.findViewById(R.id.valueBar1);
                                final ValueBar valueBar2 = (ValueBar)dialogView.findViewById(R.id.valueBar2);

                                // Edit dialog prefilled from the entry, with the cursor placed
                                // after the last character of the name.
                                edit_name.setText(categories.get(position).name);
                                edit_name.setSelection(categories.get(position).name.length());
                                text_label.setBackgroundColor(categories.get(position).color1);
                                text_label.setTextColor(categories.get(position).color2);

                                colorPicker1.addSaturationBar(saturationBar1);
                                colorPicker1.addValueBar(valueBar1);
                                colorPicker2.addSaturationBar(saturationBar2);
                                colorPicker2.addValueBar(valueBar2);

                                // Pickers start at the stored colours before their listeners are
                                // attached.
                                colorPicker1.setColor(categories.get(position).color1);
                                colorPicker1.setShowOldCenterColor(false);
                                colorPicker1.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                                    @Override
                                    public void onColorChanged(int i) {
                                        text_label.setBackgroundColor(i);
                                    }
                                });
                                saturationBar1.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
                                    @Override
                                    public void onSaturationChanged(int i) {
                                        text_label.setBackgroundColor(colorPicker1.getColor());
                                    }
                                });
                                valueBar1.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
                                    @Override
                                    public void onValueChanged(int i) {
                                        text_label.setBackgroundColor(colorPicker1.getColor());
                                    }
                                });

                                colorPicker2.setColor(categories.get(position).color2);
                                colorPicker2.setShowOldCenterColor(false);
                                colorPicker2.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                                    @Override
                                    public void onColorChanged(int i) {
                                        text_label.setTextColor(i);
                                    }
                                });
                                saturationBar2.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
                                    @Override
                                    public void onSaturationChanged(int i) {
                                        text_label.setTextColor(colorPicker2.getColor());
                                    }
                                });
                                valueBar2.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
                                    @Override
                                    public void onValueChanged(int i) {
                                        text_label.setTextColor(colorPicker2.getColor());
                                    }
                                });

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                                builder.setTitle("Change Category");
                                builder.setView(dialogView);
                                builder.setPositiveButton("Complete", null);
                                builder.setNegativeButton("Cancel", null);

                                final AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String name = edit_name.getText().toString();

                                        if (name.isEmpty()) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.name), Toast.LENGTH_SHORT).show();
                                        }

                                        else {
                                            db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                            // Name is bound as a parameter; the colours and no are
                                            // written into the statement text.
                                            db.execSQL("UPDATE " + tableName[1] + " SET name = ?, color1 = " + colorPicker1.getColor() + ", color2 = " + colorPicker2.getColor() + " WHERE no = " + categories.get(position).no, new Object[]{name});
                                            // Re-reads the row by no and updates the in-memory
                                            // entry only if the row still exists, keeping list and
                                            // table in step.
                                            c = db.rawQuery("SELECT * FROM " + tableName[1] + " WHERE no = " + categories.get(position).no, null);
                                            if(c != null && c.moveToFirst()) {
                                                categories.get(position).name = name;
                                                categories.get(position).color1 = colorPicker1.getColor();
                                                categories.get(position).color2 = colorPicker2.getColor();
                                            }
                                            c.close();
                                            db.close();
                                            // The adapter gets the same list with the edited
                                            // entry.
                                            listView.getAdapter().setItemList(categories);
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                break;
                            case 1:
                                // Deleting the category matching timerNo is refused with a toast.
                                if(categories.get(position).no == timerNo) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.active), Toast.LENGTH_SHORT).show();
                                }

                                else {
                                    db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                    c = db.rawQuery("SELECT * FROM " + tableName[1], null);
                                    // Counts all rows and refuses deletion when only one category
                                    // is left; both branches close the cursor and database before
                                    // any dialog opens.
                                    if(c.getCount() == 1) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.one), Toast.LENGTH_SHORT).show();
                                        c.close();
                                        db.close();
                                    }

                                    else {
                                        c.close();
                                        db.close();
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                                        builder1.setTitle("Delete Category");
                                        builder1.setMessage(getResources().getString(R.string.delete));
                                        // Nothing is written until Yes is pressed.
                                        builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Closes the gap left in order_ before the row goes.
                                                // Rows in "history" with the same no are removed
                                                // next, then the category row itself.
                                                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                                db.execSQL("UPDATE " + tableName[1] + " SET order_ = order_ - 1 WHERE order_ > " + categories.get(position).order_);
                                                db.execSQL("DELETE FROM " + tableName[2] + " WHERE no = " + categories.get(position).no);
                                                db.execSQL("DELETE FROM " + tableName[1] + " WHERE no = " + categories.get(position).no);
                                                db.close();

                                                // Mirrors the SQL shift in memory: entries from
                                                // position onward lose one from order_, the deleted
                                                // entry included just before it is removed.
                                                for(int j = position; j < categories.size(); j++) {
                                                    categories.get(j).order_--;
                                                }

                                                categories.remove(position);
                                                listView.getAdapter().setItemList(categories);
                                            }
                                        });
                                        builder1.setNegativeButton("No", null);

                                        AlertDialog deleteDialog = builder1.create();
                                        deleteDialog.setCanceledOnTouchOutside(false);
                                        deleteDialog.show();
                                    }
                                }
                                break;
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    /**
     * Builds the floating view shown during a drag by copying the name and both colours from the
     * pressed row.
     */
    private static class DragItem_ extends DragItem {
        DragItem_(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence name = ((TextView) clickedView.findViewById(R.id.name)).getText();
            // The ColorDrawable casts hold because onBindViewHolder sets these backgrounds with
            // setBackgroundColor.
            int color1 = ((ColorDrawable)clickedView.findViewById(R.id.color1).getBackground()).getColor();
            int color2 = ((ColorDrawable)clickedView.findViewById(R.id.color2).getBackground()).getColor();
            ((TextView) dragView.findViewById(R.id.name)).setText(name);
            ((FrameLayout)dragView.findViewById(R.id.color1)).setBackgroundColor(color1);
            ((FrameLayout)dragView.findViewById(R.id.color2)).setBackgroundColor(color2);
            // The floating copy gets the item_background colour on its outer layout.
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.item_background));
        }
    }

    /**
     * In-memory copy of one category row: no identifies the row, color1 and color2 are the two
     * picker colours (label background and text), and order_ is its place in the stored order.
     */
    private class Category {
        int no;
        String name;
        int color1, color2;
        int order_;

        public Category(int no, String name, int color1, int color2, int order_) {
            super();
            this.no = no;
            this.name = name;
            this.color1 = color1;
            this.color2 = color2;
            this.order_ = order_;
        }
    }
}
