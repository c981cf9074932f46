/*
 * Shows, for one calendar day, the finished timer sessions stored in the local SQLite database
 * "timer", grouped by category in an expandable list with per-session, per-category and whole-day
 * totals. The shown day is kept as an offset `day` from today. Each entry point (becoming visible,
 * picking a date, the previous and next arrows) follows the same steps: reset `time` and clear
 * `items`, reload categories and their sessions, notify the adapter, rebuild `calendar` from the
 * offset, and redraw the date labels. HistoryAdapter reads the very list the fragment fills, so
 * `items` is cleared and refilled in place rather than replaced. Tapping a session edits its memo
 * and long-pressing deletes it; both write to the database and then patch the in-memory totals
 * without a reload.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends AppCompatDialogFragment {
	/**
	 * Opened right before each load or write and closed right after, so no connection stays open
	 * between calls.
	 */
	private SQLiteDatabase db = null;
	private Cursor c = null;
	private Cursor c_ = null;
	private final String dbName = "timer";
	/**
	 * Index 1 is the category table and index 2 is the session history table.
	 */
	private final String[] tableName = {"init", "category", "history"};
	private AnimatedExpandableListView listView;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses the stored start and end strings; the HH:mm substrings taken in getRealChildView rely
	 * on this same layout.
	 */
	private SimpleDateFormat format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The shown day: the current moment shifted by `day` days, so it keeps the current time of
	 * day.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Calendar calendarPick = Calendar.getInstance();
	private TextView date;
	private TextView date_;
	private ImageView prev;
	private ImageView next;
	private TextView time_all;
	/**
	 * Offset in days from today: 0 is today and -1 is yesterday. It goes into SQLite's DATE(...,
	 * 'N day') modifier in every load query.
	 */
	private int day = 0;
	/**
	 * Sum of every listed session's recorded time for the shown day, in milliseconds.
	 */
	private long time = 0;
	/**
	 * Shared with HistoryAdapter through setData, so clearing and refilling this list changes what
	 * the adapter shows.
	 */
	private List<GroupItem> items;
	private HistoryAdapter adapter;
	
	/**
	 * Reloads the current offset each time the fragment becomes visible, so sessions recorded
	 * elsewhere show up. It uses `items`, `adapter` and the views, so onCreateView must already
	 * have run.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			time = 0;
			items.clear();
			db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
			// Categories come in order_ order, which becomes the order of the groups.
			c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_"
					,null);
			if (c != null && c.moveToFirst()) {
				do {
					GroupItem item = new GroupItem(c.getInt(c.getColumnIndex("no")),c.getString(c.getColumnIndex("name")));
					// Selects this category's sessions whose start falls on today's local date
					// shifted by the offset; with day = -2 the modifier is '-2 day'. Rows with a
					// null or empty end are skipped, so a running session is never listed.
					c_ = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + item.no + " "
								+ " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME', '" + day + " day')"
								+ " AND end IS NOT NULL AND end != ''"
								+ " ORDER BY start",null);
						if (c_ != null && c_.moveToFirst()) {
							do {
								ChildItem childItem = new ChildItem(c_.getString(c_.getColumnIndex("start")), c_.getString(c_.getColumnIndex("end")), c_.getString(c_.getColumnIndex("memo")));
								childItem.time_item = c_.getLong(c_.getColumnIndex("time"));
								item.time_group += childItem.time_item;
								item.items.add(childItem);
							} while (c_.moveToNext());
						}
						c_.close();
						// A category with no sessions still adds 0 to the day total but is left
						// out of the list, so group positions count only non-empty categories.
						time += item.time_group;
						if (!item.items.isEmpty()) items.add(item);
				} while (c.moveToNext());
			}
			c.close();
			db.close();
			adapter.notifyDataSetChanged();
			// Rebuilt from the current moment so that the label follows the real date even after
			// midnight passes.
			calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, day);
			// Groups are collapsed only when the shown date text has changed since the last
			// display; returning to the same day keeps the expanded groups open.
			if (!date.getText().toString().equals(format.format(calendar.getTime()))) {
				for (int i = 0;i < items.size();i++) {
					if (listView.isGroupExpanded(i)) listView.collapseGroup(i);
				}
			}
			// Milliseconds to H:MM; for example 5,400,000 ms is 90 minutes and shows "1:30". Hours
			// are not capped at 24.
			time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
			date.setText(format.format(calendar.getTime()));
			// The weekday abbreviation is always in English, whatever the device locale.
			date_.setText(new SimpleDateFormat("E", Locale.ENGLISH).format(calendar.getTime()));
		}
	}
	
	/**
	 * Builds the views, runs the first load at offset 0, creates the adapter over `items`, and
	 * wires the list, date and arrow listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history,container,false);
		super.onCreateView(inflater,container,savedInstanceState);
		date = (TextView) v.findViewById(R.id.date);
		date_ = (TextView) v.findViewById(R.id.date_);
		prev = (ImageView) v.findViewById(R.id.btn_prev);
		next = (ImageView) v.findViewById(R.id.btn_next);
		time_all = (TextView) v.findViewById(R.id.time_all);
		// Must exist before the load below, which appends to it.
		items = new ArrayList<GroupItem>();
		db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
		c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_"
				,null);
		if (c != null && c.moveToFirst()) {
			do {
				GroupItem item = new GroupItem(c.getInt(c.getColumnIndex("no")),c.getString(c.getColumnIndex("name")));
				c_ = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + item.no + " "
							+ " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME', '" + day + " day')"
							+ " AND end IS NOT NULL AND end != ''"
							+ " ORDER BY start",null);
					if (c_ != null && c_.moveToFirst()) {
						do {
							ChildItem childItem = new ChildItem(c_.getString(c_.getColumnIndex("start")), c_.getString(c_.getColumnIndex("end")), c_.getString(c_.getColumnIndex("memo")));
							childItem.time_item = c_.getLong(c_.getColumnIndex("time"));
							item.time_group += childItem.time_item;
							item.items.add(childItem);
						} while (c_.moveToNext());
					}
					c_.close();
					time += item.time_group;
					if (!item.items.isEmpty()) items.add(item);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		// The adapter keeps this same list reference, so every later in-place reload is picked up
		// by notifyDataSetChanged.
		adapter = new HistoryAdapter(getActivity());
		adapter.setData(items);
		listView = (AnimatedExpandableListView) v.findViewById(R.id.list_history);
		listView.setAdapter(adapter);
		// Returning true stops the list's default toggle, so each tap expands or collapses the
		// group only once, with animation.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,View v,int groupPosition,long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}
		});
		time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
		// `calendar` still holds the creation moment here, matching offset 0.
		date.setText(format.format(calendar.getTime()));
		date_.setText(new SimpleDateFormat("E", Locale.ENGLISH).format(calendar.getTime()));
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens on the date currently shown.
				DatePickerDialog datepickerdialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view,int year,int month,int dayOfMonth) {
						// Cloning keeps the shown time of day, so only the date parts differ. For
						// example, with day = -1 and a pick three days earlier the difference is
						// -3 days and day becomes -4.
						calendarPick = (Calendar) calendar.clone();
						calendarPick.set(year,month,dayOfMonth);
						time = 0;
						items.clear();
						// shift the day offset by the number of days between the picked and the shown date,
						// both at the same time of day, rounded over a daylight-saving hour
						HistoryFragment.this.day += Math.round((calendarPick.getTimeInMillis() - calendar.getTimeInMillis()) / (1000 * 60 * 60 * 24.0));
						db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
						c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_"
								,null);
						if (c != null && c.moveToFirst()) {
							do {
								GroupItem item = new GroupItem(c.getInt(c.getColumnIndex("no")),c.getString(c.getColumnIndex("name")));
								c_ = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + item.no + " "
											+ " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME', '" + (HistoryFragment.this.day) + " day')"
											+ " AND end IS NOT NULL AND end != ''"
											+ " ORDER BY start",null);
								if (c_ != null && c_.moveToFirst()) {
									do {
										ChildItem childItem = new ChildItem(c_.getString(c_.getColumnIndex("start")), c_.getString(c_.getColumnIndex("end")), c_.getString(c_.getColumnIndex("memo")));
										childItem.time_item = c_.getLong(c_.getColumnIndex("time"));
										item.time_group += childItem.time_item;
										item.items.add(childItem);
									} while (c_.moveToNext());
								}
								c_.close();
								time += item.time_group;
								if (!item.items.isEmpty()) items.add(item);
						} while (c.moveToNext());
					}
					c.close();
					db.close();
					adapter.notifyDataSetChanged();
					// After a reload, group positions can refer to different categories, so any
					// group left open is collapsed.
					for (int i = 0;i < items.size();i++) {
						if (listView.isGroupExpanded(i)) listView.collapseGroupWithAnimation(i);
					}
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, day);
					time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
					date.setText(format.format(calendar.getTime()));
					date_.setText(new SimpleDateFormat("E", Locale.ENGLISH).format(calendar.getTime()));
					}
				} ,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				datepickerdialog.setVersion(DatePickerDialog.Version.VERSION_2);
				datepickerdialog.setAccentColor(getResources().getColor(R.color.orange));
				datepickerdialog.setOkText("COMPLETE");
				datepickerdialog.setCancelText("CANCEL");
				datepickerdialog.show(getActivity().getFragmentManager(),null);
			}
		});
		// Press tints the arrow. Release or cancel clears the tint and steps the shown day back by
		// one. Returning false leaves the touch unconsumed.
		prev.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Draws a translucent color over the icon while it is pressed.
					prev.setColorFilter(0xaa787878, PorterDuff.Mode.SRC_OVER);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					prev.clearColorFilter();
					time = 0;
					items.clear();
					HistoryFragment.this.day--;
					db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
					c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_"
							,null);
					if (c != null && c.moveToFirst()) {
						do {
							GroupItem item = new GroupItem(c.getInt(c.getColumnIndex("no")),c.getString(c.getColumnIndex("name")));
							c_ = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + item.no + " "
										+ " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME', '" + day + " day')"
										+ " AND end IS NOT NULL AND end != ''"
										+ " ORDER BY start",null);
								if (c_ != null && c_.moveToFirst()) {
									do {
										ChildItem childItem = new ChildItem(c_.getString(c_.getColumnIndex("start")), c_.getString(c_.getColumnIndex("end")), c_.getString(c_.getColumnIndex("memo")));
										childItem.time_item = c_.getLong(c_.getColumnIndex("time"));
										item.time_group += childItem.time_item;
										item.items.add(childItem);
									} while (c_.moveToNext());
								}
								c_.close();
								time += item.time_group;
								if (!item.items.isEmpty()) items.add(item);
						} while (c.moveToNext());
					}
					c.close();
					db.close();
					adapter.notifyDataSetChanged();
					for (int i = 0;i < items.size();i++) {
						if (listView.isGroupExpanded(i)) listView.collapseGroupWithAnimation(i);
					}
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, day);
					time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
					date.setText(format.format(calendar.getTime()));
					date_.setText(new SimpleDateFormat("E", Locale.ENGLISH).format(calendar.getTime()));
				}
				return false;
			}
		});
		// Same as the previous arrow but one day forward, with no upper limit, so future days can
		// be shown and are simply empty.
		next.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					next.setColorFilter(0xaa787878, PorterDuff.Mode.SRC_OVER);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					next.clearColorFilter();
					time = 0;
					items.clear();
					HistoryFragment.this.day++;
					db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
					c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_"
							,null);
					if (c != null && c.moveToFirst()) {
						do {
							GroupItem item = new GroupItem(c.getInt(c.getColumnIndex("no")),c.getString(c.getColumnIndex("name")));
							c_ = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + item.no + " "
										+ " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME', '" + day + " day')"
										+ " AND end IS NOT NULL AND end != ''"
										+ " ORDER BY start",null);
								if (c_ != null && c_.moveToFirst()) {
									do {
										ChildItem childItem = new ChildItem(c_.getString(c_.getColumnIndex("start")), c_.getString(c_.getColumnIndex("end")), c_.getString(c_.getColumnIndex("memo")));
										childItem.time_item = c_.getLong(c_.getColumnIndex("time"));
										item.time_group += childItem.time_item;
										item.items.add(childItem);
									} while (c_.moveToNext());
								}
								c_.close();
								time += item.time_group;
								if (!item.items.isEmpty()) items.add(item);
						} while (c.moveToNext());
					}
					c.close();
					db.close();
					adapter.notifyDataSetChanged();
					for (int i = 0;i < items.size();i++) {
						if (listView.isGroupExpanded(i)) listView.collapseGroupWithAnimation(i);
					}
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE,day);
					time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
					date.setText(format.format(calendar.getTime()));
					date_.setText(new SimpleDateFormat("E", Locale.ENGLISH).format(calendar.getTime()));
				}
				return false;
			}
		});
		return v;
	}
	
	/**
	 * One category row: `no` is its key in both tables and is used in the WHERE clause of memo
	 * edits and deletes. time_group is the sum of its sessions' time_item.
	 */
	private static class GroupItem {
		int no;
		String group;
		List<ChildItem> items = new ArrayList<ChildItem>();
		long time_group;
	
		public GroupItem(int no,String group) {
			this.no = no;
			this.group = group;
			this.time_group = 0;
		}
	}
	
	/**
	 * One finished session: start and end as stored text, the memo, and the recorded time in
	 * milliseconds. start together with the group's `no` identifies its row in the history table.
	 */
	private static class ChildItem {
		String start;
		String end;
		String memo;
		long time_item;
	
		public ChildItem(String start, String end, String memo) {
			this.start = start;
			this.end = end;
			this.memo = memo;
		}
	}
	
	/**
	 * Cached child-row views, kept in the row's tag so recycled rows skip findViewById.
	 */
	private static class ChildHolder {
		TextView start;
		TextView end;
		TextView time_item;
		TextView memo;
	}
	
	private static class GroupHolder {
		TextView group;
		TextView time_group;
		ImageView indicator;
	}
	
	/**
	 * Serves `items` to the animated list through its getRealChildView and getRealChildrenCount
	 * hooks. Group and child ids are their positions.
	 */
	private class HistoryAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;
		private List<GroupItem> items;
		public HistoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
	
		/**
		 * Stores the reference only; the fragment keeps mutating the same list.
		 */
		public void setData(List<GroupItem> items) {
			this.items = items;
		}
	
		@Override
		public ChildItem getChild(int groupPosition,int childPosition) {
			return items.get(groupPosition).items.get(childPosition);
		}
	
		@Override
		public long getChildId(int groupPosition,int childPosition) {
			return childPosition;
		}
	
		/**
		 * Binds one session row. The touch, click and long-click listeners are reattached on every
		 * bind, so the captured `item` and `groupPosition` always match the row as it is currently
		 * shown.
		 */
		@Override
		public View getRealChildView(final int groupPosition,final int childPosition,boolean isLastChild,View convertView,ViewGroup parent) {
			final ChildItem item = getChild(groupPosition, childPosition);
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.item_history,parent,false);
				holder.start = (TextView) convertView.findViewById(R.id.start_);
				holder.end = (TextView) convertView.findViewById(R.id.end_);
				holder.time_item = (TextView) convertView.findViewById(R.id.time_item);
				holder.memo = (TextView) convertView.findViewById(R.id.memo);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			
			// Any touch on the row drops focus from the memo. Returning false still lets clicks
			// and long clicks fire.
			View.OnTouchListener listener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v,MotionEvent event) {
					holder.memo.clearFocus();
					return false;
				}
			};
			convertView.setOnTouchListener(listener);
			
			// The defaults make a parse failure show 100%. With start 0, end 1 and width 1, the
			// check 0 + 1 > 1 - 1000 holds.
			long time_start = 0;
			long time_end = 1;
			long width = 1;
			try {
				time_start = format_.parse(item.start).getTime();
				time_end = format_.parse(item.end).getTime();
				width = item.time_item;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long wi;
			// Percentage of the wall-clock span that was recorded time. For 09:00:00 to 10:00:00
			// (3,600,000 ms) with 2,700,000 ms recorded, it is 75. When the recorded time comes
			// within a second of the span or exceeds it, the result is 100. Integer division
			// truncates.
			if (time_start + width > time_end - 1000) {
				wi = 100;
			} else {
				wi = width * 100 / (time_end - time_start);
			}
			// Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are "HH:mm".
			if (item.start != null) holder.start.setText(item.start.substring(11, 16));
			if (item.end != null) holder.end.setText(item.end.substring(11, 16));
			// For example, 2,700,000 ms at 75% shows "0:45 (75%)".
			holder.time_item.setText(String.format("%d:%02d (%d%%)",item.time_item/1000/60/60,(item.time_item/1000/60)%60,wi));
			holder.memo.setText(item.memo);
			holder.memo.setSelected(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping opens a memo editor filled with the current memo, with the cursor
					// placed at its end.
					View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_history,null);
					final EditText edit_memo = (EditText) view.findViewById(R.id.edit_memo);
					
					edit_memo.setText(item.memo);
					if (item.memo != null) edit_memo.setSelection(item.memo.length());
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyle);
					builder.setTitle("Edit Memo");
					builder.setView(view);
					builder.setPositiveButton("Complete",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
							// The memo and start are bound as parameters. The row is matched by
							// category number and start time.
							db.execSQL("UPDATE " + tableName[2] + " SET memo = ?"
									+ " WHERE no = " + getGroup(groupPosition).no + " AND start = ?",
									new Object[]{edit_memo.getText().toString(), item.start});
							db.close();
							// The in-memory item is updated too, so the row shows the new memo
							// without a reload.
							item.memo = edit_memo.getText().toString();
							adapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("Cancel",null);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
			// A long press asks for confirmation, deletes the row, then lowers the group and day
			// totals in memory instead of reloading.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyle);
					builder.setTitle("Delete History");
					builder.setMessage(getResources().getString(R.string.delete));
					builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							db = getActivity().openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE,null);
							db.execSQL("DELETE FROM " + tableName[2] + " "
									+ "WHERE no = " + getGroup(groupPosition).no + " AND start = ?",
									new Object[]{item.start});
							db.close();
							// Subtracts from the group total before removing the item, so the
							// group header stays consistent.
							getGroup(groupPosition).time_group -= item.time_item;
							getGroup(groupPosition).items.remove(item);
							if (getRealChildrenCount(groupPosition) == 0) {
								// remember the expanded state of the remaining groups before removing the empty one
								boolean[] expanded = new boolean[getGroupCount()-1];
								int i1 = 0;
								for (int i = 0;i < getGroupCount();i++) {
									if (groupPosition != i) {
										expanded[i1++] = listView.isGroupExpanded(i);
									}
								}
								// Removing the group shifts later groups down by one, so the saved
								// states are reapplied by new position. For example, with groups
								// 0, 1 and 2, group 1 emptied and group 2 expanded, `expanded`
								// becomes [state of 0, true], and the old group 2, now at position
								// 1, reopens.
								items.remove(groupPosition);
								for (int i = 0;i < getGroupCount();i++) {
									if (expanded[i])
										listView.expandGroup(i);
									else
										listView.collapseGroup(i);
								}
							}
							
							adapter.notifyDataSetChanged();
							// The day total sits outside the adapter, so it is lowered and redrawn
							// here directly.
							time -= item.time_item;
							time_all.setText(String.format("%d:%02d",time/1000/60/60,(time/1000/60)%60));
						}
					});
					builder.setNegativeButton("No",null);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					// Returning true consumes the long press, so the tap's memo dialog does not
					// open as well.
					return true;
				}	
			});
			return convertView;
		}
	
		@Override
		public int getRealChildrenCount(int groupPosition) {
			return items.get(groupPosition).items.size();
		}
	
		@Override
		public GroupItem getGroup(int groupPosition) {
			return items.get(groupPosition);
		}
	
		@Override
		public int getGroupCount() {
			return items.size();
		}
	
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	
		/**
		 * Swaps the indicator image to match the expanded state and shows the category name with
		 * its H:MM total.
		 */
		@Override
		public View getGroupView(int groupPosition,boolean isExpanded,View convertView,ViewGroup parent) {
			GroupItem item = getGroup(groupPosition);
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.group_history,parent,false);
				holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
				holder.group = (TextView) convertView.findViewById(R.id.group);
				holder.time_group = (TextView) convertView.findViewById(R.id.time_group);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			if (isExpanded) {
				holder.indicator.setImageResource(R.drawable.expand);
			} else {
				holder.indicator.setImageResource(R.drawable.collapse);
			}
			holder.group.setText(item.group);
			holder.group.setSelected(true);
			holder.time_group.setText(String.format("%d:%02d",item.time_group/1000/60/60,(item.time_group/1000/60)%60));
			return convertView;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		@Override
		public boolean isChildSelectable(int arg0,int arg1) {
			return true;
		}
	}
}
