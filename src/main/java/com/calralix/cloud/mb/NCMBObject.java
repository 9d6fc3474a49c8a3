package com.calralix.cloud.mb;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of a backend class, as a query returns it.
 */
public class NCMBObject {

    String className;
    String objectId;

    /**
     * The fields fetched from the server, objectId and dates included.
     */
    JSONObject fields = new JSONObject();

    NCMBObject(String className) {
        this.className = className;
    }

    /**
     * The backend class name of a class: the reserved ones have their own names.
     */
    static String getClassName(Class<? extends NCMBObject> subclass) {
        // Identity comparison: a subclass of one of these classes falls through to its simple
        // name.
        if (subclass == NCMBUser.class) {
            return "user";
        } else if (subclass == NCMBRole.class) {
            return "role";
        } else if (subclass == NCMBInstallation.class) {
            return "installation";
        } else if (subclass == NCMBPush.class) {
            return "push";
        } else if (subclass == NCMBFile.class) {
            return "file";
        }
        // Other classes are named by their simple Java name, so renaming such a class changes its
        // backend class.
        return subclass.getSimpleName();
    }

    public static NCMBObject create(String className) {
        return createWithoutData(className, null);
    }

    /**
     * An object of the class, known by its objectId only (e.g. to point at it in a query). The
     * reserved class names give their own classes.
     */
    public static NCMBObject createWithoutData(String className, String objectId) {
        NCMBObject object;
        // These names must match getClassName's names, so that a reserved class comes back as its
        // own subclass.
        if ("user".equals(className)) {
            object = new NCMBUser();
        } else if ("role".equals(className)) {
            object = new NCMBRole();
        } else if ("installation".equals(className)) {
            object = new NCMBInstallation();
        } else if ("push".equals(className)) {
            object = new NCMBPush();
        } else if ("file".equals(className)) {
            object = new NCMBFile();
        } else {
            object = new NCMBObject(className);
        }
        // create passes null here, leaving objectId unset.
        object.objectId = objectId;
        return object;
    }

    String getBaseUrl() {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/classes/" + className;
    }

    /**
     * Takes the fields the server answered. With completeData the answer is the whole object and
     * replaces what was held; otherwise its fields are laid over the held ones.
     */
    void mergeAfterFetch(JSONObject result, boolean completeData) {
        // With completeData, keys that the answer lacks are dropped; without it, they keep their
        // held values.
        if (completeData) {
            fields = new JSONObject();
        }
        Iterator<String> keys = result.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, result.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // objectId is also kept outside fields. An answer without it leaves the held id, even
        // after completeData cleared the fields.
        if (result.has("objectId")) {
            objectId = result.optString("objectId");
        }
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * @return the fetched value of the key (JSON types as the server sent them), or null.
     */
    public Object get(String key) {
        // opt gives null for a missing key, but a JSON null comes back as JSONObject.NULL, not as
        // null.
        return fields.opt(key);
    }
}
