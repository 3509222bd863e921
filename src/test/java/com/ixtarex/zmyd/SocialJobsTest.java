/*
 * Drives the app's message, help, complaint, community and invitation screens under Robolectric
 * against the ShopServer from TestShop, checking both what the screens show and what the server
 * stores. Each test logs a distinct phone number in, seeds server state such as replies, notices,
 * invitations or config, opens a screen, then polls with TestShop.waitUntil for asynchronous
 * responses before asserting on views, toasts, started intents or server tables. Moving between
 * screens means taking the next started intent from the application shadow and building that
 * activity from it, so the login helpers clear pending intents first. List rows are read by asking
 * each adapter for a freshly bound view rather than from laid-out children. Several static fields
 * of SheQuMainActivity and GroupSheQuMainActivity are read directly, and openCommunity resets
 * qunMessages before every open.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.stubserver.ShopServer;
import com.ixtarex.zmyd.ui.activity.AddVipActivity;
import com.ixtarex.zmyd.ui.activity.BalanceActivity;
import com.ixtarex.zmyd.ui.activity.ComplaintsActivity;
import com.ixtarex.zmyd.ui.activity.CouponDetailsActivity;
import com.ixtarex.zmyd.ui.activity.CustomerServiceCenterActivity;
import com.ixtarex.zmyd.ui.activity.GroupSheQuMainActivity;
import com.ixtarex.zmyd.ui.activity.HelpActivity;
import com.ixtarex.zmyd.ui.activity.HelpTypeActivity;
import com.ixtarex.zmyd.ui.activity.HongBaoMessageActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageKeFuActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageMeiLiActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageMeiliDetails;
import com.ixtarex.zmyd.ui.activity.SheQuMainActivity;
import com.ixtarex.zmyd.ui.activity.SheQuPostingActivity;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.ui.activity.TieZhiDetailsActivity;
import com.ixtarex.zmyd.ui.activity.WebActivity;
import com.umeng.socialize.ShareAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of messages, help, complaints, the community and invitations (JOBS.md G), through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * Obtained from TestShop.server(); every seeded reply, notice, invitation or config value and
     * every check on stored rows goes through it.
     */
    private final ShopServer server = TestShop.server();

    @Test
    public void customerServiceRepliesShowInMyMessagesWithUnreadCount() throws Exception {
        // Each test uses its own mobile number, so filtering server tables by user id through mine
        // only sees this test's rows.
        login("13800090001");
        ComplaintsActivity complaints = Robolectric.setupActivity(ComplaintsActivity.class);
        type(complaints, R.id.keyword, "物流太慢");
        type(complaints, R.id.content, "三天还没发货");
        submit(complaints, R.id.btn_commit, "提交成功，我们会尽快处理");
        // The complaint just sent is this user's only feedback row, so its id picks the thread
        // that receives the reply.
        server.replyFeedback(mine("feedback", "13800090001").get(0).get("id").getAsInt(), "已为您催促发货");

        // Kept as a controller rather than a bare activity so the pause and resume below can make
        // the centre load its counts again.
        ActivityController<MyMessageActivity> messages = Robolectric.buildActivity(MyMessageActivity.class).setup();
        final MyMessageActivity centre = messages.get();
        // Both the text and the badge visibility are awaited, because the first response may
        // arrive before the badge is shown.
        TestShop.waitUntil(() -> text(centre, R.id.content_kefu).equals("已为您催促发货")
                && centre.findViewById(R.id.message_kefu).getVisibility() == View.VISIBLE);
        // A single reply in one thread gives an unread count of 1.
        assertEquals("1", text(centre, R.id.message_kefu));

        centre.findViewById(R.id.layout_kefu).performClick();
        final MyMessageKeFuActivity kefu = next(MyMessageKeFuActivity.class);
        final ListView list = list(kefu, R.id.list);
        // Waits until the adapter holds more than its header and footer views, that is at least
        // one real row.
        waitForRows(list);
        View thread = row(list, 0);
        assertEquals("物流太慢", text(thread, R.id.user_title));
        assertEquals("三天还没发货", text(thread, R.id.user_content));
        assertEquals("已为您催促发货", text(thread, R.id.kefu_content));

        // The centre is expected to reload on resume; with the thread now opened, the badge must
        // read 0 and be hidden.
        messages.pause().resume();
        TestShop.waitUntil(() -> text(centre, R.id.message_kefu).equals("0"));
        assertEquals(View.GONE, centre.findViewById(R.id.message_kefu).getVisibility());
    }

    @Test
    public void storeNoticeOpensInDetailsAndCountsAsRead() throws Exception {
        login("13800090002");
        // The notice is sent from store 2, whose name the list and details rows below expect.
        server.sendNotice(2, "美甲新品上架", "<p>本周新款猫眼甲八折</p>");
        ActivityController<MyMessageActivity> messages = Robolectric.buildActivity(MyMessageActivity.class).setup();
        final MyMessageActivity centre = messages.get();
        TestShop.waitUntil(() -> text(centre, R.id.content_meili).contains("本周新款猫眼甲八折")
                && centre.findViewById(R.id.message_meili).getVisibility() == View.VISIBLE);
        // The unread count is read rather than fixed; the final check only needs it to drop by
        // exactly one.
        int unread = Integer.parseInt(text(centre, R.id.message_meili));
        // Time must be shaped like 2024-05-01 09:30, that is date and minutes with no seconds.
        assertTrue(text(centre, R.id.time_meili).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        centre.findViewById(R.id.layout_meili).performClick();
        final MyMessageMeiLiActivity tips = next(MyMessageMeiLiActivity.class);
        final ListView list = list(tips, R.id.list);
        waitForRows(list);
        View notice = row(list, 0);
        assertEquals("美甲新品上架", text(notice, R.id.title));
        assertEquals("俏佳人美甲", text(notice, R.id.store_name));
        notice.findViewById(R.id.layout).performClick();

        final MyMessageMeiliDetails details = next(MyMessageMeiliDetails.class);
        // The notice body is HTML; the details screen shows it as text, and trim tolerates
        // whitespace left by that rendering.
        TestShop.waitUntil(() -> text(details, R.id.content).trim().equals("本周新款猫眼甲八折"));
        assertEquals("美甲新品上架", text(details, R.id.title));
        assertEquals("俏佳人美甲", text(details, R.id.user_login));

        messages.pause().resume();
        // For example, with 3 unread notices before opening one, the badge must read "2"
        // afterwards.
        TestShop.waitUntil(() -> text(centre, R.id.message_meili).equals(String.valueOf(unread - 1)));
    }

    @Test
    public void couponMessagesAreMarkedReadAndOpenTheCouponOrBalance() throws Exception {
        // Logging the recipient in first makes it a known member; the second login makes
        // 13800090015 the one who buys and hands over the coupon.
        login("13800090003");
        login("13800090015");
        // The info string of this request is a JSON object whose id is the coupon being bought.
        JsonObject coupon = JsonParser.parseString(send((c, h) -> ApiRequests.buyOrGetRedBao(c, 1, 1, h))).getAsJsonObject();
        // Giving the coupon to 13800090003 leaves that member its first coupon message.
        send((c, h) -> ApiRequests.useCouponForMember(c, coupon.get("id").getAsInt(), "13800090003", h));
        // Back as the recipient through the login screen, so the recharge below and its message
        // belong to 13800090003.
        signIn("13800090003");
        // The order number from the recharge request is what notifyPaid marks as paid, which
        // produces the second message.
        String sn = JsonParser.parseString(send((c, h) -> ApiRequests.createRechargeOrder(c, "50", h)))
                .getAsJsonObject().get("oder_sn").getAsString();
        server.notifyPaid(sn, "alipay");

        ActivityController<MyMessageActivity> messages = Robolectric.buildActivity(MyMessageActivity.class).setup();
        final MyMessageActivity centre = messages.get();
        // Two messages, one for the coupon and one for the recharge, give a badge of "2".
        TestShop.waitUntil(() -> text(centre, R.id.message_hongbao).equals("2"));
        // The preview shows the recharge message, which mentions the 50 recharged.
        assertTrue(text(centre, R.id.content_hongbao).contains("50"));
        assertTrue(text(centre, R.id.time_hongbao).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        centre.findViewById(R.id.layout_hongbao).performClick();
        HongBaoMessageActivity coupons = next(HongBaoMessageActivity.class);
        final ListView list = list(coupons, R.id.list);
        waitForRows(list);
        // Row 0 is the recharge message and row 1 the coupon message.
        View recharge = row(list, 0);
        assertEquals("充值成功", text(recharge, R.id.title));
        assertTrue(text(recharge, R.id.time).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        recharge.findViewById(R.id.layout).performClick();
        // The start is awaited because the tap may first send a request before opening the next
        // screen.
        TestShop.waitUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so the later peek only sees the
        // coupon screen's start.
        assertEquals(BalanceActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

        View gift = row(list, 1);
        assertEquals("您收到一个红包", text(gift, R.id.title));
        gift.findViewById(R.id.layout).performClick();
        TestShop.waitUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(CouponDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("message", detail.getStringExtra("from"));
        // The conn extra carries the coupon as a JSON string, from which its name is read.
        assertEquals("全场通用券", JsonParser.parseString(detail.getStringExtra("conn")).getAsJsonObject().get("coupon_name").getAsString());

        messages.pause().resume();
        // Having opened both messages, the badge must read 0 and then be hidden.
        TestShop.waitUntil(() -> text(centre, R.id.message_hongbao).equals("0"));
        assertEquals(View.GONE, centre.findViewById(R.id.message_hongbao).getVisibility());
    }

    @Test
    public void customerServiceCentreShowsShopPhoneAndStores() throws Exception {
        login("13800090004");
        // Set before the screen opens so its first load already returns this phone number.
        server.setConfig("shop_tel", "400-800-8888");
        final CustomerServiceCenterActivity centre = Robolectric.setupActivity(CustomerServiceCenterActivity.class);
        TestShop.waitUntil(() -> text(centre, R.id.phone).equals("400-800-8888"));
        ListView stores = (ListView) centre.findViewById(R.id.list);
        // The server holds three stores, one row each.
        assertEquals(3, stores.getAdapter().getCount());
        View store = row(stores, 0);
        assertEquals("美丽说美容院", text(store, R.id.name));
        assertEquals("店铺编号：MLS001", text(store, R.id.number));
        assertEquals("10001", text(store, R.id.qq));
        store.findViewById(R.id.qq_layout).performClick();
        // With no QQ client installed in the test environment, tapping the QQ entry only shows a
        // toast.
        assertEquals("请先安装QQ客户端", ShadowToast.getTextOfLatestToast());
        store.findViewById(R.id.layout).performClick();
        Intent storePage = shadowOf(centre).getNextStartedActivity();
        assertEquals(StoreDetailsActivity.class.getName(), storePage.getComponent().getClassName());
        // A default of 0 makes a missing store_id extra fail rather than pass.
        assertEquals(1, storePage.getIntExtra("store_id", 0));

        centre.findViewById(R.id.complaints_layout).performClick();
        assertEquals(ComplaintsActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeComplaintIsSentAndListedInCustomerServiceMessages() throws Exception {
        login("13800090005");
        final ComplaintsActivity complaints = Robolectric.setupActivity(ComplaintsActivity.class);
        complaints.findViewById(R.id.type).performClick();
        // The complaint type picker is a popup window, so its list is found through the
        // application's latest popup.
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // Position 1 selects the store complaint type, which then requires a store to be chosen.
        types.performItemClick(row(types, 1), 1, 1);
        assertEquals("投诉店铺", text(complaints, R.id.type));
        // The store picker dialog may open before its stores load; each failed try dismisses that
        // dialog and taps again until a dialog lists all three stores.
        TestShop.waitUntil(() -> {
            complaints.findViewById(R.id.keyword2).performClick();
            if (storeList().getAdapter().getCount() == 3)
                return true;
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });
        // The store at position 1 becomes the complaint's store, and the server records it as
        // store_id 2.
        storeList().performItemClick(row(storeList(), 1), 1, 1);
        assertEquals("俏佳人美甲", text(complaints, R.id.keyword2));
        type(complaints, R.id.content, "美甲一周就掉了");
        submit(complaints, R.id.btn_commit, "提交成功，我们会尽快处理");
        // A successful submit also closes the complaint screen.
        assertTrue(complaints.isFinishing());

        JsonObject sent = mine("feedback", "13800090005").get(0);
        assertEquals(2, sent.get("store_id").getAsInt());
        final MyMessageKeFuActivity kefu = Robolectric.setupActivity(MyMessageKeFuActivity.class);
        final ListView list = list(kefu, R.id.list);
        waitForRows(list);
        assertEquals("俏佳人美甲", text(row(list, 0), R.id.user_title));
        assertEquals("美甲一周就掉了", text(row(list, 0), R.id.user_content));
    }

    @Test
    public void complaintRules() throws Exception {
        login("13800090006");
        ComplaintsActivity complaints = Robolectric.setupActivity(ComplaintsActivity.class);
        // Content alone is rejected for the missing title.
        type(complaints, R.id.content, "内容");
        complaints.findViewById(R.id.btn_commit).performClick();
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        type(complaints, R.id.keyword, "标题");
        type(complaints, R.id.content, "   ");
        complaints.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        complaints.findViewById(R.id.type).performClick();
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // With title and content both filled, switching to the store type still blocks the submit
        // until a store is chosen.
        types.performItemClick(row(types, 1), 1, 1);
        type(complaints, R.id.content, "内容");
        complaints.findViewById(R.id.btn_commit).performClick();
        assertEquals("请选择店铺名或者编号", ShadowToast.getTextOfLatestToast());
        assertTrue(mine("feedback", "13800090006").isEmpty());
    }

    @Test
    public void helpByTypeLeadsToArticleInWebView() throws Exception {
        login("13800090007");
        // cat_id 0 asks for the top level of the help categories, and title fills the screen's
        // header.
        HelpTypeActivity top = Robolectric.buildActivity(HelpTypeActivity.class,
                new Intent().putExtra("cat_id", 0).putExtra("title", "知识库")).setup().get();
        ListView types = list(top, R.id.list);
        TestShop.waitUntil(() -> types.getAdapter().getCount() == 2);
        assertEquals("新手指南", text(row(types, 0), R.id.help_name));
        // The second top category has sub categories, so it opens another HelpTypeActivity.
        row(types, 1).findViewById(R.id.help_name).performClick();

        HelpTypeActivity sub = next(HelpTypeActivity.class);
        ListView subTypes = list(sub, R.id.list);
        TestShop.waitUntil(() -> subTypes.getAdapter().getCount() == 2);
        assertEquals("退款说明", text(row(subTypes, 0), R.id.help_name));
        // The first sub category has articles, so it opens the article list.
        row(subTypes, 0).findViewById(R.id.help_name).performClick();

        HelpActivity articles = next(HelpActivity.class);
        ListView titles = list(articles, R.id.list);
        TestShop.waitUntil(() -> titles.getAdapter().getCount() == 1);
        row(titles, 0).findViewById(R.id.help_name).performClick();

        WebActivity page = next(WebActivity.class);
        assertEquals("退款多久到账", text(page, R.id.title));
        WebView web = (WebView) page.findViewById(R.id.web);
        // The article body is passed through loadDataWithBaseURL, so its data is checked, not a
        // loaded URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("审核通过后1-3个工作日原路退回。"));

        // Calling the WebView client directly acts like tapping a link inside the article; the
        // link must open a new WebActivity that loads that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "index.php?g=Portal&m=Article&id=3");
        WebActivity link = next(WebActivity.class);
        assertEquals(server.baseUrl() + "index.php?g=Portal&m=Article&id=3",
                shadowOf((WebView) link.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void applyToGroupThenEnterItOnceAccepted() throws Exception {
        login("13800090008");
        SheQuMainActivity groups = openCommunity();
        // Group 0 under store row 0 is group 1, which this member has not joined.
        View group = groupRow(0, 0);
        assertEquals("加入该群", text(group, R.id.status));
        group.findViewById(R.id.layout).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        TestShop.waitUntil(() -> "申请已提交，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
        // Rows are fresh views bound from the adapter, so the row is fetched again to see its new
        // status.
        group = groupRow(0, 0);
        assertEquals("申请中", text(group, R.id.status));
        group.findViewById(R.id.layout).performClick();
        // A second tap while the application is pending only shows a toast and opens nothing.
        assertEquals("正在审核中,请耐心等待!", ShadowToast.getTextOfLatestToast());

        // The server approves the application; the screen is closed and reopened so the list is
        // fetched again.
        server.approveMember("13800090008", 1);
        groups.finish();
        openCommunity();
        group = groupRow(0, 0);
        // Once a member, the row's status label is hidden, and a tap enters the group.
        assertEquals(View.GONE, group.findViewById(R.id.status).getVisibility());
        group.findViewById(R.id.layout).performClick();
        final GroupSheQuMainActivity main = next(GroupSheQuMainActivity.class);
        // The header starts with the group name and continues with its member count in
        // parentheses.
        TestShop.waitUntil(() -> text(main, R.id.group_name_and_group_amount).startsWith("美丽说护肤交流群（"));
        assertEquals("分享护肤心得", text(main, R.id.group_intro));
    }

    @Test
    public void invitationsAgreedOrRefusedLeaveTheList() throws Exception {
        login("13800090009");
        SheQuMainActivity groups = openCommunity();
        groups.headRightImageButton.performClick();
        // With no invitations, the header button only shows a toast.
        assertEquals("暂无邀请消息", ShadowToast.getTextOfLatestToast());
        groups.finish();

        // Invitations to groups 2 and 1 are seeded before reopening so the first load counts both.
        server.invite("13800090009", 2);
        server.invite("13800090009", 1);
        groups = openCommunity();
        assertEquals("2", SheQuMainActivity.messageNumText.getText().toString());
        groups.headRightImageButton.performClick();
        ListView invites = (ListView) SheQuMainActivity.messageDialog.getWindow().getDecorView().findViewById(R.id.list);
        // The first row is the invitation to group 2.
        assertEquals("美甲爱好者 邀请您入群", text(row(invites, 0), R.id.group_name));
        row(invites, 0).findViewById(R.id.layout).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        TestShop.waitUntil(() -> "已加入该群".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting one invitation leaves one, and group 2 under store row 1 now shows as joined.
        assertEquals("1", SheQuMainActivity.messageNumText.getText().toString());
        assertEquals(View.GONE, groupRow(1, 0).findViewById(R.id.status).getVisibility());

        groups.headRightImageButton.performClick();
        invites = (ListView) SheQuMainActivity.messageDialog.getWindow().getDecorView().findViewById(R.id.list);
        assertEquals("美丽说护肤交流群 邀请您入群", text(row(invites, 0), R.id.group_name));
        row(invites, 0).findViewById(R.id.layout).performClick();
        // Refusing the second invitation removes it too, so the badge is hidden and group 1 still
        // offers to join.
        clickText(ShadowDialog.getLatestDialog(), "拒绝");
        TestShop.waitUntil(() -> "已拒绝邀请".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, SheQuMainActivity.messageNumText.getVisibility());
        assertEquals("加入该群", text(groupRow(0, 0), R.id.status));
        // Neither accepted nor refused invitations stay on the server.
        assertTrue(mine("invitations", "13800090009").isEmpty());

        groups.finish();
        // A fresh screen confirms that no invitation remains.
        openCommunity().headRightImageButton.performClick();
        assertEquals("暂无邀请消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postIsLikedOnceAndRepliesAppear() throws Exception {
        // Joins group 2 through an invitation and opens it with its posts loaded.
        final GroupSheQuMainActivity group = enterGroup("13800090010", 2);
        View post = row(list(group, R.id.list), 0);
        assertEquals("本月新款甲型", text(post, R.id.title));
        // The like count is read from the list so the checks below only need it to grow by one.
        final int likes = Integer.parseInt(text(post, R.id.like));
        post.findViewById(R.id.layout).performClick();

        final TieZhiDetailsActivity details = next(TieZhiDetailsActivity.class);
        TestShop.waitUntil(() -> text(details, R.id.title).equals("本月新款甲型"));
        assertEquals("猫眼、渐变，欢迎到店体验。", text(details, R.id.content));
        details.findViewById(R.id.zan_icon).performClick();
        TestShop.waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(likes + 1), text(details, R.id.like));
        // The group list's row is rebound from its adapter, so it must show the new count without
        // a reload.
        assertEquals(String.valueOf(likes + 1), text(row(list(group, R.id.list), 0), R.id.like));

        // A new details screen for the same post loads its like state from the server, where a
        // second like is rejected.
        final TieZhiDetailsActivity again = Robolectric.buildActivity(TieZhiDetailsActivity.class,
                new Intent().putExtra("cid", 2)).setup().get();
        TestShop.waitUntil(() -> text(again, R.id.like).equals(String.valueOf(likes + 1)));
        again.findViewById(R.id.zan_icon).performClick();
        assertEquals("已经点赞过了", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat).performClick();
        // ShareAction.lastShare records the share that the wechat entry sent.
        assertEquals("本月新款甲型", ShareAction.lastShare.title);
        assertEquals(server.baseUrl() + "index.php?g=Portal&m=Community&cid=2", ShareAction.lastShare.targetUrl);

        type(again, R.id.edt_content, "请问要预约吗");
        submit(again, R.id.send, "回复成功");
        final ListView reviews = (ListView) again.findViewById(R.id.content_list);
        // Waits until the sent reply is listed and the review area is shown.
        TestShop.waitUntil(() -> reviews.getAdapter().getCount() > 0 && again.findViewById(R.id.review_layout).getVisibility() == View.VISIBLE);
        int count = reviews.getAdapter().getCount();
        // The count label equals the number of listed reviews.
        assertEquals(String.valueOf(count), text(again, R.id.count));
        // Tapping the last review makes the next reply an answer to it.
        reviews.performItemClick(row(reviews, count - 1), count - 1, count - 1);
        type(again, R.id.edt_content, "需要的，提前一天");
        submit(again, R.id.send, "回复成功");
        TestShop.waitUntil(() -> reviews.getAdapter().getCount() == count + 1);
        List<JsonObject> replies = server.table("reviews");
        JsonObject answer = replies.get(replies.size() - 1);
        assertEquals("需要的，提前一天", answer.get("content").getAsString());
        // The answer's comreid must be the id of the review before it in the table, the one that
        // was tapped.
        assertEquals(replies.get(replies.size() - 2).get("id").getAsInt(), answer.get("comreid").getAsInt());
    }

    @Test
    public void replyRules() throws Exception {
        login("13800090011");
        final TieZhiDetailsActivity details = Robolectric.buildActivity(TieZhiDetailsActivity.class,
                new Intent().putExtra("cid", 1)).setup().get();
        TestShop.waitUntil(() -> text(details, R.id.title).equals("秋冬补水小技巧"));
        // Table size before the attempts; both rejected replies must leave it unchanged.
        int before = server.table("reviews").size();
        // Spaces only count as no content.
        type(details, R.id.edt_content, "  ");
        details.findViewById(R.id.send).performClick();
        assertEquals("请先输入评论内容", ShadowToast.getTextOfLatestToast());
        // A string of 201 identical characters is rejected for length.
        type(details, R.id.edt_content, new String(new char[201]).replace('\0', '好'));
        details.findViewById(R.id.send).performClick();
        assertEquals("回复字数超过上限", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.table("reviews").size());
    }

    @Test
    public void postWithPictureAppearsInTheGroup() throws Exception {
        final GroupSheQuMainActivity group = enterGroup("13800090012", 1);
        group.findViewById(R.id.btn_posting).performClick();
        // The posting screen is started for result, so its intent is kept to hand the result back
        // later.
        Intent start = shadowOf(group).getNextStartedActivityForResult().intent;
        SheQuPostingActivity posting = Robolectric.buildActivity(SheQuPostingActivity.class, start).setup().get();
        type(posting, R.id.edt_title, "我的补水心得");
        type(posting, R.id.edt_content, "每天一片面膜");
        posting.findViewById(R.id.add_image).performClick();
        // Item 1 of the image source dialog starts a pick for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(posting).getNextStartedActivityForResult().intent;
        // A real 40 by 30 PNG is written to the cache so the screen can decode the returned Uri.
        File photo = new File(posting.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One picked image leaves two children in image_layout.
        shadowOf(posting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(2, ((ViewGroup) posting.findViewById(R.id.image_layout)).getChildCount());

        // The header's right button publishes the post.
        posting.headRightButton.performClick();
        TestShop.waitUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(posting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(posting).getResultCode());
        // The two activities were built separately, so the posting result is handed to the group
        // screen by hand.
        shadowOf(group).receiveResult(start, Activity.RESULT_OK, shadowOf(posting).getResultIntent());
        // The new post is listed first in the group.
        TestShop.waitUntil(() -> text(row(list(group, R.id.list), 0), R.id.title).equals("我的补水心得"));
        View post = row(list(group, R.id.list), 0);
        assertEquals("每天一片面膜", text(post, R.id.content));
        assertEquals(View.VISIBLE, post.findViewById(R.id.imgs).getVisibility());
        JsonObject saved = server.table("posts").get(server.table("posts").size() - 1);
        // The stored post, the last row of the posts table, holds exactly one image.
        assertEquals(1, saved.getAsJsonArray("imgs").size());
    }

    @Test
    public void postNeedsTitleAndText() throws Exception {
        login("13800090013");
        // Built directly with a group id, so no group has to be joined first.
        SheQuPostingActivity posting = Robolectric.buildActivity(SheQuPostingActivity.class,
                new Intent().putExtra("gid", 1)).setup().get();
        int before = server.table("posts").size();
        type(posting, R.id.edt_content, "只有内容");
        posting.headRightButton.performClick();
        // Content without a title is rejected for the title first.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(posting, R.id.edt_title, "只有标题");
        // A single space counts as empty content.
        type(posting, R.id.edt_content, " ");
        posting.headRightButton.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Rejected posts keep the screen open and store nothing.
        assertFalse(posting.isFinishing());
        assertEquals(before, server.table("posts").size());
    }

    @Test
    public void inviteFriendsSharesMyRegistrationLink() throws Exception {
        login("13800090014");
        final AddVipActivity invite = Robolectric.setupActivity(AddVipActivity.class);
        // Cleared so a share left by another test cannot satisfy the checks below.
        ShareAction.lastShare = null;
        // The click is repeated inside the wait, so an early click that shows no share dialog does
        // not fail the test.
        TestShop.waitUntil(() -> {
            invite.headRightImageButton.performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.wechat) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat).performClick();
        assertEquals("扫描二维码即可把美丽分享出去", ShareAction.lastShare.text);
        // The registration link carries this member's user id as the referrer.
        assertEquals(server.baseUrl() + "index.php?g=user&m=register&referrer=" + userId("13800090014"),
                ShareAction.lastShare.targetUrl);
    }

    // ---- helpers

    private GroupSheQuMainActivity enterGroup(String mobile, int gid) throws Exception {
        // Logs in, invites the member to the group, accepts the invitation and opens the group's
        // main screen.
        login(mobile);
        server.invite(mobile, gid);
        openCommunity().headRightImageButton.performClick();
        ListView invites = (ListView) SheQuMainActivity.messageDialog.getWindow().getDecorView().findViewById(R.id.list);
        row(invites, 0).findViewById(R.id.layout).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        TestShop.waitUntil(() -> "已加入该群".equals(ShadowToast.getTextOfLatestToast()));
        // In the community list, group 1 sits under store row 0 and group 2 under store row 1.
        groupRow(gid == 1 ? 0 : 1, 0).findViewById(R.id.layout).performClick();
        final GroupSheQuMainActivity group = next(GroupSheQuMainActivity.class);
        // Returns only once the static post adapter holds at least one post.
        TestShop.waitUntil(() -> GroupSheQuMainActivity.communityAdapter.getCount() > 0);
        return group;
    }

    /** Logs in through the login screen and forgets the screens it started. */
    private static void login(String mobile) throws Exception {
        TestShop.login(mobile);
        // Clears the intents left by logging in, so next only sees intents the test itself causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Logs a known member in again through the login screen. */
    private static void signIn(String mobile) throws Exception {
        // Uses the password the server expects for seeded members; the screen finishing shows the
        // login succeeded.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phone, mobile);
        type(login, R.id.password, "123456");
        login.findViewById(R.id.login).performClick();
        TestShop.waitUntil(login::isFinishing);
        // As in login, pending started intents are cleared for next.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Sends one of the app's own requests (for what another job leaves behind) and returns its info. */
    private static String send(BiConsumer<Context, ApiResponseHandler> request) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous handler pass its result out.
        final String[] info = new String[1];
        // Only onInfoString is overridden, so the returned value is the info string the handler
        // hands over.
        request.accept(app, new ApiResponseHandler(app) {
            @Override
            public void onInfoString(String string) {
                info[0] = string;
            }
        });
        // Blocks until the handler reports, so callers get the response, not null.
        TestShop.waitUntil(() -> info[0] != null);
        return info[0];
    }

    private SheQuMainActivity openCommunity() throws Exception {
        // Reset so the wait below only passes once this screen has loaded its own invitation data.
        SheQuMainActivity.qunMessages = null;
        SheQuMainActivity groups = Robolectric.setupActivity(SheQuMainActivity.class);
        TestShop.waitUntil(() -> SheQuMainActivity.shequAdapter.getCount() > 0 && SheQuMainActivity.qunMessages != null);
        return groups;
    }

    /** The group row of a store row of the community list. */
    private static View groupRow(int store, int group) {
        // A null convertView makes the adapter bind a new store row, whose nested list holds that
        // store's groups.
        View storeRow = SheQuMainActivity.shequAdapter.getView(store, null, null);
        return row((ListView) storeRow.findViewById(R.id.list), group);
    }

    private List<JsonObject> mine(String table, String mobile) {
        // Every row of the table must carry a user_id field for this filter.
        int uid = userId(mobile);
        List<JsonObject> rows = server.table(table);
        // Keeps only rows of that member, for example its feedback or invitations.
        rows.removeIf(x -> x.get("user_id").getAsInt() != uid);
        return rows;
    }

    private int userId(String mobile) {
        // Looks the member up by mobile and returns its id.
        return server.user(mobile).get("id").getAsInt();
    }

    private static <T extends Activity> T next(Class<T> type) {
        // Takes the next pending started intent; asserting its class first gives a clear failure
        // when a different screen was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from that very intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A pull-to-refresh view wraps the real ListView, whose adapter holds the rows.
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    private static void waitForRows(final ListView list) throws Exception {
        // Header and footer views count in the adapter, so a list with one header needs a count of
        // at least 2.
        TestShop.waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    /** A fresh row view of a list's item (header views skipped), bound by the list's own adapter. */
    private static View row(ListView list, int position) {
        // For example, with one header, position 0 asks the adapter for its item 1.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(Activity screen, int id) {
        // The view must be a TextView or a subclass such as EditText.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void submit(Activity screen, int button, final String toast) throws Exception {
        // Resetting first keeps an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        TestShop.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ListView storeList() {
        // Reads the list inside the most recent dialog, the store picker of the complaint screen.
        return (ListView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.list);
    }

    private static void clickText(Dialog dialog, String label) {
        // Fails with the label as message when no view with that text can be clicked.
        assertTrue(label, TestShop.clickText(dialog.getWindow().getDecorView(), label));
    }
}
