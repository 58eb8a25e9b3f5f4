package com.cydavel.ccreading.reader.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.fragment.EmojiPageFragment;
import com.cydavel.ccreading.reader.utils.EmojiSpanParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji keyboard of the comment box: a panel that takes the soft keyboard's place (KPSwitch), with
 * pages of emoji (EmojiPageFragment). A picked emoji goes into the text as an img tag ending in
 * "/N.gif", which EmojiSpanParser draws with the drawable "pN"; every page ends with a delete cell.
 */
public class EmojiView extends LinearLayout implements EmojiPageFragment.EmojiSelectListener {

	/** Emoji per page, and on the last page. */
	private static final int PAGE_SIZE = 20, LAST_PAGE_SIZE = 15, PAGES = 4;

	private static KPSwitchPanelLinearLayout emojiPanel;

	private ViewPager viewPager;
	private EditText editText;

	public EmojiView(Context context) {
		this(context, null);
	}

	public EmojiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		emojiPanel = new KPSwitchPanelLinearLayout(context);
		emojiPanel.setOrientation(VERTICAL);
		viewPager = new ViewPager(context);
		viewPager.setId(View.generateViewId());
		emojiPanel.addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(emojiPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The panel of the emoji view last made. */
	public static KPSwitchPanelLinearLayout getEmojiPanel() {
		return emojiPanel;
	}

	/**
	 * Fills the pages and joins the panel to the keyboard: switchButton toggles between the two,
	 * picked emoji go into editText.
	 */
	public void bind(Activity activity, FragmentActivity host, ImageView switchButton, EditText editText) {
		this.editText = editText;
		final Fragment[] pages = new Fragment[PAGES];
		for (int page = 0; page < PAGES; page++) {
			int count = page == PAGES - 1 ? LAST_PAGE_SIZE : PAGE_SIZE;
			int[] cells = new int[count + 1];
			for (int i = 0; i < count; i++) {
				cells[i] = emojiDrawable(page * PAGE_SIZE + i + 1);
			}
			cells[count] = R.drawable.emoji_delete;
			pages[page] = new EmojiPageFragment(activity, cells, this, viewPager);
		}
		viewPager.setAdapter(new FragmentPagerAdapter(host.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		KeyboardUtil.attach(activity, emojiPanel);
		KPSwitchConflictUtil.attach(emojiPanel, switchButton, editText);
	}

	private int emojiDrawable(int number) {
		return getResources().getIdentifier("p" + number, "drawable", getContext().getPackageName());
	}

	/**
	 * position counts the cells of the pages before, delete cells included (page * 21 + cell), as
	 * EmojiPageFragment reports it.
	 */
	@Override
	public void onEmojiSelected(int position) {
		int number = position / (PAGE_SIZE + 1) * PAGE_SIZE + position % (PAGE_SIZE + 1) + 1;
		String tag = "<img src=\"emoji/" + number + ".gif\" />";
		int start = Math.max(editText.getSelectionStart(), 0);
		editText.getText().insert(start, EmojiSpanParser.getInstance(getContext().getApplicationContext())
				.parseEmojiImages(tag));
	}

	/** Deletes the emoji or the character before the cursor. */
	@Override
	public void onDeleteClick() {
		Editable text = editText.getText();
		int end = editText.getSelectionStart();
		if (end <= 0) {
			return;
		}
		Matcher m = Pattern.compile("<img.*?/(\\d+)\\.gif.*?/>$").matcher(text.subSequence(0, end));
		int start = end - 1;
		if (m.find()) {
			String before = text.subSequence(0, end).toString();
			start = before.lastIndexOf("<img");
		}
		text.delete(start, end);
	}
}
