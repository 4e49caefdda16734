package com.selbevia.mashinakg.common;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed ids and lists shared by the screens. The type id arrays are boxed (Integer[]) because
 * callers test them with Arrays.asList(...).contains(int).
 */
public class Constants {

    // Ad type ids of each category (the type_id of an ad)
    public static final Integer[] COMMERCIAL_ARRAY = {2, 3, 4, 5, 6};
    public static final Integer[] SPECIAL_MACHINERY_ARRAY = {8, 9, 10, 11, 12, 13, 14, 15};
    public static final Integer[] COMMERCIAL_AND_SPECIAL_ARRAY = {2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final Integer[] MOTOBIKES_ARRAY = {20, 21, 22, 23, 24, 26};
    public static final Integer[] SPARE_PARTS_ARRAY = {30, 31, 32, 33, 34, 35, 36, 37};

    // Ids of the home-country regions in the dictionary map "region", and of the home country in
    // "registration_country"
    public static final Integer[] KG_REGION_IDS = {1, 2, 3};
    public static final Integer[] KG_REGISTRATION_COUNTRY = {1};

    // Row types of the form adapter that are typed into (input, textarea, youtube, title, range,
    // price, vincode, plate, company textarea, social link, mileage)
    public static final Integer[] INPUT_FIELD_TYPES = {1, 3, 9, 10, 11, 14, 19, 20, 41, 42, 46};

    // Option groups of a car's configuration; each is a dictionary key and a string resource name
    public static final String[] CAR_CONFIGURATION_KEYS = {"exterior", "interior", "media", "safety", "other_option"};

    public static final String[] APP_LANGUAGES = {"kg", "ru", "en"};

    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] STORAGE_PERMISSIONS_33 = {Manifest.permission.READ_MEDIA_IMAGES};

    // Native ad units of the lists. YANDEXAD_EMPTY_POSITIONS are the indexes of the first page's
    // ads before which an empty slot is put; YANDEXAD_POSITIONS the list indexes those slots end up
    // at (one further for each slot before), paired with YANDEXAD_LISTING by index;
    // YANDEXAD_MAPPING gives the unit of each slot index.
    public static final String[] YANDEXAD_LISTING = {"demo-native-content-yandex", "demo-native-app-yandex"};
    public static final int[] YANDEXAD_EMPTY_POSITIONS = {3, 8};
    public static final int[] YANDEXAD_POSITIONS = {3, 9};
    public static final Map<Integer, String> YANDEXAD_MAPPING = new HashMap<>();

    static {
        YANDEXAD_MAPPING.put(3, YANDEXAD_LISTING[0]);
        YANDEXAD_MAPPING.put(9, YANDEXAD_LISTING[1]);
    }
}
