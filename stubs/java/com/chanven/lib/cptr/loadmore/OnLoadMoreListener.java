// Stand-in for the pull-to-refresh library com.chanven.lib:cptr (JCenter only, not on Maven Central): the members the Ding box search screens call.
package com.chanven.lib.cptr.loadmore;

public interface OnLoadMoreListener {
    void loadMore();
}
