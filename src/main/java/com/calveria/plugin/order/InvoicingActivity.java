/*
 * Collects invoice details for one bill and submits an invoice request for it. The bill comes from
 * a JSON intent extra. Two radio groups set titleType and contentType, and those fields are read
 * only when the request is sent. commit checks the required company fields. It then either submits
 * at once or waits for a ConfirmDialog to hand the values to submitInvoice. A successful reply
 * closes the screen; a failure shows the error message.
 */
package com.calveria.plugin.order;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calveria.common.base.BaseHeaderActivity;
import com.calveria.common.bean.BillDetailInfo;
import com.calveria.common.bean.InvoiceBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.dialog.ConfirmDialog;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.utils.JsonUtils;
import com.calveria.common.utils.ToastUtils;
import com.calveria.lib.network.volley.VolleyError;

@Route(path = "/order/InvoicingActivity")
public class InvoicingActivity extends BaseHeaderActivity implements View.OnClickListener {

    private static final String TAG = "InvoicingActivity";

    /**
     * Set by the title radio group: "0" while checkbox_person is checked, otherwise "1". The
     * initial value matches the radio button that initView checks by default.
     */
    private String titleType = "0";
    /**
     * Set by the content radio group: "1" while checkbox_type_person is checked, otherwise "0".
     * The initial value matches the default checked button.
     */
    private String contentType = "1";

    private EditText companyEdit, taxIdEdit, addressEdit, phoneEdit, bankEdit, bankAccountEdit;

    //账单详情
    private BillDetailInfo billDetailInfo;

    @Override
    public int getLayoutId() {
        return R.layout.activity_invoicing;
    }


    @Override
    public void initView(@NonNull View contentView) {
        super.initView(contentView);

        // submitInvoice later reads billDetailInfo.bill.billId, so the "key_invoicing" extra must
        // be JSON for a BillDetailInfo whose bill is set.
        billDetailInfo = JsonUtils.fromJson(getIntent().getStringExtra("key_invoicing"), BillDetailInfo.class);

        getHeaderView().setTitleText("填写开票信息");
        // Hidden at start because the person title is checked by default. It is final so the title
        // listener can toggle it.
        final LinearLayout companyLayout = (LinearLayout) findViewById(R.id.ll_company);
        companyLayout.setVisibility(View.GONE);
        TextView commitButton = (TextView) findViewById(R.id.tv_commit);
        commitButton.setOnClickListener(this);

        companyEdit = (EditText) findViewById(R.id.et_company);
        taxIdEdit = (EditText) findViewById(R.id.et_company_count);
        addressEdit = (EditText) findViewById(R.id.et_company_address);
        phoneEdit = (EditText) findViewById(R.id.et_company_phone);
        bankEdit = (EditText) findViewById(R.id.et_company_bank);
        bankAccountEdit = (EditText) findViewById(R.id.et_company_bank_count);

        RadioGroup titleRG = (RadioGroup) findViewById(R.id.rg_title);

        RadioButton personRB = (RadioButton) findViewById(R.id.checkbox_person);
        // The button is checked before the group listener is attached, so the listener does not
        // fire for this default. titleType keeps its initial "0".
        personRB.setChecked(true);

        titleRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the person button counts as the company title, shows
                // the company fields and sets titleType to "1".
                if (checkedId == R.id.checkbox_person) {
                    companyLayout.setVisibility(View.GONE);
                    titleType = "0";
                } else {
                    companyLayout.setVisibility(View.VISIBLE);
                    titleType = "1";
                }
            }
        });


        RadioGroup typeRG = (RadioGroup) findViewById(R.id.rg_type);
        RadioButton typePersonRB = (RadioButton) findViewById(R.id.checkbox_type_person);
        typePersonRB.setChecked(true);

        typeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.checkbox_type_person) {
                    contentType = "1";
                } else {
                    contentType = "0";
                }
            }
        });
    }

    @Override
    public boolean isTitleBarEnabled() {
        return true;
    }


    @Override
    public void initData(Bundle savedInstanceState) {


    }

    @Override
    public void onClick(View view) {
        // The commit button is the only view that registers this listener.
        if (view.getId() == R.id.tv_commit) {
            commit();
        }
    }

    private void commit() {
        // A company title needs a name and a tax id. The address, phone, bank and account fields
        // may stay empty.
        if ("1".equals(titleType)) {
            if (companyEdit.getText() == null || companyEdit.getText().toString().isEmpty()) {
                ToastUtils.show(InvoicingActivity.this, "请输入单位名称");
                return;
            }
            if (taxIdEdit.getText() == null || taxIdEdit.getText().toString().isEmpty()) {
                ToastUtils.show(InvoicingActivity.this, "请输入纳税人识别号");
                return;
            }
        }

        // A person title submits at once, passing the current text of all six fields as they
        // stand.
        if ("0".equals(titleType)) {
            submitInvoice(companyEdit.getText().toString(), taxIdEdit.getText().toString(), addressEdit.getText().toString(),
                    phoneEdit.getText().toString(), bankEdit.getText().toString(), bankAccountEdit.getText().toString());

        } else {
            // A company title is sent only after the dialog's onConfirm fires. The six values it
            // hands back are the ones submitted.
            new ConfirmDialog(this,
                    companyEdit.getText().toString(),
                    taxIdEdit.getText().toString(),
                    addressEdit.getText().toString(),
                    phoneEdit.getText().toString(),
                    bankEdit.getText().toString(),
                    bankAccountEdit.getText().toString()) {
                @Override
                protected void onConfirm(String header, String titleNo, String address, String phone, String bank, String bankNo) {

                    submitInvoice(header, titleNo, address, phone, bank, bankNo);
                }
            }.show();
        }


    }

    private void submitInvoice(String header, String titleNo, String address, String phone, String bank, String bankNo) {
        // titleType and contentType are read here, at send time, so they reflect the radio
        // selections at the moment of confirmation.
        LockApi.applyInvoice(this, billDetailInfo.bill.billId, titleType, header, titleNo, address, phone, bank, bankNo, contentType, new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((ResultBean) result);
            }

            // The screen is closed on any successful callback; the returned InvoiceBean is not
            // inspected. The toast uses the activity as context just after finish.
            protected void handleResult(ResultBean<InvoiceBean> result) {
                finish();
                ToastUtils.show(InvoicingActivity.this, "提交成功，请稍后进入账单详情页查看发票信息");
            }

            @Override
            protected void onError(VolleyError volleyError) {
                // On a network error the screen stays open, so the user can retry with the same
                // input.
                ToastUtils.show(InvoicingActivity.this, "申请失败:" + volleyError.getMessage());
            }

        });
    }
}
