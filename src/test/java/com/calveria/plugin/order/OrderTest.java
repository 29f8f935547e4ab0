/*
 * Walks the bill flow from the launcher's order tab through OrderTabActivity, bill details,
 * invoicing and the PDF preview, against StubServer, with PayStandIn recording each payment call.
 * Every activity a test builds goes through start(), which records its controller. next() turns
 * the latest intent a screen started into a new built activity, so a test chains screens as a user
 * would. tearDown destroys them newest first. openOrders, openBill and paidBill are the common
 * entry points. The later tests probe the rules behind the screens: per-tab selection and coupons,
 * recreation, blank amounts and missing data.
 */
package com.calveria.plugin.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.ui.MainActivity;
import com.calveria.common.ui.SimpleBackActivity;
import com.calveria.server.StubServer;
import com.calveria.stub.pay.PayStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Orders, bills and invoices from the launcher's 账单 tab against the server stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Controllers are kept in creation order: index 0 is the launcher and index 1 the
     * OrderTabActivity from openOrders.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * A test may change this before openOrders, which applies it after the launcher is set up.
     */
    String person = "p1001";

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        // Each test starts with payments answered as not paid.
        PayStandIn.setAnswerPaid(false);
    }

    @After
    public void tearDown() {
        // Newest first, so each screen is destroyed before the one that launched it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        StubServer.stop();
    }

    /** Launcher -> 账单 -> OrderTabActivity, its unpaid page loaded (signed in after the launcher: no banner). */
    OrderTabActivity openOrders() {
        Activity main = start(Robolectric.buildActivity(MainActivity.class).setup());
        AppPrefs.setPersonId(person);
        main.findViewById(R.id.tab_order).performClick();
        OrderTabActivity orders = (OrderTabActivity) next(main);
        // Loaded means the total shows a value or the unpaid-empty view is up, which also covers a
        // person with no bills.
        TestEnv.await(() -> text(orders, R.id.tv_money).length() > 0 || orders.findViewById(R.id.unpaid_empty).isShown());
        return orders;
    }

    /** Starts the next screen started (the launcher's permission requests skipped). */
    Activity next(Activity from) {
        Intent[] next = new Intent[1];
        // The lambda stores each polled intent. Intents without a component are consumed and
        // skipped, and the first one with a component builds its activity with that same intent,
        // so its extras reach the new screen.
        TestEnv.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        try {
            return start(Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup());
        } catch (ClassNotFoundException e) {
            // A component naming an unknown class fails the test.
            throw new AssertionError(e);
        }
    }

    Activity start(ActivityController<? extends Activity> controller) {
        controllers.add(controller);
        return controller.get();
    }

    void resume(Activity a) {
        for (ActivityController<?> c : controllers) {
            // Pauses and resumes the matching controller, as when the user returns to that screen,
            // so that it reloads.
            if (c.get() == a) {
                c.pause().resume();
            }
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps bill {@code bill} of the order row and returns its loaded detail. */
    Activity openBill(Activity from, View row, int bill) {
        ((ViewGroup) row.findViewById(R.id.order_bills)).getChildAt(bill).performClick();
        Activity detail = next(from);
        // The detail counts as loaded once its container is shown.
        TestEnv.await(() -> detail.findViewById(R.id.container).isShown());
        return detail;
    }

    /** Detail of paid order {@code order}'s bill. */
    Activity paidBill(int order) {
        OrderTabActivity a = openOrders();
        ListView list = a.findViewById(R.id.listView);
        // p1001's paid list holds two orders. The row is built from the adapter and its first bill
        // is tapped.
        TestEnv.await(() -> list.getAdapter().getCount() == 2);
        return openBill(a, list.getAdapter().getView(order, null, list), 0);
    }

    @Test
    public void tabsSwitchAndKeepTheirFragments() {
        OrderTabActivity a = openOrders();
        // create(0) returns the instance already shown, and that same instance sits under tag 0,
        // so the factory caches per index.
        Fragment mine = TabFragmentFactory.create(0);
        assertTrue(mine.isVisible());
        tab(a, R.id.guest);
        Fragment other = TabFragmentFactory.create(1);
        assertTrue(other.isVisible() && mine.isHidden() && a.findViewById(R.id.guest).isSelected());
        tab(a, R.id.owner);
        assertTrue(mine.isVisible() && other.isHidden());
        assertSame(mine, a.getSupportFragmentManager().findFragmentByTag("0"));
        // Switching tabs hides fragments instead of removing them, so both remain and no
        // duplicates are added.
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
        // Destroying the orders screen at index 1 clears the cache, so a later create(0) gives a
        // new fragment.
        controllers.remove(1).pause().stop().destroy();
        assertNotSame(mine, TabFragmentFactory.create(0));
    }

    @Test
    public void pagerHasUnpaidAndPaidPages() {
        ViewPager pager = openOrders().findViewById(R.id.view_pager);
        // Two pages, unpaid first and paid second.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("待缴账单", pager.getAdapter().getPageTitle(0));
        assertEquals("已缴账单", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void unpaidBillsCouponAndPay() {
        OrderTabActivity a = openOrders();
        // All bills of the first order start checked, which gives a total of 0.30 and an enabled
        // pay button; the order's first bill is 0.10.
        assertEquals("0.30元", text(a, R.id.tv_money));
        assertTrue(((CheckBox) a.findViewById(R.id.checkbox)).isChecked() && a.findViewById(R.id.btn_pay).isEnabled());
        View row = ((ViewGroup) a.findViewById(R.id.unpaid_orders)).getChildAt(0);
        assertEquals("房租  0.10元", ((TextView) ((ViewGroup) row.findViewById(R.id.order_bills)).getChildAt(0)).getText().toString());
        ViewGroup coupons = a.findViewById(R.id.coupon_group);
        // Coupons arrive later. Child 0 is the no-coupon choice, paid as coupon id -1; child 1 is
        // a 0.05 coupon, paid as id 1.
        TestEnv.await(() -> coupons.getChildCount() == 2);
        assertEquals("房租立减券 0.05元", ((TextView) coupons.getChildAt(1)).getText().toString());
        coupons.getChildAt(1).performClick();
        // The detail of bill 1 stays open while the orders screen's pay button is used.
        Activity detail = openBill(a, row, 1);
        // An unpaid answer still passes the chosen coupon id but leaves the detail open. A paid
        // answer closes it.
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals(1, PayStandIn.lastCouponId);
        assertFalse(detail.isFinishing());
        PayStandIn.setAnswerPaid(true);
        a.findViewById(R.id.btn_pay).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void paidBillsOpenTheirDetail() {
        // The first bill of the first paid order is b2003.
        assertEquals("b2003", text(paidBill(0), R.id.number));
    }

    @Test
    public void billDetailFoldsAndOffersTheInvoice() {
        Activity d = paidBill(0);
        assertEquals("已支付", text(d, R.id.title));
        assertEquals("0.10元", text(d, R.id.money));
        assertEquals("上海市静安区南京西路1号", text(d, R.id.address));
        assertEquals("应缴时间", text(d, R.id.bill_time_info));
        assertEquals("2024-05-10 23:59:59", text(d, R.id.paytime));
        assertEquals("房租", text(d, R.id.subBill));
        View subBills = d.findViewById(R.id.listview_detail);
        View payments = d.findViewById(R.id.listview_payhistory);
        assertTrue(subBills.isShown() && payments.isShown());
        // Each header toggles its own list: tapping both hides both, and tapping the detail header
        // again brings the sub-bills back.
        d.findViewById(R.id.detailContainer).performClick();
        d.findViewById(R.id.payContainer).performClick();
        assertFalse(subBills.isShown() || payments.isShown());
        d.findViewById(R.id.detailContainer).performClick();
        assertTrue(subBills.isShown());
        // A paid bill without an invoice offers to issue one, which opens InvoicingActivity.
        assertTrue(d.findViewById(R.id.tv_invoice).isShown() && text(d, R.id.tv_invoice).equals("开发票"));
        d.findViewById(R.id.tv_invoice).performClick();
        assertTrue(next(d) instanceof InvoicingActivity);
    }

    @Test
    public void personalInvoiceIsStored() {
        Activity d = paidBill(0);
        d.findViewById(R.id.tv_invoice).performClick();
        Activity invoicing = next(d);
        // Committing with the default choices stores a personal invoice; the screen finishes and a
        // toast confirms.
        invoicing.findViewById(R.id.tv_commit).performClick();
        TestEnv.await(invoicing::isFinishing);
        assertEquals("提交成功，请稍后进入账单详情页查看发票信息", ShadowToast.getTextOfLatestToast());
        // The detail only switches to the invoice-details label after it resumes and reloads.
        resume(d);
        TestEnv.await(() -> text(d, R.id.tv_invoice).equals("发票详情"));
    }

    @Test
    public void invoiceInfoShowsThePdf() throws Exception {
        // Paid order 1 already has a company invoice with a PDF.
        Activity d = paidBill(1);
        d.findViewById(R.id.tv_invoice).performClick();
        Activity info = next(d);
        assertEquals("单位", text(info, R.id.invoice_type));
        assertEquals("示例科技有限公司", text(info, R.id.et_company));
        assertEquals("91310000MA1K000001", text(info, R.id.et_company_count));
        assertEquals("张三", text(info, R.id.checkbox_type_person));
        assertTrue(text(info, R.id.tv_time).startsWith("2024-04-03"));
        assertEquals("查看", text(info, R.id.tv_preview));
        info.findViewById(R.id.tv_preview).performClick();
        Activity pdf = next(info);
        // The PDF screen receives the invoice's URL as an extra and saves the download as
        // invoice.pdf in its cache directory.
        assertEquals("http://127.0.0.1:18080/files/inv1.pdf", pdf.getIntent().getStringExtra("URL"));
        File file = new File(pdf.getCacheDir(), "invoice.pdf");
        // Waits until the loading text is gone or the state view is hidden.
        TestEnv.await(() -> !text(pdf, R.id.pdf_state).equals("加载中…") || !pdf.findViewById(R.id.pdf_state).isShown());
        // ISO-8859-1 maps each byte to one char, so this compares the raw header bytes.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    static void tab(Activity a, int id) {
        a.findViewById(id).performClick();
        // Settling after the click lets the fragment transaction and its loads finish.
        TestEnv.settle();
    }

    static CheckBox order(Fragment tab) {
        // Returns the first order checkbox in the tab fragment's unpaid list; it is null until
        // that list has orders.
        return tab.getView().findViewById(R.id.unpaid_orders).findViewById(R.id.cb_order);
    }

    @Test
    public void selectionDrivesTotalPayAndCoupon() {
        OrderTabActivity a = openOrders();
        CheckBox all = a.findViewById(R.id.checkbox);
        View pay = a.findViewById(R.id.btn_pay);
        ViewGroup coupons = a.findViewById(R.id.coupon_group);
        TestEnv.await(() -> coupons.getChildCount() == 2);
        coupons.getChildAt(1).performClick();
        Fragment mine = TabFragmentFactory.create(0);
        // Unchecking the only order leaves the total as its unit alone, unchecks select-all,
        // disables pay and hides the coupons.
        order(mine).performClick();
        assertEquals("元", text(a, R.id.tv_money));
        assertFalse(all.isChecked() || pay.isEnabled() || coupons.isShown());
        // Select-all rechecks every order, bringing the total back to 0.30, and reloads the
        // coupons with no coupon chosen. The earlier choice of coupon 1 is dropped, so pay sends
        // -1.
        a.findViewById(R.id.check_container).performClick();
        assertEquals("0.30元", text(a, R.id.tv_money));
        assertTrue(all.isChecked() && pay.isEnabled() && order(mine).isChecked());
        TestEnv.await(() -> coupons.getChildCount() == 2);
        assertTrue(((CompoundButton) coupons.getChildAt(0)).isChecked());
        pay.performClick();
        assertEquals(-1, PayStandIn.lastCouponId);
        // The guest tab has its own orders and its own total of 0.40.
        tab(a, R.id.guest);
        Fragment other = TabFragmentFactory.create(1);
        TestEnv.await(() -> order(other) != null);
        assertEquals("0.40元", ((TextView) other.getView().findViewById(R.id.tv_money)).getText().toString());
        tab(a, R.id.owner);
        assertTrue(coupons.isShown());
        // A coupon chosen on the owner tab does not carry over: guest pay still sends -1, and
        // unchecking the guest orders leaves the owner's order checked.
        coupons.getChildAt(1).performClick();
        tab(a, R.id.guest);
        other.getView().findViewById(R.id.btn_pay).performClick();
        assertEquals(-1, PayStandIn.lastCouponId);
        other.getView().findViewById(R.id.check_container).performClick();
        assertFalse(order(other).isChecked());
        assertTrue(order(mine).isChecked());
        tab(a, R.id.owner);
        // Back on the owner tab, its coupon choice survived the tab switches and is paid as id 1.
        pay.performClick();
        assertEquals(1, PayStandIn.lastCouponId);
    }

    @Test
    public void companyInvoiceIsCheckedConfirmedAndOnPaper() {
        Activity d = paidBill(0);
        d.findViewById(R.id.tv_invoice).performClick();
        Activity inv = next(d);
        // These two options show the company fields. Commit then checks the name first and the tax
        // number second.
        inv.findViewById(R.id.checkbox_computer).performClick();
        inv.findViewById(R.id.checkbox_type_computer).performClick();
        assertTrue(inv.findViewById(R.id.ll_company).isShown());
        View commit = inv.findViewById(R.id.tv_commit);
        commit.performClick();
        assertEquals("请输入单位名称", ShadowToast.getTextOfLatestToast());
        ((TextView) inv.findViewById(R.id.et_company)).setText("某公司");
        commit.performClick();
        assertEquals("请输入纳税人识别号", ShadowToast.getTextOfLatestToast());
        ((TextView) inv.findViewById(R.id.et_company_count)).setText("TAX1");
        commit.performClick();
        // Valid input raises a confirm dialog that repeats the company name and tax number;
        // accepting it stores the invoice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("单位名称：某公司\n纳税人识别号：TAX1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.await(inv::isFinishing);
        // Invoice 0 already exists in the store, so the new one is at index 1, with invoiceTitle
        // 1.
        JsonObject stored = StubServer.store().getAsJsonArray("invoices").get(1).getAsJsonObject();
        assertEquals("某公司 TAX1 1", stored.get("companyName").getAsString() + " " + stored.get("taxpayerID").getAsString()
                + " " + stored.get("invoiceTitle").getAsInt());
        resume(d);
        TestEnv.await(() -> text(d, R.id.tv_invoice).equals("发票详情"));
        d.findViewById(R.id.tv_invoice).performClick();
        Activity info = next(d);
        assertEquals("单位", text(info, R.id.invoice_type));
        // For a paper invoice the preview is disabled and its label explains why.
        assertFalse(info.findViewById(R.id.tv_preview).isEnabled());
        assertTrue(text(info, R.id.tv_preview).startsWith("您开具的是纸质发票"));
    }

    @Test
    public void ordersKeepTabAndFragmentsWhenRecreated() {
        tab(openOrders(), R.id.guest);
        ActivityController<?> c = controllers.get(1);
        // recreate rebuilds the orders screen from saved state. The guest tab stays selected, and
        // its fragment holds exactly one child fragment.
        c.recreate();
        OrderTabActivity b = (OrderTabActivity) c.get();
        TestEnv.settle();
        Fragment other = b.getSupportFragmentManager().findFragmentByTag("1");
        assertTrue(b.findViewById(R.id.guest).isSelected() && other.isVisible());
        assertEquals(1, other.getChildFragmentManager().getFragments().size());
        tab(b, R.id.owner);
        tab(b, R.id.guest);
        // Switching both ways after recreation still leaves exactly two top-level fragments, so
        // the restored ones are reused.
        assertEquals(2, b.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void billWithoutAmountStillGetsCoupons() {
        // An empty unpaid amount on the second stored bill drops the total from 0.30 to 0.10, and
        // coupons still load.
        StubServer.store().getAsJsonArray("bills").get(1).getAsJsonObject().addProperty("notPaidAmountDb", "");
        OrderTabActivity a = openOrders();
        assertEquals("0.10元", text(a, R.id.tv_money));
        ViewGroup coupons = a.findViewById(R.id.coupon_group);
        TestEnv.await(() -> coupons.getChildCount() == 2);
    }

    @Test
    public void invoiceInfoWithoutInvoiceOpens() {
        // The screen starts without extras, and tapping preview must not close it.
        Activity info = start(Robolectric.buildActivity(InvoiceInfoActivity.class).setup());
        info.findViewById(R.id.tv_preview).performClick();
        assertFalse(info.isFinishing());
    }

    /**
     * Opens BillDetailFragment directly in SimpleBackActivity with a bill id and a fixed bill
     * time, then builds that screen.
     */
    Activity startBill(Activity from, String id) {
        Bundle args = new Bundle();
        args.putString("bill_id", id);
        args.putString("bill_time", "2024-05-01 00:00:00");
        SimpleBackActivity.start(from, BillDetailFragment.class, args);
        return next(from);
    }

    @Test
    public void billDetailStatesAndMissingPdf() {
        OrderTabActivity a = openOrders();
        // Bill 1 of the first unpaid order shows 0.20 and offers no invoice action.
        Activity unpaid = openBill(a, ((ViewGroup) a.findViewById(R.id.unpaid_orders)).getChildAt(0), 1);
        assertEquals("0.20元", text(unpaid, R.id.money));
        assertFalse(unpaid.findViewById(R.id.tv_invoice).isShown());
        Activity d = startBill(a, "b2004");
        TestEnv.await(() -> d.findViewById(R.id.container).isShown());
        // For b2004 the time row shows the due-time label together with the bill time passed in.
        assertEquals("到期时间 2024-05-01 00:00:00", text(d, R.id.bill_time_info) + " " + text(d, R.id.paytime));
        // With the stored invoice's pdfUrl blanked, preview shows a toast instead of opening a
        // screen.
        StubServer.store().getAsJsonArray("invoices").get(0).getAsJsonObject().addProperty("pdfUrl", "");
        d.findViewById(R.id.tv_invoice).performClick();
        next(d).findViewById(R.id.tv_preview).performClick();
        TestEnv.await(() -> "未查到pdf地址，如有疑问请联系管家或财务等工作人员处理".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown bill id shows the error layout and keeps the content container hidden.
        Activity missing = startBill(a, "none");
        TestEnv.await(() -> text(missing, R.id.error_layout).equals("加载失败，下拉刷新重试"));
        assertFalse(missing.findViewById(R.id.container).isShown());
    }

    @Test
    public void personWithoutOrdersSeesNoBills() {
        // p1002 has no orders: the unpaid page shows its empty view with the top bar hidden, and
        // the paid list holds only the empty footer at position 0.
        person = "p1002";
        OrderTabActivity a = openOrders();
        assertTrue(a.findViewById(R.id.unpaid_empty).isShown());
        assertFalse(a.findViewById(R.id.topContainer).isShown());
        ListView list = a.findViewById(R.id.listView);
        TestEnv.await(() -> list.getFooterViewsCount() == 1);
        assertEquals("暂无账单", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }
}
