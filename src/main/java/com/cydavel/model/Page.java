package com.cydavel.model;

import java.util.ArrayList;

/**
 * One screen of a laid-out chapter: its lines, top to bottom.
 */
public class Page {
    public ArrayList<TextSpan> spans = new ArrayList<TextSpan>();
}
