/*
 * Shows the product list with pull-to-refresh, scroll-triggered paging and an ad slider, and
 * leaves all data loading to a host that implements Callbacks. The host answers through
 * productListReceived and drives the spinners through setSwipeRefreshHidden and
 * setFooterLoadingIndicatorVisibility. Those calls skip the adapter and the refresh layout while
 * onCreateView has not yet created them. Ad slides are rebuilt from the stored ads settings in
 * reloadAds and filtered by the signed-in user's city. Their auto-cycling follows onStart and
 * onStop.
 */
package com.alvimex.alvimex.products;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.alvimex.alvimex.R;
import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.common.ProductVO;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterProducts.AdpaterProductsListner {


    private AdapterProducts mAdapter;
    private Callbacks mCallbacks;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private AdView adView;
    private TextView noItemsTV;


    private SliderLayout sliderShow;

    /**
     * Set by the first product tap and cleared in onResume, so repeated taps before the screen
     * resumes produce only one selection.
     */
    private boolean isAlreadyClick = false;

    public ProductsFragment() {
        // Required empty public constructor
    }


    /**
     * Implemented by the host. The fragment fetches nothing itself: refresh, paging and row
     * selection are all handed to these methods.
     */
    public interface Callbacks {
        void refreshProductsFragment();
        void loadMoreData();
        void onRowSelection(ProductVO productVO);
    }

    /**
     * onAttach assigns mCallbacks from the context, so a listener set here before attachment is
     * replaced at that point.
     */
    public void setCallBackListner(Callbacks callBackListner) {
        this.mCallbacks = callBackListner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_products, container, false);
        MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));

        // Gets the ad view defined in the layout.
        adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
         noItemsTV = rootView.findViewById(R.id.noItemsTV);
        // SwipeRefreshLayout
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeEventsRefresh);
        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView listView = rootView.findViewById(R.id.listEvents);
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        mAdapter = new AdapterProducts(getActivity(), listView);
        mAdapter.setAdpaterEventListner(this);

        listView.setAdapter(mAdapter);

        // Asks the host for more data when the last item comes on screen. With 20 items, the first
        // visible at 15 and 5 children on screen, 15 + 5 equals 20 and loadMoreData fires. It
        // fires again on each further scroll event in that state, so repeated requests can arrive
        // while a page is still loading.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                int visibleItemCount = recyclerView.getChildCount();
                if (mLayoutManager.getItemCount() == mLayoutManager.findFirstVisibleItemPosition() + visibleItemCount) {
                    mCallbacks.loadMoreData();
                }
            }
        });

        reloadButtonState();
        sliderShow = rootView.findViewById(R.id.addViewPager);
        sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Sizes the slider to one sixth of the screen width. The width in pixels is turned into
        // dp, divided by 6 and converted back to pixels. On a 1080 px wide screen at density 3
        // that is 360 dp, then 60 dp, giving a height of 180 px.
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        float scale = dpWidth / 6;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = sliderShow.getLayoutParams();
        params.height = height;
        sliderShow.setLayoutParams(params);

        // Slides are built only after the slider has been found and sized; reloadAds does nothing
        // while sliderShow is null.
        reloadAds();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
        // Re-enables product taps once the screen is back in front.
        isAlreadyClick = false;

    }

    @Override
    public void onStop() {

        // Paired with startAutoCycle in onStart, so the slider cycles only while the fragment is
        // started.
        if(sliderShow != null) {
            sliderShow.stopAutoCycle();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(sliderShow != null) {
            sliderShow.startAutoCycle();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement Callbacks; otherwise attachment fails with a
            // ClassCastException naming the context.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its host.
        mCallbacks = null;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Pass event to activity that this has happened (trigger loading new data)
        // Loading done in activity and view recreated later
        mCallbacks.refreshProductsFragment();
    }

    public void setSwipeRefreshHidden(boolean hidden) {
        if (mSwipeRefreshLayout != null) {
            // The flag is inverted here: hidden true stops the refresh spinner and false shows it.
            mSwipeRefreshLayout.setRefreshing(!hidden);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    public void productListReceived(ArrayList<ProductVO> productList) {
        // The empty message shows for null or empty input. The list is copied, so the adapter
        // never shares the caller's list.
        noItemsTV.setVisibility((productList != null && !productList.isEmpty()) ? View.GONE : View.VISIBLE);
        ArrayList<ProductVO> listedProducts = new ArrayList<>();
        if (productList != null) {
            for (ProductVO productVO : productList) {
                listedProducts.add(productVO);
            }
        }
        if (mAdapter != null) {
            mAdapter.setData(listedProducts);
        }

        // Both spinners end here, whether the result came from a pull-to-refresh or from a page
        // load.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            setSwipeRefreshHidden(true); // Hide loader
        }
        // Hide footer loading indicator
        setFooterLoadingIndicatorVisibility(false);
    }

    public void setFooterLoadingIndicatorVisibility(boolean isShow) {
        if (mAdapter != null) {
            mAdapter.setShowFooterLoading(isShow);
        }
    }


    @Override
    public void onProductViewClick(int pos, ProductVO productVO) {
        // Needs a host. The flag turns a second quick tap into a no-op until onResume runs.
        if (mCallbacks != null && !isAlreadyClick) {
            isAlreadyClick = true;
            mCallbacks.onRowSelection(productVO);
        }
    }

    /**
     * Rebuilds every slide from the ads settings. Auto-cycling is stopped and all slides are
     * removed first. Each item with an image URL is then checked against the user's city. Cycling
     * restarts with slide_duration, which optInt reads as 0 when the key is absent. Nothing
     * changes when there is no slider or no ads object.
     */
    public void reloadAds() {
        if(sliderShow != null) {
            JSONObject ads = UserSetting.getAdsJson();
            if(ads != null) {
                int slideDuration = ads.optInt("slide_duration");
                sliderShow.stopAutoCycle();
                sliderShow.removeAllSliders();
                JSONArray itemsArray  = ads.optJSONArray("items");
                for( int i = 0; i < itemsArray.length(); i++) {
                    final JSONObject obj = itemsArray.optJSONObject(i);
                    final JSONArray cityArray = obj.optJSONArray("cities");
                    // An item whose image URL is empty stays invalid and is skipped.
                    boolean isCityValid = false;
                    String url = obj.optString("img_url");
                    if(url != null && !url.isEmpty() ) {
                        isCityValid = true;
                        // Restrict to listed cities only when the user's city is known
                        if(cityArray != null && cityArray.length() > 0 && TVAuth.hasValidSession()) {
                            String currentCity = TVAuth.sharedInstance().getActiveSession().getSessionUser().getCity();
                            if(currentCity != null && !currentCity.isEmpty()) {
                                isCityValid = false;
                                // The match ignores case: a cities list holding "Paris" accepts a
                                // user city of "paris" but not "Lyon". With no session, an empty
                                // list or an empty user city, the item is shown to everyone.
                                for(int j = 0; j < cityArray.length(); j++) {
                                    String cmpCity = cityArray.optString(j);
                                    if(cmpCity != null && !cmpCity.isEmpty() && cmpCity.toLowerCase().equals(currentCity.toLowerCase())) {
                                        isCityValid = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if(isCityValid) {
                        DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                        sliderView.image(url);
                        sliderShow.addSlider(sliderView);
                        sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);

                        // The listener captures this item's JSON object and reads its contact
                        // fields only on tap. The first non-empty field of phone, email and
                        // action_link decides the action, so an item with both a phone and an
                        // email only places a call.
                        sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                String phone = obj.optString("phone");
                                String email = obj.optString("email");
                                String actionLink = obj.optString("action_link");


                                if(phone != null && !phone.isEmpty()) {
                                    Utility.call(getActivity(), phone);
                                } else if(email != null && !email.isEmpty()) {
                                    Utility.email(getActivity(), email);
                                } else if(actionLink != null && !actionLink.isEmpty()) {
                                    Utility.openLink(getActivity(), actionLink);
                                }
                            }
                        });
                    }
                }

                sliderShow.setDuration(slideDuration);
                sliderShow.startAutoCycle();
            }
        }
    }

    /**
     * Empty; onCreateView calls it before the slider is set up.
     */
    public void reloadButtonState() {
    }
}
