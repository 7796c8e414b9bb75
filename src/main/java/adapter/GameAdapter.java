/*
 * Binds a list of GameItem entries to grid cells. Each cell shows the item's name and an icon that
 * Glide loads from the item's image path. A tap hands the item's package name to
 * AppUtils.openAppStore. The adapter keeps the list reference it was given, so changes to that
 * list show only after the caller notifies the adapter.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ads.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.midaza.notimanager.R;

import java.util.ArrayList;

/**
 * The grid of the more-apps screen. Tapping a cell opens that app's store page.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.ViewHolder> {
    private final ArrayList<GameItem> items;
    private final Context context;

    /** The context must be the Activity, which opens the store. The flag is not used. */
    public GameAdapter(ArrayList<GameItem> items, Context context, boolean flag) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false applies the parent's layout params and leaves it to
        // the RecyclerView to attach the cell.
        View view = LayoutInflater.from(context).inflate(R.layout.item_game, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GameItem item = items.get(position);
        holder.name.setText(item.getName());
        // ic_android shows while the image loads and stays in place when the load fails.
        Glide.with(context)
                .load(item.getImagePath())
                .apply(new RequestOptions().placeholder(R.drawable.ic_android).error(R.drawable.ic_android))
                .into(holder.icon);
        // A new listener is set on every bind, so a recycled cell opens the store page of the item
        // it now shows rather than the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openAppStore((Activity) context, item.getPackageName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks the two views up once per inflated cell, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_game_icon);
            name = itemView.findViewById(R.id.tv_game_name);
        }
    }
}
