package com.cydavel.model.book.data;

import com.cydavel.model.ContentElement;
import com.cydavel.model.ImageElement;
import com.cydavel.model.TextElement;

import java.util.ArrayList;

/**
 * The parsed content of one chapter: its text and the elements that cut it into paragraphs and
 * images. boundary tells where the chapter sits in the book (true first, false last, null in
 * between); finished, when known, tells whether the book is complete.
 */
public class BookContent {
    public StringBuilder text = new StringBuilder();
    public ArrayList<ContentElement> elements = new ArrayList<ContentElement>();
    public int offset;
    public Boolean boundary;
    public Boolean finished;
    /** 1 draws the partner logo in the page header. */
    public int logoType;

    public void addElement(TextElement element) {
        elements.add(element);
    }

    public void clear() {
        elements.clear();
        text.setLength(0);
    }

    /** Frees the decoded images and drops the content. */
    public void release() {
        for (ContentElement element : elements) {
            if (element instanceof ImageElement) {
                ImageElement image = (ImageElement) element;
                if (image.getBitmap() != null && !image.getBitmap().isRecycled()) {
                    image.getBitmap().recycle();
                }
                image.setBitmap(null);
            }
        }
        clear();
    }
}
