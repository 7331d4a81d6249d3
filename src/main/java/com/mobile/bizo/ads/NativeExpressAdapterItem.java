package com.mobile.bizo.ads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 *  A combination of user item and an ad view that the {@link NativeExpressAdapter} can display.
 *
 *  @param <T> User item that the {@link NativeExpressAdapter} will display.
 */
public class NativeExpressAdapterItem<T> {
	/** A user defined item to display; {@code null} for ad items. */
	public final T item;

	/** The ad view item to be displayed alongside with the {@link #item item}. */
	protected View adView;

    protected View localAdView;
	
	/**
	 * Create an item consisting of a user specified item.
	 * 
	 * @param item Item to display using {@link NativeExpressAdapter}.
	 */
	public NativeExpressAdapterItem(T item) {
		this.item = item;
		this.adView = null;
	}
	
	/**
	 * Create an item consisting of an ad view.
	 * <p>
	 * {@link #item} is set to {@code null} in this case.
	 * 
	 * @param adView an ad view to place in the {@link NativeExpressAdapterItem}
	 */
	public NativeExpressAdapterItem(View adView) {
		this.item = null;
		this.adView = adView;		
	}
	
	/**
	 * Convenience method for creating {@link NativeExpressAdapterItem}s
	 * from a list of user items.
	 * 
	 * @param items List of user items to display using {@link NativeExpressAdapter}
	 * @return List of {@code NativeExpressAdapterItem}s that can be then passed to {@link NativeExpressAdapter adapter}.
	 */
	public static <T> List<NativeExpressAdapterItem<T>> convertItems(List<T> items) {
		List<NativeExpressAdapterItem<T>> adapterItems = new ArrayList<NativeExpressAdapterItem<T>>();
		
		for (T item : items) {
			adapterItems.add(new NativeExpressAdapterItem<T>(item));
		}

		return adapterItems;
	}
	
	/**
	 * @return {@code true} if the item references an ad view, {@code false} otherwise.
	 */
	public boolean isAdItem() {
		return item == null;
	}

	/**
	 * Does nothing; ad views referenced by this item are not destroyed explicitly.
	 */
	public void destroyAdView() {
	}

    /**
     * @return the local ad view if one is set, otherwise the ad view.
     */
    public View getAvailableAdView() {
        return localAdView != null ? localAdView : adView;
    }

    public void setLocalAdView(View localAdView) {
        this.localAdView = localAdView;
    }
}
