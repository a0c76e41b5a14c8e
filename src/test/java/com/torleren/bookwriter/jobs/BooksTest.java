package com.torleren.bookwriter.jobs;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BooksTest extends AppTestCase
{
    @Test
    public void createBookFromTheFloatingButton() throws Exception
    {
        ActivityBookList list = launch();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("My First Book");

        ArrayList<Book> books = BookDatabaseHelper.getInstance(list).getBooks(BookFilter.NotDeleted);
        assertEquals(1, books.size());
        assertEquals("My First Book", books.get(0).name);
        assertTrue(texts(list.getWindow().getDecorView()).contains("My First Book"));
    }

    @Test
    public void aBookNameOfFourLettersIsRefused() throws Exception
    {
        ActivityBookList list = launch();
        list.findViewById(R.id.floating_button).performClick();
        answerDialog("  Tale ");

        assertEquals(list.getString(R.string.name_too_short), latestToast());
        assertTrue(BookDatabaseHelper.getInstance(list).getBooks(BookFilter.NotDeleted).isEmpty());
    }
}
