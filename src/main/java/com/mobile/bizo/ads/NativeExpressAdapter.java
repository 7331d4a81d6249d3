package com.mobile.bizo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdSize;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter that displays user items with ad items inserted between them.
 *
 * @param <T> User item that the adapter will display
 *            alongside with the ads.
 */
public abstract class NativeExpressAdapter<T> extends ArrayAdapter<NativeExpressAdapterItem<T>> {
    private List<NativeExpressAdapterItem<T>> objects;

    private NativeAdsManager localAdsManager;
    private NativeAdsComposer localAdsComposer;

    private int allAdsCount;

    /**
     * @param context Context of the application which will display the adapter.
     * @param objects List of objects that the adapter should display
     *                without ads.
     * @param config Adapter configuration object, indicating positions and sizes of ads.
     */
    public NativeExpressAdapter(Context context, List<T> objects, NativeAdsConfig config,
                                NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {
        this(context,
                0,
                0,
                NativeExpressAdapterItem.convertItems(objects),
                config,
                localAdsManager,
                localAdsComposer);
    }

    /**
     * Destroy all the ads loaded in the adapter.
     */
    public synchronized void destroyAds() {
        Iterator<NativeExpressAdapterItem<T>> iterator = objects.iterator();
        while (iterator.hasNext()) {
            NativeExpressAdapterItem<T> item = iterator.next();
            if (item.isAdItem()) {
                item.destroyAdView();
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Obtain a user item that an adapter item references.
     * <p/>
     * Can return {@code null} if the argument is not an instance of
     * {@link NativeExpressAdapterItem} or the referenced item does not properly
     * typecast to {@code T}.
     *
     * @param adapterItem Adapter item that may reference an item of a user defined type {@code T}.
     * @return An item of a user defined type {@code T} referenced by an adapter item.
     */
    @SuppressWarnings("unchecked")
    public T getUserItemFromAdapterItem(Object adapterItem) {
        if (adapterItem instanceof NativeExpressAdapterItem<?>) {
            try {
                return ((NativeExpressAdapterItem<T>) adapterItem).item;
            } catch (ClassCastException e) {
                // The adapter item references an item that is not
                // the type defined by the adapter.
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NativeExpressAdapterItem<T> item = getItem(position);

        if (item.isAdItem()) {
            return getAdItemView(item.getAvailableAdView(), position, convertView, parent);
        } else {
            return getNonAdItemView(item.item, position, convertView, parent);
        }
    }

    /**
     * Returns the view displayed for an ad item. This method can be overridden
     * to customize the ad view.
     *
     * @param convertView the ad view available for the item
     * @return the view to display at the ad position
     */
    public View getAdItemView(View convertView,
                              int position,
                              View recycledConvertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * Creates the view of a user item. This method should be implemented by the
     * subclass, which should create a {@link View} based on the desired item layout.
     *
     * @param item        the user item to display
     * @param recycledConvertView an existing view that may be reused
     * @return the view displaying the user item
     */
    public abstract View getNonAdItemView(T item, int position,
                                          View recycledConvertView, ViewGroup parent);

    protected void initAds(Context context, NativeAdsConfig config) {
        List<? extends NativeAdData> adsData = localAdsManager.createDownloadedNativeAdData();
        if (adsData == null || adsData.isEmpty()) {
            adsData = localAdsManager.createDefaultNativeAdData();
        }

        Collections.shuffle(adsData);
        int maxAds = config.maxAds;

        int firstAdCount = (int) (config.firstAdPos < getCount() ? 1 : 0);
        allAdsCount = Math.min(maxAds, firstAdCount + (getCount() - config.firstAdPos - 1) / config.adsPosDiff);

        for (int i = 0; i < allAdsCount; i++) {
            int adPos = config.firstAdPos + i * config.adsPosDiff;

            View nativeView = createNativeExpressAdView(context, config);
            NativeExpressAdapterItem<T> adapterItem = new NativeExpressAdapterItem<T>(nativeView);

            objects.add(adPos, adapterItem);

            NativeAdData localAd = adsData.get(i % adsData.size());
            int width = config.adSize.getWidthInPixels(context);
            int height = config.adSize.getHeightInPixels(context);
            View localAdView = localAdsComposer.composeAd(context, localAd, width, height);
            if (localAdView != null) {
                adapterItem.setLocalAdView(localAdView);
            }
            notifyDataSetChanged();
        }
    }

    protected View createNativeExpressAdView(Context context, NativeAdsConfig config) {
        return null;
    }

    private NativeExpressAdapter(Context context, int resource, int textViewResourceId,
                                 List<NativeExpressAdapterItem<T>> objects,
                                 NativeAdsConfig config, NativeAdsManager localAdsManager,
                                 NativeAdsComposer localAdsComposer) {

        super(context, resource, textViewResourceId, objects);

        this.objects = objects;
        this.localAdsManager = localAdsManager;
        this.localAdsComposer = localAdsComposer;

        initAds(context, config);
    }

    public static class NativeAdsConfig {
        public static final AdSize MIN_AD_SIZE = new AdSize(280, 80);

        public final int firstAdPos;
        public final int adsPosDiff;
        public final int maxAds;
        public final AdSize adSize;
        public final String adUnitId;

        public NativeAdsConfig(int firstAdPos, int adsPosDiff, int maxAds, AdSize adSize, String adUnitId) {
            this.firstAdPos = firstAdPos;
            this.adsPosDiff = adsPosDiff;
            this.maxAds = maxAds;
            this.adSize = adSize;
            this.adUnitId = adUnitId;
        }
    }
}
