/*
 * Checks the app's local storage under Robolectric through its DAOs, entities and the Select and
 * Delete builders. DAO syncs must leave exactly the rows of the JSON array sent. A reloaded and
 * re-saved Operation must keep its columns and its single row, and bound where arguments, orderBy
 * and Delete must pick the right rows.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norlano.totalcarcare.dao.CarburantDao;
import com.norlano.totalcarcare.dao.StationDao;
import com.norlano.totalcarcare.entities.Carburant;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Station;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The ActiveAndroid stand-in (stubs/activeandroid), opened by TotalCarCareApplication, through the
 * app's DAOs and entities.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmTest {

    @Test
    public void carburantSyncReplacesTheStoredFuels() throws Exception {
        CarburantDao dao = new CarburantDao(RuntimeEnvironment.getApplication());
        dao.syncFromServer(new JSONArray("[{\"id\":1,\"carburant_type\":\"Essence\",\"carburant_prix_unitaire\":\"2.10\"},"
                + "{\"id\":2,\"carburant_type\":\"Gasoil\",\"carburant_prix_unitaire\":\"1.80\"}]"));
        assertEquals(2, dao.select().size());

        // A one-element sync leaves one row, so a sync replaces the stored fuels; id,
        // carburant_type and carburant_prix_unitaire become the server id, the type and the price
        // string "0.90".
        dao.syncFromServer(new JSONArray("[{\"id\":3,\"carburant_type\":\"GPL\",\"carburant_prix_unitaire\":\"0.90\"}]"));
        List<Carburant> fuels = dao.select();
        assertEquals(1, fuels.size());
        assertEquals(3, fuels.get(0).getId_server());
        assertEquals("GPL", fuels.get(0).getType());
        assertEquals("0.90", fuels.get(0).getPrix());
    }

    @Test
    public void stationSyncStoresTheStations() throws Exception {
        // the activity is only kept by StationDao, never used by these two methods
        StationDao dao = new StationDao(null);
        JSONArray sent = new JSONArray("[{\"id\":7,\"station_latitude\":36.8,\"station_longitude\":10.18,\"station_name\":\"Total Lac\","
                + "\"station_phone\":\"71000000\",\"station_adresse\":\"Lac 1\",\"station_email\":\"lac@total.example\"},"
                + "{\"id\":9,\"station_latitude\":35.8,\"station_longitude\":10.6,\"station_name\":\"Total Sousse\","
                + "\"station_phone\":\"73000000\",\"station_adresse\":\"Sousse\",\"station_email\":\"sousse@total.example\"}]");
        dao.syncFromServer(sent);
        // every start syncs from scratch: the same stations come again and replace the stored ones
        dao.syncFromServer(sent);

        // Two syncs of one array still give two rows, in the array's order.
        List<Station> stations = dao.select();
        assertEquals(2, stations.size());
        assertEquals("Total Lac", stations.get(0).getName());
        assertEquals(7, stations.get(0).getId_server());
        assertEquals("Total Sousse", stations.get(1).getName());
        assertEquals(9, stations.get(1).getId_server());
    }

    @Test
    public void operationSavedThenLoadedByIdKeepsItsColumnsAndSaveUpdatesIt() {
        Operation operation = new Operation("Plein", "Carburant", "2024-03-05 14:30", 3, "7", 85.5, 4, 12, 1, 0, 120000L, 125000, 4);
        operation.setFull(1);
        long id = operation.save();

        Operation loaded = Operation.load(Operation.class, id);
        assertEquals(Long.valueOf(id), loaded.getId());
        // Comparing toString output checks, in one assert, every column that toString prints.
        assertEquals(operation.toString(), loaded.toString());

        loaded.setPrice(90.0);
        // Saving the loaded row returns its own id, and the count of one shows an update in place
        // rather than a second insert.
        assertEquals(id, loaded.save());
        assertEquals(1, new Select().from(Operation.class).execute().size());
        assertEquals(90.0, Operation.load(Operation.class, id).getPrice(), 0);
    }

    @Test
    public void whereWithArgumentsAndOrderBySelectTheRightRowsInOrder() {
        // Rows one, two and four are Carburant on vehicle 4, row three is on vehicle 5 and row
        // five has type "D". Row four differs by the 1 in its ninth argument, which the deleted =
        // 0 filter below drops.
        new Operation("", "Carburant", "2024-01-10 08:00", "7", 50, 4, 0, 0, 0, 1000L, 1, 4).save();
        new Operation("", "Carburant", "2024-03-02 09:00", "7", 60, 4, 0, 0, 0, 2000L, 1, 4).save();
        new Operation("", "Carburant", "2024-02-20 10:00", "7", 70, 5, 0, 0, 0, 3000L, 1, 4).save();
        new Operation("", "Carburant", "2024-04-01 10:00", "7", 80, 4, 0, 0, 1, 4000L, 1, 4).save();
        new Operation("Vidange", "D", "2024-05-01", "1000", 30, 4, 0, 0, 0, 1).save();

        // The ? marks bind in order to 0, "Carburant" and 4, keeping rows one and two; the
        // yyyy-MM-dd HH:mm strings sort as text in time order, so DESC puts the later one first.
        List<Operation> fuel = new Select().from(Operation.class)
                .where("deleted = ? AND type = ? AND id_vehicle_operation = ?", 0, "Carburant", 4)
                .orderBy("date DESC").execute();
        assertEquals(2, fuel.size());
        assertEquals("2024-03-02 09:00", fuel.get(0).getDate());
        assertEquals("2024-01-10 08:00", fuel.get(1).getDate());

        // With no deleted filter, row four counts, so its milage of 4000 is the highest.
        Operation highest = new Select().from(Operation.class).where("type = 'Carburant'").orderBy("milage DESC").executeSingle();
        assertEquals(4000L, highest.getMilage());

        // Deleting vehicle 4 removes four rows, Vidange included, and leaves only the vehicle-5
        // row.
        new Delete().from(Operation.class).where("id_vehicle_operation = ?", 4).execute();
        List<Operation> left = new Select().from(Operation.class).execute();
        assertEquals(1, left.size());
        assertEquals(5, left.get(0).getVehicule_id());
        assertNotEquals(null, left.get(0).getId());
    }
}
