/*
 * Loads the chapters of the book whose id comes in the "book_id" argument from BookDatabaseHelper,
 * and binds them to a TouchListView through a new ChapterAdapter on each refresh. refreshChapters
 * runs from onActivityCreated and onResume, and again after each context-menu insert or delete.
 * The drop handler reorders the chapters in the database and reloads the same shared chapters
 * list. Clicks and context actions turn a list position into a chapter by subtracting the header
 * count, then report the chapter id to the host through listener. After detach, listener falls
 * back to a no-op listener. Each rebuild keeps the scroll offset, so the list does not jump.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torleren.bookwriter.adapters.ChapterAdapter;
import com.torleren.bookwriter.adapters.ChapterNumbering;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.DropListener;
import com.torleren.bookwriter.views.TouchListView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows one book's chapters in a list whose rows can be dropped into a new order. The host
 * activity must implement ActionListener or onAttach throws.
 */
public class FragmentChapterList extends Fragment {
	
	/**
	 * Stays -1 when the arguments lack "book_id"; every database query in the class uses this
	 * value.
	 */
	private int bookId = -1;
	TouchListView listView;
	/**
	 * Shared by the click, drop and context-menu handlers. It is null until the first
	 * refreshChapters, and each reload replaces it with a new list rather than editing it.
	 */
	ArrayList chapters = null;
	/**
	 * Passed into every new ChapterAdapter, so the numbering state set by toggleChapterNumbers
	 * survives a rebuild of the adapter.
	 */
	private boolean showNumbers = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			if (getArguments() == null)		// Mandatory parameter not specified so do nothing
				return;
			
			if (!getArguments().containsKey("book_id"))
				return;
			
			bookId = getArguments().getInt("book_id");
		
			Activity activity = null;
			
			try
			{
				// The title is set unless the fragment is being removed; a missing book or name gives
				// a placeholder title.
				if (!isRemoving())
				{
					activity = getActivity();
			
					if (activity != null )
					{
						BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
						Book book = helper.getBook(bookId);
					
						if (book != null && book.name != null)
						{
							activity.setTitle(book.name);
						}
						else
						{
							activity.setTitle("Book Not available");
						}
					}
				}
			}
			catch(Exception ex)
			{
				BookWriterTools.logException(activity, "BW.FragmentChapterList.refreshName", ex);
			}
		}
		catch (Exception ex)
		{
			BookWriterTools.logException(getActivity(), "BW.FragmentChapterList.onCreate", ex);
		}
	}
	@Override
	public final void onResume() {
		
		// Reloads each time the fragment resumes, so the list shows the database state at that
		// point.
		refreshChapters();
				
		super.onResume();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view with id android.R.id.list in this layout must be a TouchListView, or the cast
		// throws.
		View rootView = inflater.inflate(R.layout.fragment_touchlist, container, false);
	    this.listView = (TouchListView) rootView.findViewById(android.R.id.list);

	    // The handlers are attached once here; refreshChapters later swaps only the adapter and
	    // the context menu listener.
	    listView.setDropListener(onDrop);
	    listView.setOnItemClickListener(onItemClick);
	    
	    return rootView;
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                
        // First load after the view exists; refreshChapters uses listView, so it cannot run before
        // onCreateView.
        refreshChapters();
    }
    
    @Override
	public final void onDestroyView() {
		
    	// Detaches the adapter so the list lets go of it before the view hierarchy is destroyed.
    	this.listView.setAdapter(null);
		super.onDestroyView();
	}
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Restores the checked row saved by onSaveInstanceState. A saved INVALID_POSITION unchecks
        // whatever activatedPosition held.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            int position = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
            if (position == AdapterView.INVALID_POSITION) {
                listView.setItemChecked(activatedPosition, false);
            } else {
                listView.setItemChecked(position, true);
            }

            activatedPosition = position;
        }
    }
    
    @Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (ActionListener) activity;
	}
 
	@Override
	public final void onDetach() {
		super.onDetach();
		
        // Reset the active callbacks interface to the dummy implementation.
        listener = defaultListener;
    }
		
	@Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no row is activated, so onViewCreated finds no key and leaves the
        // checks alone.
        if (activatedPosition != AdapterView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }


	/**
	 * Reloads the chapters and the book's font, then replaces the adapter while keeping the scroll
	 * position. It does nothing when the fragment is not added or is being removed, so a late
	 * callback does not touch a detached fragment.
	 */
	public final void refreshChapters() {
		Activity activity = null;
		
		try
		{
			if (!isAdded())
				return;
			
			if (isRemoving())
				return;
			
			activity = getActivity();
	

			BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
			
			chapters = helper.getChapters(bookId);            
			
			Book book = helper.getBook(bookId);
			Typeface typeface = null;
			// If the font lookup fails, the error is logged and the list is still built with a
			// null typeface.
			try
	        {	
		        if (book != null)
		        {
		            String fontName = book.font;
		            if (fontName != null)
		            	typeface = BookWriterTools.getTypeface(getActivity(), fontName);
		        }	
	        }
	        catch (Exception ex)
	        {
	        	BookWriterTools.logException(null, "BW.FragmentChapterDetail.onResume2", ex);
	        }
			// Captures the scroll state before the adapter swap: the first visible position and
			// the pixel offset of its row. For example, index 12 with top -30 means row 12 sits 30
			// px above the list's top edge, and setSelectionFromTop(12, -30) restores that exact
			// spot.
			int index = listView.getFirstVisiblePosition();
            
			View v = listView.getChildAt(0);
			
			int top = (v == null) ? 0 : v.getTop();

		    listView.setAdapter(null);
			listView.setAdapter(new ChapterAdapter(activity, chapters, ChapterNumbering.ChapterNumber, this.showNumbers,
								MyApplication.isShowExpanded(activity), typeface));
			listView.setFastScrollEnabled(true);
			
			listView.setSelectionFromTop(index, top);
			
			
	        // Registers this fragment for long-press menus, which onCreateContextMenu and
	        // onContextItemSelected then handle.
	        listView.setOnCreateContextMenuListener(this);
		}
		catch(Exception ex)
		{
			BookWriterTools.logException(activity, "BW.FragmentChapterList.refreshChapters", ex);
		}
	}
		
	/**
	 * Asks the host to open the chapter at the end of the loaded list; an empty list does nothing.
	 * It reads chapters directly, so refreshChapters must have run first.
	 */
	public final void openLastChapter()
	{
		if (chapters.size() > 0)
		{
			Chapter chapter = (Chapter)chapters.get(chapters.size() - 1);
	
			listener.onItemSelected(chapter.chapterId);
		}
	}
	
	/**
	 * Scrolls the list to the given adapter position without telling the host to select a chapter.
	 * It is skipped when the fragment is not attached or no chapters are loaded.
	 */
	public final void jumpToChapter(int index)
	{
		Activity activity = null;
				
		try
		{
			activity = getActivity();
			
			if (isAdded() && !isRemoving() && chapters.size() > 0)
			{
				listView.setSelection(index);
			}
		}
		catch(Exception ex)
		{
			BookWriterTools.logException(activity, "FragmentChapterList.jumpToChapter", ex);
		}
	}
	
	/**
	 * Turns a tapped list position into a chapter index by removing the header rows. With one
	 * header, position 3 maps to chapters.get(2).
	 */
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
		
		public final void onItemClick (AdapterView parentView, View childView, int position, long id) 
		{
			Activity activity = null;
			int where;
			int headerViewCount;
			
			try
			{
				activity = getActivity();
				headerViewCount = listView.getHeaderViewsCount(); 
			
				
				if (position < headerViewCount)  		// Header item
					return;
					
				ArrayList sectionsSrc = chapters;
				
				if (sectionsSrc.size() == 0)
					return;
	
				where = position - headerViewCount;
				
				if (where < 0)
					where = 0;
				
				Chapter chapter = (Chapter)sectionsSrc.get(where);
				listener.onItemSelected(chapter.chapterId);
			}
			catch (Exception ex)
			{
				BookWriterTools.logExceptionWithDetails(activity, "BW.FragmentChapterList.OnItemClickListener", "Pos : " + String.valueOf(position),  ex);
			}
		}
	};		
	
	/**
	 * Handles a row dropped from position from to position to; both count the header rows. A drag
	 * that starts on a header is ignored, and a drop onto a header is moved to the first chapter
	 * row.
	 */
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) 
		{
			Activity activity = null;
			
			try
			{
				boolean movedUp;
				activity = getActivity();
				int headerViewCount = listView.getHeaderViewsCount(); 
			
				
				if (from < headerViewCount)  		// Header item
					return;
				
				if (to < headerViewCount)  		// Header item
				{
					if (from > to)
					{
						to = headerViewCount;
					}
					else
						return;
				}
				
				// movedUp is true when the row moves to a higher position. For example, a move
				// from 5 to 2 with no headers gives movedUp false and difference 3, and the
				// chapter at index 5 is passed to reorderChapters.
				movedUp = from < to;

				int difference = from - to;
				difference = Math.abs(difference);
				
				ArrayList sectionsSrc =chapters;
				
				BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
				helper.reorderChapters((Chapter)sectionsSrc.get(from - headerViewCount), difference, movedUp);
				// Reloads from the database instead of reordering the list in memory, so chapters
				// matches what reorderChapters stored.
				chapters = helper.getChapters(bookId);
				
				// Same scroll capture and restore as in refreshChapters.
				int index = listView.getFirstVisiblePosition();
	            
				View v = listView.getChildAt(0);
				
				int top = (v == null) ? 0 : v.getTop();
	
			    listView.setAdapter(null);
				// Rebuilds on the reloaded chapters list, with no typeface.
				listView.setAdapter(new ChapterAdapter(activity, chapters, ChapterNumbering.ChapterNumber, 
						showNumbers, MyApplication.isShowExpanded(activity), null));
				listView.setFastScrollEnabled(true);
				
					
				listView.setSelectionFromTop(index, top);
					
					
			}
			catch(Exception ex)
			{
				BookWriterTools.logException(activity, "BW.FragmentChapterList.onDrop", ex);
			}
		}
	};
	
	/**
	 * A shared no-op target, so listener is never null before onAttach or after onDetach.
	 */
	final private static ActionListener defaultListener = new NoOpActionListener();
	
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	ActionListener listener = defaultListener;
	/**
	 * INVALID_POSITION means no row is checked.
	 */
	private int activatedPosition = AdapterView.INVALID_POSITION;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getActivity().getMenuInflater();
      
      // Inflates the chapter context menu whose item ids onContextItemSelected checks.
      inflater.inflate(R.menu.context_chapter, menu);
    }
    
	@Override
    public final boolean onContextItemSelected(MenuItem item) 
    {
    	
      Chapter chapter = null;
      // Last step reached, reported in the error log
      int position = 0;
      
      try
	  {
    	  
        BookDatabaseHelper helper = BookDatabaseHelper.getInstance(getActivity());
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        position = 1;
   		if (info != null)
   		{
   			// chapter stays null when there is no row info or the size check fails. The insert and
   			// delete branches then do nothing but still return true, which marks the item as
   			// handled.
   			if (chapters.size() > info.position)
   				chapter = (Chapter)chapters.get(info.position - this.listView.getHeaderViewsCount());
   		}
        
        position = 2;
        // Insert adds a chapter at the clicked chapter's number and reloads. It then opens the
        // first reloaded chapter whose number equals that number.
        if (item.getItemId() == R.id.action_insert_chapter) 
        {
        	if (chapter != null)
        	{
	    		position = 3;
	    		helper.insertChapterAt(bookId, chapter.number );
	    		position = 4;
	    		refreshChapters();
	    		
	    		position = 5;
	    		for (Iterator iterator4 = chapters.iterator(); iterator4.hasNext();)
	            {
	                Chapter search = (Chapter) iterator4.next();

	    			if (search.number == chapter.number)
	    			{
	    				listener.onItemSelected(search.chapterId);
	    				break;
	    			}
	    		}
        	}
    		return true;
        } 
        else if (item.getItemId() == R.id.action_delete_chapter) 
		{
        	position = 7;
        	if (chapter != null)
        	{
    			helper.deleteChapter(bookId, chapter.chapterId, chapter.number);
    			position = 8;
    			refreshChapters();
    			
    			position = 9;
    			listener.onItemRemoved(chapter.chapterId);
        	}
    		return true;
        } 
        
          
        // Items other than insert and delete go to the default handling.
        position = 11;
        	return super.onContextItemSelected(item);
    	
      }
      catch (Exception ex)
      {
  		BookWriterTools.logExceptionWithDetails(getActivity(), "BW.FragmentChapterList.onContextItemSelected", "Pos : " + String.valueOf(position), ex);
    	// After the failure is logged, the item still goes to the default handling.
    	return super.onContextItemSelected(item);
      }
    }

	
	/**
	 * Flips showNumbers and updates the current adapter in place; nothing happens before the list
	 * view exists. The cast expects a ChapterAdapter, and refreshChapters and the drop handler
	 * always install one.
	 */
	public final void toggleChapterNumbers()
	{
		if (listView != null)
		{
			showNumbers = !showNumbers;
			
			((ChapterAdapter)listView.getAdapter()).toggleIcon();
		}
	}
	
	/**
	 * Reordering is done by dragging the row icons, which toggleChapterNumbers shows or hides.
	 */
	public final void reorderChapters()
	{
		toggleChapterNumbers();
	}
	
}
