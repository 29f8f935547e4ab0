/*
 * Shows the invoice already issued for a bill and lets the user open its PDF. initView parses the
 * BillDetailInfo passed as JSON in the intent, fills the buyer, tax and bank fields, and sets up
 * the preview button by invoice type. A tap on that button asks the API for the PDF address and
 * opens it in ShowPdfActivity. When the extra does not parse, nothing is filled and no preview is
 * requested.
 */
package com.calveria.plugin.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calveria.common.base.BaseHeaderActivity;
import com.calveria.common.bean.BillDetailInfo;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.utils.JsonUtils;
import com.calveria.common.utils.ToastUtils;
import com.calveria.lib.network.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Locale;

@Route(path = "/order/InvoiceInfoActivity")
public class InvoiceInfoActivity extends BaseHeaderActivity implements View.OnClickListener {

    private static final String TAG = InvoiceInfoActivity.class.getSimpleName();
    private TextView invoiceTypeView;
    private LinearLayout companyLayout;
    private TextView personView;
    private TextView timeView;
    private TextView companyNameView;
    private TextView taxNumberView;
    private TextView registerAddressView;
    private TextView registerPhoneView;
    private TextView openingBankView;
    private TextView bankAccountView;
    /**
     * Parsed once from the key_invoice_info extra. It stays null when the extra is missing or
     * unparseable, which leaves every field as laid out and makes taps do nothing.
     */
    private BillDetailInfo billDetail;
    private TextView previewButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_invoice_info;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public void initView(@NonNull View viewRoot) {
        super.initView(viewRoot);
        // The invoice fields arrive inside one JSON extra rather than as separate extras.
        billDetail = JsonUtils.fromJson(getIntent().getStringExtra("key_invoice_info"), BillDetailInfo.class);
        getHeaderView().setTitleText("开票信息");
        invoiceTypeView = (TextView) findViewById(R.id.invoice_type);
        companyLayout = (LinearLayout) findViewById(R.id.ll_company);
        companyNameView = (TextView) findViewById(R.id.et_company);
        taxNumberView = (TextView) findViewById(R.id.et_company_count);
        registerAddressView = (TextView) findViewById(R.id.et_company_address);
        registerPhoneView = (TextView) findViewById(R.id.et_company_phone);
        openingBankView = (TextView) findViewById(R.id.et_company_bank);
        bankAccountView = (TextView) findViewById(R.id.et_company_bank_count);
        personView = (TextView) findViewById(R.id.checkbox_type_person);
        timeView = (TextView) findViewById(R.id.tv_time);
        previewButton = (TextView) findViewById(R.id.tv_preview);
        previewButton.setOnClickListener(this);

        if (billDetail != null) {
            // An invoiceTitle of 0 marks a personal invoice and hides the company block; any other
            // value shows the company fields.
            if (billDetail.invoiceTitle == 0) {
                companyLayout.setVisibility(View.GONE);
                invoiceTypeView.setText("个人");
            } else {
                companyLayout.setVisibility(View.VISIBLE);
                invoiceTypeView.setText("单位");
            }

            companyNameView.setText(billDetail.companyName);
            taxNumberView.setText(billDetail.taxpayerID);
            registerAddressView.setText(billDetail.registerAddress);
            registerPhoneView.setText(billDetail.registerPhone);
            openingBankView.setText(billDetail.openingBank);
            bankAccountView.setText(billDetail.bankAccount);
            personView.setText(billDetail.applicant);
            // Formatted as year-month-day with hours, minutes and seconds, using the China locale.
            timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(billDetail.billingTime));
            // Only invoiceType 1 offers a PDF preview. Any other type disables the button and
            // replaces its label with a note to get the paper invoice from staff, shown in the
            // font_black_comment colour.
            if (billDetail.invoiceType == 1) {
                previewButton.setEnabled(true);
                previewButton.setText("查看");
            } else {
                previewButton.setEnabled(false);
                previewButton.setText("您开具的是纸质发票,请联系管家或财务人员获取。");
                previewButton.setTextColor(getResources().getColor(R.color.font_black_comment));
            }
        }
    }

    @Override
    public void initData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        // Requires the parsed detail, since the request uses its billingId.
        if (v.getId() == R.id.tv_preview && billDetail != null) {
            requestPreview();
        }
    }

    /**
     * 请求发票的预览
     */
    private void requestPreview() {
        // Errors show the network error's message in a toast. Success opens the PDF viewer with
        // the address under the URL extra, or shows a not-found toast when the address is null or
        // empty.
        LockApi.getInvoicePdfUrl(this, billDetail.billingId, new ApiCallback() {
            @Override
            protected void onError(VolleyError error) {
                ToastUtils.show(InvoiceInfoActivity.this, error.getMessage());
            }

            @Override
            protected void onSuccess(Object object) {
                // The cast assumes the reply for this request is a ResultBean carrying the address
                // as a string.
                handleResult((ResultBean<String>) object);
            }

            protected void handleResult(ResultBean<String> data) {
                if(data.getData() != null && !data.getData().isEmpty()){
                    Intent intent = new Intent(InvoiceInfoActivity.this, ShowPdfActivity.class);
                    intent.putExtra("URL", data.getData());
                    startActivity(intent);
                } else {
                    ToastUtils.show(InvoiceInfoActivity.this,"未查到pdf地址，如有疑问请联系管家或财务等工作人员处理");
                }
            }
        });
    }
}
