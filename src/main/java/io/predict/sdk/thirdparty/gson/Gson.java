package io.predict.sdk.thirdparty.gson;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Thin adapter over the served Gson. A Queue loads back as a LinkedList, which the parking queue
 * reads by index.
 */
public class Gson {

    private final com.google.gson.Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Queue.class, new InstanceCreator<Queue<?>>() {
                @Override
                public Queue<?> createInstance(Type type) {
                    return new LinkedList<>();
                }
            }).create();

    public String toJson(Object src) {
        return mGson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return mGson.fromJson(json, typeOfT);
    }
}
