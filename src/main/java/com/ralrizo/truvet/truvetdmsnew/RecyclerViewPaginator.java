/*
 * Scroll listener that asks a subclass for more items when the list is scrolled to its end. On
 * each scroll it compares the visible window of the given LinearLayoutManager with the total item
 * count. It calls loadMoreItems only while the subclass reports that it is neither loading nor on
 * the last page.
 */
package com.ralrizo.truvet.truvetdmsnew;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
SourceFile  :   RecyclerViewPaginator
Description :   This is the data source paginator for recyclerview with multiple handler
_______________________________________________________________________________________________
*/

public abstract class RecyclerViewPaginator extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;

    /*
    Constructor
    _________________________________________________________________________________________________
     */
    protected RecyclerViewPaginator(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }


    /*
    OnScroller Implementation
    _________________________________________________________________________________________________
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // For example, with 10 items, the first visible at 6 and 4 visible, 6 + 4 >= 10 triggers a
        // load. A position of -1, which means no item is shown, is excluded. isLoading must become
        // true once loading starts, or every later scroll event calls loadMoreItems again.
        if (!isLoading()
                && !isLastPage()
                && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0) {
            loadMoreItems();
        }
    }

    /*
    Enforced methods to be implemented by any implementation of this paginator
    _________________________________________________________________________________________________
     */
    protected abstract void loadMoreItems();

    /**
     * Not used by onScrolled; only subclasses use it.
     */
    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();


}
