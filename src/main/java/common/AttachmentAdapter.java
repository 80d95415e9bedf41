/*
 * Shows the content Uris given to setItems as square, light-grey thumbnails and keeps at most one
 * of them selected. Thumbnails are decoded on MediaLoader.WORKER, then posted back to the main
 * thread, which stores them in an in-memory cache keyed by Uri and sets them on the view. A tap
 * goes through toggle, which updates the selected Uri, redraws every item and reports the change
 * to the AttachmentPicker.SelectionListener; clearSelection does the same from outside.
 */
package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import util.ImageUtils;
import util.Logger;

/** Square thumbnails of the device's images; a tap selects one image (or unselects it). */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ThumbnailHolder> {

    private static final int THUMBNAIL_SIZE = 256;

    private final Context context;
    private final List<Uri> items = new ArrayList<>();
    /**
     * The LruCache's default sizeOf counts each entry as 1, so this keeps the 60 most recently
     * used thumbnails whatever their byte size.
     */
    private final LruCache<Uri, Bitmap> thumbnails = new LruCache<>(60);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AttachmentPicker.SelectionListener selectionListener;
    /**
     * The selected Uri, or null; compared with equals, so it survives setItems when the new list
     * holds an equal Uri.
     */
    private Uri selected;

    AttachmentAdapter(Context context) {
        this.context = context;
    }

    void setItems(List<Uri> images) {
        items.clear();
        items.addAll(images);
        notifyDataSetChanged();
    }

    void setSelectionListener(AttachmentPicker.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /** Unselects the selected image, telling the listener silently. */
    public void clearSelection() {
        if (selected != null) {
            Uri item = selected;
            selected = null;
            notifyDataSetChanged();
            // The selection is cleared and redrawn before the listener runs, and the listener is
            // told the deselection is silent.
            selectionListener.onItemDeselected(item, true);
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // As wide as the list is high
                setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
            }
        };
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.LTGRAY);
        final ThumbnailHolder holder = new ThumbnailHolder(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION while the adapter data is being changed; a tap
                // in that window is ignored rather than reading a stale index.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    toggle(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        final Uri item = items.get(position);
        final ImageView image = holder.image;
        boolean isSelected = item.equals(selected);
        // Selected thumbnails are shown at half opacity, and the view's selected state is set for
        // any state-based drawables.
        image.setSelected(isSelected);
        image.setAlpha(isSelected ? 0.5f : 1f);
        // The tag records which Uri this recycled view now shows, so a late thumbnail for an
        // earlier Uri is not put into it.
        image.setTag(item);
        Bitmap cached = thumbnails.get(item);
        // A null bitmap on a cache miss clears whatever image the recycled view showed before.
        image.setImageBitmap(cached);
        if (cached == null) {
            MediaLoader.WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs on the worker; a failed decode returns null and leaves the
                    // view empty with its grey background.
                    final Bitmap bitmap = loadThumbnail(item);
                    if (bitmap == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cache is written on the main thread, the same thread that reads
                            // it in onBindViewHolder.
                            thumbnails.put(item, bitmap);
                            // The view may have been rebound to another Uri while the decode ran;
                            // the bitmap is still cached but shown only if the tag still matches.
                            if (item.equals(image.getTag())) {
                                image.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Bitmap loadThumbnail(Uri item) {
        try {
            // Decodes to fit THUMBNAIL_SIZE (256); any exception, such as a deleted image, is
            // logged and turns into a null result.
            return ImageUtils.decodeBitmap(context, item, THUMBNAIL_SIZE);
        } catch (Exception e) {
            Logger.log("Cannot load thumbnail " + item + ": " + e);
            return null;
        }
    }

    private void toggle(Uri item) {
        // Tapping the selected image unselects it and reports a non-silent deselection.
        if (item.equals(selected)) {
            selected = null;
            notifyDataSetChanged();
            selectionListener.onItemDeselected(item, false);
            return;
        }
        Uri previous = selected;
        selected = item;
        notifyDataSetChanged();
        // Choosing a new image first reports the previous one as silently deselected, then reports
        // the new selection.
        if (previous != null) {
            selectionListener.onItemDeselected(previous, true);
        }
        selectionListener.onItemSelected(item);
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ThumbnailHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
