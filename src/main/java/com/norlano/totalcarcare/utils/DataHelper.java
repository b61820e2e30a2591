package com.norlano.totalcarcare.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Product categories of the shop, as parallel lists: index i of CATEGORY_IDS and CATEGORY_IMAGES
 * belongs to index i of CATEGORIES. An id goes into the path of getProductOfCategory/<id>/<limit>;
 * an image is a relative path under http://www.autoshop.example/media/.
 */
public class DataHelper {

    // Intent extras read by ProductActivity: the category name (screen title) and its id
    public static final String CATEGORY_KEY = "category_name";
    public static final String CATEGORY_KEY_ID = "category_id";

    public static final List<String> CATEGORIES = Arrays.asList(
            "Huiles moteur",
            "Huiles de transmission",
            "Liquides de refroidissement",
            "Liquides de frein",
            "Graisses");

    public static final List<String> CATEGORY_IDS = Arrays.asList(
            "1",
            "2",
            "3",
            "4",
            "5");

    public static final List<String> CATEGORY_IMAGES = Arrays.asList(
            "categories/huiles_moteur.png",
            "categories/huiles_transmission.png",
            "categories/liquides_refroidissement.png",
            "categories/liquides_frein.png",
            "categories/graisses.png");
}
