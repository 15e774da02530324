/*
 * Hosts the showcase carousel and acts as its ShowcaseView. The presenter is injected through
 * setPresenter, and onViewCreated wires the close button, layout toggle, header, list and back
 * handler before calling presenter.onViewReady, which starts loading. The presenter later answers
 * with setAdapter or one of the dialogs. Lifecycle callbacks are forwarded to the presenter, and
 * applyLayoutMode switches the list between a horizontal pager and a grid, changing decorations,
 * padding, scroll bar and autoplay together.
 */
package app.showcase.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.tornerio.config.ShowcaseConfig;

import app.bitmap.AndroidUiUtils;

import app.campaign.PlaceholderAdapter;

import app.spacing.EdgeSpacingDecoration;
import app.spacing.UniformPaddingDecoration;
import app.spacing.UniformSpacingDecoration;

import resources.Bools;
import resources.Dimens;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import resources.Styles;

import games.my.mrgs.showcase.internal.ui.view.MRGSGridLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSLinearLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;

import storage.StringUtils;

public class ShowcaseFragment extends Fragment implements ShowcaseView {

	public static final String TAG = "e";

	private RecyclerView recyclerView;

	private MRGSScrollBarView scrollBar;

	private ShowcasePresenter presenter;

	/**
	 * Only a request: createLayoutManager still uses the horizontal list unless the display is at
	 * least as wide as it is tall.
	 */
	private boolean gridMode = false;

	private RecyclerView.LayoutManager createLayoutManager() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// For example, 1920x1080 gives the grid manager, while 1080x1920 falls back to the
		// horizontal list even in grid mode.
		if (gridMode && display.getWidth() >= display.getHeight()) {
			return new MRGSGridLayoutManager(getActivity(), 3, 1, false);
		}
		return new MRGSLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
	}

	public static ShowcaseFragment newInstance() {
		return new ShowcaseFragment();
	}

	private void applyLayoutMode(boolean grid) {
		gridMode = grid;

		if (presenter != null) {
			// Autoplay is disabled in grid mode and re-enabled in list mode.
			presenter.setMuted(grid);
		}

		ImageView toggle = (ImageView) getView().findViewById(Ids.layoutToggle);
		if (toggle != null) {
			if (grid) {
				toggle.setImageResource(Drawables.toggleGridOn);
			} else {
				toggle.setImageResource(Drawables.toggleGridOff);
			}
		}

		// Removed from the last index down so removals don't shift the indices still to visit;
		// without this, each toggle would stack another set of decorations.
		for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
			recyclerView.removeItemDecorationAt(i);
		}

		int spacing = getResources().getDimensionPixelSize(Dimens.itemSpacing);
		int padding = getResources().getDimensionPixelSize(Dimens.listPadding);

		if (grid) {
			scrollBar.setVisibility(View.GONE);
			scrollBar.detach();

			// Half the spacing is passed, using integer halving, so 15 px gives 7, and the list
			// gets side padding.
			recyclerView.addItemDecoration(new UniformPaddingDecoration(spacing / 2));
			recyclerView.setPadding(padding, 0, padding, 0);
		} else {
			scrollBar.setVisibility(View.VISIBLE);
			scrollBar.attach(recyclerView);

			recyclerView.addItemDecoration(new UniformSpacingDecoration(spacing));
			recyclerView.addItemDecoration(new EdgeSpacingDecoration(padding));
			// List mode clears the side padding that grid mode may have set.
			recyclerView.setPadding(0, 0, 0, 0);
		}

		recyclerView.setLayoutManager(createLayoutManager());
		// A fresh pool keeps views created under the previous layout from being reused, and
		// notifyDataSetChanged below rebinds every item for the new manager.
		recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void adjustBottomMargin() {
		if (getResources().getBoolean(Bools.showScrollBar)) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams();
			params.bottomMargin = 0;
			recyclerView.setLayoutParams(params);
			recyclerView.requestLayout();

			scrollBar.setVisibility(View.VISIBLE);
		}
	}

	private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disabled before re-dispatching, so the activity's onBackPressed skips this
                // callback and runs the default back behavior instead of looping back here.
                setEnabled(false);
                if (presenter != null) {
                    presenter.onClose();
                }
                requireActivity().onBackPressed();
            }
        };

        // Tied to the view lifecycle, so the callback is removed when this view is destroyed and
        // added again for the next one.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

	private void setupRecyclerView() {
		// This manager is replaced by applyLayoutMode(false) below, so the list starts in
		// horizontal mode.
		recyclerView.setLayoutManager(createLayoutManager());
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);
		// The presenter is a PageChangeListener, so flings report page changes straight to it; a
		// null presenter just means no reports.
		final PageSnapHelper snapHelper = new PageSnapHelper(presenter);
		snapHelper.attachToRecyclerView(recyclerView);
		// A placeholder adapter fills the list until the presenter supplies the real one through
		// setAdapter.
		PlaceholderAdapter dummyAdapter = new PlaceholderAdapter();
		recyclerView.setAdapter(dummyAdapter);
		applyLayoutMode(false);
	}

	private void bindAdInfo(View root) {
		if (presenter != null) {
			final ShowcaseConfig info = presenter.getAdInfo();
			if (info != null) {
				View header = root.findViewById(Ids.header);
				if (info.isHideHeader()) {
					AndroidUiUtils.setViewsVisible(true, header);
				} else {
					showBitmapFallback(header, info);
				}
			}
		}
	}

	private void showBitmapFallback(View header, ShowcaseConfig info) {
		final String imageUrl = info.getImageUrl();
		// With an image URL, the header's image and title are hidden and the presenter's bitmap,
		// when present, is shown as the background. With a null bitmap, nothing in this group is
		// shown.
		if (!StringUtils.isEmpty(imageUrl)) {
			View image = header.findViewById(Ids.headerImage);
			image.setVisibility(View.GONE);
			View title = header.findViewById(Ids.headerTitle);
			title.setVisibility(View.GONE);

			Bitmap bitmap = presenter.getBackgroundBitmap();
			if (bitmap != null) {
				ImageView backgroundView = header.findViewById(Ids.headerBackground);
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setImageBitmap(bitmap);
			}
		}
	}

	private void toggleLayoutMode() {
		applyLayoutMode(!gridMode);
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		recyclerView.setAdapter(adapter);
		// The scroll bar is refreshed after the adapter swap.
		scrollBar.runUpdate();
	}

	@Override
	public void dismiss() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its presenter across configuration changes. The view is
		// rebuilt, so onViewCreated runs again and calls onViewReady again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Layouts.showcaseFragment, container, false);
	}

	@Override
	public void onDestroyView() {
		Activity activity = getActivity();
		final boolean isFinishing = activity != null && activity.isFinishing();

		if (presenter != null) {
			// Detaching first clears the presenter's view, so onClose below finishes the service
			// without calling dismiss on a destroyed view.
			presenter.onViewDetached();
		}

		// Only a finishing activity closes the showcase; a configuration change just detaches and
		// reattaches.
		if (presenter != null && isFinishing) {
			presenter.onClose();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		if (presenter != null) {
			// Called before super so clicks are re-enabled as the screen returns.
			presenter.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (presenter != null) {
			presenter.onStart();
		}
	}

	@Override
	public void onStop() {
		if (presenter != null) {
			presenter.onStop();
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = (RecyclerView) view.findViewById(Ids.recyclerView);
		scrollBar = (MRGSScrollBarView) view.findViewById(Ids.scrollBar);

		view.findViewById(Ids.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter != null) {
					presenter.onClose();
				}
			}
		});

		View modeSwitch = view.findViewById(Ids.layoutToggle);
		if (modeSwitch != null) {
			modeSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleLayoutMode();
				}
			});
		}

		bindAdInfo(view);
		setupRecyclerView();
		adjustBottomMargin();
		registerBackHandler();
		if (presenter != null) {
			presenter.onViewReady();
		}
	}

	@Override
	public void showEmptyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), Styles.dialogTheme);
		builder.setTitle(Strings.emptyTitle);
		builder.setMessage(Strings.emptyMessage);
		// Not cancelable, so the only way out is the button, which closes the showcase.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (presenter != null) {
					presenter.onClose();
				}
			}
		});

		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			AndroidUiUtils.setImmersiveMode(window);
		}

		dialog.show();
	}

	@Override
	public void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), Styles.dialogTheme);
		builder.setTitle(Strings.errorTitle);
		builder.setMessage(Strings.errorMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(Strings.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (presenter != null) {
					// Retry calls onViewReady again, which adds the presenter as a listener and
					// restarts loading.
					presenter.onViewReady();
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(Strings.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (presenter != null) {
					presenter.onClose();
				}
			}
		});

		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			AndroidUiUtils.setImmersiveMode(window);
		}

		dialog.show();
	}

	@Override
	public void setPresenter(ShowcasePresenter presenter) {
		this.presenter = presenter;
	}
}
