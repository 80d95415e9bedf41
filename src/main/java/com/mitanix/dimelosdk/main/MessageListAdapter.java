/*
 * Binds a list of message items to recycler rows, using one inflated layout per row that holds
 * both a header block and a conversation summary block. Position 0 shows the header when its item
 * has a title or description. Every other case shows the summary, styled from the ChatStyle theme
 * on every bind. Typefaces and spans derived from the author view are created once, then cached in
 * fields that all rows share. setMaxHeightPx feeds the header's height cap and re-binds only the
 * first row. replaceItems clears and refills the list object passed to the constructor.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.utilities.DMXEllipsizeTextView;
import com.mitanix.dimelosdk.utilities.DMXMaxHeightLinearLayout;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>
{
	/**
	 * This is the caller's own list object. replaceItems empties and refills it in place, so the
	 * caller sees the change too.
	 */
	private List<Message.MessageItem>       items;
	private ChatStyle          theme;
	private ChatSdk.MessageClickListener  listener;
	/**
	 * Height cap applied to the header layout on every bind. It stays 0 until setMaxHeightPx is
	 * called.
	 */
	private int                             maxHeightPx;
	/**
	 * The italic and regular typefaces and their spans are built lazily from the first "user"
	 * row's author typeface, then reused for every later row.
	 */
	private Typeface                        italicTypeface;
	private Typeface                        regularTypeface;
	private Utilities.TypefaceSpan          italicSpan;
	private Utilities.TypefaceSpan          regularSpan;
	/**
	 * A bold variant of the author view's typeface, cached after the first header bind. It is used
	 * only when the theme gives no title typeface.
	 */
	private Typeface                        titleTypeface;

	public MessageListAdapter(List<Message.MessageItem> items, ChatSdk.MessageClickListener listener, ChatStyle theme)
	{
		this.items = items;
		this.listener = listener;
		this.theme = theme;
	}

	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.message_list_item, parent, false);

		return new MessageViewHolder(v);
	}

	@Override
	public void onBindViewHolder(MessageViewHolder holder, final int position)
	{
		// Set on every row, although only the header block uses it.
		holder.maxHeightLayout.setMaxHeightPx(maxHeightPx);

		final Message.MessageItem item = items.get(position);

		// The header shows only at position 0 and only when title or description is non-null. A
		// position 0 item with neither renders as a normal row.
		if ((item.title != null || item.description != null) && position == 0)
		{
			holder.itemContentView.setVisibility(View.GONE);
			holder.maxHeightLayout.setVisibility(View.VISIBLE);
			holder.separatorView.setBackgroundColor(theme.separatorColor);

			// Null checks let layouts without these ids still bind.
			if(holder.titleView != null)
			{
				holder.titleView.setTextColor(theme.titleColor);
				if (theme.titleTypeface != null)
				{
					// This is a reference comparison, so setTypeface is skipped only when the
					// identical Typeface object is already set.
					if (holder.titleView.getTypeface() != theme.titleTypeface)
						holder.titleView.setTypeface(theme.titleTypeface);
				} else
				{
					// The bold typeface is derived from the author view, not the title view.
					if(titleTypeface == null)
						titleTypeface = Typeface.create(holder.authorView.getTypeface(), Typeface.BOLD);

					holder.titleView.setTypeface(titleTypeface);
				}
				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.titleTextSize);
				holder.titleView.setText(item.title);
			}

			if(holder.descriptionView != null)
			{
				// The title stays visible when null, while a null description hides its view.
				holder.descriptionView.setVisibility(item.description == null ? View.GONE : View.VISIBLE);

				holder.descriptionView.setTextColor(theme.descriptionColor);
				if (theme.descriptionTypeface != null)
				{
					if (holder.descriptionView.getTypeface() != theme.descriptionTypeface)
						holder.descriptionView.setTypeface(theme.descriptionTypeface);
				} else
				{
					// The setTextSize call below overrides any size that comes from this style.
					TextViewCompat.setTextAppearance(holder.descriptionView, R.style.header_text_appearance);
				}
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.descriptionTextSize);
				holder.descriptionView.setText(item.description);
			}
		}
		else
		{
			holder.itemContentView.setVisibility(View.VISIBLE);
			holder.maxHeightLayout.setVisibility(View.GONE);

			holder.contentBackgroundView.setBackgroundColor(theme.contentBackgroundColor);
			holder.subtitleView.setTextColor(theme.subtitleColor);
			holder.authorView.setTextColor(theme.authorColor);
			holder.dateView.setTextColor(theme.dateColor);
			holder.unreadBadgeView.setTextColor(theme.unreadTextColor);

			// The cast assumes the badge background is a GradientDrawable.
			GradientDrawable bgShape = (GradientDrawable) holder.unreadBadgeView.getBackground();
			bgShape.setColor(theme.unreadBadgeColor);
			holder.unreadBadgeView.setBackground(bgShape);

			if (theme.unreadTypeface != null && holder.unreadBadgeView.getTypeface() != theme.unreadTypeface)
			{
				holder.unreadBadgeView.setTypeface(theme.unreadTypeface);
			}

			if (theme.subtitleTypeface != null && holder.subtitleView.getTypeface() != theme.subtitleTypeface)
			{
				holder.subtitleView.setTypeface(theme.subtitleTypeface);
			}

			if (theme.authorTypeface != null && holder.authorView.getTypeface() != theme.authorTypeface)
			{
				holder.authorView.setTypeface(theme.authorTypeface);
			}

			if (theme.dateTypeface != null && holder.dateView.getTypeface() != theme.dateTypeface)
			{
				holder.dateView.setTypeface(theme.dateTypeface);
			}

			holder.unreadBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.unreadTextSize);
			holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.subtitleTextSize);
			holder.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.authorTextSize);
			holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.dateTextSize);

			// A null or empty author clears the text, so a recycled holder never keeps a previous
			// author.
			if (item.authorName != null && !item.authorName.isEmpty())
			{
				// A "user" author renders as the localized prefix in italics, then a space and the
				// name in regular. With a 3-character prefix and name "Ann", italic covers [0,3)
				// and regular covers [3,7), which is " Ann".
				if (item.authorType != null && item.authorType.equals("user"))
				{
					if (italicTypeface == null)
					{
						italicTypeface = Typeface.create(holder.authorView.getTypeface(), Typeface.ITALIC);
					}

					if (regularTypeface == null)
					{
						regularTypeface = Typeface.create(holder.authorView.getTypeface(), Typeface.NORMAL);
					}

					if (italicSpan == null)
					{
						italicSpan = new Utilities.TypefaceSpan(italicTypeface);
					}

					if (regularSpan == null)
					{
						regularSpan = new Utilities.TypefaceSpan(regularTypeface);
					}

					String prefix = holder.authorView.getContext().getResources().getString(R.string.user_author_prefix);
					String name = " " + item.authorName;
					SpannableString spanString = new SpannableString(prefix + name);

					spanString.setSpan(italicSpan, 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanString.setSpan(regularSpan, prefix.length(), prefix.length() + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.authorView.setText(spanString);
				} else
				{
					// Non-user authors show the plain name, in bold when there are unread
					// messages.
					holder.authorView.setText(item.authorName);
					// Bold
					holder.authorView.setTypeface(theme.authorTypeface, item.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
				}
			} else
			{
				holder.authorView.setText("");
			}

			// The literal string "null" counts as no message, like null or empty.
			if (item.lastMessage == null || item.lastMessage.isEmpty() || item.lastMessage.equals("null"))
				holder.subtitleView.setText(holder.itemView.getContext().getString(R.string.empty_message_placeholder));
			else
				holder.subtitleView.setText(item.lastMessage);

			// Bold when unread messages exist, with the theme typeface as the base.
			holder.subtitleView.setTypeface(theme.subtitleTypeface, item.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);

			if (item.timestamp != null)
			{
				String date;

				// Timestamps are in seconds and are converted to milliseconds, e.g. 1500 becomes
				// 1,500,000.
				long itemTimestamp = item.timestamp * 1000L;

				// A time from today shows as a short time. Earlier this year shows the date
				// without the year. Other years show month and year without the day.
				if (DateUtils.isToday(itemTimestamp))
				{
					DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
					date = format.format(itemTimestamp);
				} else
				{
					// Both strings are built, and the year check then picks one.
					String currentYearFormat = DateUtils.formatDateTime(holder.dateView.getContext(), itemTimestamp, DateUtils.FORMAT_NO_YEAR);
					String otherYearFormat = DateUtils.formatDateTime(holder.dateView.getContext(), itemTimestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);

					if (ViewUtils.isThisYear(new Date(itemTimestamp)))
						date = currentYearFormat;
					else
						date = otherYearFormat;
				}

				holder.dateView.setText(date);
			} else
			{
				// Clears any date left from a recycled row.
				holder.dateView.setText(null);
			}

			// For example, a count of 150 shows "99+" and 5 shows "5". A count of 0 hides the
			// badge.
			holder.unreadBadgeView.setText(item.unreadCount > 99 ? "99+" : String.valueOf(item.unreadCount));
			holder.unreadBadgeView.setVisibility(item.unreadCount == 0 ? View.GONE : View.VISIBLE);
			ViewUtils.adjustBadgeSize(holder.unreadBadgeView, item.unreadCount);

			try
			{
				// Falls back to the bundled icon when the theme's resource id cannot be found.
				holder.iconView.setImageResource(theme.iconResId);
			} catch (Resources.NotFoundException e)
			{
				holder.iconView.setImageResource(R.drawable.default_list_item_icon);
			}
			// We use mutate so we can colorize just this drawable without touching other drawables that use the
			// same resource id
			Drawable iconDrawable = holder.iconView.getDrawable();
			iconDrawable.mutate();
			iconDrawable.setColorFilter(theme.iconTint, PorterDuff.Mode.SRC_IN);
			holder.separatorView.setBackground(ViewUtils.createBorderDrawable(Color.TRANSPARENT, theme.separatorBorderColor));
			// With a positive unread count the badge shows and the icon hides. With zero unread,
			// the icon shows only when showIcon is true.
			holder.iconView.setVisibility((item.unreadCount > 0 || !item.showIcon) ? View.GONE : View.VISIBLE);

			// Only non-header rows get a click listener. It reports the position captured at bind
			// time, always with true.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listener.onItemClick(position, true);
				}
			});
		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Ids equal positions, so they change whenever items shift.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each position is its own view type, so holders are never reused across positions. The
		// header holder, which has no click listener, is never recycled into another row.
		return position;
	}

	/**
	 * Only position 0 is re-bound. Other rows pick up the new value on their next bind.
	 */
	void setMaxHeightPx(int heightPx)
	{
		maxHeightPx = heightPx;
		notifyItemRangeChanged(0, 1);
	}

	public void replaceItems(List<Message.MessageItem> items)
	{
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Looks up all views once per holder. Both header and summary views exist in every row.
	 */
	class MessageViewHolder extends RecyclerView.ViewHolder
	{
		private View                             contentBackgroundView;
		private ImageView                        iconView;
		private TextView                         authorView;
		private TextView                         subtitleView;
		private TextView                         dateView;
		private TextView                         unreadBadgeView;
		private DMXEllipsizeTextView             titleView;
		private DMXEllipsizeTextView             descriptionView;
		private DMXMaxHeightLinearLayout         maxHeightLayout;
		private View                             separatorView;
		private View                             itemContentView;

		MessageViewHolder(View itemView)
		{
			super(itemView);

			authorView = itemView.findViewById(R.id.author);
			subtitleView = itemView.findViewById(R.id.subtitle);
			dateView = itemView.findViewById(R.id.date);
			unreadBadgeView = itemView.findViewById(R.id.unread_badge);
			iconView = itemView.findViewById(R.id.icon);
			contentBackgroundView = itemView.findViewById(R.id.content_background);
			separatorView = itemView.findViewById(R.id.separator);
			titleView = itemView.findViewById(R.id.header_title);
			descriptionView = itemView.findViewById(R.id.header_description);
			maxHeightLayout = itemView.findViewById(R.id.header_layout);

			itemContentView = itemView.findViewById(R.id.item_content);
		}
	}
}
