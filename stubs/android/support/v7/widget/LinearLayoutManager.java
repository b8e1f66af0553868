// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in's list.
// Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager
{
    ListView list;

    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(int position)
    {
        if (list != null)
            list.setSelection(position);
    }

    /** The first row shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition()
    {
        if (list == null || list.getChildCount() == 0)
            return RecyclerView.NO_POSITION;
        int first = list.getFirstVisiblePosition();
        if (list.getChildAt(0).getTop() >= list.getPaddingTop())
            return first;
        return list.getChildCount() > 1 ? first + 1 : RecyclerView.NO_POSITION;
    }
}
