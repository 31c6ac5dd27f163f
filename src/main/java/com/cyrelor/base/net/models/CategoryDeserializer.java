/*
 * Builds a Category from JSON by hand. Each child in "objects" is parsed as Link, Video or Item,
 * depending on its "type" field. "layout" is parsed as a Layout, and the base Item fields are read
 * from the whole object. The pieces are then joined through the Category(Item) constructor. A
 * plain new Gson is used for the nested parsing, so Categories are not parsed recursively by this
 * deserializer.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryDeserializer implements JsonDeserializer<Category> {

    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            // JSON null gives an empty Category whose objects and layout are null.
            return new Category();
        }

        Gson gson = new Gson();

        // Get the category JSON object.
        JsonObject categoryObj = json.getAsJsonObject();

        // Get the category's objects.
        JsonElement objectsElement = categoryObj.get("objects");
        JsonArray objects = null;
        List<Item> objectList = new ArrayList<>();
        Item objectItem;

        // A missing or null "objects" leaves an empty list rather than null.
        if (objectsElement != null && !objectsElement.isJsonNull()) {
            objects = objectsElement.getAsJsonArray();
            for (int i = 0; i < objects.size(); i++) {
                JsonElement objectElement = objects.get(i);
                String type = null;
                JsonObject object = null;

                if (objectElement != null && !objectElement.isJsonNull()) {
                    object = objectElement.getAsJsonObject();
                    type = object.get("type").getAsString();
                }

                // Null array elements have no type and are skipped, so they never reach
                // objectList.
                if (type != null && ! object.isJsonNull()) {
                    // The match ignores case, so "VIDEO" also parses as a Video; any other type
                    // falls back to a plain Item.
                    if (type.equalsIgnoreCase("link")) {
                        objectItem = gson.fromJson(object, Link.class);
                    }
                    else if (type.equalsIgnoreCase("video")) {
                        objectItem = gson.fromJson(object, Video.class);
                    }
                    else {
                        objectItem = gson.fromJson(object, Item.class);
                    }

                    objectList.add(objectItem);
                }
            }
        }

        // Get the Category layout.
        Layout layout = null;
        JsonElement layoutElement = categoryObj.get("layout");
        if (layoutElement != null && !layoutElement.isJsonNull()) {
            layout = gson.fromJson(layoutElement.getAsJsonObject(), Layout.class);
        }


        // Get the base Item.
        Item item = gson.fromJson(json, Item.class);

        // Create and populate the Category.
        Category category = new Category(item);
        category.objects = objectList;
        category.layout = layout;

        return category;
    }

}
