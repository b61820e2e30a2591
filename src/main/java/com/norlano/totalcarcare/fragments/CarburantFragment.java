/*
 * Shows the fuel operations of each stored vehicle as an expandable list, with one group per
 * vehicle that has at least one fuel entry and one child row per entry. onCreateView only finds
 * the list and the empty-state image. onStart rebuilds the groups each time from VehiculeDao and
 * OperationDao, keyed by each vehicle's id_server, and hands them to ExampleAdapter. Each child
 * row turns the amount paid into a volume using the stored fuel price and the volume-unit
 * preference, and its swipe-revealed buttons either delete the entry and reload that group or open
 * CarburantEditActivity.
 */
package com.norlano.totalcarcare.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlano.totalcarcare.CarburantEditActivity;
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

public class CarburantFragment extends Fragment {

    ImageView noData;
    List<Operation> depense_list;
    List<Vehicule> vehicules;
    /**
     * Cleared at the start of each onStart, so vehicles are not listed twice after the user
     * returns to this fragment.
     */
    List<Vehicule> vehiculesHasCarburant = new ArrayList<>();
    private ExampleAdapter adapter;
    private AnimatedExpandableListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interv, container, false);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listView);
        noData = (ImageView) rootView.findViewById(R.id.no_data);
        return rootView;
    }

    // Loaded in onStart so that a fill-up edited in CarburantEditActivity shows up on return.
    @Override
    public void onStart() {
        super.onStart();
        // The group list is built fresh on every start, so the adapter never receives the previous
        // run's groups.
        List<GroupItem> items = new ArrayList<>();
        vehiculesHasCarburant.clear();

        vehicules = new VehiculeDao(getActivity()).select();

        // With no vehicles at all, only the empty image is shown and no adapter is set on the
        // list.
        if (vehicules.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            //collect the vehicles that have fuel entries
            for (int i = 0; i < vehicules.size(); i++) {
                // This first pass only decides which vehicles have fuel entries. The same query
                // runs again below for each kept vehicle to fill its group.
                List<Operation> carb = new OperationDao(getActivity()).getCarburant(vehicules.get(i).getId_server());
                if (carb.size() != 0)
                    vehiculesHasCarburant.add(vehicules.get(i));
            }

            if (vehiculesHasCarburant.size() != 0) {
                for (int i = 0; i < vehiculesHasCarburant.size(); i++) {
                    GroupItem item = new GroupItem();
                    // The title reads brand, model and plate, for example brand B, model M and
                    // plate 123 give "B - M ( 123 )".
                    item.title = vehiculesHasCarburant.get(i).getMarque() + " - " + vehiculesHasCarburant.get(i).getModel() + " ( " + vehiculesHasCarburant.get(i).getImmatricule() + " )";

                    item.items = new OperationDao(getActivity()).getCarburant(vehiculesHasCarburant.get(i).getId_server());
                    for (Operation op : item.items)
                        System.out.println("vehicules operaitons : carburannnnnnt ::: " + op);
                    items.add(item);
                }

                adapter = new ExampleAdapter(getActivity());
                adapter.setData(items);
                listView.setAdapter(adapter);
                // Opens the first group on display. This is always possible here, because this
                // branch runs only when vehiculesHasCarburant holds at least one vehicle.
                listView.expandGroupWithAnimation(0);

                // Returning true consumes the click, so the list's own expand and collapse do not
                // run as well. The animated calls do the toggling instead.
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
            } else {
                // Vehicles exist but none has fuel entries, so the empty image replaces the list
                // as well.
                noData.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * One group: the header title and the operations shown as its children.
     */
    private static class GroupItem {
        String title;
        List<Operation> items = new ArrayList<Operation>();
    }

    private static class GroupHolder {
        TextView title;
    }

    /**
     * Adapter over the GroupItem list. The animated list asks it for child views and counts
     * through getRealChildView and getRealChildrenCount. setData must be called before the adapter
     * is attached, because every count and lookup reads items.
     */
    private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        ChildHolder holder = new ChildHolder();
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
            // Both positions must be in range; an out-of-range index throws
            // IndexOutOfBoundsException from the list.
            return items.get(groupPosition).items.get(childPosition);
        }


        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Operation item = getChild(groupPosition, childPosition);
            ChildHolder holder;
            // Row views are reused. A new row is inflated, with its subviews cached in a
            // ChildHolder tag, only when convertView is null; otherwise the cached holder is read
            // back.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.item_depense, parent, false);

                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sample1);
                // The swipe layout lays down the bottom_wrapper view underneath when the row is
                // dragged from its right edge.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.tv_price = (TextView) convertView.findViewById(R.id.tv_depense_price);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_depense_date);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_depense_name);
                holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_depense_desc);
                holder.tv_car = (TextView) convertView.findViewById(R.id.tv_depense_car);
                holder.tv_devise = (TextView) convertView.findViewById(R.id.tv_devise);
                holder.deleteRow = (ImageButton) convertView.findViewById(R.id.delete_row);
                holder.editRow = (ImageButton) convertView.findViewById(R.id.edit_row);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // Listeners are set on every bind, not only when the row is inflated. A reused row
            // must act on the operation it shows now, which is the item captured in this call.
            holder.deleteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setup the alert builder
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ?");
                    alertDialogBuilder.setCancelable(true)
                            .setPositiveButton("Oui",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            OperationDao dao = new OperationDao(getActivity());
                                            // After the delete, the group's children are replaced
                                            // by a new fuel query for the same vehicle and the
                                            // list redraws. The group itself stays in place even
                                            // if it is now empty.
                                            dao.deleteOperation(item.getId());
                                            items.get(groupPosition).items = dao.getCarburant(item.getVehicule_id());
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

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show alert dialog
                    alertDialog.show();
                }
            });
            holder.editRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CarburantEditActivity.class);
                    // Only the operation id is passed, under the key "id".
                    intent.putExtra("id", item.getId());
                    getActivity().startActivity(intent);
                }
            });
            // Formats the price with three decimals in the default locale, then turns a comma
            // separator into a point, so "12,500" becomes "12.500".
            holder.tv_price.setText("" + String.format("%.3f", item.getPrice()).replace(",", "."));
            holder.tv_date.setText(DateConvertor.dateToShow2(item.getDate()));
            // The operation type decides the label: "D" shows a fixed expense label, "Carburant"
            // shows a computed volume, and any other type shows its own text.
            if (item.getType().equals("D")) {
                holder.tv_name.setText("Dépense");
            } else if (item.getType().equals("Carburant")) {
                Vehicule vSelected = Utils.getVehiculeById(item.getVehicule_id());
                float prixCarb = Utils.getPrixCarb(getActivity(), vSelected.getCarburant(), item.getVehicule_id());
                // The volume is the amount paid divided by the unit price, for example 60 / 2.0 =
                // 30. This value stays when the volume preference is neither "L" nor "gal", and
                // then the unit label is empty.
                double nbrLitres = (item.getPrice()) / (prixCarb);
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                Log.i("TAG", "nadir carburant****** " + vSelected.getCarburant() + "    " + prixCarb + "   " + item.getPrice());
                // The unit preference is trimmed before the comparison. A missing preference gives
                // the empty default, which matches neither branch.
                String vunit = prefs.getString("volume", "");
                String unite = "";
                if (vunit.trim().equals("gal")) {
                    unite = " Gallon(s)";
                    // The litre count is divided by 3.785, the number of litres in a US gallon, so
                    // 30 litres shows as about 7.93 gallons.
                    nbrLitres = (item.getPrice() / prixCarb) / 3.785;
                } else if (vunit.trim().equals("L")) {
                    unite = " Litre(s)";
                    nbrLitres = item.getPrice() / prixCarb;
                }
                Log.i("TAG", "nadir carburant " + nbrLitres);
                holder.tv_name.setText(String.format("%.2f", nbrLitres) + unite);
                System.out.println(prixCarb + " " + nbrLitres);
            } else
                holder.tv_name.setText(item.getType());
            // The currency label comes from the "devise" preference and falls back to DT when it
            // is unset.
            String devise = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getString("devise", "DT");
            holder.tv_devise.setText(devise);
            // With no comment, the description is hidden but keeps its space in the layout.
            // getComment must not return null here, or isEmpty throws.
            if (item.getComment().isEmpty()) {
                holder.tv_desc.setText("");
                holder.tv_desc.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_desc.setText(item.getComment());
                holder.tv_desc.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Counts from the same list that getChild reads, so after a delete the count follows
            // the reloaded list.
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
         * Caches a row's subviews so that reused rows skip findViewById.
         */
        public class ChildHolder {
            public SwipeLayout swipeLayout;
            TextView tv_price, tv_date, tv_name, tv_desc, tv_car, tv_devise;
            ImageButton deleteRow, editRow;
        }
    }
}
