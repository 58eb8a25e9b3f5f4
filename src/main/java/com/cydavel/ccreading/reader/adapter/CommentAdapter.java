/*
 * Binds Comment objects to list rows and handles like taps. getView fills a recycled row and turns
 * emoji tags into images through EmojiSpanParser. It attaches the like listener only when this
 * adapter has a book id and the comment has an id. like sends the request on a new thread. Its
 * Handler, created on the tapping thread, updates the comment in place and calls
 * notifyDataSetChanged so the row redraws with the new count.
 */
package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.CommentLikesTask;
import com.cydavel.ccreading.reader.utils.EmojiSpanParser;
import com.cydavel.ccreading.reader.utils.ImageViewLoadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows of a comment list: avatar, name, time, text (emoji tags drawn as images) and the like count,
 * which a tap raises through /book/commentlikes. Without an ImageLoader (or book) the row shows
 * no avatar and takes no likes.
 */
public class CommentAdapter extends ItemListAdapter<Comment> {
	private Activity activity;
	private ImageLoader imageLoader;
	private String bookId;

	/**
	 * Passes null for both loader and book id, giving rows without avatars or like listeners.
	 */
	public CommentAdapter(ArrayList<Comment> comments, Activity activity) {
		this(activity, comments, null, null);
	}

	public CommentAdapter(Activity activity, ArrayList<Comment> comments, ImageLoader imageLoader, String bookId) {
		super(comments, activity);
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.bookId = bookId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
			holder = new ViewHolder();
			holder.avatarImage = (ImageView) convertView.findViewById(R.id.comment_item_avatar);
			holder.nameText = (TextView) convertView.findViewById(R.id.comment_item_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.comment_item_time);
			holder.contentText = (TextView) convertView.findViewById(R.id.comment_item_content);
			holder.likesText = (TextView) convertView.findViewById(R.id.comment_item_likes);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Comment comment = items.get(position);
		holder.nameText.setText(comment.getUserName());
		holder.timeText.setText(comment.getCommentTime());
		holder.contentText.setText(EmojiSpanParser.getInstance(activity.getApplicationContext())
				.parseEmojiImages(comment.getCommentText() == null ? "" : comment.getCommentText()));
		holder.likesText.setText("" + comment.getPraise());
		// The selected state marks a comment this user already liked (liked == 1).
		holder.likesText.setSelected(comment.getLiked() == 1);
		// The default avatar is set first so a recycled row drops the previous commenter's
		// picture; it stays when there is no loader or no URL.
		holder.avatarImage.setImageResource(R.drawable.default_avatar);
		if (imageLoader != null && !TextUtils.isEmpty(comment.getAvatarUrl())) {
			imageLoader.get(comment.getAvatarUrl(),
					new ImageViewLoadListener(holder.avatarImage, comment.getAvatarUrl()));
		}
		// Both ids are needed to build the request in like.
		if (bookId != null && comment.getCommentId() != null) {
			holder.likesText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					like(comment);
				}
			});
		}
		return convertView;
	}

	private void like(final Comment comment) {
		// An already-liked comment sends nothing and only tells the user so.
		if (comment.getLiked() == 1) {
			Toast.makeText(activity, "已经点过赞了", Toast.LENGTH_SHORT).show();
			return;
		}
		String cdid = ChannelUtils.getMetaData(activity, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", cdid);
		params.put("bookid", bookId);
		params.put("id", comment.getCommentId());
		// The sign is the MD5 of the channel id, a fixed string and the comment id.
		params.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + comment.getCommentId()));
		new Thread(new CommentLikesTask(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any what other than 1 is reported as a network failure.
				if (msg.what != 1) {
					Toast.makeText(activity, "网络连接失败，请稍后再试!", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject head = new JSONObject((String) msg.obj).getJSONObject("head");
					// Only flag "0" counts the like locally: a praise of 7 becomes 8 and the row
					// turns selected after notifyDataSetChanged, without re-reading the comment
					// from the server.
					if ("0".equals(head.getString("flag"))) {
						comment.setPraise(comment.getPraise() + 1);
						comment.setLiked(1);
						notifyDataSetChanged();
					}
					// desc is shown whether the like succeeded or not.
					Toast.makeText(activity, head.getString("desc"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, params)).start();
	}

	/**
	 * Caches the row views so they are looked up only when a row is inflated.
	 */
	static class ViewHolder {
		ImageView avatarImage;
		TextView nameText, timeText, contentText, likesText;
	}
}
