/*
 * Operations the presenter invokes on the screen: installing the adapter, closing, showing dialogs
 * and receiving its presenter.
 */
package app.showcase.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface ShowcaseView {

    void setAdapter(RecyclerView.Adapter adapter);

    void dismiss();

    void showEmptyDialog();

    void showErrorDialog();

    void setPresenter(ShowcasePresenter presenter);
}
