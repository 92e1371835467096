/*
 * Binds a list of PushItem bookmarks to list rows, reusing row views through a ViewHolder kept in
 * each row's tag. Each row shows the title, the item's message as its URL text, a thumbnail loaded
 * with Glide and a check box drawn with an icon font. The edit-mode flag decides what a row does.
 * In edit mode the side button opens a BookmarkDialog for renaming and the check box is shown.
 * Otherwise the button hands the item to the ShareListener and tapping the row asks the hosting
 * BookMarkActivity to open the URL. Listeners are rebound in getView, so a recycled row acts on
 * its newly bound item.
 */
package com.quavalio.powerapp.dnddl214.powerfolder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.quavalio.powerapp.dnddl214.R;
import com.quavalio.powerapp.database.PushItem;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.FontUtils;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter {
    /**
     * Thumbnail size, measured from the first laid-out row. It is static, so every adapter
     * instance shares it, and it is not measured again once nonzero.
     */
    private static int imageWidth;
    private static int imageHeight;
    private ArrayList<PushItem> items;
    private LayoutInflater inflater;
    private Context context;
    private boolean editMode;
    private ShareListener shareListener;

    /**
     * Holder of the row most recently bound. getView reassigns it on each call, and the pre-draw
     * listener reads this field when it fires, not the holder that was current when it was
     * registered.
     */
    private ViewHolder holder;

    /**
     * Receives taps on the share button in normal mode, together with the tapped view.
     */
    public interface ShareListener {
        void onShareClick(PushItem item, View v);
    }

    /**
     * Row taps cast the context to BookMarkActivity, so row taps need this adapter to be created
     * with that activity.
     */
    public BookmarkAdapter(Context context, ArrayList<PushItem> items, ShareListener shareListener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        AppUtils.initImageLoader(context);
        this.context = context;
        this.shareListener = shareListener;
    }

    public void setItems(ArrayList<PushItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag. Rows already on screen keep their old listeners and icons until the
     * list re-binds, for example after notifyDataSetChanged or setItems.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView shareView;
        TextView checkView;
        TextView urlView;
        LinearLayout contents;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Looked up on each call and applied to both icon text views, whose glyphs come from this
        // font.
        Typeface typeface = FontUtils.getTypeface(context, FontUtils.FontType.TITLE_FONT);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.powerfolder_activity_bookmark_row, null);
            convertView.setTag(holder);

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.bookmarkActivity_row_ogImg);
            holder.title = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_title);
            holder.shareView = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_share);
            holder.urlView = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_url);
            holder.contents = (LinearLayout) convertView.findViewById(R.id.bookmarkActivity_contents);
            holder.checkView = (TextView) convertView.findViewById(R.id.bookmarkActivity_rowTvCheck);
            holder.checkView.setTypeface(typeface);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Record the thumbnail size once, after the first layout pass
        if (imageWidth == 0) {
            // The listener removes itself after the first pre-draw, once the view has been
            // measured. Until then imageWidth stays 0, and each getView call registers one more
            // listener.
            final ViewTreeObserver observer = holder.thumbnail.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageWidth = holder.thumbnail.getMeasuredWidth();
                    imageHeight = holder.thumbnail.getMeasuredHeight();
                    // A ViewTreeObserver that is no longer alive throws on removal, so the check
                    // avoids removing from a replaced observer.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }

        final PushItem item = items.get(position);
        final int id = item.getId();
        final String title = item.getTitle();
        final String message = item.getMessage();
        final String imageUrl = item.getImageUrl();
        boolean read = item.isRead();

        holder.shareView.setTypeface(typeface);
        holder.shareView.setTextColor(Color.parseColor("#000000"));

        if (editMode) {
            holder.checkView.setVisibility(View.VISIBLE);
            holder.shareView.setVisibility(View.VISIBLE);
            holder.shareView.setText(R.string.fontAwesome_edit_bookmark);
            // Opens the dialog in modify mode. setBookmark gets the message as the URL, no
            // category and isNew false, so completing the dialog only updates the title.
            holder.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    View contentView = inflater.inflate(R.layout.powerfolder_bookmark_dialog, null);
                    BookmarkDialog dialog = new BookmarkDialog(context, contentView);
                    dialog.setBookmark(id, title, message, null, false);
                    dialog.show();
                }
            });
            // Drops the open-URL listener a recycled row may carry from normal mode, so tapping a
            // row while editing does nothing.
            holder.contents.setOnClickListener(null);
        } else {
            holder.checkView.setVisibility(View.GONE);
            // Hide the share button when every share option is disabled
            if (AppConfig.configMap.get(AppConfig.FACEBOOK_SHARE_ENABLED).equals("false") && AppConfig.configMap.get(AppConfig.KAKAO_SHARE_ENABLED).equals("false") && AppConfig.configMap.get(AppConfig.STORY_SHARE_ENABLED).equals("false") && AppConfig.configMap.get(AppConfig.TWITTER_SHARE_ENABLED).equals("false")) {
                holder.shareView.setVisibility(View.GONE);
            } else {
                holder.shareView.setText(R.string.fontAwesome_share);
                holder.shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // editMode is read at click time because setEditMode does not re-bind
                        // rows. A button bound in normal mode can still be tapped after edit mode
                        // starts.
                        if (!editMode) {
                            shareListener.onShareClick(item, v);
                        }
                    }
                });
            }
            holder.contents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookMarkActivity activity = (BookMarkActivity) context;
                    // The message is what the row displays as its URL, and it is what gets opened.
                    activity.openUrl(message);
                }
            });
        }

        // The read flag selects the check box icon: filled square when true, empty square when
        // false.
        if (read) {
            holder.checkView.setText(R.string.fontAwesome_selectedCheckSquare);
        } else {
            holder.checkView.setText(R.string.fontAwesome_emptySquare);
        }

        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag only on the in-memory item at the position captured when the row
                // was bound. notifyDataSetChanged then re-binds the rows so the icon changes.
                items.get(position).setRead(!items.get(position).isRead());
                notifyDataSetChanged();
            }
        });

        // A null or empty URL skips Glide and goes to the placeholder branch.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // URLs containing ".gif" load into a GlideDrawableImageViewTarget wrapping the view
            // instead of straight into the view.
            if (imageUrl.contains(".gif")) {
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(holder.thumbnail);
                Glide.with(context).load(imageUrl).placeholder(R.drawable.no_img).into(target);
            } else {
                Glide.with(context).load(imageUrl).placeholder(R.drawable.no_img).into(holder.thumbnail);
            }
        } else {
            // With no URL the placeholder is set as background, not as image source. A load
            // started for the row's earlier bookmark is cancelled and its image cleared.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
            holder.thumbnail.setBackgroundResource(R.drawable.no_img);
        }

        // The title view gets the title, and the URL view gets the message text.
        holder.title.setText(title);
        holder.urlView.setText(message);
        return convertView;
    }

}
