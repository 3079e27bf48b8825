package com.fortysevendeg.swipelistview;

/**
 * Small stand-in written for this project in place of the unserved com.fortysevendeg.swipelistview
 * library: the callbacks of SwipeListView that the app's screens implement. The stand-in
 * SwipeListView reports onOpened, onClosed, onClickFrontView, onClickBackView and onLastListItem;
 * the other methods are declared because the screens implement them.
 */
public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    void onClickBackView(int position);

    void onDismiss(int[] reverseSortedPositions);

    int onChangeSwipeMode(int position);

    void onChoiceChanged(int position, boolean selected);

    void onChoiceStarted();

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();
}
