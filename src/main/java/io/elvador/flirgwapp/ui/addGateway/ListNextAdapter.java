/*
 * Adapts a list of strings to rows that each show the text and the same drawable. It reuses
 * recycled row views through a ViewHolder kept in the view tag and tints the row whose index
 * matches clickedPosition. Callers can replace the list through setData or by writing the data
 * field directly and then notifying.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

import java.util.List;

public class ListNextAdapter extends BaseAdapter {
    private Context mContext;
    List<String> data;
    ViewHolder holder;
    /**
     * A value of -1 matches no row, so no row is highlighted until setCurItem is called.
     */
    int clickedPosition = -1;
    private int imgId = 0;

    public ListNextAdapter(Context _context, List<String> _data, int _imgId) {
        data = _data;
        this.imgId = _imgId;
        this.mContext = _context;
    }

    /**
     * Replaces the list and refreshes the view in one step.
     */
    public void setData(List<String> _data)
    {
        data = _data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; otherwise the holder comes
        // from the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.list_view_item_one_line_next, null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The child views are looked up again on every bind, so the holder always points at this
        // view's children.
        holder.layout = (LinearLayout) view.findViewById(R.id.layout);
        holder.mTvData = (TextView) view.findViewById(R.id.tvData);
        holder.imgPic = (ImageView) view.findViewById(R.id.ivPic);

        if (clickedPosition == position) {
            holder.layout.setBackgroundResource(R.color.listViewItemBackground);
        } else {
            // The background is cleared so that a recycled row does not keep the highlight from
            // another position.
            holder.layout.setBackground(null);
        }

        holder.mTvData.setText(data.get(position));
        holder.imgPic.setImageDrawable(mContext.getDrawable(imgId));

        return view;
    }

    public class ViewHolder {
        public TextView mTvData;
        public LinearLayout layout; // for select

        public ImageView imgPic;
    }

    /**
     * Takes effect on the next getView; it does not call notifyDataSetChanged itself.
     */
    public void setCurItem(int clickedPosition) {
        this.clickedPosition = clickedPosition;
    }
}
