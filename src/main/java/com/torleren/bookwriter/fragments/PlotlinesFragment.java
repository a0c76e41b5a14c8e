/*
 * Shows a book's plotlines as a grid. There is one row per plotline and one column per plot item
 * position, with add cells in empty positions, a trailing add column and a final add-plotline row.
 * refreshPlotlines loads plotlines and items for bookId from BookDatabaseHelper and calls
 * showPlotlines, which rebuilds the table from those cached lists. The click listener classes in
 * this package open dialogs, write to the database and call refreshPlotlines again. Context menus
 * on cells drive delete, move left or right, and a cut-then-paste that keeps the cut item in this
 * fragment.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class PlotlinesFragment extends Fragment {

	/**
	 * onCreate sets this from the book_id argument; it stays -1 when that argument is absent, and
	 * the dialog listeners read it directly.
	 */
	int bookId = -1;
	/**
	 * Holds the plotlines and items as last loaded by refreshPlotlines; both are null until then,
	 * and showPlotlines iterates over both.
	 */
	private ArrayList plotlines = null;
	private ArrayList plotlineItems = null;
	private TableLayout plotlinesTable;
	/**
	 * Holds the view whose context menu was opened last; onContextItemSelected reads its tag to
	 * find the target.
	 */
	private View selectedView;
	/**
	 * Set by Cut. The item stays in the database until a paste, and this field is never reset to
	 * null, so the paste entry keeps appearing on empty cells after a paste.
	 */
	private PlotlineItem cutItem = null;
	/**
	 * When true, plotline rows show their move up and move down buttons.
	 */
	private boolean editMode = false;
	
	/**
	 * Redraws from the cached lists without reloading from the database, so toggling changes only
	 * the buttons' visibility.
	 */
	public final void toggleEditMode()
	{
		editMode = !editMode;
		showPlotlines();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = null;
        try {
			// Without arguments, or without book_id, bookId stays -1 and the activity title is
			// left unchanged.
			if (getArguments() == null)
				return;
			if (getArguments().containsKey("book_id"))
				bookId =  getArguments().getInt("book_id");
			else
				return;
			try {
				if (!isDetached())
				{
					activity = getActivity();
					if (activity != null)
					{
						// The title falls back to fixed text when the book is not found or has no
						// name.
						Book currentBook = BookDatabaseHelper.getInstance(activity).getBook(bookId);
						if (currentBook != null && currentBook.name != null)
							activity.setTitle(currentBook.name);
						else
							activity.setTitle("Book Not available");
					}
				}
			}
			catch (Exception ex) {
				BookWriterTools.logException(activity, "BW.FragmentPlotlines.refreshName", ex);
			}
        }
        catch (Exception e) {
			BookWriterTools.logException(getActivity(), "BW.FragmentPlotlines.onCreate", e);
        }
	}
	
	@Override
	public final void onResume()
    {
		// Reloads before super.onResume, so each resume shows the current database contents.
		refreshPlotlines();
	    super.onResume();
    }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.fragment_plotlinesdetail, container, false);
	    
	    // Stored for showPlotlines, which clears and refills this table on every redraw.
	    plotlinesTable = ((TableLayout)view.findViewById(R.id.tl_plotlines));
	    
	    return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	

	@Override
	public final void onAttach(Activity activity) {
	    super.onAttach(activity);
	}

	/**
	 * Called by onResume, by the dialog listeners after their writes, and by the context menu
	 * actions that change the database.
	 */
	final public void refreshPlotlines()
	{   
		FragmentActivity activity = null;
		try
		{
			if (isAdded() && !isDetached())
			{
				activity = getActivity();
				BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
        		plotlines = db.getPlotlines(bookId);
        		plotlineItems = db.getPlotlineItems(bookId);

        		showPlotlines();
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.refreshPlotlines", e);
		}
	}
    
	/**
	 * Needs both lists loaded by refreshPlotlines and plotlinesTable set by onCreateView; if a
	 * list is null, the code throws and the exception is only logged.
	 */
	private void showPlotlines()
    {
		FragmentActivity activity = null;
		try
		{
			if (isAdded() && !isDetached())
			{
				activity = getActivity();

				// The highest item position across all plotlines sets the column count. Items at
				// positions 0 and 2 give maxnum 2, which means cells 0 to 2 plus an add column at
				// 3. With no items, maxnum stays -1 and only the add column remains.
				int maxnum = -1;
				Iterator iterator = plotlineItems.iterator();
				while (iterator.hasNext()) {
					PlotlineItem item = (PlotlineItem)iterator.next();
					if (item.position > maxnum)
						maxnum = item.position;
				}

				// Each redraw starts from an empty table, so the views and tags from the previous
				// draw are dropped.
				plotlinesTable.removeAllViews();
				
				TableRow tableRow = new TableRow(activity);
			    tableRow.setBaselineAligned(false);
				
			    View lineTitle = (activity.getLayoutInflater().inflate(R.layout.plotline_title_corner, tableRow, false));
				TextView lineTitleTV = ((TextView)lineTitle.findViewById(R.id.txtTitle));
				lineTitleTV.setText(activity.getString(R.string.plotline));
				lineTitle.setLayoutParams(new LayoutParams(
			    		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				tableRow.addView(lineTitle);
										
				// The header holds maxnum+2 numbered columns labelled from 1, matching the item
				// cells and the trailing add column; for maxnum 2 the labels run from 1 to 4.
				for (int j = 0; j <= (maxnum+1); j++)
				{
					View numberTitle = activity.getLayoutInflater().inflate(R.layout.plotline_title, tableRow, false);
					TextView numberTitleTV = ((TextView)numberTitle.findViewById(R.id.txtTitle));
					numberTitleTV.setGravity(Gravity.CENTER_HORIZONTAL);
					numberTitleTV.setText(String.valueOf(j+1));

					numberTitle.setLayoutParams(new LayoutParams(
				    		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					tableRow.addView(numberTitle);
				}
				plotlinesTable.addView(tableRow);
								
				// Counts the plotlines drawn; after the loop it equals the list size and becomes
				// the position of a new plotline.
				int plotlinePosition = 0;
				Iterator iterator1 = plotlines.iterator();
				while (iterator1.hasNext()) {
					Plotline pl = (Plotline)iterator1.next();
				
					tableRow = new TableRow(activity);
					tableRow.setBaselineAligned(false);
					
					
					View plotlineView = (activity.getLayoutInflater().inflate(R.layout.button_plotline_name, tableRow, false));
					TextView plotlineViewTV = ((TextView)plotlineView.findViewById(R.id.btnPlotline));
					plotlineViewTV.setOnClickListener(editPlotlineListener);
					// The Plotline tag lets EditPlotlineClickListener and the context menu recover
					// which plotline was clicked.
					plotlineViewTV.setTag(pl);
					plotlineViewTV.setText(pl.title);
					
					ImageButton btnMoveUp = ((ImageButton)plotlineView.findViewById(R.id.btn_moveup));
					ImageButton btnMoveDown = ((ImageButton)plotlineView.findViewById(R.id.btn_movedown));
		
					btnMoveUp.setTag(pl);
					btnMoveUp.setOnClickListener(movePlotlineListener);
					btnMoveDown.setTag(pl);
					btnMoveDown.setOnClickListener(movePlotlineListener);
					
					if (MyApplication.isLightTheme(activity))
					{
						btnMoveUp.setImageResource(R.drawable.ic_up);
						btnMoveDown.setImageResource(R.drawable.ic_down);
					}
					else
					{
						btnMoveUp.setImageResource(R.drawable.ic_up_dark);
						btnMoveDown.setImageResource(R.drawable.ic_down_dark);
					}

					// In edit mode, the first row's up arrow and the last row's down arrow become
					// INVISIBLE, which keeps their space; outside edit mode both arrows are GONE.
					// A single plotline is both first and last, so both of its arrows are hidden.
					if (editMode)
					{
						if (plotlines.get(0).equals(pl))
							btnMoveUp.setVisibility(View.INVISIBLE);
						else
							btnMoveUp.setVisibility(View.VISIBLE);
						
						if (plotlines.get(plotlines.size()-1).equals(pl))
							btnMoveDown.setVisibility(View.INVISIBLE);
						else
							btnMoveDown.setVisibility(View.VISIBLE);
					}
					else
					{
						btnMoveUp.setVisibility(View.GONE);
						btnMoveDown.setVisibility(View.GONE);
					}
					
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					plotlineView.setLayoutParams(lp);
					// Registering the fragment as the context menu listener routes long presses on
					// this view to onCreateContextMenu.
					plotlineViewTV.setOnCreateContextMenuListener(this);
					
					
					tableRow.addView(plotlineView);

					TableLayout.LayoutParams tl = new TableLayout.LayoutParams(
				    		TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
					tableRow.setLayoutParams(tl);
					plotlinesTable.addView(tableRow, tl);
					
					// For each column, the whole item list is scanned. Each item that matches this
					// plotline and column adds its own cell, so two items at the same position
					// take two cells and shift the rest of the row.
					for (int i = 0; i <= maxnum; i++)
					{
						boolean isEmpty = true;
	
						Iterator iterator2 = plotlineItems.iterator();
						while (iterator2.hasNext()) {
							PlotlineItem pli = (PlotlineItem)iterator2.next();
							if ((pli.position == i) && (pli.plotlineId == pl.plotlineId))
							{
								TextView plotlineItemView = (TextView) activity.getLayoutInflater().inflate(R.layout.button_plotline_item, tableRow, false);
								plotlineItemView.setOnClickListener(editItemListener);
								plotlineItemView.setTag(pli);
								plotlineItemView.setText(pli.title);
								
								lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.CENTER_VERTICAL;
								plotlineItemView.setLayoutParams(lp);
								
								plotlineItemView.setOnCreateContextMenuListener(this);
								
								tableRow.addView(plotlineItemView);
								
								isEmpty = false;
							}
						}
						
						// An empty column gets an add cell whose JSONObject tag carries the
						// plotline id and the column; AddPlotlineItemClickListener and paste read
						// that tag.
						if (isEmpty)
						{
							TextView addPLBtn = (TextView) activity.getLayoutInflater().inflate(R.layout.button_add_plotline, tableRow, false);
							JSONObject item = new JSONObject();
							item.put("PlotlineID", pl.plotlineId);
							item.put("Position", i);
							addPLBtn.setTag(item);
							addPLBtn.setOnClickListener(addItemListener);
							
							if (MyApplication.isLightTheme(activity))
								addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text60));
							else
								addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text30));
							
							lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER_VERTICAL;
							addPLBtn.setLayoutParams(lp);
							tableRow.addView(addPLBtn);
							
							// Only these inner empty cells get a context menu, so the trailing add
							// column cannot be a paste target.
							addPLBtn.setOnCreateContextMenuListener(this);
						}
					}
					
					// The trailing add cell sits at position maxnum+1; adding an item there widens
					// the grid by one column on the next draw.
					TextView addPLBtn = (TextView) activity.getLayoutInflater().inflate(R.layout.button_add_plotline, tableRow, false);
					JSONObject item = new JSONObject();
					item.put("PlotlineID", pl.plotlineId);
					item.put("Position", (maxnum+1));
					addPLBtn.setTag(item);
					addPLBtn.setOnClickListener(addItemListener);
					
					if (MyApplication.isLightTheme(activity))
						addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text60));
					else
						addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text30));
					
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					addPLBtn.setLayoutParams(lp);
					tableRow.addView(addPLBtn);

					plotlinePosition++;
				}

				// The last row holds the add-plotline button, tagged with the current plotline
				// count as its Position.
				tableRow = new TableRow(activity);
			    tableRow.setBaselineAligned(false);
			    
				TextView addPLBtn = (TextView) activity.getLayoutInflater().inflate(R.layout.button_add_plotline, tableRow, false);
				JSONObject item = new JSONObject();
				item.put("Position", plotlinePosition);
				
				addPLBtn.setTag(item);
				addPLBtn.setOnClickListener(addPlotlineListener);

				if (MyApplication.isLightTheme(activity))
					addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text60));
				else
					addPLBtn.setTextColor(activity.getResources().getColor(R.color.Text30));
				
				tableRow.addView(addPLBtn);
				
				TableLayout.LayoutParams tl = new TableLayout.LayoutParams(
			    		TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
				tableRow.setLayoutParams(tl);
				plotlinesTable.addView(tableRow, tl);
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.showPlotlines", e);
		}
    }
	
	/**
	 * These listeners are created once with the fragment and reused by every cell across redraws.
	 */
	private View.OnClickListener addItemListener = new AddPlotlineItemClickListener(this);
	private View.OnClickListener editItemListener = new EditPlotlineItemClickListener(this);
	private View.OnClickListener addPlotlineListener = new AddPlotlineClickListener(this);
	private View.OnClickListener editPlotlineListener = new EditPlotlineClickListener(this);
	private View.OnClickListener movePlotlineListener = new UpDownClickListener(this);
	
	/**
	 * The menu depends on the tag type: Plotline, PlotlineItem, or a JSONObject add cell, the last
	 * only while an item is cut. Any tagged view is stored in selectedView, even when no menu is
	 * inflated.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
		if (v.getTag() != null)
		{
	        if (v.getTag() instanceof Plotline)
	        {
	        	inflater.inflate(R.menu.context_plotline, menu);
	        }
	        else if (v.getTag() instanceof PlotlineItem)
	        {
	        	inflater.inflate(R.menu.context_plotline_item, menu);
	        }
	        else if ((v.getTag() instanceof JSONObject) && (cutItem != null))
	        {
	    	    inflater.inflate(R.menu.context_plotline_item_paste, menu);
	        }
	        
	        selectedView = v;
		}
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
    	FragmentActivity activity = null;
		try
		{
			if (isAdded() && !isDetached())
			{
				activity = getActivity();
	
				// Each action works on selectedView as set by the latest onCreateContextMenu.
				if (item.getItemId() == R.id.action_delete_plotline)
				{
		    		if (selectedView != null)
		    			if (selectedView.getTag() != null)
		    			{
		    			    if (selectedView.getTag() instanceof Plotline)
		    			    {
		        				Plotline _plotline = (Plotline)selectedView.getTag();
		
		    					BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
		    					db.deletePlotline(_plotline);
		    					
		    					refreshPlotlines();
		    			    }
		    			    else if (selectedView.getTag() instanceof PlotlineItem)
		    			    {
		    			    	PlotlineItem _plotlineItem = (PlotlineItem)selectedView.getTag();
		    			    	
		    					BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
		    					db.deletePlotlineItem(bookId, _plotlineItem);
		    					
		    					refreshPlotlines();
		    			    }
		    			}
				}
				else if (item.getItemId() == R.id.action_move_plotline_left)
				{
					if (selectedView.getTag() instanceof PlotlineItem)
	    			{
			    		PlotlineItem _plotlineItem = (PlotlineItem)selectedView.getTag();
			    		
			    		// Only left moves are bounded here, stopping at position 0; the shift of
			    		// -1 or 1 is applied by setPlotlineItemPosition.
			    		if (_plotlineItem.position > 0)
			    		{
				    		BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
			    			db.setPlotlineItemPosition(bookId, _plotlineItem, -1);
			    			
		        			refreshPlotlines();
			    		}
	    			}
				}
				else if (item.getItemId() == R.id.action_move_plotline_right)
				{
		    		if (selectedView.getTag() instanceof PlotlineItem)
	    			{
			    		PlotlineItem _plotlineItem = (PlotlineItem)selectedView.getTag();
			    		
			    		BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
		    			db.setPlotlineItemPosition(bookId, _plotlineItem, 1);
		    			
	        			refreshPlotlines();
	    			}
				}
				else if (item.getItemId() == R.id.action_cut_plotline_item)
				{
	    			// Cut only remembers the item; the database does not change until a paste.
	    			if (selectedView.getTag() instanceof PlotlineItem)
	    			{
						cutItem = (PlotlineItem)selectedView.getTag();
	    			}
				}
				else if (item.getItemId() == R.id.action_paste_plotline_item)
				{
	    			if ((cutItem != null) && (selectedView.getTag() instanceof JSONObject))
	    			{
	    		    	int _plotlineId = ((JSONObject)selectedView.getTag()).getInt("PlotlineID");
	    		    	int _position = ((JSONObject)selectedView.getTag()).getInt("Position");

		    			BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
						// Paste deletes the cut item and inserts a new one with the same title at
						// the target cell's plotline and position; the cut item's fields are also
						// moved to that target.
						db.deletePlotlineItem(bookId, cutItem);

						cutItem.plotlineId = _plotlineId;
						cutItem.position = _position;
						
		    			db.insertPlotlineItem(bookId, _plotlineId, cutItem.title, _position);
			    			
	        			refreshPlotlines();
	    			}
				}
			}
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentPlotlines.showPlotlines", e);
		}
		
        // Returns the superclass result whichever branch ran; exceptions are only logged.
        return super.onContextItemSelected(item);
    }

}
