package com.norlano.totalcarcare.fragments;

import android.view.View;
import android.widget.TextView;

import com.norlano.totalcarcare.DepenseEditActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;

import java.util.List;

/**
 * Drawer item "Dépenses": the expenses (type "D") of every vehicle, one group per vehicle that has
 * some. Rows swipe to edit or delete. The same screen as IntervFragment with other rows.
 */
public class DepenseFragment extends IntervFragment {

    @Override
    protected List<Operation> getOperations(OperationDao dao, int vehiculeId) {
        return dao.getDepense(vehiculeId);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_for_depense;
    }

    @Override
    protected Class<?> getEditActivity() {
        return DepenseEditActivity.class;
    }

    @Override
    protected void bindNameAndDesc(Operation item, TextView tv_name, TextView tv_desc) {
        // As in OperationAdapter: the comment is the expense's title, "Dépense" when empty.
        if (item.getComment() == null || item.getComment().isEmpty())
            tv_name.setText("Dépense");
        else
            tv_name.setText(item.getComment());
        tv_desc.setVisibility(View.INVISIBLE);
    }
}
