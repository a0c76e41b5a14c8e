/*
 * Lists the names recorded for the book whose id comes in the "book_id" argument, loading them
 * from BookDatabaseHelper and binding a new DrawerListAdapter on each refresh. refreshNames runs
 * from onActivityCreated and onResume, and after a deletion. Taps and selectLastName report a name
 * id to the host through listener, which falls back to a no-op listener after detach. A delete
 * from the context menu first counts the references to the name across chapters, and refuses with
 * a toast while any remain.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.DrawerListAdapter;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentNameList extends Fragment {
	
	/**
	 * Stays -1 until the "book_id" argument is read.
	 */
	private int bookId = -1;
	ListView listView;
	/**
	 * null until refreshNames runs; taps, selectLastName and the context menu all index into it.
	 */
	ArrayList names = null;
	
	
	@Override
	public final void onResume() {
		
		refreshNames();
				
		super.onResume();
	}
	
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
			
			if (!isRemoving())
			{
				Activity activity = getActivity();
				
				if (activity != null )
				{
					BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
					Book book = helper.getBook(bookId);
					
					if (book != null )
					{
						// book.name may be null here; only a missing book gets the placeholder
						// title.
						activity.setTitle(book.name);
					}
					else
					{
						activity.setTitle("Book not available");
					}
				}
			}
		}
		catch (Exception ex)
		{
			BookWriterTools.logException(getActivity(), "BW.FragmentNameList.onCreate", ex);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		View rootView = inflater.inflate(R.layout.list_with_message, container, false);
	    this.listView = (ListView) rootView.findViewById(android.R.id.list);

	    listView.setOnItemClickListener(onItemClick);
	    
	    return rootView;
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                
        refreshNames();
    }
    
    @Override
	public final void onDestroyView() {
		
    	this.listView.setAdapter(null);
		super.onDestroyView();
	}
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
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
		
		if (!(activity instanceof NameCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (NameCallbacks) activity;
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
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }


	/**
	 * Reloads the names and swaps in a new DrawerListAdapter, keeping the first visible row and
	 * its pixel offset so the list does not jump. It is skipped when the fragment is not added or
	 * is being removed.
	 */
	public final void refreshNames() 
	{
		Activity activity = null;

		try
		{
			if (!isAdded())
				return;

			if (isRemoving())
				return;

			activity = getActivity();

			names = BookDatabaseHelper.getInstance(activity).getNames(bookId);

			int index = listView.getFirstVisiblePosition();

			View v = listView.getChildAt(0);

			int top = (v == null) ? 0 : v.getTop();

			listView.setAdapter(null);
			listView.setAdapter(new DrawerListAdapter(activity, R.layout.lv_name, names));

			listView.setSelectionFromTop(index, top);			
			listView.setOnCreateContextMenuListener(this);		// Set up context menu for names
			
		}
		catch (Exception ex)
		{
			BookWriterTools.logException(activity, "BW.FragmentNameList.refreshNames", ex);
		}
	}
	
	/**
	 * Selects the name with the highest nameId, not the one last in the list: ids 4, 9 and 7
	 * select 9. With no names, or only ids of -1 or less, max stays -1 and the host is not called.
	 */
	public final void selectLastName()
	{
		Activity activity = null;
		
		try
		{
			if (isAdded() && !isRemoving())
			{
				activity = getActivity();

				int max = -1;
				Name last = null;
				Iterator iterator = names.iterator();
				do
				{
					if (!iterator.hasNext())
						break;
					
					Name name =(Name)iterator.next();
					if (name.nameId > max)
					{
						max = name.nameId;
						last = name;
					}
				}
				while(true);
				
				if (max != -1)
				{
					listener.onNameSelected(last.nameId);
				}
			}
		}
		catch(Exception ex)
		{
			BookWriterTools.logException(activity, "BW.FragmentNameList.selectLastName", ex);
		}
	}
	
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
		
		public final void onItemClick (AdapterView parentView, View childView, int position, long id) 
		{
			try
			{
				ArrayList sectionsSrc = names;
				
				if (sectionsSrc.size() == 0)
					return;
	
				// Header rows are subtracted; with no headers, position equals the index into
				// names.
				int where = position - listView.getHeaderViewsCount();
				
				if (where < 0)
					where = 0;
				
				Name name = (Name)sectionsSrc.get(where);
				listener.onNameSelected(name.nameId);
			}
			catch (Exception ex)
			{
				BookWriterTools.logExceptionWithDetails(getActivity(), "BW.FragmentNameList.OnItemClickListener", "Pos : " + String.valueOf(position), ex);
			}
		}
	};		
	
	
	/**
	 * A no-op target, so listener is never null outside the time the fragment is attached.
	 */
	final private static NameCallbacks defaultListener = new EmptyNameCallbacks();
	
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	NameCallbacks listener = defaultListener;
	private int activatedPosition = AdapterView.INVALID_POSITION;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getActivity().getMenuInflater();
      
      
      inflater.inflate(R.menu.context_name, menu);
    }
    
    /**
     * Works in two phases. The first decides whether this is a delete of a known name, and any
     * other case goes to the default handling. The second deletes the name only if no chapter
     * refers to it.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
    	Name name = null;
    	Activity activity = null;
    	Chapter chapter = null;
    	boolean deleteName = false;
    	
      try
	  {
    	if (isAdded() && !isRemoving())
    	{
			activity = getActivity();
			if (activity != null)
			{
		        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		        	
		   		if (names.size() > info.position)
		   			name = (Name)names.get(info.position - this.listView.getHeaderViewsCount());
		   		
		   		deleteName = name != null && item.getItemId() == R.id.action_delete_name;
			}
    	}
      }
      catch (Exception ex)
      {
    	BookWriterTools.logException(getActivity(), "BookWriter - onContextItemSelected", ex);
      }
      
      if (!deleteName)
    	  return super.onContextItemSelected(item);
   		
      int cCount = 0;
   		
      try
      {
    	BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
    	// The chapters are loaded with name.order as the query argument.
    	ArrayList list = helper.getChapters(name.order);
		
		// The update clause runs after each body, so each chapter is assigned first and then its
		// countNameRefs for this name is added. Chapters giving 2, 0 and 1 references give a
		// cCount of 3.
		for (Iterator iterator = list.iterator(); iterator.hasNext(); cCount += chapter.countNameRefs(activity, name))
			 chapter = (Chapter)iterator.next();

    	if (cCount == 0)
    	{
    		// Only a name with no references is deleted, and the list is reloaded before the host
    		// hears of the removal.
    		helper.deleteName(name);
    		refreshNames();
    		listener.onNameRemoved(name.nameId); 
    	}
    	else
    	{
    		String message = activity.getString(R.string.cannot_delete);
    		// The [COUNT] placeholder in the string resource is replaced with the reference total,
    		// for example 3.
    		message = message.replace("[COUNT]", String.valueOf(cCount)); 
    		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    	}
      }
      catch (Exception ex)
      {
    	// Failures while deleting are ignored
      }
          
      // The delete item is reported as handled whether the name was deleted, refused or failed.
      return true;
    }
	
}
