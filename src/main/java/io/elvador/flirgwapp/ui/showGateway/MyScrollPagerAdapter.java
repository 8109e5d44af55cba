/*
 * Pages through a fixed list of views built in advance. A page's view is added to the container
 * when the pager asks for it and removed when released, and the view itself serves as the page
 * key, so isViewFromObject is an identity check.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyScrollPagerAdapter extends PagerAdapter {

    private ArrayList<View> mViewList;

    public MyScrollPagerAdapter(ArrayList<View> viewList) {
        this.mViewList =viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(mViewList.get(position));
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mViewList.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
}
