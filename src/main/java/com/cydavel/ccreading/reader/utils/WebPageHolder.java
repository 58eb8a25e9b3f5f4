package com.cydavel.ccreading.reader.utils;

import com.cydavel.ccreading.reader.fragment.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The web pages WebPageAdapter shows, and the position whose page is to be removed (-1: none).
 */
public class WebPageHolder {
	public static List<WebViewFragment> fragments = new ArrayList<WebViewFragment>();
	public static int removePosition = -1;
}
