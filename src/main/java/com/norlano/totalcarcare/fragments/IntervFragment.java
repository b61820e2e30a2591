/*
 * Builds an expandable list with one group per vehicle that has operations, the groups made from
 * VehiculeDao and OperationDao in every onStart. ExampleAdapter draws each vehicle's title and its
 * operation rows; a row swipes right to show edit and delete buttons. Delete removes the operation
 * through the DAO, then reloads only that group from the DAO. The four protected hooks (query, row
 * layout, edit screen, name and description binding) are all that DepenseFragment changes to reuse
 * the whole screen.
 */
package com.norlano.totalcarcare.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlano.totalcarcare.InterventionEditActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SwipeLayout;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.norlano.totalcarcare.views.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer item "Interventions": the interventions of every vehicle, one group per vehicle that has
 * some. Rows swipe to edit or delete.
 */
public class IntervFragment extends Fragment {

    /**
     * Shown in place of the list when no vehicle has any operation.
     */
    ImageView noData;
    List<Vehicule> vehicules;
    private ExampleAdapter adapter;
    private AnimatedExpandableListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interv, container, false);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listView);
        noData = (ImageView) rootView.findViewById(R.id.no_data);
        // Returning true consumes the click, so the list's own expand or collapse does not run as
        // well as the animated one.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });
        return rootView;
    }

    // Loaded in onStart so that an intervention edited in InterventionEditActivity shows up on
    // return.
    @Override
    public void onStart() {
        super.onStart();
        // Groups are rebuilt from scratch each time, so deletions or edits made elsewhere are
        // picked up.
        List<GroupItem> items = new ArrayList<>();
        vehicules = new VehiculeDao(getActivity()).select();
        OperationDao dao = new OperationDao(getActivity());

        for (int i = 0; i < vehicules.size(); i++) {
            // Operations are looked up by the vehicle's server id, not its local row id.
            List<Operation> interv = getOperations(dao, vehicules.get(i).getId_server());
            // Vehicles without operations get no group at all, not an empty header.
            if (interv.size() != 0) {
                GroupItem item = new GroupItem();
                // For marque "A", model "B" and plate "123" the header reads "A - B ( 123 )".
                item.title = vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " ( " + vehicules.get(i).getImmatricule() + " )";
                item.items = interv;
                items.add(item);
            }
        }

        if (items.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE: the list keeps its place in the layout.
            listView.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            // A fresh adapter each onStart replaces the one from the previous visit.
            adapter = new ExampleAdapter(getActivity());
            adapter.setData(items);
            listView.setAdapter(adapter);
            // Only the first group opens; index 0 exists because this branch runs only when items
            // is non-empty.
            listView.expandGroupWithAnimation(0);
        }
    }

    // The overridable parts; DepenseFragment changes these for the expenses.
    protected List<Operation> getOperations(OperationDao dao, int vehiculeId) {
        return dao.getInterv(vehiculeId);
    }

    protected int getRowLayout() {
        return R.layout.item_depense;
    }

    protected Class<?> getEditActivity() {
        return InterventionEditActivity.class;
    }

    /**
     * Both branches set text and visibility because rows are recycled and would otherwise keep a
     * previous operation's description.
     */
    protected void bindNameAndDesc(Operation item, TextView tv_name, TextView tv_desc) {
        tv_name.setText(item.getType());
        if (item.getComment() == null || item.getComment().isEmpty()) {
            tv_desc.setText("");
            tv_desc.setVisibility(View.INVISIBLE);
        } else {
            tv_desc.setText(item.getComment());
            tv_desc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One group per vehicle: the header text and that vehicle's operations.
     */
    private static class GroupItem {
        String title;
        List<Operation> items = new ArrayList<Operation>();
    }

    private static class GroupHolder {
        TextView title;
    }

    private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;
        private List<GroupItem> items;

        public ExampleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<GroupItem> items) {
            this.items = items;
        }

        @Override
        public Operation getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is just its position in the group.
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Operation item = getChild(groupPosition, childPosition);
            final ChildHolder holder;
            // Views are built once and recycled; the holder kept in the tag saves repeating the
            // findViewById calls.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(getRowLayout(), parent, false);

                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sample1);
                // Set only when the row is first built: LayDown mode, and a drag from the right
                // edge that reveals bottom_wrapper with the buttons.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.tv_price = (TextView) convertView.findViewById(R.id.tv_depense_price);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_depense_date);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_depense_name);
                holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_depense_desc);
                holder.tv_devise = (TextView) convertView.findViewById(R.id.tv_devise);
                holder.deleteRow = (ImageButton) convertView.findViewById(R.id.delete_row);
                holder.editRow = (ImageButton) convertView.findViewById(R.id.edit_row);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // Listeners are set on every bind, not only on creation, because a recycled row shows
            // a different operation and group each time.
            holder.deleteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ?");
                    alertDialogBuilder.setCancelable(true)
                            .setPositiveButton("Oui",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            OperationDao dao = new OperationDao(getActivity());
                                            // Deletes by the operation's local id, then reloads
                                            // only this group, using the operation's vehicle id,
                                            // through the same hook that built it.
                                            dao.deleteOperation(item.getId());
                                            holder.swipeLayout.close();
                                            // If the last row goes, the group stays as a header
                                            // with no children until the next onStart drops it.
                                            items.get(groupPosition).items = getOperations(dao, item.getVehicule_id());
                                            notifyDataSetChanged();
                                            Utils.showMessage(getActivity(), "la suppression a été bien effectuée");
                                        }
                                    })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
            holder.editRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.swipeLayout.close();
                    // The edit screen gets the operation's id under "id"; the list refreshes
                    // through onStart on return.
                    Intent intent = new Intent(getActivity(), getEditActivity());
                    intent.putExtra("id", item.getId());
                    getActivity().startActivity(intent);
                }
            });
            // The default locale may use a comma, so 12.5 formats as "12,500" and the replace
            // turns it into "12.500".
            holder.tv_price.setText("" + String.format("%.3f", item.getPrice()).replace(",", "."));
            holder.tv_date.setText(DateConvertor.dateToShow2(item.getDate()));
            bindNameAndDesc(item, holder.tv_name, holder.tv_desc);
            // The currency label is read from the default preferences for each row, "DT" when
            // never set in the settings.
            String devise = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getString("devise", "DT");
            holder.tv_devise.setText(devise);

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Children are counted from the group's current list, so the count drops after a
            // delete reload.
            return items.get(groupPosition).items.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final GroupItem item = getGroup(groupPosition);
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // Set on every bind, since a recycled header may belong to another vehicle.
            holder.title.setText(item.title);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Kept in the row's tag between binds; the swipe layout is public because the button
         * listeners close it.
         */
        public class ChildHolder {
            public SwipeLayout swipeLayout;
            TextView tv_price, tv_date, tv_name, tv_desc, tv_devise;
            ImageButton deleteRow, editRow;
        }
    }
}
