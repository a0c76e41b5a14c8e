/*
 * Shows a text file as a list of paragraphs so the user can mark each one's role before import.
 * onCreate takes the path from the FILENAME argument, onViewCreated reads the file, and
 * showParagraphs splits it into paragraphs with a parallel list of ImportLineType values.
 * ImportChapterAdapter renders both lists, with paragraphTypeListener on the rows.
 * ParagraphTypeListener and ParagraphTypeSelectedListener change paragraphTypes and refresh the
 * adapter through the package-visible fields. The host reads the final lists through the two
 * getters.
 */
package com.torleren.bookwriter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.ImportChapterAdapter;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.io.File;
import java.util.ArrayList;

public final class ImportBookFragment extends Fragment {

    /**
     * Package-visible so ParagraphTypeSelectedListener can reach the adapter and refresh it.
     */
    ListView listView;
    private String fileName;
    /**
     * Paragraph texts; index i matches index i of paragraphTypes. Null until a file has been
     * shown.
     */
    private ArrayList paragraphs;
    ArrayList paragraphTypes;
    /**
     * A single listener for all rows; it reads the row position from the clicked view's tag.
     */
    private View.OnClickListener paragraphTypeListener = new ParagraphTypeListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                // Without FILENAME, fileName stays null and onViewCreated never sets an adapter,
                // so no rows appear.
                if (getArguments().containsKey("FILENAME"))
                    fileName = getArguments().getString("FILENAME");
            }
        } catch (Exception e) {
            BookWriterTools.logException(getActivity(), "BW.FragmentImportBook.onCreate", e);
        }
    }

    @Override
    public final void onDestroyView() {
        // listView must already be set here or this throws; the adapter is cleared before
        // super.onDestroyView() runs.
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_with_message, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = null;
        // Loads only when isAdded() holds and isDetached() does not. A missing file shows nothing;
        // a file that cannot be read shows a toast.
        if (isAdded() && !isDetached())
            try {
                //noinspection ConstantConditions
                context = getActivity();

                try {
                    if (fileName != null) {
                        File file = new File(fileName);
                        // A path that does not exist is skipped with no toast. Only a null read
                        // result shows file_cannot_read.
                        if (file.exists()) {
                            String contents = BookWriterTools.readFileText(context, file);
                            if (contents != null)
                                showParagraphs(context, contents);
                            else
                                Toast.makeText(context, context.getString(R.string.file_cannot_read), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    BookWriterTools.logException(context, "BW.FragmentImportBook.loadFile", e);
                }
            } catch (Exception e) {
                BookWriterTools.logException(context, "BW.FragmentImportBook.onViewCreated", e);
            }
    }

    private void showParagraphs(Context context, String contents) {
        try {
            // Blank lines do not start paragraphs; each one appends a newline to the previous
            // paragraph. Example: "A\n\nB" splits into "A", "", "B", giving paragraphs "A\n" and
            // "B" with types NewChapter and ContinueChapter.
            String[] contentItems = contents.split("\n");
            paragraphs = new ArrayList();
            paragraphTypes = new ArrayList();

            for (int i = 0; i < contentItems.length; i++) {
                String contentsItem = contentItems[i];
                if (contentsItem != null) {
                    if (contentsItem.trim().equals("")) {
                        // Blank lines before the first text line are dropped, since there is no
                        // paragraph to extend.
                        if (i > 0 && paragraphs.size() > 0) {
                            contentsItem = paragraphs.get(paragraphs.size() - 1) + "\n";
                            paragraphs.set(paragraphs.size() - 1, contentsItem);
                        }
                    } else {
                        paragraphs.add(contentsItem);

                        // The first paragraph always starts as NewChapter and every later one as
                        // ContinueChapter until the user changes it.
                        if (paragraphTypes.size() == 0)
                            paragraphTypes.add(ImportLineType.NewChapter);
                        else
                            paragraphTypes.add(ImportLineType.ContinueChapter);
                    }
                }
            }
            try {
                // The scroll position is captured before the adapter is replaced and restored
                // afterwards, so a reload keeps the list in place.
                int index = listView.getFirstVisiblePosition();
                View view = listView.getChildAt(0);
                int top = (view == null) ? 0 : view.getTop();

                listView.setAdapter(null);
                listView.setAdapter(new ImportChapterAdapter(context, paragraphs, paragraphTypes, paragraphTypeListener));
                listView.setSelectionFromTop(index, top);
            } catch (Exception e) {
                BookWriterTools.logException(context, "BW.FragmentImportBook.displayParagraphs", e);
            }

        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.FragmentImportBook.processFile", e);
        }
    }

    /**
     * Returns the field itself, which the type listeners keep changing; null before a file has
     * been shown.
     */
    public final ArrayList getParagraphs() {
        return paragraphs;
    }

    public final ArrayList getParagraphTypes() {
        return paragraphTypes;
    }
}
