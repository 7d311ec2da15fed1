/*
 * Base view for paged product lists. Each constructor builds a PrdList through the overridable
 * initView and adds it as the only child. It then takes the list's view as an
 * AnimationLinearlayout and attaches listeners. ResetListView swaps in a new PrdList of a given
 * type the same way. Item selection, next-page requests and scroll ends are forwarded to protected
 * hooks that do nothing here, for subclasses to fill. haspage advances the shared Page and says
 * whether another page exists.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.ui.adapter.Page;
import com.norvavel.ule.android.ui.component.AnimationLinearlayout;
import com.norvavel.ule.android.ui.component.PrdList;
import com.norvavel.ule.common.domain.Product;

// 检索结果列表展示框 基类
public class PrdListBase extends RelativeLayout {


    // 分页使用的基本数据
    protected Page page = new Page();
    // 此控件当前设置的listview

    protected PrdList prdlist = null;
    // 列表上下滚动框
    protected AnimationLinearlayout prd_Layout;

    /**
     * The steps must run in this order: prd_Layout has to be set before seteventhandler, because
     * the scroll listener is attached only when it is non-null. initView runs during construction,
     * so an override cannot rely on its subclass's own fields yet.
     */
    public PrdListBase(Context context) {
        super(context);
        prdlist = initView();
        addView(prdlist);
        prd_Layout = (AnimationLinearlayout) prdlist.getView();
        seteventhandler(prdlist);
    }

    public PrdListBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        prdlist = initView();
        addView(prdlist);
        prd_Layout = (AnimationLinearlayout) prdlist.getView();
        seteventhandler(prdlist);
    }

    public PrdListBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prdlist = initView();
        addView(prdlist);
        prd_Layout = (AnimationLinearlayout) prdlist.getView();
        seteventhandler(prdlist);
    }

    /*
     * 实例化控件，子类可以重写
     */
    protected PrdList initView() {
        return new PrdList(getContext());
    }

    /*
     * 根据type值，实例化相应的PrdList控件
     */
    protected void ResetListView(int type) {
        // removeAllViews drops the old list so that the new one is the only child. page is not
        // reset here.
        prdlist = new PrdList(getContext(), type);
        this.removeAllViews();
        this.addView(prdlist);
        prd_Layout = (AnimationLinearlayout) prdlist.getView();

        seteventhandler(prdlist);
    }

    // 设置列表事件处理
    protected void seteventhandler(PrdList prdlist) {
        prdlist.setPrdListListener(new PrdList.PrdListListener() {

            // 选中商品
            @Override
            public void onItemSelected(Product prd) {
                onMyItemSelected(prd);
            }

            // 请求下一个页面的数据
            @Override
            public void OnNextPage(final PrdList prd, final Page page) {
                // post defers the subclass hook until the current callback returns. It then runs
                // on the UI thread.
                PrdListBase.this.post(new Runnable() {
                    @Override
                    public void run() {
                        OnMyNextPage(prd, page);
                    }
                });
            }
        });

        if (prd_Layout != null) {
            prd_Layout.setOnAnimationScrollerEvent(new AnimationLinearlayout.onAnimationScrollerEvent() {

                @Override
                public void onScrollStart(int scrollX, int scrollY) {
                }

                @Override
                public void onScrollend(int scrollX, int scrollY) {
                    onChangeScrollViewEvent(scrollX, scrollY);
                }
            });
        }
    }

    protected void onChangeScrollViewEvent(int scrollX, int scrollY) {
    }

    /**
     * A null page becomes a fresh Page, and the method returns true without advancing, which means
     * the first page. Otherwise the page is advanced first. It is refused when the index passes
     * PageCount, PageCount is 0, or start exceeds total; in that case the page stays advanced, the
     * last-page toast shows, and false is returned. On success a toast shows index/count.
     */
    protected boolean haspage() {
        if (page == null) {
            page = new Page();
        } else {
            page.increase();
            if ((page.PageIndex > page.PageCount()) || (page.PageCount() == 0)
                    || (page.start > page.total)) {
                Toast.makeText(getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                return false;
            } else
                Toast.makeText(getContext(), page.PageIndex + "/" + page.PageCount(),
                        Toast.LENGTH_SHORT).show();

        }
        return true;
    }

    protected void onMyItemSelected(Product prd) {

    }

    // 请求下一个页面
    protected void OnMyNextPage(final PrdList prd, final Page page) {

    }
}
