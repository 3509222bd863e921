/*
 * Fetches the bookings of one service order that still need a rating, shows a rating dialog for
 * each returned entry, and sends the chosen stars to the server. showServiceComments parses the
 * response into ServiceBookPinFenNoBean entries. showDialog builds one row per booking with
 * createItem. submit reads each row's RatingBar or the booking's giveUp flag, asks for
 * confirmation through CommonDialog, posts the map, and then markEvaluated flags the order in the
 * list picked by source. The booking objects are shared state: createItem's give-up toggle writes
 * booking.giveUp and submit reads it back.
 */
package com.ixtarex.zmyd.unit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ServiceBookPinFenNoBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.fragment.MyServiceFinishedFragment;
import com.ixtarex.zmyd.ui.fragment.ServiceFinishedFragment;
import com.ixtarex.zmyd.view.CommonDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rating dialog for the unrated bookings of one service order (os_id), opened from an order
 * list. source tells which list to mark as evaluated afterwards: 1 = MyServiceFinishedFragment,
 * 2 = ServiceFinishedFragment.
 */
public class ServiceCommentDialog {

    /**
     * source is only carried through to markEvaluated; a value other than 1 or 2 still lets the
     * rating go through but flags no list.
     */
    public static void showServiceComments(final Context context, final int osId, final int source) {
        ApiRequests.getServiceBooksToRate(context, osId, new ApiResponseHandler(context) {
            @Override
            public void onInfoString(String info) {
                super.onInfoString(info);
                // Gson gives null for an empty or "null" body, and the check below treats that the
                // same as an empty list.
                List<ServiceBookPinFenNoBean> books = new Gson().fromJson(info,
                        new TypeToken<List<ServiceBookPinFenNoBean>>() {
                        }.getType());
                LogUtil.logError(String.valueOf(books));
                if (books == null || books.isEmpty()) {
                    ToastUtils.showToast("暂无待评分的服务", context);
                    return;
                }
                // Every entry gets its own dialog and all are shown at once, so two entries give
                // two stacked dialogs that are submitted separately.
                for (ServiceBookPinFenNoBean book : books) {
                    showDialog(context, book, osId, source);
                }
            }
        }.withLoading("请稍候..."));
    }

    /**
     * One row per booking, in list order; submitting reads row i for booking i.
     */
    private static void showDialog(final Context context, final ServiceBookPinFenNoBean book, final int osId, final int source) {
        View layout = LayoutInflater.from(context).inflate(R.layout.alertdialog_services_comment, null);
        final LinearLayout servicesContent = (LinearLayout) layout.findViewById(R.id.servicesContent);
        for (int i = 0; i < book.list.size(); i++) {
            servicesContent.addView(createItem(context, book.list.get(i)));
        }
        // show() comes before the window's setContentView so the inflated layout replaces the
        // content AlertDialog installs when it is shown; the size is set only after that.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        // 150dp per row plus 140dp of frame, at most the screen height less 20dp.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The width leaves 20dp in total, shared by both sides.
        lp.width = metrics.widthPixels - DensityUtil.dpToPx(context, 20);
        // Example: two bookings give 2 × 150 + 140 = 440dp; on a screen 400dp high the cap of
        // 380dp wins.
        lp.height = Math.min(book.list.size() * DensityUtil.dpToPx(context, 150) + DensityUtil.dpToPx(context, 140),
                metrics.heightPixels - DensityUtil.dpToPx(context, 20));
        dialog.getWindow().setAttributes(lp);

        // Closing discards every rating chosen in this dialog; nothing is sent.
        layout.findViewById(R.id.btn_popupwindow_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same servicesContent is passed so that submit can find each row's RatingBar
                // by its position.
                submit(context, book, servicesContent, dialog, osId, source);
            }
        });
    }

    private static View createItem(Context context, final ServiceBookPinFenNoBean.ServiceBooksPFBean booking) {
        View child = View.inflate(context, R.layout.item_servicecomment, null);
        ImageLoaderUtil.displayImage(booking.service_thumb, (ImageView) child.findViewById(R.id.photo));
        ((TextView) child.findViewById(R.id.name)).setText(booking.service_name);
        ((TextView) child.findViewById(R.id.price)).setText("¥ " + booking.service_amount);
        ((TextView) child.findViewById(R.id.num)).setText("所属第" + booking.the_time + "次服务");
        ((TextView) child.findViewById(R.id.detail)).setText("服务技师：" + booking.artificer_name);
        ((TextView) child.findViewById(R.id.detail2)).setText("服务时间：" + booking.book_time);
        final LinearLayout pingfenLayout = (LinearLayout) child.findViewById(R.id.pingfen_layout);
        final TextView giveUp = (TextView) child.findViewById(R.id.give_up);
        giveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the shared booking object, so submit sees it without reading
                // the row. A second tap restores rating mode, and any stars already set stay on
                // the bar.
                booking.giveUp = !booking.giveUp;
                // INVISIBLE rather than GONE keeps the row's height unchanged.
                pingfenLayout.setVisibility(booking.giveUp ? View.INVISIBLE : View.VISIBLE);
                giveUp.setText(booking.giveUp ? "评分" : "放弃评分");
            }
        });
        return child;
    }

    /**
     * book_id to a whole-star rating, or "give_up"; a booking left at 0 stars blocks the submit.
     */
    private static void submit(final Context context, ServiceBookPinFenNoBean book, LinearLayout servicesContent,
                               final AlertDialog dialog, final int osId, final int source) {
        // Keyed by book_id, so two bookings with the same id would leave only the later one's
        // value.
        final Map<Integer, String> ratings = new HashMap<Integer, String>();
        for (int i = 0; i < book.list.size(); i++) {
            if (book.list.get(i).giveUp) {
                ratings.put(book.list.get(i).book_id, "give_up");
            } else {
                RatingBar ratingBar = (RatingBar) servicesContent.getChildAt(i).findViewById(R.id.evaluationRatingBar);
                // Stars are rounded to whole numbers, e.g. 3.5 becomes 4 and 0.4 becomes 0. A bar
                // at 0 after rounding stops the whole submit with a toast before anything is sent,
                // even if the other rows are rated.
                int rating = Math.round(ratingBar.getRating());
                if (rating == 0) {
                    ToastUtils.showToast("请先评分", context);
                    return;
                }
                ratings.put(book.list.get(i).book_id, String.valueOf(rating));
            }
        }
        // The confirmation is built only once every row is either rated or given up.
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("确定评分?");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface confirm, int which) {
                confirm.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface confirm, int which) {
                // The confirmation closes before the request. The rating dialog itself is
                // dismissed only when onInfoString is called.
                confirm.dismiss();
                ApiRequests.submitServiceRating(context, osId, ratings, new ApiResponseHandler(context) {
                    @Override
                    public void onInfoString(String info) {
                        super.onInfoString(info);
                        // The server's info text is shown to the user as it came.
                        ToastUtils.showToast(info, context);
                        dialog.dismiss();
                        markEvaluated(source);
                    }
                }.withLoading("正在评分,请稍候..."));
            }
        });
        builder.create().show();
    }

    /**
     * Flags the order in the list the dialog was opened from (that adapter remembers which row).
     */
    private static void markEvaluated(int source) {
        // Both adapters are static fields of their fragments. The null checks skip the flag when
        // no adapter is set, and for source 2 also when it has no current order.
        if (source == 1 && MyServiceFinishedFragment.orderAdapter != null) {
            MyServiceFinishedFragment.orderAdapter.markEvaluated();
        } else if (source == 2 && ServiceFinishedFragment.adapter != null
                && ServiceFinishedFragment.adapter.getCurrentOrder() != null) {
            ServiceFinishedFragment.adapter.markEvaluated();
        }
    }
}
