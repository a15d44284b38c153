/*
 * RecyclerView adapter that shows FileListItem rows with title, size and an optional subtitle, and
 * forwards row clicks to an AdapterView-style listener. Each row's holder is stored as the row's
 * tag at bind time, so one shared click listener can find the clicked position.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public final class FileListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<FileListItem> items;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The parent argument is null and the id 0, and itemClickListener must be set before
            // any row is clicked. The position can be RecyclerView.NO_POSITION when a row is
            // clicked before a pending data change is laid out.
            itemClickListener.onItemClick(null, view, ((FileViewHolder) view.getTag()).getAdapterPosition(), 0);
        }
    };

    public FileListAdapter(Context context, ArrayList<FileListItem> items) {
        this.context = context;
        this.items = items;
    }

    public AdapterView.OnItemClickListener itemClickListener;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout parameters on the row's root element are not
        // applied.
        View rowView = View.inflate(this.context, R.layout.row_filelist, null);
        FileViewHolder holder = new FileViewHolder(rowView);
        holder.titleView = (TextView) rowView.findViewById(R.id.lblTitle);
        holder.subtitleView = (TextView) rowView.findViewById(R.id.lblSubtitle);
        holder.sizeView = (TextView) rowView.findViewById(R.id.lblSize);
        holder.rowView = rowView.findViewById(R.id.row);
        holder.rowView.setOnClickListener(this.clickListener);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder vh = (FileViewHolder) holder;
        FileListItem item = this.items.get(position);

        vh.rowView.setTag(vh);
        vh.titleView.setText(item.title);
        vh.sizeView.setText(FileUtils.formatFileSize(item.size));
        // GONE rather than INVISIBLE, so rows without a subtitle leave no space for it; every bind
        // sets visibility again because holders are reused.
        if (item.subtitle != null) {
            vh.subtitleView.setText(item.subtitle);
            vh.subtitleView.setVisibility(View.VISIBLE);
        } else {
            vh.subtitleView.setVisibility(View.GONE);
        }
    }

    public final class FileViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        TextView sizeView;
        View rowView;

        public FileViewHolder(View itemView) {
            super(itemView);
        }
    }
}
