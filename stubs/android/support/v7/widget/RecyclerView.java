// Stand-in for the support library's RecyclerView: a FrameLayout holding a ListView, which shows the
// rows a RecyclerView.Adapter creates and binds. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout
{
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context)
    {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager)
    {
        layoutManager.list = list;
    }

    public void setAdapter(Adapter adapter)
    {
        this.adapter = adapter;
        list.setAdapter(adapter.bridge);
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        final BaseAdapter bridge = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return getItemCount();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent)
            {
                VH holder = convertView != null ? (VH)convertView.getTag() : onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged()
        {
            bridge.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }
}
